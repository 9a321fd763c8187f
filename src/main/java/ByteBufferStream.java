import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy.
 */
final class ByteBufferStream extends ByteArrayOutputStream {
    public ByteBufferStream(int size) {
        super(size);
    }

    /**
     * Gets the internal buffer; only the first getLength() bytes are valid.
     */
    public final byte[] getBuffer() {
        // Bytes past getLength() are not data, and a later write may replace the array.
        return buf;
    }

    /**
     * Gets the number of bytes written.
     */
    public final int getLength() {
        return count;
    }
}
