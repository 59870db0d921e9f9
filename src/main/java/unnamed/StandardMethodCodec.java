/*
 * Frames method calls and replies on top of StandardMessageCodec's writeValue and readValue,
 * writing values back to back into one Output. A call is two values, method name then arguments; a
 * reply starts with a flag byte, 0 then a success value or 1 then an error code, message and
 * details. Decoding sets little-endian order, reads the expected values, and fails if a field has
 * the wrong type or bytes are left over.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The standard method codec over {@link StandardMessageCodec}: a call is the method name then the
 * arguments; a success envelope is 0 then the value; an error envelope is 1 then code, message and
 * details.
 */
public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

  /** An error envelope, decoded. */
  public static final class EnvelopeError extends RuntimeException {
    public final String code;
    public final Object details;

    public EnvelopeError(String code, String message, Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  public final StandardMessageCodec messageCodec;

  public StandardMethodCodec(StandardMessageCodec messageCodec) {
    this.messageCodec = messageCodec;
  }

  public ByteBuffer encodeMethodCall(MethodCall call) {
    StandardMessageCodec.Output out = new StandardMessageCodec.Output();
    messageCodec.writeValue(out, call.method);
    messageCodec.writeValue(out, call.arguments);
    return out.toBuffer();
  }

  public MethodCall decodeMethodCall(ByteBuffer message) {
    message.order(ByteOrder.LITTLE_ENDIAN);
    Object method = messageCodec.readValue(message);
    Object arguments = messageCodec.readValue(message);
    // Checked after both reads, so a non-string method name and trailing bytes fail the same way.
    if (!(method instanceof String) || message.hasRemaining()) {
      throw new IllegalArgumentException("Method call corrupted");
    }
    return new MethodCall((String) method, arguments);
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    StandardMessageCodec.Output out = new StandardMessageCodec.Output();
    // The flag byte counts toward Output's size, so a following double or typed array pads
    // relative to it.
    out.write(0);
    messageCodec.writeValue(out, result);
    return out.toBuffer();
  }

  public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
    StandardMessageCodec.Output out = new StandardMessageCodec.Output();
    out.write(1);
    messageCodec.writeValue(out, errorCode);
    messageCodec.writeValue(out, errorMessage);
    messageCodec.writeValue(out, errorDetails);
    return out.toBuffer();
  }

  /** The success value of an envelope; an error envelope throws {@link EnvelopeError}. */
  public Object decodeEnvelope(ByteBuffer envelope) {
    envelope.order(ByteOrder.LITTLE_ENDIAN);
    // Any flag other than 0 or 1 skips both branches and ends in the corruption exception below.
    byte flag = envelope.get();
    if (flag == 0) {
      Object result = messageCodec.readValue(envelope);
      // A success value followed by extra bytes falls through to the corruption exception.
      if (!envelope.hasRemaining()) return result;
    } else if (flag == 1) {
      Object code = messageCodec.readValue(envelope);
      Object message = messageCodec.readValue(envelope);
      Object details = messageCodec.readValue(envelope);
      // The message may be null, but the code must be a String.
      if (code instanceof String && (message == null || message instanceof String)
          && !envelope.hasRemaining()) {
        throw new EnvelopeError((String) code, (String) message, details);
      }
    }
    throw new IllegalArgumentException("Envelope corrupted");
  }
}
