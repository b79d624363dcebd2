/**
 * Reads little-endian values from a byte array. Each read takes bytes at position and moves the
 * cursor on by 1, 2 or 4, so consecutive reads walk the data in order and setPosition seeks. The
 * overloads that take an array read that array; the others read the held buffer. Reading past the
 * end throws ArrayIndexOutOfBoundsException.
 */
public class ByteReader {
    public int position;
    byte[] buffer = null;

    public ByteReader() {
    }

    public ByteReader(byte[] buffer) {
        this.buffer = buffer;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public byte readByte(byte[] data) {
        return (byte)(data[this.position++] & 255);
    }

    public short readShort(byte[] data) {
        return (short)(data[this.position++] & 255 | (data[this.position++] & 255) << 8);
    }

    public int readInt(byte[] data) {
        return data[this.position++] & 255 | (data[this.position++] & 255) << 8 | (data[this.position++] & 255) << 16 | (data[this.position++] & 255) << 24;
    }

    public byte readByte() {
        return (byte)(this.buffer[this.position++] & 255);
    }

    public short readShort() {
        return (short)(this.buffer[this.position++] & 255 | (this.buffer[this.position++] & 255) << 8);
    }
}
