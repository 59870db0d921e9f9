/*
 * Runs one of three background jobs and hands the outcome to a ResultCallback on the owner's main
 * Handler. Each constructor fixes kind and fills the shared fields arg0 to arg3, key and owner,
 * and run casts them back by kind, so a field's type depends on which constructor built the task.
 * Kinds 0 and 1 open a ledger source through SharedUtils.createLedgerSource with Pools.sharedPool
 * sessions. They then clear the shared cancellation signal and post a TaskRunnable. Kind 2 uploads
 * a document and posts a TaskRunner. An Exception inside a job is caught, so the post still
 * happens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class AsyncQueryTask implements Runnable {
  /**
   * Picks the branch of run: 0 removes or looks up a source entry, 1 reports or advances
   * fingerprinting, and 2 (the default branch) uploads.
   */
  public final int kind;
  public final Context context;
  public final Object arg0;
  public final String key;
  public final Object arg1;
  public final Object arg2;
  public final Object arg3;
  public final Object owner;
  public final ResultCallback callback;
  /**
   * Kind 2: arg0 is the document Uri, key the upload URL, arg1 to arg3 the token, provider and
   * file name, and owner is the plugin.
   */
  public AsyncQueryTask(Context context, Uri uri, String url, String token, String provider, String filename, UploadPickerPlugin plugin, ResultCallback result) {
    this.kind = 2;
    this.context = context;
    this.arg0 = uri;
    this.key = url;
    this.arg1 = token;
    this.arg2 = provider;
    this.arg3 = filename;
    this.owner = plugin;
    this.callback = result;
  }
  /**
   * Kind 0: key is the source id, arg0 to arg3 are the session, cancellation signal, method call
   * and alarm entry, and owner is the picker.
   */
  public AsyncQueryTask(String sourceId, Context context, SourceSession pickRequest, CancellationSignal cancellationSignal, MethodCall call, AlarmEntry alarmEntry, SourcePicker sourcePicker, ResultCallback resultCallback) {
    this.kind = 0;
    this.key = sourceId;
    this.context = context;
    this.arg0 = pickRequest;
    this.arg1 = cancellationSignal;
    this.arg2 = call;
    this.arg3 = alarmEntry;
    this.owner = sourcePicker;
    this.callback = resultCallback;
  }
  /**
   * Kind 1: arg2 holds the fingerprint operation and arg3 the action string that chooses between
   * status, begin and step.
   */
  public AsyncQueryTask(Context context, SourceSession pickRequest, CancellationSignal cancellationSignal, String sourceId, FingerprintOperation credentialRecord, SourcePicker sourcePicker, String action, ResultCallback resultCallback) {
    this.kind = 1;
    this.context = context;
    this.arg0 = pickRequest;
    this.arg1 = cancellationSignal;
    this.key = sourceId;
    this.arg2 = credentialRecord;
    this.owner = sourcePicker;
    this.arg3 = action;
    this.callback = resultCallback;
  }
  @Override
  public final void run() {
    Context context = this.context;
    switch (this.kind) {
      case 0: {
          String sourceId = this.key;
          SourceSession request = (SourceSession) this.arg0;
          CancellationSignal signal = (CancellationSignal) this.arg1;
          MethodCall call = (MethodCall) this.arg2;
          AlarmEntry alarm = (AlarmEntry) this.arg3;
          SourcePicker picker = (SourcePicker) this.owner;
          Payload payload = new Payload();
          ImageSupport imageSupport = new ImageSupport();
          try {
            SourceSessionManager sourceSessionManager = Pools.sharedPool;
            // The session for sourceId is required before any work, and again at the end of the
            // try once every step has succeeded.
            sourceSessionManager.requireSession(sourceId);
            LeaseGuardFactory callbacks = new LeaseGuardFactory(request, sourceSessionManager);
            BackgroundMessageHandler source = SharedUtils.createLedgerSource(context, request.key, signal, callbacks);
            BackgroundMessageHandler ledger = (BackgroundMessageHandler) source.secondary;
            // The method "remove" deletes the stored entry; any other method looks the entry up
            // and reports its size.
            if (call.method.equals("remove")) {
                LeaseGuard existingStore = source.openSession();
                // Lookup mode 0 finds the entry to remove. When there is none, only the mode-2
                // pass below runs.
                StoreConfig selectResult = (StoreConfig) ledger.runWithStorage(new SourceLookup(source, existingStore, 0));
                if (selectResult != null) {
                    ProfileUtils.startProfileUpload(context, selectResult, new LeaseGuardFactory(request, sourceSessionManager));
                    // The entry's identity must equal source.primary before its conflicts are
                    // resolved.
                    SharedUtils.requireTrue(ObjectEquality.areEqual(selectResult.appIdentity, (AppIdentity) source.primary));
                    LeaseGuard conflictFiles = source.openSession();
                    ledger.runWithStorage(new ConflictResolver(source, conflictFiles, selectResult, 0));
                }
                LeaseGuard storeFiles = source.openSession();
                ledger.runWithStorage(new SourceLookup(source, storeFiles, 2));
            }
            else {
                    LeaseGuard openedSession = source.openSession();
                    StoreConfig objectAsResult = (StoreConfig) ledger.runWithStorage(new SourceLookup(source, openedSession, 1));
                    // With no stored entry, the Intent carried in the alarm's payload is tried
                    // instead, when an alarm was given.
                    if (objectAsResult == null && alarm != null) {
                        objectAsResult = SharedUtils.resolveContentIntent(source, (Intent) alarm.payload);
                    }
                    if (objectAsResult != null) {
                        RandomAccessReader reader = source.acquireLease(objectAsResult);
                        long size;
                        try {
                            StoreCallback sizeInfo = reader.sizeInfo;
                            // The size captured before opening must match the source after
                            // opening. A changed source is rejected, which ends in the catch
                            // below.
                            reader.ensureUnchanged();
                            StoreCallback openSource = reader.openSource();
                            if (!openSource.equals(sizeInfo)) {
                                reader.fetcher.rejectSourceChanged(reader.originalSource);
                                throw null;
                            }
                            reader.ensureUnchanged();
                            size = sizeInfo.size;
                            // Accepts sizes from 1 up to 2^43 bytes inclusive. For example, 0 or
                            // 2^43 + 1 fails the check.
                            if (1L > size || size >= 8796093022209L) {
                                throw new IllegalStateException("Check failed.");
                            }
                        }
                        catch (Throwable th) {
                            // The reader is closed on both paths, and the failure is passed along
                            // when there is one.
                            ProfileUtils.closeResource(reader, th);
                            throw th;
                        }
                        ProfileUtils.closeResource(reader, null);
                        // Set only when an entry was found, so a lookup that finds nothing still
                        // counts as success but leaves payload.value unset.
                        payload.value = Capacity.mapOf(new NameValue[]{new NameValue("sourceId", objectAsResult.sourceId), new NameValue("bytes", Long.valueOf(size))});
                    }
                }
            sourceSessionManager.requireSession(sourceId);
            // Reached only when nothing above threw. Otherwise supported stays false for the
            // TaskRunnable.
            imageSupport.supported = true;
          }
          catch (Exception e) {
          }

          AtomicReference currentSignalRef = SourcePicker.cancellationSignals;
          // Clears the shared signal only while it still holds this task's signal. If another task
          // has already stored its own signal, that one is left in place.
          while (!currentSignalRef.compareAndSet(signal, null) && currentSignalRef.get() == signal) {}
          // Posted whether or not the try succeeded, carrying whatever payload was set.
          picker.mainHandler.post(new TaskRunnable(picker, sourceId, request, imageSupport, this.callback, payload));
          return;
        }
        case 1: {
          SourceSession pickReq = (SourceSession) this.arg0;
          CancellationSignal cancel = (CancellationSignal) this.arg1;
          String srcId = this.key;
          FingerprintOperation credRecord = (FingerprintOperation) this.arg2;
          SourcePicker sourcePicker = (SourcePicker) this.owner;
          String action = (String) this.arg3;
          Payload resultPayload = new Payload();
          ImageSupport imageFlag = new ImageSupport();
          try {
            SourceSessionManager manager = Pools.sharedPool;
            // Unlike kind 0, the credential record is part of the lease factory here.
            LeaseGuardFactory leaseRequest = new LeaseGuardFactory(pickReq, manager, credRecord);
            BackgroundMessageHandler pickReader = SharedUtils.createLedgerSource(context, pickReq.key, cancel, leaseRequest);
            LeaseGuard srcFiles = pickReader.openSession();
            StoreConfig result = (StoreConfig)((BackgroundMessageHandler)pickReader.secondary).runWithStorage(new SourceLookup(pickReader, srcFiles, 1));
            // A missing objectAsResult, or one for another source id, aborts the whole task.
            if (result == null) {
              throw new IllegalStateException("Required value was null.");
            }
            if (!result.sourceId.equals(srcId)) {
              throw new IllegalStateException("Check failed.");
            }
            RandomAccessReader accessor = pickReader.acquireLease(result);
            try {
              StoreCallback sizeInfo = accessor.sizeInfo;
              ManifestStore storeMgr = ProfileUtils.createStoreManager(context, result, sizeInfo);
              FingerprintReadSession session = new FingerprintReadSession(accessor, storeMgr);
              try {
                // "fingerprintStatus" only reads progress. Any other action drives the sink, and
                // every action except "beginFingerprint" is treated as a step.
                if (action.equals("fingerprintStatus")) {
                  LargeManifestState manifestState = (LargeManifestState) session.execute(new SessionAction(5, session));
                  // The source must be unchanged after the manifest state is read, as in kind 0.
                  if (!accessor.openSource().equals(sizeInfo)) {
                    accessor.fetcher.rejectSourceChanged(accessor.originalSource);
                    throw null;
                  }
                  NameValue nameVal1 = new NameValue("sourceId", srcId);
                  NameValue nameVal2 = new NameValue("bytes", Long.valueOf(sizeInfo.size));
                  // Example: offset 3 and a size of 10 MiB give min(10485760, 12582912) =
                  // 10485760. A product that overflows throws ArithmeticException, which ends in
                  // the outer catch.
                  long scannedBytes;
                  if (manifestState != null) {
                    // Chunks processed so far are 4 MiB each, capped at the total size.
                    scannedBytes = Math.min(manifestState.range.size, Math.multiplyExact(manifestState.offset, 4194304L));
                  } else {
                    scannedBytes = 0L;
                  }
                  NameValue nameVal3 = new NameValue("scanned", Long.valueOf(scannedBytes));
                  ManifestState stateInfo = manifestState != null ? manifestState.state : null;
                  // complete is true only for READY. A missing manifest reports false, with
                  // scanned 0.
                  boolean done = stateInfo == ManifestState.READY;
                  NameValue nameVal4 = new NameValue("complete", Boolean.valueOf(done));
                  NameValue[] nameValues = new NameValue[]{nameVal1, nameVal2, nameVal3, nameVal4};
                  resultPayload.value = Capacity.mapOf(nameValues);
                } else {
                  FingerprintResult fpResult;
                  if (action.equals("beginFingerprint")) {
                    fpResult = credRecord.sink.beginFingerprint(session);
                  } else {
                    fpResult = credRecord.sink.stepFingerprint(session);
                  }
                  NameValue nameVal1 = new NameValue("sourceId", fpResult.sourceId);
                  NameValue nameVal2 = new NameValue("operationId", credRecord.operationId);
                  NameValue nameVal3 = new NameValue("bytes", fpResult.bytes);
                  NameValue nameVal4 = new NameValue("processed", fpResult.processed);
                  NameValue nameVal5 = new NameValue("complete", fpResult.complete);
                  String modeStr = fpResult.mode == FingerprintMode.SCAN ? "scan" : "verify";
                  NameValue[] nameValues = new NameValue[]{nameVal1, nameVal2, nameVal3, nameVal4, nameVal5, new NameValue("mode", modeStr)};
                  resultPayload.value = Capacity.mapOf(nameValues);
                }
              } catch (Throwable t) {
                // The session is closed before the accessor, innermost first, on both the normal
                // and the failing path.
                ProfileUtils.closeResource(session, t);
                throw t;
              }
              ProfileUtils.closeResource(session, null);
            } catch (Throwable t) {
              ProfileUtils.closeResource(accessor, t);
              throw t;
            }
            ProfileUtils.closeResource(accessor, null);
            // Here the session is required by pickReq.id, not by the srcId argument.
            manager.requireSession(pickReq.id);
            if (credRecord != null) {
              // finish runs only after every step above has succeeded.
              credRecord.sink.finish();
            }
            imageFlag.supported = true;
          } catch (Exception err) {
          }
          AtomicReference lock = SourcePicker.cancellationSignals;
          while (!lock.compareAndSet(cancel, null) && lock.get() == cancel) {
          }
          sourcePicker.mainHandler.post(new TaskRunnable(sourcePicker, pickReq, credRecord, imageFlag, resultPayload, this.callback, 1));
          return;
        }
        default: {
          Uri uri = (Uri) this.arg0;
          String url = this.key;
          String token = (String) this.arg1;
          String provider = (String) this.arg2;
          String filename = (String) this.arg3;
          UploadPickerPlugin plugin = (UploadPickerPlugin) this.owner;
          Map resultMap = null;
          try {
            // A failed upload leaves resultMap null, and that null is passed to the TaskRunner.
            resultMap = ObjectEquality.uploadAttachment(context, uri, url, token, provider, filename);
          } catch (Exception e) {
          }
          plugin.mainHandler.post(new TaskRunner(plugin, this.callback, resultMap, 6));
          return;
        }
    }
  }
}
