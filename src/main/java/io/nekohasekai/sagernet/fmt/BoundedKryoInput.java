/*
 * Wraps a byte array as a Kryo input that checks every length read from it before allocating, so
 * oversized or truncated data fails with a KryoException instead of causing a huge allocation.
 * Array and string reads first check that the declared length fits the bytes left, then charge an
 * estimated memory cost to a Budget. One Budget lives in a thread-local while any instance is
 * open. Inputs constructed on the same thread before the outer one is closed share that Budget and
 * raise its depth. close must be called on each input so the thread-local is cleared once depth
 * returns to zero.
 */
package io.nekohasekai.sagernet.fmt;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.ByteBufferInput;

import java.nio.ByteBuffer;

/**
 * Hard caps on untrusted configuration import. Rejects impossible or truncated lengths before
 * reading and accounts the derived allocations against a per-thread budget shared by nested inputs.
 */
public final class BoundedKryoInput extends ByteBufferInput {

  public static final int MAX_INPUT_BYTES = 32 * 1024 * 1024;
  public static final int MAX_COLLECTION_ELEMENTS = 200_000;
  public static final int MAX_STRING_CHARS = 4 * 1024 * 1024;
  public static final long MAX_ALLOCATION_BYTES = 32L * 1024 * 1024;
  private static final int MAX_NESTING = 16;
  /**
   * Shared with nested inputs on this thread, so all of their reservations draw on one total.
   */
  private final Budget budget;
  /**
   * Makes close idempotent, so a second call cannot decrement the shared depth twice.
   */
  private boolean closed;

  private static final ThreadLocal<Budget> ACTIVE_BUDGET = new ThreadLocal<>();

  /**
   * Tracks the bytes still allowed and how many open inputs share it; a fresh one starts only
   * after depth drops to zero and the thread-local is removed.
   */
  public static final class Budget {
    long remaining = MAX_ALLOCATION_BYTES;
    int depth;

    private Budget() {
    }

    public void reserve(long bytes) {
      // Negative amounts are refused so they cannot raise the balance; with 100 left, reserve(100)
      // leaves 0 and reserve(101) throws.
      if (bytes < 0 || bytes > remaining) throw invalid("allocation budget exceeded");
      remaining -= bytes;
    }
  }

  public BoundedKryoInput(byte[] input) {
    super(checkedBuffer(input));
    // Reuse the budget of an input already open on this thread, so nested reads count against the
    // same cap.
    Budget current = ACTIVE_BUDGET.get();
    if (current == null) current = new Budget();
    // Checked before incrementing, so at most 16 inputs can be open at once on a thread, and a
    // failure here leaves depth unchanged.
    if (current.depth >= MAX_NESTING) throw invalid("nesting limit exceeded");
    // Every input charges a flat 64 bytes, so repeated nesting also consumes budget.
    current.reserve(64);
    current.depth++;
    budget = current;
    ACTIVE_BUDGET.set(budget);
  }

  private static ByteBuffer checkedBuffer(byte[] input) {
    // Null and arrays over 32 MiB are rejected before anything is wrapped or reserved.
    if (input == null || input.length > MAX_INPUT_BYTES) {
      throw invalid("input size limit exceeded");
    }
    return ByteBuffer.wrap(input);
  }

  private static KryoException invalid(String message) {
    return new KryoException("Invalid binary configuration: " + message);
  }

  /**
   * Reads a 4-byte count and checks it against the unread bytes, using elementSize as the smallest
   * wire size of one element; a count of 1000 with elementSize 4 needs at least 4000 bytes left.
   * It works on any ByteBufferInput, but only a BoundedKryoInput is charged, here 1000 * 64 + 64 =
   * 64064 bytes.
   */
  public static int readCollectionSize(ByteBufferInput input, int elementSize) {
    int size = input.readInt();
    if (size < 0
        || size > MAX_COLLECTION_ELEMENTS
        || elementSize <= 0
        || (long) size * elementSize > (long) input.limit() - input.position()) {
      throw invalid("invalid or truncated collection length");
    }
    if (input instanceof BoundedKryoInput bounded) {
      bounded.budget.reserve((long) size * 64 + 64);
    }
    return size;
  }

