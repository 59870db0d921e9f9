/*
 * Covers event scheduling through TransportRuntime, the small value types and encoders, and
 * component, event and binder helpers. A scheduling test passes a backend registry, an event store
 * and a scheduler lambda to TransportRuntime, runs it through TaskRunner, and reads the outcome
 * back from the scheduler calls, the log and EventStoreTask queries on the same store. The value
 * tests check printing, equality and parsing. The component tests resolve factories against a
 * map-backed ServiceLocator built by locator(). The final test saves handle bundles, receives an
 * immediate callback and rethrows a binder reply's exception.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Transport scheduling, its values and encoders, and the component helpers. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
  /**
   * A shared context with backend name "cct", two extra bytes and default priority; several tests
   * compare against it or schedule with it.
   */
  static final TransportContext CCT = new TransportContext("cct", new byte[] {1, 2}, Priority.DEFAULT);

  @Test
  public void eventIsStoredAndScheduledThroughItsBackend() {
    BackendRegistry backends = new BackendRegistry();
    backends.backends.put("cct", new StampingBackend("cct", "3"));
    EventStore store = new EventStore();
    List<String> scheduled = new ArrayList<>();
    // The scheduler lambda records the backend name followed by the attempt number, so "cct1"
    // means one schedule with attempt 1.
    TransportRuntime registrar = new TransportRuntime(backends, store, (context, attempt) -> scheduled.add(context.backendName + attempt));
    TransportEvent event = new TransportEvent("metrics", new byte[] {9}, 5L, new HashMap<>());
    new TaskRunner(registrar, CCT, new RuntimeLogger(0), event).run();
    assertEquals(List.of("cct1"), scheduled);
    assertEquals("Event scheduled", ShadowLog.getLogsForTag("TransportRuntime").get(0).msg);
    IllegalStateException down = new IllegalStateException("scheduler down");
    // A scheduler that throws does not escape run(); the exception is instead logged as the
    // throwable of the second TransportRuntime entry.
    new TaskRunner(new TransportRuntime(backends, store, (context, attempt) -> { throw down; }), CCT, new RuntimeLogger(0), event).run();
    assertSame("a failed schedule reaches the callback", down, ShadowLog.getLogsForTag("TransportRuntime").get(1).throwable);
    // With a last argument of 1 the store task returns the stored events for the context; the
    // saved event carries the "version" metadata stamped by the backend.
    Iterable stored = (Iterable) new EventStoreTask(new EventStoreSource(store), CCT, 1).call();
    TransportEvent saved = (TransportEvent) stored.iterator().next();
    assertEquals("3", saved.metadata.get("version"));
    // With 0 the task answers whether the store holds events for the context: true for the
    // scheduled context, false for an unknown backend name.
    assertEquals(true, new EventStoreTask(new EventStoreSource(store), CCT, 0).call());
    assertEquals(false, new EventStoreTask(new EventStoreSource(store), new TransportContext("x", null, Priority.DEFAULT), 0).call());
  }

  @Test
  public void unknownBackendIsLoggedAndReported() {
    List<String> warnings = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        warnings.add(record.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    };
    // The handler captures java.util.logging warnings from TransportRuntime.LOGGER and is removed
    // afterwards so later tests do not collect into this list.
    TransportRuntime.LOGGER.addHandler(handler);
    List<String> scheduled = new ArrayList<>();
    TransportRuntime registrar = new TransportRuntime(new BackendRegistry(), new EventStore(), (c, a) -> scheduled.add(c.backendName));
    TaskRunner runner = new TaskRunner(registrar, CCT, new RuntimeLogger(0), new TransportEvent("m", new byte[0], 0, new HashMap<>()));
    runner.run();
    TransportRuntime.LOGGER.removeHandler(handler);
    // An unregistered backend name yields exactly one warning and no scheduler call, and the
    // callback logger receives an IllegalArgumentException.
    assertEquals(List.of("Transport backend 'cct' is not registered"), warnings);
    assertTrue(scheduled.isEmpty());
    assertTrue("the caller's callback hears of it",
        ShadowLog.getLogsForTag("TransportRuntime").get(0).throwable instanceof IllegalArgumentException);
  }

  @Test
  public void valuesPrintAndCompare() throws IOException {
    // The extras print in encoded form ("AQI=" for {1, 2}) and null extras as an empty string,
    // while equality covers the priority as well as name and bytes.
    assertEquals("TransportContext(cct, DEFAULT, AQI=)", CCT.toString());
    assertEquals(CCT, new TransportContext("cct", new byte[] {1, 2}, Priority.DEFAULT));
    assertNotEquals(CCT, new TransportContext("cct", new byte[] {1, 2}, Priority.HIGHEST));
    assertEquals("TransportContext(cct, DEFAULT, )", new TransportContext("cct", null, Priority.DEFAULT).toString());

    // nextRequestWaitMillis is accepted as a quoted number and other keys are ignored; a body
    // without it makes parse throw IOException.
    LogResponse response = LogResponse.parse(new BufferedReader(new StringReader("{\"a\":1,\"nextRequestWaitMillis\":\"5\"}")));
    assertEquals(5, response.waitMillis);
    try {
      LogResponse.parse(new BufferedReader(new StringReader("{}")));
      fail();
    } catch (IOException expected) {
    }

    // The third constructor argument is the response code, shown as BAD_CONFIG for 2, and it takes
    // part in equals and hashCode.
    assertEquals("TokenResult{token=t, tokenExpirationTimestamp=4, responseCode=BAD_CONFIG}", new TokenResult(4, "t", 2).toString());
    assertEquals(new TokenResult(4, "t", 2), new TokenResult(4, "t", 2));
    assertNotEquals(new TokenResult(4, "t", 2), new TokenResult(4, "t", 0));
    assertEquals(new TokenResult(4, "t", 2).hashCode(), new TokenResult(4, "t", 2).hashCode());

    RegistrationStatusBuilder builder = new RegistrationStatusBuilder();
    // The required-property check goes by the flags bits: with 1 the build names both
    // registrationStatus and tokenCreationEpochInSecs as missing, with 3 it succeeds.
    builder.flags = 1;
    try {
      builder.build();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("Missing required properties: registrationStatus tokenCreationEpochInSecs", e.getMessage());
    }
    builder.flags = 3;
    builder.registrationStatus = 1;
    builder.token = "t";
    assertEquals("t", builder.build().token);
  }

  @Test
  public void encodersWriteInTagOrder() throws IOException {
    List<String> written = new ArrayList<>();
    EncoderContext context = new EncoderContext() {
      @Override
      public EncoderContext add(FieldSpec field, long value) {
        written.add(((ProtoTag) field.properties.get(ProtoTag.class)).tag() + ":" + field.name + "=" + value);
        return this;
      }
    };
    CacheStatsEncoder.INSTANCE.encode(new CacheStats(10, 99), context);
    assertEquals(List.of("1:currentCacheSizeBytes=10", "2:maxCacheSizeBytes=99"), written);
    try {
      // NoOpSink casts its input, so encoding a String fails with ClassCastException.
      NoOpSink.INSTANCE.encode("x", context);
      fail();
    } catch (ClassCastException expected) {
    }
    // Compliance data compares by the wrapped privacy context, and its printed form reports
    // EVENT_OVERRIDE as the product id origin.
    ComplianceData data = new ComplianceData(new PrivacyContext(7));
    assertEquals(data, new ComplianceData(new PrivacyContext(7)));
    assertEquals("ComplianceData{privacyContext=PrivacyContext{productId=7}, productIdOrigin=EVENT_OVERRIDE}", data.toString());
  }

  /** A container over a map, as the component runtime provides one. */
  static ServiceLocator locator(Map<QualifiedType, Object> values) {
    // findProvider returns null for an absent key, while requireProvider turns that null into
    // IllegalArgumentException naming the key.
    return new ServiceLocator() {
      @Override
      public ValueSource findProvider(QualifiedType key) {
        return values.containsKey(key) ? () -> values.get(key) : null;
      }

      @Override
      public ValueSource requireProvider(QualifiedType key) {
        ValueSource provider = findProvider(key);
        if (provider == null) throw new IllegalArgumentException("no " + key);
        return provider;
      }
    };
  }

  @Test
  public void libraryComponentsProvideTheirEntries() {
    Context app = RuntimeEnvironment.getApplication();
    ServiceLocator container = locator(Map.of(QualifiedType.of(Context.class), app));
    // A fixed-version component provides a LibraryEntry, has no dependencies, and its factory
    // returns the version string as given.
    ComponentSpec fixed = SharedUtils.createComponent("fire-core", "1.0");
    assertTrue(fixed.providedTypes.contains(QualifiedType.of(LibraryEntry.class)));
    assertTrue(fixed.dependencies.isEmpty());
    assertEquals("1.0", ((LibraryEntry) fixed.factory.create(container)).version);

    // The derived component declares one dependency and computes the version by applying the
    // function to the Context it resolves from the container.
    ComponentSpec derived = SharedUtils.createComponentWithDeps("fire-android", Context::getPackageName);
    assertEquals(1, derived.dependencies.size());
    LibraryEntry entry = (LibraryEntry) derived.factory.create(container);
    assertEquals(app.getPackageName(), entry.version);
    // An unmapped class resolves to null, but the test expects an unmapped set key to end in
    // IllegalArgumentException.
    assertNull(container.getByClass(String.class));
    try {
      container.getSetByKey(QualifiedType.of(Set.class));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void onlyDeclaredEventsArePublished() {
    List<Event> delivered = new ArrayList<>();
    // Only events whose type is in the declared set reach the delivery callback, so the Integer
    // event is dropped.
    DeclaredEventPublisher publisher = new DeclaredEventPublisher(Set.of(String.class), delivered::add);
    publisher.publish(new Event(String.class, "yes"));
    publisher.publish(new Event(Integer.class, 1));
    assertEquals(1, delivered.size());
    assertEquals("yes", delivered.get(0).payload);
  }

  @Test
  public void smallHelpers() throws Exception {
    ViewModelStoreOwner owner = new ViewModelStoreOwner() {
      final ViewModelStore store = new ViewModelStore();

      @Override
      public ViewModelStore getViewModelStore() {
        return store;
      }
    };
    SavedStateHandlesProvider provider = new SavedStateHandlesProvider(new SavedStateRegistry(), owner);
    ((SavedStateHandles) provider.store.get()).handles.put("handle", () -> {
      Bundle b = new Bundle();
      b.putString("k", "v");
      return b;
    });
    // saveState asks each registered handle for its bundle and nests it under the handle's key.
    Bundle saved = provider.saveState();
    assertEquals("v", saved.getBundle("handle").getString("k"));

    List<Object> results = new ArrayList<>();
    // The callback is invoked during initialize itself, with a SUCCESS result, before initialize
    // returns.
    new ImmediateResultCallback().initialize(RuntimeEnvironment.getApplication(), null, results::add);
    assertEquals(Status.SUCCESS, ((ImmediateResult) results.get(0)).status);

    Binder failing = new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // The binder reports failure by writing an exception into the reply parcel; the proxy
        // reads it back and rethrows the same exception type and message.
        reply.writeException(new SecurityException("denied"));
        return true;
      }
    };
    // The proxy type is abstract or meant for subclassing, so an empty anonymous subclass is
    // enough to construct it.
    RemoteInterfaceProxy proxy = new RemoteInterfaceProxy(failing, "x", 0) {
    };
    assertSame(failing, proxy.asBinder());
    try {
      proxy.transactRemote(Parcel.obtain(), 1);
      fail();
    } catch (SecurityException e) {
      assertEquals("denied", e.getMessage());
    }
  }
}
