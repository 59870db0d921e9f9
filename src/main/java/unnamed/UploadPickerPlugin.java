/*
 * Connects a Flutter method channel to Android features: a single-file document picker, native and
 * browser-redirect Google sign-in, stepwise local reads, several upload flows, and a small
 * SharedPreferences string store. Engine attach must come first to create the channel, and
 * activity attach must follow to register this object for activity results and lifecycle events;
 * most calls are refused without both. Background work runs on uploadExecutor only after winning
 * the static uploadActive gate, and cleanup runs on fileExecutor while being counted in
 * activeTaskCount, so picks, probes and uploads refuse while either is busy. The static
 * pickerOwner slot lets only one plugin instance have a picker open at a time, and uploads run
 * only when their id matches uploadId and uploadUri and uploadContext are present.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class UploadPickerPlugin
	implements FlutterPlugin, MethodCallHandler, ActivityBindingAware, ActivityResultHandler, Application.ActivityLifecycleCallbacks {
	/**
	 * Channel name that onAttachedToEngine registers; the Dart side must use the same name to
	 * reach onMethodCall.
	 */
	private static final String FLUTTER_CHANNEL = "com.halabtech.htufiles.preview/upload_picker";
	private static final String STORE_PREFS = "htuf_store";
	/**
	 * Store keys must be 1 to 48 characters of lowercase letters, digits, underscore or hyphen;
	 * readStore and writeStore reject anything else with error "bad".
	 */
	private static final String STORE_NAME_PATTERN =
		"^[a-z0-9_-]{1,48}$";
	/**
	 * Upper bound on String.length() of a writeStore value, counted in UTF-16 units; a value of
	 * 350,001 characters is rejected.
	 */
	private static final int STORE_VALUE_MAX = 350_000;
	/**
	 * A redirect value passes as an access token if it starts with "ya29." followed only by
	 * letters, digits, dots, underscores or hyphens; handleAuthRedirect also enforces a length
	 * range.
	 */
	private static final String GOOGLE_LINK_ACCESS_TOKEN_PATTERN =
		"^ya29\\.[A-Za-z0-9._\\-]+$";
	/**
	 * A redirect value passes as a credential if it has exactly three dot-separated segments of
	 * letters, digits, underscore or hyphen.
	 */
	private static final String GOOGLE_LINK_CREDENTIAL_PATTERN =
		"^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$";
	private static final String GOOGLE_BROWSER_SIGNIN_URL =
		"https://upload.signin-host.example/google-mobile.html";
	/**
	 * handleAuthRedirect ignores any intent whose data URI does not have both this scheme and
	 * GOOGLE_AUTH_HOST as its host.
	 */
	private static final String GOOGLE_AUTH_SCHEME = "htufiles";
	private static final String GOOGLE_AUTH_HOST = "google-auth";
	/**
	 * onActivityResult checks this code before the picker code, so a result with this code is
	 * always handled as a native sign-in.
	 */
	private static final int GOOGLE_SIGN_IN_REQUEST = 47021;
	/**
	 * Picker codes come from requestCodeCounter.incrementAndGet(), so the first pick uses 4101,
	 * and picks are refused once the counter reaches REQUEST_CODE_MAX, making 65000 the last code
	 * issued; nothing in this class resets the counter.
	 */
	private static final int REQUEST_CODE_BASE = 4100;
	private static final int REQUEST_CODE_MAX = 65000;
	// Bounded: at most 1 active upload + 1 queued. Overflow is rejected and
	// reported to the caller as an error result.
	public static final ThreadPoolExecutor uploadExecutor = new ThreadPoolExecutor(
		1,
		1,
		30L,
		TimeUnit.SECONDS,
		new ArrayBlockingQueue<>(1)
	);
	/**
	 * Runs the cancellation tasks submitted by cancelReadTask, with one worker and room for two
	 * queued tasks; a fourth concurrent submission is rejected and cancelReadTask undoes its
	 * count.
	 */
	public static final ThreadPoolExecutor fileExecutor = new ThreadPoolExecutor(
		1,
		1,
		30L,
		TimeUnit.SECONDS,
		new ArrayBlockingQueue<>(2)
	);
	static {
		// With core timeout allowed, each single worker thread exits after 30 idle seconds instead
		// of living for the whole process.
		uploadExecutor.allowCoreThreadTimeOut(true);
		fileExecutor.allowCoreThreadTimeOut(true);
	}
	/**
	 * Process-wide gate for uploadExecutor: each submitter claims it with compareAndSet(false,
	 * true) and resets it if submission throws. While it is set, new picks, probes and uploads are
	 * refused and finishCleanup keeps waiting.
	 */
	public static final AtomicBoolean uploadActive = new AtomicBoolean(false);
	/**
	 * Incremented before every cleanup submission to fileExecutor and decremented if that
	 * submission is rejected. Picks, probeStep and uploadToGoogle refuse while it is non-zero.
	 */
	public static final AtomicInteger activeTaskCount = new AtomicInteger(0);
	/**
	 * Static, so it is shared by every plugin instance; only the instance that wins
	 * compareAndSet(null, this) may launch a picker, and every release loop clears it only if this
	 * instance still holds it.
	 */
	public static final AtomicReference<UploadPickerPlugin> pickerOwner =
		new AtomicReference<>(null);
	public static final AtomicInteger requestCodeCounter =
		new AtomicInteger(REQUEST_CODE_BASE);
	/**
	 * Set to this instance when a browser sign-in launches, and cleared only when the instance
	 * still holds it, on launch failure or an accepted redirect.
	 */
	public static UploadPickerPlugin current;
	/**
	 * Set by cancelUpload and engine detach, and cleared only by resetUploadControls; while it is
	 * set, uploadToGoogle answers "incomplete" without starting.
	 */
	public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
	public final AtomicBoolean pauseFlag = new AtomicBoolean(false);

	/**
	 * Main-thread handler that runs the picker timeout; cancelPicker removes the pending timeout
	 * from it.
	 */
	public final Handler mainHandler =
		new Handler(Looper.getMainLooper());
	public MethodChannel channel;
	public ActivityPluginBinding binding;
	public boolean attachedToEngine;
	public boolean activityResumed;
	public Context appContext;
	public ResultCallback pickerCall;
	/**
	 * True from launching the picker until its result arrives or cancelPicker runs. While it is
	 * true, onActivityStopped leaves the picker alone, because the picker's own screen stops the
	 * host activity.
	 */
	public boolean pickerPending;
	/**
	 * Records whether the current pick came from pickReadable; in that case the result intent must
	 * carry FLAG_GRANT_READ_URI_PERMISSION.
	 */
	public boolean readable;
	public int pickerRequestCode;
	/**
	 * cancelSignal and timeoutTask exist only while a picked result is being processed in the
	 * background; cancelPicker clears both.
	 */
	public CancellationSignal cancelSignal;
	public PickerTimeout timeoutTask;
	public ResultCallback signInCall;
	public ResultCallback browserSignInCall;
	public boolean browserSignInPending;
	/**
	 * Delayed runnable posted on the activity's decor view during a pending browser sign-in; kept
	 * here so cancelPendingResume can remove it.
	 */
	public Runnable resumeTask;
	/**
	 * Client id of the last validated native sign-in, reused in onActivityResult to build matching
	 * options for signOut.
	 */
	public String serverClientId;
	/**
	 * probeStep runs only when its id equals probeId and readTask is non-null; cancelLocalRead
	 * clears both.
	 */
	public String probeId;
	public LocalReadTask readTask;
	public ResultCallback readCall;
	public Uri uploadUri;
	public Context uploadContext;
	public String uploadId;
	/**
	 * -1 means no size is known. uploadToGoogle requires at least 1 and passes this value to its
	 * task as the total size.
	 */
	public long uploadOffset = -1L;
	public ResultCallback uploadCall;
	/**
	 * cleanupCall holds a cancelProbe answer until finishCleanup sees no job and no cleanup
	 * running, or until activity detach fails it.
	 */
	public ResultCallback cleanupCall;

	@Override
	public final void onAttachedToEngine(FlutterPluginBinding binding) {
		attachedToEngine = true;
		appContext = (Context) binding.firstArg;
		channel = new MethodChannel((BinaryMessenger) binding.secondArg, FLUTTER_CHANNEL);
		channel.setHandler(this);
	}

	@Override
	public final void onDetachedFromEngine(FlutterPluginBinding binding) {
		attachedToEngine = false;
		// Clearing attachedToEngine first makes every gated channel method refuse from now on. The
		// cancel flag is set, and the activity-side teardown runs before the handler is removed.
		cancelFlag.set(true);
		onDetachedFromActivity();

		if (channel != null) channel.setHandler(null);
		channel = null;
	}

	@Override
	public final void onAttachedToActivity(ActivityPluginBinding activityBinding) {
		binding = activityBinding;
		((HashSet) binding.resultListeners).add(this);
		((Activity) binding.activity).getApplication().registerActivityLifecycleCallbacks(
			this
		);
	}

	@Override
	public final void onReattachedToActivity(ActivityPluginBinding activityBinding) {
		onAttachedToActivity(activityBinding);
	}

	@Override
	public final void onDetachedFromActivityForConfigChanges() {
		onDetachedFromActivity();
	}

	@Override
	public final void onDetachedFromActivity() {
		// Runs before binding is cleared, because removing the delayed runnable needs the bound
		// activity's decor view.
		cancelPendingResume(binding == null ? null : (Activity) binding.activity);
		if (binding != null) {
			Activity activity = (Activity) binding.activity;
			if (activity != null) {
				Application app = activity.getApplication();
				if (app != null) app.unregisterActivityLifecycleCallbacks(this);
			}
		}
		if (binding != null) ((HashSet) binding.resultListeners).remove(this);
		binding = null;
		activityResumed = false;
		// A pending native sign-in fails with "cancelled", while a pending browser sign-in
		// completes with null. Each callback is nulled before it is invoked, so it can answer only
		// once.
		ResultCallback signInResult = signInCall;
		signInCall = null;
		if (signInResult != null) {
			signInResult.error(
				"cancelled",
				"Activity detached",
				null
			);
		}
		ResultCallback browserResult = browserSignInCall;
		browserSignInCall = null;
		if (browserResult != null) browserResult.success(null);
		// Releases the picker slot, any local read and the picked-file state.
		// cancelLocalRead(true) keeps the file state only while an upload call is in flight.
		cancelPicker();
		cancelLocalRead(true);
		ResultCallback cleanup = cleanupCall;
		cleanupCall = null;
		if (cleanup != null)
			cleanup.error(
				"cancelled",
				"Activity detached",
				null
			);
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivityStopped(Activity activity) {
		// Ignores other activities in the same application, since the callbacks are registered
		// application-wide.
		if ((binding == null ? null : (Activity) binding.activity) != activity) return;
		activityResumed = false;
		// While the picker is open, stopping is expected and the pick is left alone. Once the
		// result has been taken, leaving the app aborts the background processing through
		// cancelPicker.
		if (!pickerPending) cancelPicker();
		// Passing false keeps the picked file's upload state, so an upload can still follow after
		// the app returns.
		cancelLocalRead(false);
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		if ((binding == null ? null : binding.activity) == activity)
			activityResumed = true;
		// The rest runs only when a browser sign-in is waiting and the resumed activity is the
		// bound one.
		if (!browserSignInPending || (binding == null ? null : binding.activity) != activity)
			return;
		// The redirect may already be on the activity's intent. When it is accepted,
		// browserSignInPending becomes false and the next check returns.
		handleAuthRedirect(activity.getIntent());
		if (!browserSignInPending || browserSignInCall == null) return;
		// No redirect yet, so any earlier runnable is removed and a new TaskRunner is posted 400
		// ms later. It is kept in resumeTask so a pause, detach or accepted redirect can cancel
		// it.
		cancelPendingResume(activity);
		Payload task = new Payload();
		TaskRunner runner = new TaskRunner(this, task, activity, 5);
		task.value = runner;
		resumeTask = runner;
		activity.getWindow().getDecorView().postDelayed(
			(Runnable) task.value,
			400L
		);
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		// Pausing the bound activity drops a scheduled resume runnable before it can run.
		if ((binding == null ? null : (Activity) binding.activity) != activity) return;
		activityResumed = false;
		cancelPendingResume(activity);
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// A sign-in result is always reported as consumed, even when no call is waiting for it.
		if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
			ResultCallback result = signInCall;
			signInCall = null;
			if (result == null) return true;
			// A non-OK result or missing data is answered with success(null), which is the same
			// answer Dart gets for a cancel.
			if (resultCode != Activity.RESULT_OK || data == null) {
				result.success(null);
				return true;
			}
			try {
				// getResult throws StatusException when the sign-in failed, and the catch below
				// handles it. Otherwise the ID token is read from the account.
				String token = ((GoogleSignInAccount) SharedUtils.parseSignInResult(
					data
				).getResult(StatusException.class)).idToken;
				Activity activity = binding == null
					? null
					: (Activity) binding.activity;
				// The token is already held in a local, so signing out afterwards does not change
				// what is returned below.
				if (activity != null && serverClientId != null) {
					SharedUtils.getSignInClient(
						activity,
						buildSignInOptions(serverClientId)
					).signOut();
				}
				// An empty or missing token is an "incomplete" error rather than a null success,
				// so Dart can tell it apart from a cancel.
				if (token == null || token.length() == 0) {
					result.error(
						"incomplete",
						"missing",
						null
					);
				} else {
					result.success(token);
				}
			} catch (StatusException error) {
				int status = error.status.statusCode;
				// Status 12501 is answered like a non-OK result with success(null). Any other
				// status becomes a "google" error whose message is the numeric code, for example
				// "10".
				if (status == 12_501) {
					result.success(null);
				} else {
					result.error(
						"google",
						String.valueOf(status),
						null
					);
				}
			}
			return true;
		}
		// Results for other codes, or for a pick already answered, return false so other listeners
		// may handle them.
		if (requestCode != pickerRequestCode || pickerCall == null)
			return false;
		if (!pickerPending) return false;
		pickerPending = false;
		// A cancelled pick answers success(null) after releasing the slot. No timeout or signal
		// exists yet at this point, so nothing else needs undoing.
		if (resultCode != Activity.RESULT_OK) {
			ResultCallback result = pickerCall;
			pickerCall = null;
			// Release the picker slot if this instance still holds it.
			while (!pickerOwner.compareAndSet(this, null) && pickerOwner.get() == this) {
			}
			result.success(null);
			return true;
		}

		Activity activity = binding == null ? null : (Activity) binding.activity;
		Uri uri = data == null ? null : data.getData();
		// Only a content URI is accepted; a file or missing URI makes cancelPicker answer
		// "unavailable".
		if (
			activity == null ||
			data == null ||
			uri == null ||
			!ObjectEquality.areEqual(
				uri.getScheme(),
				ContentResolver.SCHEME_CONTENT
			)
		) {
			cancelPicker();
			return true;
		}
		ClipData clip = data.getClipData();
		int clipCount = clip == null ? 0 : clip.getItemCount();
		// More than one clip item is rejected, and a readable pick without the read-grant flag is
		// rejected too. For example, a result carrying two clip items ends in cancelPicker with an
		// "unavailable" error.
		if (clipCount > 1 || (readable && (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0)) {
			cancelPicker();
			return true;
		}
		// If another job already holds the upload gate, the pick is abandoned instead of queued.
		if (!uploadActive.compareAndSet(false, true)) {
			cancelPicker();
			return true;
		}
		ContentResolver resolver = activity.getApplicationContext().getContentResolver();
		// The pick's request code is passed to both the timeout and the task as a token, together
		// with the same result callback.
		int token = pickerRequestCode;
		ResultCallback result = pickerCall;
		CancellationSignal signal = new CancellationSignal();
		cancelSignal = signal;
		PickerTimeout timeout =
			new PickerTimeout(this, result, token);
		timeoutTask = timeout;
		// The 15-second timeout is posted before submission, and cancelPicker removes it on every
		// cancel path.
		mainHandler.postDelayed(timeout, 15_000L);
		try {
			uploadExecutor.execute(
				new PickerResultTask(
					resolver,
					uri,
					signal,
					readable,
					this,
					token,
					result,
					activity
				)
			);
		} catch (Exception error) {
			// Submission throws when one job is running and another is queued, so the gate is
			// released and cancelPicker answers the caller.
			uploadActive.set(false);
			cancelPicker();
		}
		return true;
	}

	@Override
	public final void onMethodCall(MethodCall call, ResultCallback result) {
		switch (call.method) {
			case "cancelUpload": {
				// Only flips the shared flags and answers at once; it does not wait for a running
				// job to stop.
				cancelFlag.set(true);
				pauseFlag.set(false);
				result.success(null);
				return;
			}
			case "pauseUpload": {
				pauseFlag.set(true);
				result.success(null);
				return;
			}
			case "resumeUpload": {
				pauseFlag.set(false);
				result.success(null);
				return;
			}
			case "signInWithGoogle": {
				String candidateId = (String) call.argument("clientId");
				Activity activity =
					binding == null ? null : (Activity) binding.activity;
				// Refuses while any sign-in or pick is pending. The client id must be digits, a
				// hyphen, letters, digits, underscore or hyphen, then
				// ".apps.googleusercontent.com".
				if (
					!attachedToEngine ||
					activity == null ||
					signInCall != null ||
					pickerCall != null ||
					candidateId == null ||
					!Pattern.compile(
						"[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com"
					)
						.matcher(candidateId)
						.matches()
				) {
					result.error(
						"unavailable",
						"Google sign-in unavailable",
						null
					);
					return;
				}
				GoogleSignInOptions signInOptions =
					buildSignInOptions(candidateId);
				// Both fields are set only after validation and before launch, and are rolled back
				// if the launch throws.
				serverClientId = candidateId;
				signInCall = result;
				try {
					activity.startActivityForResult(
						SharedUtils.getSignInClient(
							activity,
							signInOptions
						).getSignInIntent(),
						GOOGLE_SIGN_IN_REQUEST
					);
				} catch (Exception error) {
					signInCall = null;
					result.error(
						"unavailable",
						"Google sign-in unavailable",
						null
					);
				}
				return;
			}
			case "beginGoogleBrowserSignIn": {
				Activity activity =
					binding == null ? null : (Activity) binding.activity;
				// Only one browser sign-in may be pending; its answer comes from
				// handleAuthRedirect, or null on activity detach.
				if (
					!attachedToEngine ||
					activity == null ||
					browserSignInCall != null
				) {
					result.error(
						"unavailable",
						"Google sign-in unavailable",
						null
					);
					return;
				}
				browserSignInCall = result;
				browserSignInPending = true;
				current = this;
				try {
					activity.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_BROWSER_SIGNIN_URL))
					);
				} catch (Exception error) {
					// Undoes all three pieces of launch state so a later attempt starts clean.
					browserSignInPending = false;
					browserSignInCall = null;
					if (current == this) current = null;
					result.error(
						"unavailable",
						"Google sign-in unavailable",
						null
					);
				}
				return;
			}
			case "openHttps": {
				String value = (String) call.argument("url");
				Uri parsed;
				// A null url makes Uri.parse throw, which is caught here and later rejected as a
				// null parse.
				try {
					parsed = Uri.parse(value);
				} catch (Exception ignored) {
					parsed = null;
				}
				Activity activity =
					binding == null ? null : (Activity) binding.activity;
				if (
					!attachedToEngine ||
					activity == null ||
					parsed == null ||
					!ObjectEquality.areEqual(
						parsed.getScheme(),
						"https"
					) ||
					(parsed.getHost() == null ||
						parsed.getHost().length() == 0) ||
					(parsed.getUserInfo() != null &&
						parsed.getUserInfo().length() != 0) ||
					parsed.getPort() != -1
				) {
					result.error(
						"rejected",
						"Link rejected",
						null
					);
					return;
				}
				try {
					activity.startActivity(
						new Intent(Intent.ACTION_VIEW, parsed)
					);
					result.success(null);
				} catch (Exception error) {
					result.error(
						"unavailable",
						"Link could not be opened",
						null
					);
				}
				return;
			}
			case "pickMetadata":
			case "pickReadable": {
				boolean nextReadable = call.method.equals(
					"pickReadable"
				);
				// Any pending pick, running job, cleanup or open local read answers "busy".
				// Missing engine, activity or resume state, or an exhausted request-code range,
				// answers "unavailable".
				if (
					pickerCall != null ||
					uploadActive.get() ||
					activeTaskCount.get() != 0 ||
					readTask != null
				) {
					result.error(
						"busy",
						"Close the current selection first",
						null
					);
					return;
				}
				Activity activity =
					binding == null ? null : (Activity) binding.activity;
				if (
					!attachedToEngine ||
					!activityResumed ||
					activity == null ||
					requestCodeCounter.get() >= REQUEST_CODE_MAX
				) {
					result.error(
						"unavailable",
						"Picker unavailable",
						null
					);
					return;
				}
				// Claims the process-wide slot. If the claim fails but the slot is free again, it
				// retries; it gives up with "busy" only while another instance holds the slot.
				do {
					if (pickerOwner.compareAndSet(null, this)) {
						pickerCall = result;
						readable = nextReadable;
						pickerPending = true;
						// The state is set before launching so onActivityResult can match the
						// code. A launch failure goes through cancelPicker, which answers the
						// caller.
						pickerRequestCode = requestCodeCounter.incrementAndGet();
						try {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("*/*");
							intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
							intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivityForResult(intent, pickerRequestCode);
						} catch (Exception error) {
							cancelPicker();
						}
						return;
					}
				} while (pickerOwner.get() == null);
				result.error(
					"busy",
					"Another selection is active",
					null
				);
				return;
			}
			case "probeStep": {
				String nextProbeId = (String) call.argument("id");
				LocalReadTask task = readTask;
				// A probe step needs the current probe id, an open read task, no cleanup running
				// and the upload gate. The step's callback is kept in readCall so cancelLocalRead
				// can fail it.
				if (
					!attachedToEngine ||
					!activityResumed ||
					nextProbeId == null ||
					!nextProbeId.equals(probeId) ||
					task == null ||
					activeTaskCount.get() != 0 ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Local read unavailable",
						null
					);
					return;
				}
				readCall = result;
				try {
					uploadExecutor.execute(
						new ReadStepTask(task, this, result, nextProbeId)
					);
				} catch (Exception error) {
					// A rejected submission releases the gate, closes the local read entirely and
					// answers "unavailable".
					uploadActive.set(false);
					readCall = null;
					cancelLocalRead(true);
					result.error(
						"unavailable",
						"Local read unavailable",
						null
					);
				}
				return;
			}
			case "cancelProbe": {
				String id = (String) call.argument("id");
				// For the current probe the reply is deferred: cleanupCall is answered by
				// finishCleanup immediately only if no job or cleanup task is running.
				if (id != null && id.equals(probeId)) {
					if (cleanupCall != null || uploadCall != null) {
						result.error(
							"busy",
							"Cleanup in progress",
							null
						);
						return;
					}
					cleanupCall = result;
					cancelLocalRead(true);
					finishCleanup();
					return;
				}
				// For the current upload id, the picked-file state is dropped unless an upload
				// call is in flight. Ids matching neither still succeed.
				if (id != null && id.equals(uploadId)) {
					if (uploadCall != null) {
						result.error(
							"busy",
							"Upload in progress",
							null
						);
						return;
					}
					clearUploadState();
				}
				result.success(null);
				return;
			}
			case "uploadSupportImage": {
				String nextUploadId = (String) call.argument("id");
				String targetUrl = (String) call.argument("url");
				String token = (String) call.argument("token");
				// Snapshots the picked file before validation. The upload gate is claimed last in
				// the condition, so a failed earlier check never takes it.
				Uri sourceUri = uploadUri;
				Context sourceContext = uploadContext;
				if (
					!attachedToEngine ||
					nextUploadId == null ||
					!nextUploadId.equals(uploadId) ||
					sourceUri == null ||
					sourceContext == null ||
					targetUrl == null ||
					token == null ||
					uploadCall != null ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Support image unavailable",
						null
					);
					return;
				}
				uploadCall = result;
				try {
					uploadExecutor.execute(
						new TaskRunnable(
							sourceContext,
							sourceUri,
							targetUrl,
							token,
							this,
							result,
							4
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					uploadCall = null;
					result.error(
						"unavailable",
						"Support image unavailable",
						null
					);
				}
				return;
			}
			case "uploadArticleAttachment": {
				String nextUploadId = (String) call.argument("id");
				String targetUrl = (String) call.argument("url");
				String targetToken = (String) call.argument("token");
				String canonicalUrl = (String) call.argument("provider");
				String filename = (String) call.argument("filename");
				Uri sourceUri = uploadUri;
				Context sourceContext = uploadContext;
				if (
					!attachedToEngine ||
					nextUploadId == null ||
					!nextUploadId.equals(uploadId) ||
					sourceUri == null ||
					sourceContext == null ||
					targetUrl == null ||
					targetToken == null ||
					canonicalUrl == null ||
					filename == null ||
					uploadCall != null ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Article attachment unavailable",
						null
					);
					return;
				}
				uploadCall = result;
				try {
					uploadExecutor.execute(
						new AsyncQueryTask(
							sourceContext,
							sourceUri,
							targetUrl,
							targetToken,
							canonicalUrl,
							filename,
							this,
							result
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					uploadCall = null;
					result.error(
						"unavailable",
						"Article attachment unavailable",
						null
					);
				}
				return;
			}
			// Answers null when the key is absent or no application context exists.
			case "readStore": {
				String key = (String) call.argument("name");
				if (
					key == null ||
					!Pattern.compile(STORE_NAME_PATTERN)
						.matcher(key)
						.matches()
				) {
					result.error("bad", "name", null);
					return;
				}
				SharedPreferences prefs =
					appContext == null
						? null
						: appContext.getSharedPreferences(
								STORE_PREFS,
								Context.MODE_PRIVATE
							);
				result.success(prefs == null ? null : prefs.getString(key, null));
				return;
			}
			case "writeStore": {
				String key = (String) call.argument("name");
				String value = (String) call.argument("value");
				// A bad value also yields error "bad" with message "name". apply() writes
				// asynchronously, so success does not mean the value is on disk yet.
				if (
					key == null ||
					!Pattern.compile(STORE_NAME_PATTERN)
						.matcher(key)
						.matches() ||
					value == null ||
					value.length() > STORE_VALUE_MAX
				) {
					result.error("bad", "name", null);
					return;
				}
				SharedPreferences prefs =
					appContext == null
						? null
						: appContext.getSharedPreferences(
								STORE_PREFS,
								Context.MODE_PRIVATE
							);
				SharedPreferences.Editor editor =
					prefs == null ? null : prefs.edit();
				if (editor != null) {
					SharedPreferences.Editor updated = editor.putString(key, value);
					if (updated != null) updated.apply();
				}
				result.success(null);
				return;
			}
			case "readSupportImage": {
				String target = (String) call.argument("url");
				String token = (String) call.argument("token");
				// Unlike the other uploads, this needs no picked file or id, only the upload gate.
				if (
					!attachedToEngine ||
					target == null ||
					token == null ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Support image unavailable",
						null
					);
					return;
				}
				try {
					uploadExecutor.execute(
						new ReadStepTask(
							target,
							token,
							this,
							result
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					result.error(
						"unavailable",
						"Support image unavailable",
						null
					);
				}
				return;
			}
			case "uploadToDropboxLink": {
				String nextUploadId = (String) call.argument("id");
				String targetUrl = (String) call.argument("uploadUrl");
				Object offsetValue = call.argument("offset");
				Object lengthValue = call.argument("length");
				Uri sourceUri = uploadUri;
				Context sourceContext = uploadContext;
				Long offset;
				// Integer and Long arguments are both accepted, since small numbers may arrive as
				// Integer. A Long length is narrowed with an int cast.
				if (offsetValue instanceof Integer) {
					offset = (long) ((Number) offsetValue).intValue();
				} else if (offsetValue instanceof Long) {
					offset = (Long) offsetValue;
				} else {
					offset = null;
				}
				Integer length;
				if (lengthValue instanceof Integer) {
					length = (Integer) lengthValue;
				} else if (lengthValue instanceof Long) {
					length = (int) ((Number) lengthValue).longValue();
				} else {
					length = null;
				}
				// Here both the offset and the length must be at least zero and one respectively,
				// and the upload URL must be non-null.
				if (
					!attachedToEngine ||
					nextUploadId == null ||
					!nextUploadId.equals(uploadId) ||
					sourceUri == null ||
					sourceContext == null ||
					offset == null ||
					offset < 0 ||
					length == null ||
					length < 1 ||
					targetUrl == null ||
					uploadCall != null ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
					return;
				}
				uploadCall = result;
				try {
					uploadExecutor.execute(
						new ChunkUploadTask(
							sourceContext,
							sourceUri,
							targetUrl,
							offset,
							length,
							this,
							result
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					uploadCall = null;
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
				}
				return;
			}
			case "uploadToGoogle": {
				String nextUploadId = (String) call.argument("id");
				String targetUrl = (String) call.argument("uploadUrl");
				Integer chunkSize = (Integer) call.argument("chunkSize");
				Uri sourceUri = uploadUri;
				Context sourceContext = uploadContext;
				URL direct = null;
				try {
					// Any parse failure leaves direct null, which refuses the call.
					direct = GoogleUploadUrls.parse(targetUrl);
				} catch (Exception ignored) {}
				// Requires a known size of at least 1 and no cleanup running, on top of the usual
				// id and picked-file checks.
				if (
					!attachedToEngine ||
					nextUploadId == null ||
					!nextUploadId.equals(uploadId) ||
					sourceUri == null ||
					sourceContext == null ||
					uploadOffset < 1 ||
					direct == null ||
					chunkSize == null ||
					uploadCall != null ||
					activeTaskCount.get() != 0 ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
					return;
				}
				// The gate is already claimed here, so the cancel answer releases it before
				// replying "incomplete".
				if (cancelFlag.get()) {
					uploadActive.set(false);
					result.error(
						"incomplete",
						"Direct upload did not finish",
						null
					);
					return;
				}
				uploadCall = result;
				long size = uploadOffset;
				try {
					uploadExecutor.execute(
						new GoogleUploadTask(
							sourceContext,
							sourceUri,
							size,
							direct,
							chunkSize,
							this,
							result
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					uploadCall = null;
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
				}
				return;
			}
			case "uploadToDropbox": {
				String nextUploadId = (String) call.argument("id");
				String operation = (String) call.argument("operation");
				Object offsetValue = call.argument("offset");
				Object lengthValue = call.argument("length");
				String apiArg = (String) call.argument("apiArg");
				String accessToken = (String) call.argument("accessToken");
				Uri sourceUri = uploadUri;
				Context sourceContext = uploadContext;
				Long firstOffset;
				if (offsetValue instanceof Integer) {
					firstOffset = (long) ((Number) offsetValue).intValue();
				} else if (offsetValue instanceof Long) {
					firstOffset = (Long) offsetValue;
				} else {
					firstOffset = null;
				}
				Integer requestLength;
				if (lengthValue instanceof Integer) {
					requestLength = (Integer) lengthValue;
				} else if (lengthValue instanceof Long) {
					requestLength = (int) ((Number) lengthValue).longValue();
				} else {
					requestLength = null;
				}
				// Unlike the other chunk uploads, a zero requestLength is accepted here.
				if (
					!attachedToEngine ||
					nextUploadId == null ||
					!nextUploadId.equals(uploadId) ||
					sourceUri == null ||
					sourceContext == null ||
					firstOffset == null ||
					firstOffset < 0 ||
					requestLength == null ||
					requestLength < 0 ||
					operation == null ||
					apiArg == null ||
					accessToken == null ||
					uploadCall != null ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
					return;
				}
				uploadCall = result;
				try {
					uploadExecutor.execute(
						new ChunkUploadTask(
							sourceContext,
							sourceUri,
							operation,
							accessToken,
							apiArg,
							firstOffset,
							requestLength,
							this,
							result
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					uploadCall = null;
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
				}
				return;
			}
			case "uploadExternal": {
				String nextUploadId = (String) call.argument("id");
				String targetUrl = (String) call.argument("uploadUrl");
				Object offsetValue = call.argument("offset");
				Object lengthValue = call.argument("length");
				Uri sourceUri = uploadUri;
				Context sourceContext = uploadContext;
				Long firstOffset;
				if (offsetValue instanceof Integer) {
					firstOffset = (long) ((Number) offsetValue).intValue();
				} else if (offsetValue instanceof Long) {
					firstOffset = (Long) offsetValue;
				} else {
					firstOffset = null;
				}
				Integer requestLength;
				if (lengthValue instanceof Integer) {
					requestLength = (Integer) lengthValue;
				} else if (lengthValue instanceof Long) {
					requestLength = (int) ((Number) lengthValue).longValue();
				} else {
					requestLength = null;
				}
				URL direct = null;
				try {
					direct = ExternalUploadUrls.parse(targetUrl);
				} catch (Exception ignored) {}
				// The target must parse through ExternalUploadUrls and the length must be at least
				// 1.
				if (
					!attachedToEngine ||
					nextUploadId == null ||
					!nextUploadId.equals(uploadId) ||
					sourceUri == null ||
					sourceContext == null ||
					firstOffset == null ||
					firstOffset < 0 ||
					requestLength == null ||
					requestLength < 1 ||
					direct == null ||
					uploadCall != null ||
					!uploadActive.compareAndSet(false, true)
				) {
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
					return;
				}
				uploadCall = result;
				try {
					uploadExecutor.execute(
						new ChunkUploadTask(
							sourceContext,
							sourceUri,
							firstOffset,
							requestLength,
							direct,
							this,
							result
						)
					);
				} catch (Exception error) {
					uploadActive.set(false);
					uploadCall = null;
					result.error(
						"unavailable",
						"Direct upload unavailable",
						null
					);
				}
				return;
			}
			case "resetUploadControls":
				// The only channel method that clears cancelFlag.
				cancelFlag.set(false);
				pauseFlag.set(false);
				result.success(null);
				return;
			default:
				result.notImplemented();
		}
	}

	public final void cancelPicker() {
		// Computed before the fields are cleared. The picked-file state is dropped only if a pick
		// was actually live.
		boolean releaseRead =
			pickerPending || pickerCall != null;
		pickerPending = false;
		if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
		timeoutTask = null;
		CancellationSignal signal = cancelSignal;
		cancelSignal = null;
		ResultCallback result = pickerCall;
		pickerCall = null;
		// Releases the slot only if this instance holds it. The caller's error is sent last, after
		// all state is cleared, so a retry from the callback finds the slot free.
		while (!pickerOwner.compareAndSet(this, null) && pickerOwner.get() == this) {
		}
		if (releaseRead) clearUploadState();
		// Cancels the pick's signal off the main thread via fileExecutor; this is skipped when no
		// signal exists.
		cancelReadTask(null, signal);
		if (result != null)
			result.error(
				"unavailable",
				"Picker interrupted or unavailable",
				null
			);
	}

	public final void cancelLocalRead(boolean releaseUpload) {
		// Detaches the read task and probe id first, so probeStep refuses immediately while the
		// task is told to stop.
		LocalReadTask task = readTask;
		readTask = null;
		probeId = null;
		if (releaseUpload && uploadCall == null) clearUploadState();
		// The picker slot is released only when no pick is in progress, so cancelling a read never
		// frees a slot an open picker still needs.
		if (!pickerPending && pickerCall == null) {
			while (!pickerOwner.compareAndSet(this, null) && pickerOwner.get() == this) {
			}
		}
		if (task != null)
			task.cancelled.set(true);
		ResultCallback result = readCall;
		readCall = null;
		if (result != null)
			result.error(
				"cancelled",
				"Local read cancelled",
				null
			);
		cancelReadTask(task, null);
	}

	public final void cancelReadTask(
		LocalReadTask task,
		CancellationSignal signal
	) {
		// Nothing to cancel means nothing is scheduled and the counter is unchanged.
		if (task == null && signal == null) return;
		if (task != null)
			task.cancelled.set(true);
		// Counting happens before submission, so picks, probeStep, uploadToGoogle and
		// finishCleanup see the pending cleanup at once. A rejected submission takes the count
		// back.
		activeTaskCount.incrementAndGet();
		try {
			fileExecutor.execute(new TaskRunner(signal, task, this, 9));
		} catch (Exception ignored) {
			activeTaskCount.decrementAndGet();
		}
	}

	public final void clearUploadState() {
		// Leaves everything intact while an upload call is in flight, so the running job keeps its
		// source.
		if (uploadCall != null) return;
		uploadUri = null;
		uploadId = null;
		uploadOffset = -1L;
		uploadContext = null;
	}

	public final void finishCleanup() {
		// Answers the deferred cancelProbe only when no job or cleanup task is running; otherwise
		// cleanupCall stays set.
		if (uploadActive.get() || activeTaskCount.get() != 0) return;
		ResultCallback result = cleanupCall;
		cleanupCall = null;
		if (result != null)
			result.success(null);
	}

	public static GoogleSignInOptions buildSignInOptions(String clientId) {
		// Copies every field of the default options, adds the server-client scope, and requires a
		// non-empty client id that does not conflict with one already in the defaults.
		GoogleSignInOptions defaults = GoogleSignInOptions.DEFAULT_SIGN_IN;
		ObjectEquality.checkNotNull(defaults);
		HashSet<Scope> scopes = new HashSet<>(defaults.scopes);
		boolean codeRequested = defaults.serverAuthCodeRequested;
		boolean forceRefresh = defaults.forceCodeForRefreshToken;
		String existingClientId = defaults.serverClientId;
		Account account = defaults.account;
		String hostedDomain = defaults.hostedDomain;
		HashMap extensions = GoogleSignInOptions.copyExtensions(defaults.extensions);
		String sessionTag = defaults.logSessionId;
		scopes.add(GoogleSignInOptions.SERVER_CLIENT_SCOPE);
		ObjectEquality.checkNotEmpty(clientId);
		ObjectEquality.checkArgument(
			"two different server client ids provided",
			existingClientId == null || existingClientId.equals(clientId)
		);
		// When the full scope is present, the limited scope is dropped as redundant. The identity
		// scope is added when there is no account or the scope set is non-empty.
		if (scopes.contains(GoogleSignInOptions.FULL_SCOPE)) {
			Scope redundant = GoogleSignInOptions.LIMITED_SCOPE;
			if (scopes.contains(redundant)) {
				scopes.remove(redundant);
			}
		}
		if (account == null || !scopes.isEmpty()) {
			scopes.add(GoogleSignInOptions.IDENTITY_SCOPE);
		}
		return new GoogleSignInOptions(
			3,
			new ArrayList<>(scopes),
			account,
			true,
			codeRequested,
			forceRefresh,
			clientId,
			hostedDomain,
			extensions,
			sessionTag
		);
	}

	public final void handleAuthRedirect(Intent source) {
		Uri redirect = source == null ? null : source.getData();
		if (
			redirect == null ||
			!ObjectEquality.areEqual(redirect.getScheme(), GOOGLE_AUTH_SCHEME) ||
			!ObjectEquality.areEqual(redirect.getHost(), GOOGLE_AUTH_HOST)
		) return;
		// The credential parameter takes precedence, and access_token is read only when credential
		// is missing.
		String value = redirect.getQueryParameter("credential");
		if (value == null)
			value =
				redirect.getQueryParameter("access_token");
		if (value == null || kotlin.text.StringsKt.isBlank(value)) value = null;
		else {
			// A value must match one of two forms, both under 4097 characters: an access token of
			// at least 20 characters with the prefix and pattern, or a three-segment credential of
			// at least 100 characters. For example, a 50-character three-segment value fails both
			// and is ignored, leaving the sign-in pending.
			boolean accessToken =
				value.length() >= 20 &&
				value.length() < 4097 &&
				value.startsWith("ya29.") &&
				Pattern.compile(
					GOOGLE_LINK_ACCESS_TOKEN_PATTERN
				)
					.matcher(value)
					.matches();
			boolean credential =
				value.length() >= 100 &&
				value.length() < 4097 &&
				Pattern.compile(
					GOOGLE_LINK_CREDENTIAL_PATTERN
				)
					.matcher(value)
					.matches();
			if (!accessToken && !credential) value = null;
		}
		if (value == null) return;
		Activity active = binding == null ? null : (Activity) binding.activity;
		cancelPendingResume(active);
		browserSignInPending = false;
		ResultCallback result = browserSignInCall;
		browserSignInCall = null;
		if (current == this) current = null;
		// Strips the query from the intent's data, so the same token is not accepted again on a
		// later resume.
		source.setData(redirect.buildUpon().clearQuery().build());
		if (result != null) result.success(value);
	}

	public final void cancelPendingResume(Activity activity) {
		// resumeTask is dropped even when the activity or its window is missing; in that case the
		// posted runnable is not removed.
		if (resumeTask == null) return;
		Runnable task = resumeTask;
		resumeTask = null;
		if (activity == null) return;
		Window window = activity.getWindow();
		if (window == null) return;
		View decor = window.getDecorView();
		if (decor != null) decor.removeCallbacks(task);
	}
}