  private long remainingBytes() {
    return (long) limit() - position();
  }

  /**
   * Checks wire size against the unread bytes, then charges memory size plus 32; readLongs(100)
   * needs 800 bytes left and reserves 832. This runs before super reads anything.
   */
  private void reserveArray(int length, int memoryElementSize, int wireElementSize) {
    if (length < 0 || (long) length * wireElementSize > remainingBytes()) {
      throw invalid("invalid or truncated array length");
    }
    budget.reserve((long) length * memoryElementSize + 32);
  }

  /**
   * Measures a string's length ahead of reading it, then rewinds so the inherited reader parses
   * the same bytes.
   */
  private void reserveString() {
    int start = position();
    int stringLength;
    if (readVarIntFlag()) {
      // The stored value is the length plus one, so 6 gives five chars, and Math.max keeps 0 from
      // going negative.
      int encoded = super.readVarIntFlag(true);
      if (encoded < 0) throw invalid("invalid string length");
      stringLength = Math.max(0, encoded - 1);
      // Each char takes at least one byte, so a length above the unread bytes means the input is
      // truncated.
      if (stringLength > MAX_STRING_CHARS || stringLength > remainingBytes()) {
        throw invalid("invalid or truncated string length");
      }
    } else {
      // Otherwise the bytes from start are scanned until one with the high bit set ends the
      // string; 'a', 'b', then a byte with 0x80 set gives length 3.
      int end = limit();
      stringLength = 0;
      byte value;
      do {
        int index = start + stringLength;
        if (index >= end) throw invalid("unterminated string");
        value = getByteBuffer().get(index);
        stringLength++;
        if (stringLength > MAX_STRING_CHARS) {
          throw invalid("string length limit exceeded");
        }
      } while ((value & 0x80) == 0);
    }
    // Eight bytes per char plus 64, so the three-char example above charges 88.
    budget.reserve((long) stringLength * 8 + 64);
    // Undoes the varint read so super sees the full length header.
    setPosition(start);
  }

  @Override
  public void close() {
    if (!closed) {
      closed = true;
      // Only depth is restored; reserved bytes stay spent for the rest of the shared budget.
      budget.depth--;
      if (budget.depth == 0) ACTIVE_BUDGET.remove();
      super.close();
    }
  }

  @Override
  public boolean[] readBooleans(int length) {
    reserveArray(length, 1, 1);
    return super.readBooleans(length);
  }

  @Override
  public byte[] readBytes(int length) {
    reserveArray(length, 1, 1);
    // Allocates only after reserveArray passes, and fills the array through the offset overload.
    byte[] array = new byte[length];
    readBytes(array, 0, length);
    return array;
  }

  @Override
  public char[] readChars(int length) {
    reserveArray(length, 2, 2);
    return super.readChars(length);
  }

  @Override
  public double[] readDoubles(int length) {
    reserveArray(length, 8, 8);
    return super.readDoubles(length);
  }

  @Override
  public float[] readFloats(int length) {
    reserveArray(length, 4, 4);
    return super.readFloats(length);
  }

  @Override
  public int[] readInts(int length) {
    reserveArray(length, 4, 4);
    return super.readInts(length);
  }

  @Override
  public long[] readLongs(int length) {
    reserveArray(length, 8, 8);
    return super.readLongs(length);
  }

  @Override
  public short[] readShorts(int length) {
    reserveArray(length, 2, 2);
    return super.readShorts(length);
  }

  @Override
  public String readString() {
    reserveString();
    return super.readString();
  }

  @Override
  public StringBuilder readStringBuilder() {
    reserveString();
    return super.readStringBuilder();
  }

  @Override
  public int[] readInts(int length, boolean optimize) {
    // Variable-length ints take at least one byte each, so the wire check uses 1 while memory is
    // still charged at 4 per element.
    reserveArray(length, 4, 1);
    return super.readInts(length, optimize);
  }

  @Override
  public long[] readLongs(int length, boolean optimize) {
    reserveArray(length, 8, 1);
    return super.readLongs(length, optimize);
  }
}
