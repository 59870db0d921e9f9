/*
 * The kind picks the branch, and each branch reads its inputs from the five positional fields.
 * Kinds 0 and 1 check a saved-file session against the shared pool and answer the callback
 * directly. Kind 2 runs an encrypted session store request, kind 3 writes and reads a scoped
 * server preference, and any other kind uploads an attachment. Those last three branches hand
 * their outcome to the owning plugin's main-thread Handler instead of calling back on the current
 * thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/*
Runs one of several background tasks, chosen by kind, and hands the outcome to the callback.
*/
public final class TaskRunnable implements Runnable {
	/**
	 * Values 0 to 3 select specific branches; any other value selects the upload branch.
	 */
	public final int kind;
	/**
	 * What each slot holds depends on the kind, and run casts each slot to the type its branch
	 * expects.
	 */
	public final Object firstArg,
	secondArg,
	thirdArg,
	fourthArg,
	fifthArg;

	public final ResultCallback callback;

	/**
	 * The fourth parameter is typed Serializable, which separates this overload from the next one
	 * at the call site.
	 */
	public TaskRunnable(final Object first, final Object second, final Object third, final Serializable fourth, final Object fifth, final ResultCallback callback, final int kind) {
		this.kind = kind;

		firstArg = first;
		secondArg = second;
		thirdArg = third;
		fourthArg = fourth;
		fifthArg = fifth;

		this.callback = callback;
	}

	/**
	 * The parameters are listed as first, third, second, so the value passed in the second
	 * position ends up in thirdArg.
	 */
	public TaskRunnable(final Object first, final Object third, final Object second, final Object fourth, final Object fifth, final ResultCallback callback, final int kind) {
		this.kind = kind;

		firstArg = first;
		secondArg = second;
		thirdArg = third;
		fourthArg = fourth;
		fifthArg = fifth;

		this.callback = callback;
	}

