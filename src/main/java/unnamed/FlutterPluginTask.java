/*
 * Runnable that carries one of four background jobs for Flutter plugins, selected by kind. kind is
 * fixed by whichever constructor built the task. The five shared Object fields take a different
 * meaning under each constructor, and run casts them back for the chosen case. The jobs are:
 * appearance settings read and write, Firebase app initialization, a secure message store call,
 * and a local read progress report. Cases 0 and 2 post their outcome to the plugin's main handler.
 * Case 1 completes a TaskCompletionHelper. The default case answers the callback directly.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FlutterPluginTask implements Runnable {
    /**
     * Constructors set 0 to 3. Only 0, 1 and 2 have named cases, and 3 runs the default case.
     */
    public final int kind;
    public final Object context;
    /**
     * Holds the method name for kind 0, the app name for kind 1, the MethodCall for kind 2 and the
     * probe id for kind 3.
     */
    public final Object name;
    public final Object payload;
    public final Object owner;
    public final Object callback;

    // appearance settings
    public FlutterPluginTask(Context context, String method, Map arguments, AppearancePlugin plugin, ResultCallback result) {
        kind = 0;
        this.context = context;
        this.name = method;
        this.payload = arguments;
        this.owner = plugin;
        this.callback = result;
    }

    // Firebase app initialization
    public FlutterPluginTask(Context context, CoreOptions options, String appName, TaskCompletionHelper completion, CorePlugin plugin) {
        kind = 1;
        this.context = context;
        this.payload = options;
        this.name = appName;
        this.owner = completion;
        this.callback = plugin;
    }

    // secure message store write
    public FlutterPluginTask(MethodCall call, Context context, SecureStorePlugin plugin, AtomicBoolean done, ResultCallback result) {
        kind = 2;
        this.name = call;
        this.context = context;
        this.payload = plugin;
        this.owner = done;
        this.callback = result;
    }

    // local read progress
    public FlutterPluginTask(UploadPickerPlugin plugin, ResultCallback result, LocalReadTask read, String probeId, ReadProgress progress) {
        kind = 3;
        this.context = plugin;
        this.callback = result;
        this.payload = read;
        this.name = probeId;
        this.owner = progress;
    }


    @Override
    public final void run() {
        int kind = this.kind;
        Object owner = this.owner;
        Object name = this.name;
        Object payload = this.payload;
        Object callback = this.callback;
        Object context = this.context;

        switch (kind) {
            case 0: {
                // stores the given settings on "write", then reports the current ones
                Context appContext = (Context) context;
                String method = (String) name;
                Map arguments = (Map) payload;
                // Replies go through this handler rather than being answered directly from this
                // thread.
                Handler handler = ((AppearancePlugin) owner).mainHandler;
                ResultCallback result = (ResultCallback) callback;

                try {
                    // Settings live in the "appearance_v1" preferences file, opened in private
                    // mode. Any method other than "write" only reads them back.
                    SharedPreferences stored = appContext.getSharedPreferences("appearance_v1", Context.MODE_PRIVATE);
                    if (method.equals("write")) {
                        // A null argument map fails here. The catch below then reports it through
                        // TaskDispatcher.
                        arguments.getClass();

                        // locale
                        Object localeValue = arguments.get("locale");
                        String locale;
                        // A value of the wrong type counts as absent, not as an error. For
                        // example, "theme" set to 3 leaves the stored theme as it was.
                        if (localeValue instanceof String) {
                            locale = (String) localeValue;
                        } else {
                            locale = null;
                        }
                        // theme
                        Object themeValue = arguments.get("theme");
                        String theme;
                        if (themeValue instanceof String) {
                            theme = (String) themeValue;
                        } else {
                            theme = null;
                        }
                        // haptics
                        Object hapticsValue = arguments.get("haptics");
                        Boolean haptics;
                        if (hapticsValue instanceof Boolean) {
                            haptics = (Boolean) hapticsValue;
                        } else {
                            haptics = null;
                        }

                        // validate
                        if (locale != null && !AppearancePlugin.supportedLocales.contains(locale)) {
                            throw new IllegalStateException("locale");
                        } else if (theme != null && !AppearancePlugin.supportedThemes.contains(theme)) {
                            throw new IllegalStateException("theme");
                        } else {
                            SharedPreferences.Editor editor = stored.edit();
                            if (locale != null) {
                                editor.putString("locale", locale);
                            }
                            if (theme != null) {
                                editor.putString("theme", theme);
                            }
                            if (haptics != null) {
                                editor.putBoolean("haptics", haptics);
                            }
                            // commit
                            if (!editor.commit()) {
                                throw new IllegalStateException("Check failed.");
                            }
                        }
                    }

                    // map & return current settings
                    NameValue[] pairs = new NameValue[2];
                    String storedLocale = stored.getString("locale", null);
                    pairs[0] = new NameValue("locale", storedLocale);
                    String storedTheme = stored.getString("theme", null);
                    pairs[1] = new NameValue("theme", storedTheme);
                    // Capacity.mapCapacity(2) sizes the LinkedHashMap for the two fixed entries,
                    // which are kept in insertion order.
                    int capacity = Capacity.mapCapacity(2);
                    Map current = new LinkedHashMap<>(capacity);

                    for (int index = 0; index < 2; index++) {
                        NameValue pair = pairs[index];
                        current.put(pair.name, pair.value);
                    }

                    // add haptics
                    if (stored.contains("haptics")) {
                        current.put("haptics", stored.getBoolean("haptics", true));
                    }

                    // return callback
                    handler.post(new TaskRunner(method, result, current, 0));
                } catch (Exception e) {
                    // Any Exception reports failure through TaskDispatcher, whether from
                    // validation, a failed commit or a missing argument map.
                    handler.post(new TaskDispatcher(0, result));
                }
                break;
            }
            case 1: {
                // initialize the Firebase app
                Context appContext = (Context) context;
                CoreOptions options = (CoreOptions) payload;
                String appName = (String) name;
                TaskCompletionHelper completion = (TaskCompletionHelper) owner;
                CorePlugin plugin = (CorePlugin) callback;
                try {
                    // A null context becomes an exception, and the catch passes it to
                    // completion.setException.
                    if (appContext == null) {
                        throw new IllegalStateException("FlutterFirebaseCorePlugin is not attached to an engine");
                    }

                    // validate initialization params
                    String apiKey = options.apiKey;
                    ObjectEquality.requireValue(apiKey, "ApiKey must be set.");
                    String appId = options.appId;
                    ObjectEquality.requireValue(appId, "ApplicationId must be set.");
                    String databaseUrl = options.databaseUrl;
                    String senderId = options.senderId;
                    String projectId = options.projectId;
                    String storageBucket = options.storageBucket;
                    String trackingId = options.trackingId;

                    // The argument order differs from the order the fields were read. appId comes
                    // first, trackingId sits between databaseUrl and senderId, and projectId comes
                    // last, after a null.
                    AppOptions appOptions = new AppOptions(appId, apiKey, databaseUrl, trackingId, senderId, storageBucket, null, projectId);

                    // the calling thread may already have a looper
                    try {
                        // Looper.prepare throws when the thread already has a looper. The catch
                        // ignores that so initialization continues.
                        Looper.prepare();
                    } catch (Exception e) {
                    }
                    String authDomain = options.authDomain;
                    // The auth domain is recorded in FlutterFirebasePlugin's static map under the
                    // app name before the app is initialized.
                    if (authDomain != null) {
                        Map<String, String> customAuthDomain = FlutterFirebasePlugin.customAuthDomain;
                        customAuthDomain.getClass();
                        customAuthDomain.put(appName, authDomain);
                    }

                    // init firebase
                    AppInstance app = AppInstance.initialize(appOptions, appContext, appName);
                    plugin.getClass();

                    TaskCompletionHelper pending = new TaskCompletionHelper();
                    // AppInfoTask runs on the shared cached thread pool with its own helper. The
                    // value from awaitTaskResult on that helper's task becomes the completion
                    // result.
                    FlutterFirebasePlugin.cachedThreadPool.execute(new AppInfoTask(app, pending, plugin));
                    TaskCompletionSource task = pending.taskSource;
                    task.getClass();

                    // return
                    completion.setResult(ProfileUtils.awaitTaskResult(task));
                } catch (Exception e) {
                    // Every Exception in this job, including the attached-engine check, ends in
                    // setException.
                    completion.setException(e);
                }
                break;
            }
            case 2: {
                // write a record to the secure message store
                MethodCall call = (MethodCall) name;
                Context appContext = (Context) context;
                Handler handler = ((SecureStorePlugin) payload).mainHandler;
                AtomicBoolean done = (AtomicBoolean) owner;
                ResultCallback result = (ResultCallback) callback;

                try {
                    Object arguments = call.arguments;
                    // arguments, origin and accountId must each be non-null, and a wrong type
                    // fails the cast. Both kinds of failure are caught and posted as a
                    // FailureRunnable.
                    arguments.getClass();

                    Map values = (Map) arguments;
                    Object originValue = values.get("origin");
                    originValue.getClass();

                    String origin = (String) originValue;
                    Object accountValue = values.get("accountId");
                    accountValue.getClass();

                    String account = (String) accountValue;
                    // A new SecureMessageStore is built for each call, keyed by context, origin
                    // and account. Its handleCall result string is the reply.
                    String record = new SecureMessageStore(appContext, origin, account).handleCall(call);

                    // post to channel
                    handler.post(new SuccessRunnable(done, result, record, 0));
                } catch (Exception e) {
                    handler.post(new FailureRunnable(done, result, 0));
                }
                break;
            }
            default: {
                // report local read progress
                UploadPickerPlugin plugin = (UploadPickerPlugin) context;
                ResultCallback result = (ResultCallback) callback;
                LocalReadTask read = (LocalReadTask) payload;
                String probeId = (String) name;
                ReadProgress progress = (ReadProgress) owner;

                // Cleared on every run, before checking whether the request is still current.
                UploadPickerPlugin.uploadActive.set(false);

                // validate request still current
                if (plugin.readCall == result && plugin.readTask == read && ObjectEquality.areEqual(plugin.probeId, probeId) && plugin.attachedToEngine) {
                    // Clearing readCall means a later task no longer matches this callback.
                    plugin.readCall = null;

                    if (progress == null) {
                        // A null progress cancels the local read and answers with the
                        // "unavailable" error.
                        plugin.cancelLocalRead(true);
                        result.error("unavailable", "Local read interrupted or changed", null);
                    } else {
                        boolean complete = progress.complete;
                        // Only a complete read drops the task and probe id. An incomplete one
                        // keeps them for later progress.
                        if (complete) {
                            plugin.readTask = null;
                            plugin.probeId = null;

                            // clear the owner only while it is still this plugin
                            AtomicReference ownerRef = UploadPickerPlugin.pickerOwner;
                            // The loop retries the swap of this plugin for null. It stops once the
                            // swap succeeds, or once pickerOwner holds anything other than this
                            // plugin, which is then left untouched.
                            while (!ownerRef.compareAndSet(plugin, null) && ownerRef.get() == plugin) {
                            }
                        }

                        // callback
                        NameValue[] pairs = new NameValue[3];
                        // The reply carries checked, total and complete from the progress
                        // snapshot.
                        pairs[0] = new NameValue("checked", progress.checked);
                        pairs[1] = new NameValue("total", progress.total);
                        pairs[2] = new NameValue("complete", complete);
                        result.success(Capacity.mapOf(pairs));
                    }

                } else {
                    // cleanup only
                    plugin.finishCleanup();
                }
                break;
            }
        }
    }
}
