/*
 * Carries method calls over one named binary channel, using the codec for both directions.
 * Incoming messages are decoded and passed to the handler with a Reply that encodes exactly one
 * answer. Outgoing calls are encoded and sent, and the raw reply is decoded into the callback's
 * success, error or notImplemented.
 */
package unnamed;

import android.util.Log;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/** A named method channel over a binary messenger. */
public class MethodChannel {
  public final BinaryMessenger messenger;
  public final String name;
  public final StandardMethodCodec codec;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this(messenger, name, StandardMethodCodec.INSTANCE);
  }

  public MethodChannel(BinaryMessenger messenger, String name, StandardMethodCodec codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  /** Serves this channel's incoming calls with the handler; null stops serving them. */
  public void setHandler(final MethodCallHandler handler) {
    // Passing null clears the messenger's handler for this name instead of wrapping one.
    messenger.setMessageHandler(name, handler == null ? null : new MessageHandler() {
      @Override
      public void onMessage(ByteBuffer message, BinaryReply reply) {
        MethodCall call = codec.decodeMethodCall(message);
        // A RuntimeException from the handler is logged and answered with an "error" envelope
        // carrying its message, so the caller still gets a reply.
        try {
          handler.onMethodCall(call, new Reply(reply));
        } catch (RuntimeException e) {
          Log.e("MethodChannel#" + name, "Failed to handle method call", e);
          reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
      }
    });
  }

  /** Sends a call to the other side; the callback, when given, gets its one reply. */
  public void invokeMethod(String method, Object arguments, final ResultCallback callback) {
    messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
        callback == null ? null : new BinaryReply() {
          @Override
          public void reply(ByteBuffer reply) {
            // A null reply buffer means no handler answered on the other side.
            // Reply.notImplemented produces exactly that by sending null.
            if (reply == null) {
              callback.notImplemented();
              return;
            }
            Object result;
            // An error envelope surfaces as EnvelopeError, and its code, message and details go to
            // callback.error instead of success.
            try {
              result = codec.decodeEnvelope(reply);
            } catch (StandardMethodCodec.EnvelopeError e) {
              callback.error(e.code, e.getMessage(), e.details);
              return;
            }
            callback.success(result);
          }
        });
  }

  /** Encodes the one reply to an incoming call. */
  final class Reply implements ResultCallback {
    private final BinaryReply reply;
    /**
     * Guards the single reply. The first success, error or notImplemented claims it, and any later
     * one throws IllegalStateException without sending.
     */
    private final AtomicBoolean done = new AtomicBoolean();

    Reply(BinaryReply reply) {
      this.reply = reply;
    }

    private void send(ByteBuffer envelope) {
      if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
      reply.reply(envelope);
    }

    @Override
    public void success(Object result) {
      send(codec.encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
      send(null);
    }
  }
}
