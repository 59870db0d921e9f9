package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.text.Charsets;

public final class ScopedPreferencePlugin implements FlutterPlugin, MethodCallHandler {
    public static final Set allowedServerIds = ArrayHelpers.setOf(new String[]{"server1", "server2", "server3", "server4"});
    public static final LinkedHashSet pendingRequests = new LinkedHashSet();
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(64));
    public Context context;
    public AtomicBoolean active = new AtomicBoolean(false);
    public MethodChannel prefsChannel;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        binding.getClass();
        Context context = (Context) binding.firstArg;
        context.getClass();
        this.context = context;
        this.active = new AtomicBoolean(true);
        this.prefsChannel = new MethodChannel((BinaryMessenger) binding.secondArg, "com.halabtech.htufiles/server_preference_v1");
        this.prefsChannel.setHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        binding.getClass();
        this.active.set(false);
        MethodChannel channel = this.prefsChannel;
        if (channel == null) {
            Equality.fail("channel");
            throw null;
        }
        channel.setHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall call, ResultCallback result) {
        call.getClass();
        Set mutation = ArrayHelpers.setOf(new String[]{"read", "write"});
        String method = call.method;
        if (!mutation.contains(method)) {
            result.notImplemented();
            return;
        }
        AtomicBoolean activeRequest = this.active;
        Context ctx = this.context;
        if (ctx == null) {
            Equality.fail("context");
            throw null;
        }
        try {
            Object arguments = call.arguments;
            arguments.getClass();
            Map map = (Map) arguments;
            Set expectedKeys = method.equals("read")
                ? ArrayHelpers.setOf(new String[]{"origin", "accountId"})
                : ArrayHelpers.setOf(new String[]{"origin", "accountId", "serverId"});
            if (!Equality.areEqual(map.keySet(), expectedKeys)) throw new IllegalStateException("Check failed.");
            Object originValue = map.get("origin");
            originValue.getClass();
            String origin = (String) originValue;
            Object accountIdValue = map.get("accountId");
            accountIdValue.getClass();
            String accountId = (String) accountIdValue;
            int ol = origin.length();
            if (1 > ol || ol >= 2049) throw new IllegalStateException("Check failed.");
            URI uri = new URI(origin);
            String host = uri.getHost();
            if (host == null) throw new IllegalStateException("Required value was null.");
            // The origin must be a bare https origin with a lowercase host and no path, query or fragment
            if (!(Equality.areEqual(uri.getScheme(), "https") && host.length() > 0
                    && !host.endsWith(".")
                    && uri.getRawUserInfo() == null
                    && uri.getRawPath().length() == 0
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || (uri.getPort() >= 1 && uri.getPort() < 65536))
                    && origin.equals("https://" + host.toLowerCase(Locale.ROOT)
                    + (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort())))) {
                throw new IllegalStateException("Check failed.");
            }
            Pattern digits = Pattern.compile("^[1-9][0-9]{0,9}$");
            digits.getClass();
            if (!digits.matcher(accountId).matches()) throw new IllegalStateException("Check failed.");
            if (Long.parseLong(accountId) > 2147483647L) throw new IllegalStateException("Check failed.");
            String serverId;
            if (method.equals("write")) {
                Object serverIdValue = map.get("serverId");
                serverIdValue.getClass();
                serverId = (String) serverIdValue;
            } else {
                serverId = null;
            }
            if (serverId != null && !allowedServerIds.contains(serverId)) throw new IllegalStateException("Check failed.");
            // The storage scope is derived from the origin and the account id
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            String material = origin + "\u0000" + accountId;
            byte[] materialBytes = material.getBytes(Charsets.UTF_8);
            materialBytes.getClass();
            byte[] digest = sha256.digest(materialBytes);
            digest.getClass();
            String scopedName = "scope_" + ArrayHelpers.joinToString(digest, "", new JoinTransform(9), 30);
            executor.execute(new TaskRunnable(ctx, serverId, scopedName, this, activeRequest, result, 3));
            return;
        } catch (Exception e) {
            result.error("preference_unavailable", "Preference unavailable", null);
        }
    }
}
