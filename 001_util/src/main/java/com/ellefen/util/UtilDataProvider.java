package com.ellefen.util;

/**
 * A source of bytes, read one at a time or as arrays.
 * When the data is used up, the reads throw a UtilException
 * with reason NO_MORE_DATA_TO_READ (1001).
 */
public interface UtilDataProvider
{
    public byte getByte() throws UtilException;

    // Returns the number of bytes read into bytes[offset...]
    public int getArrayOfBytes(byte[] bytes, int offset, int numBytes) throws UtilException;

    // Reads and discards the remaining data.
    public void empty() throws UtilException;

    // Receives the next data on the underlying source.
    public void receive() throws UtilException;
}
