/*
 * Encodes values into a growable little-endian byte stream and decodes them back from a
 * ByteBuffer, each as a type byte followed by its payload, recursing into lists and maps. Encoding
 * runs encodeMessage, writeValue, then writeSize, writeBytes, putInt and putLong on an Output,
 * whose size() drives padding; decoding runs decodeMessage, readValue, then readSize, readBytes
 * and align. Padding is counted from offset 0, so reader and writer agree only when the message
 * starts at buffer position 0. Decoding rejects trailing bytes and unknown type bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary message format: a type byte then the value, little-endian; null, booleans,
 * int32 (read back as Integer), int64 (as Long), double, String, byte[], the typed arrays, List and
 * Map. Sizes take one byte below 254, else 254 and a uint16, or 255 and a uint32.
 */
public final class StandardMessageCodec implements MessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
      BYTE_ARRAY = 8, INT_ARRAY = 9, LONG_ARRAY = 10, DOUBLE_ARRAY = 11, LIST = 12, MAP = 13,
      FLOAT_ARRAY = 14;

  /** A growable buffer that knows its size, for alignment. */
  static final class Output extends ByteArrayOutputStream {
    void putInt(int value) {
      // Low byte first: write(int) keeps only the lowest 8 bits, so 0x01020304 becomes 04 03 02
      // 01.
      for (int i = 0; i < 4; i++) write(value >>> (8 * i));
    }

    void putLong(long value) {
      for (int i = 0; i < 8; i++) write((int) (value >>> (8 * i)));
    }

    /**
     * Pads with zero bytes until the written length is a multiple of alignment; e.g. size 5 with
     * alignment 8 adds 3 zeros.
     */
    void align(int alignment) {
      while (size() % alignment != 0) write(0);
    }

    ByteBuffer toBuffer() {
      // Copies exactly count bytes into a direct buffer and flips it, so position is 0 and limit
      // is the message length.
      ByteBuffer buffer = ByteBuffer.allocateDirect(size());
      buffer.put(buf, 0, count);
      buffer.flip();
      return buffer;
    }
  }

  @Override
  public ByteBuffer encodeMessage(Object message) {
    // A null message encodes to null rather than to a NULL type byte; decodeMessage mirrors this.
    if (message == null) return null;
    Output out = new Output();
    writeValue(out, message);
    return out.toBuffer();
  }

  @Override
  public Object decodeMessage(ByteBuffer message) {
    if (message == null) return null;
    // Little-endian order makes getInt, getLong, getChar and the view buffers created from this
    // buffer match putInt and putLong.
    message.order(ByteOrder.LITTLE_ENDIAN);
    Object value = readValue(message);
    if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    return value;
  }

  static void writeSize(Output out, int size) {
    // Example: 200 is one byte; 300 is 254, 0x2C, 0x01; 70000 is 255 then four little-endian
    // bytes.
    if (size < 254) {
      out.write(size);
    } else if (size <= 0xffff) {
      out.write(254);
      out.write(size);
      out.write(size >>> 8);
    } else {
      out.write(255);
      out.putInt(size);
    }
  }

  static void writeBytes(Output out, byte[] bytes) {
    writeSize(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  void writeValue(Output out, Object value) {
    if (value == null) {
      out.write(NULL);
    } else if (value instanceof Boolean) {
      out.write((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      out.write(INT);
      out.putInt(((Number) value).intValue());
    } else if (value instanceof Long) {
      out.write(LONG);
      out.putLong((Long) value);
    } else if (value instanceof Float || value instanceof Double) {
      out.write(DOUBLE);
      // Padding comes after the type byte so the 8 value bytes start at a multiple of 8; a type
      // byte at offset 0 is followed by 7 zeros.
      out.align(8);
      out.putLong(Double.doubleToLongBits(((Number) value).doubleValue()));
    } else if (value instanceof CharSequence) {
      out.write(STRING);
      // The size is the UTF-8 byte length, not the char count.
      writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      out.write(BYTE_ARRAY);
      writeBytes(out, (byte[]) value);
    } else if (value instanceof int[]) {
      int[] array = (int[]) value;
      out.write(INT_ARRAY);
      // The count is written before the padding, matching readValue, which reads the size and then
      // aligns.
      writeSize(out, array.length);
      out.align(4);
      for (int n : array) out.putInt(n);
    } else if (value instanceof long[]) {
      long[] array = (long[]) value;
      out.write(LONG_ARRAY);
      writeSize(out, array.length);
      out.align(8);
      for (long n : array) out.putLong(n);
    } else if (value instanceof double[]) {
      double[] array = (double[]) value;
      out.write(DOUBLE_ARRAY);
      writeSize(out, array.length);
      out.align(8);
      for (double d : array) out.putLong(Double.doubleToLongBits(d));
    } else if (value instanceof float[]) {
      float[] array = (float[]) value;
      out.write(FLOAT_ARRAY);
      writeSize(out, array.length);
      out.align(4);
      for (float f : array) out.putInt(Float.floatToIntBits(f));
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      out.write(LIST);
      writeSize(out, list.size());
      // Elements recurse through writeValue, so an unsupported nested value fails the whole
      // message.
      for (Object item : list) writeValue(out, item);
    } else if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      out.write(MAP);
      writeSize(out, map.size());
      // Entries go in the map's iteration order; decoding builds a HashMap, so that order is not
      // kept.
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        writeValue(out, entry.getKey());
        writeValue(out, entry.getValue());
      }
    } else {
      throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  static int readSize(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    // Masking to 0..255 lets 254 and 255 be seen as markers rather than negative bytes.
    int value = buffer.get() & 0xff;
    if (value < 254) return value;
    // getChar reads an unsigned 16-bit value in little-endian order.
    if (value == 254) return buffer.getChar();
    return buffer.getInt();
  }

  static byte[] readBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[readSize(buffer)];
    buffer.get(bytes);
    return bytes;
  }

  static void align(ByteBuffer buffer, int alignment) {
    // Advances to the next multiple of alignment, skipping the writer's padding; position 9 with
    // alignment 8 moves to 16.
    int mod = buffer.position() % alignment;
    if (mod != 0) buffer.position(buffer.position() + alignment - mod);
  }

  Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    byte type = buffer.get();
    switch (type) {
      case NULL:
        return null;
      case TRUE:
        return Boolean.TRUE;
      case FALSE:
        return Boolean.FALSE;
      case INT:
        return buffer.getInt();
      case LONG:
        return buffer.getLong();
      case DOUBLE:
        align(buffer, 8);
        return buffer.getDouble();
      case STRING:
        return new String(readBytes(buffer), StandardCharsets.UTF_8);
      case BYTE_ARRAY:
        return readBytes(buffer);
      case INT_ARRAY: {
        int[] array = new int[readSize(buffer)];
        align(buffer, 4);
        // The view buffer starts at the current position but does not move this buffer, so the
        // position is advanced by hand below.
        buffer.asIntBuffer().get(array);
        buffer.position(buffer.position() + 4 * array.length);
        return array;
      }
      case LONG_ARRAY: {
        long[] array = new long[readSize(buffer)];
        align(buffer, 8);
        buffer.asLongBuffer().get(array);
        buffer.position(buffer.position() + 8 * array.length);
        return array;
      }
      case DOUBLE_ARRAY: {
        double[] array = new double[readSize(buffer)];
        align(buffer, 8);
        buffer.asDoubleBuffer().get(array);
        buffer.position(buffer.position() + 8 * array.length);
        return array;
      }
      case FLOAT_ARRAY: {
        float[] array = new float[readSize(buffer)];
        align(buffer, 4);
        buffer.asFloatBuffer().get(array);
        buffer.position(buffer.position() + 4 * array.length);
        return array;
      }
      case LIST: {
        int size = readSize(buffer);
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(readValue(buffer));
        return list;
      }
      case MAP: {
        int size = readSize(buffer);
        Map<Object, Object> map = new HashMap<>();
        // Arguments evaluate left to right, so the key is read before its value; a repeated key
        // keeps the last value.
        for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
        return map;
      }
      default:
        throw new IllegalArgumentException("Message corrupted");
    }
  }
}
