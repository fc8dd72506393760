/*
 * Declares an offset-addressed byte buffer. Single bytes, arrays, array slices or data from a
 * UtilDataProvider are written at a long offset, and read back the same ways or into a
 * UtilDataConsumer, alongside size, truncation and stream views. UtilTempBufferOutputStream takes
 * a negative write result by its magnitude and treats zero as a full buffer.
 */
package com.ellefen.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
    Interface for a temp buffer

    @class UtilTempBuffer
*/
public interface UtilTempBuffer
{
    //---------------------------------------------
    String
        footprint =  "$Revision:   3.2.1.0  $";
    //---------------------------------------------

    public int write(long offset, byte charToWrite) throws UtilException;

    public int write(long offset, byte[] bytesToWrite) throws UtilException;

    public int write(long offset, byte[] bytesToWrite, int index, int length) throws UtilException;

    public int write(long offset, UtilDataProvider dataProvider, int numBytesToWrite) throws UtilException;

    public int write(UtilDataProvider dataProvider) throws UtilException;

    public byte read(long offset) throws UtilException;

    public byte[] read(long offset, int numCharsToRead) throws UtilException;

    public int read(long offset, byte[] buffer, int index, int length) throws UtilException;

    public int read(long offset, UtilDataConsumer dataConsumer,  int numCharsToRead) throws UtilException;

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    public void truncate() throws UtilException;

    public void truncate(boolean shrinkFile) throws UtilException;

    public long getSize();
}