	/**
	 * Always kind 0. The record goes to secondArg and fileId to thirdArg, matching the casts in
	 * the case 0 branch.
	 */
	public TaskRunnable(final SourcePicker picker, final String fileId, final SourceSession record, final ImageSupport support, final ResultCallback callback, final Payload payload) {
		kind = 0;

		firstArg = picker;
		secondArg = record;
		thirdArg = fileId;
		fourthArg = support;
		fifthArg = payload;

		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		final ResultCallback callback = this.callback;

		switch (kind) {
			case 1 -> {
				final SourcePicker picker = (SourcePicker) firstArg;
				final SourceSession record = (SourceSession) secondArg;
				final FingerprintOperation credential = (FingerprintOperation) thirdArg;
				final ImageSupport support = (ImageSupport) fourthArg;
				final Payload payload = (Payload) fifthArg;

				final AtomicReference operation =
				SourcePicker.fingerprintOperation;
				// The pick flag is cleared before the initialized check, so it is reset even when
				// no callback follows.
				SourcePicker.pickInProgress.set(false);

				// When the picker is not initialized, neither success nor error is called.
				if (picker.initialized) {
					boolean result;
					try {
						// The session stored under the record's own id must equal the record. Any
						// exception during the lookup counts as failure.
						result = Pools.sharedPool
						.requireSession(record.id)
						.equals(record);

						// Only the operation still registered for this credential is released.
						if (credential != null && result) {
							// The result stays true only if the shared slot still holds this exact
							// credential.
							result = operation.get() == credential;
							if (result) credential.sink.release();
						}
					} catch (final Exception ex) {
						result = false;
					}

					if (credential != null) {
						// A successful result keeps the operation registered unless it is marked complete.
						boolean clear = true;
						// Clearing is the default when support is missing or the check failed. For
						// example, after a successful result with a payload map holding complete
						// equal to TRUE, clear stays true.
						if (support.supported && result) {
							final Map values = (Map) payload.value;
							clear = values != null &&
							Equality.areEqual(values.get("complete"), Boolean.TRUE);
						}

						if (clear) {
							// The loop retries the swap only while the slot still holds this
							// credential, so it never erases a newer operation another thread has
							// registered.
							while (!operation.compareAndSet(credential, null) &&
							operation.get() == credential) {
							}

							credential.sink.closed.set(true);
						}
					}

					if (support.supported && result) {
						callback.success(payload.value);
					} else {
						callback.error("source_unavailable",
						"Saved file access unavailable",
						null);
					}
				}
			}

			case 0 -> {
				final SourcePicker picker = (SourcePicker) firstArg;
				final String fileId = (String) thirdArg;
				final SourceSession record = (SourceSession) secondArg;

				final ImageSupport support = (ImageSupport) fourthArg;
				final Payload payload = (Payload) fifthArg;

				SourcePicker.pickInProgress.set(false);

				if (picker.initialized) {
					boolean result;
					try {
						// Unlike kind 1, the lookup uses the separately passed fileId rather than
						// the record's id.
						result = Pools.sharedPool
						.requireSession(fileId)
						.equals(record);
					} catch (final Exception ex) {
						result = false;
					}

					if (support.supported && result) {
						callback.success(payload.value);
					} else {
						callback.error("source_unavailable",
						"Saved file access unavailable",
						null);
					}
				}
			}

			case 2 -> {
				final MethodCall call = (MethodCall) firstArg;
				final Long sequence = (Long) thirdArg;
				final Context context = (Context) secondArg;

				final AtomicBoolean done = (AtomicBoolean) fourthArg;
				final Handler mainHandler = ((SecureStoragePlugin)
				fifthArg).mainHandler;

				try {
					final Map arguments = (Map) call.arguments;
					final String origin = (String) arguments.get("origin");

					// With a sequence, it is checked before the request runs and again before a
					// session is created from it.
					if (sequence != null) {
						Pools.sharedPool.checkSequence(sequence);
					}

					Serializable result = new EncryptedSessionStore(context,
					origin).handleRequest(call);

					// Account-bound requests answer with a fresh session id instead.
					if (sequence != null) {
						// Session creation goes ahead only if done is already set. Otherwise the
						// exception routes to the failure post below.
						if (!done.get()) {
							throw new IllegalStateException("Check failed.");
						}

						final SourceSessionManager pool = Pools.sharedPool;
						pool.checkSequence(sequence);
						result = pool.createSession(
						sequence, origin, (String)
						arguments.get("accountId")).id;
					}

					// The callback is invoked later on the main thread through the posted
					// runnable, never from this thread.
					mainHandler.post(new SuccessRunnable(done, callback, result, 1));
				} catch (final Exception e) {
					mainHandler.post(new FailureRunnable(done, callback, 1));
				}
			}

			case 3 -> {
				final Context context = (Context) firstArg;
				final String value = (String) thirdArg;
				final String key = (String) secondArg;

				final Handler mainHandler = ((ScopedPreferencePlugin)
				fourthArg).mainHandler;
				final AtomicBoolean done = (AtomicBoolean) fifthArg;

				final Set pending =
				ScopedPreferencePlugin.pendingRequests;

				try {
					// All keys live in one private preferences file.
					final SharedPreferences preferences =
					context.getSharedPreferences("server_preference_v1", Context.MODE_PRIVATE);

					if (value != null) {
						boolean allowed = false;

						// A new key may only be added while fewer than 256 scope entries exist.
						if (!preferences.contains(key)) {
							final Set<String> keys = preferences.getAll().keySet();
							int scopedKeys = 0;
							for (final String storedKey : keys) {
								if (storedKey.startsWith("scope_")) {
									scopedKeys++;
								}
							}

							// With 255 scope entries a new key is allowed; with 256 it is refused.
							if (scopedKeys < 256) {
								allowed = true;
							}
						} else {
							// Overwriting an existing key is always allowed.
							allowed = true;
						}

						if (!allowed) {
							throw new IllegalStateException("Check failed.");
						}

						// The key stays marked pending until the commit succeeds and the read-back
						// matches. If either step throws, the key remains in the set.
						pending.add(key);
						if (!preferences.edit().putString(key, value).commit()) {
							throw new IllegalStateException("Check failed.");
						}
						if (!Equality.areEqual(preferences.getString(key, null), value)) {
							throw new IllegalStateException("Check failed.");
						}
						pending.remove(key);
					}

					// A key left pending by an earlier failed write makes every later request for
					// it fail, reads included.
					if (pending.contains(key)) {
						throw new IllegalStateException("Check failed.");
					}

					String stored = null;
					// An absent key yields null. A present value must be one of the allowed server
					// ids.
					if (preferences.contains(key)) {
						stored = preferences.getString(key, null);
						if (!kotlin.collections.CollectionsKt.contains(ScopedPreferencePlugin.allowedServerIds, stored)) {
							throw new IllegalStateException("Check failed.");
						}
					}

					mainHandler.post(new PreferenceResultRunnable(done, callback, value, stored, 0));
				} catch (final Exception e) {
					mainHandler.post(new FailureRunnable(done, callback, 2));
				}
			}

			default -> {
				final Context context = (Context) firstArg;
				final Uri uri = (Uri) secondArg;
				final String url = (String) thirdArg;
				final String token = (String) fourthArg;

				final UploadPickerPlugin plugin = (UploadPickerPlugin) fifthArg;

				// A new ImageSupport starts with supported unset, and the flag is set only after
				// the upload returns normally.
				final ImageSupport uploaded = new ImageSupport();

				try {
					SharedUtils.uploadAttachment(context, uri, url, token);

					uploaded.supported = true;
				} catch (final Exception e) {
					// A failed upload is reported through the unset flag.
				}

				// The upload outcome goes back to the main thread as a TaskRunner of kind 8.
				plugin.mainHandler.post(new TaskRunner(plugin, callback, uploaded, 8));
			}
		}
	}
}
