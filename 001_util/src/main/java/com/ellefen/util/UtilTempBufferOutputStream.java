/*
 * Exposes a UtilTempBuffer as an OutputStream that writes forward from offset 0, advancing by the
 * count the buffer reports. A negative count is taken by its magnitude, and a count of zero for a
 * non-empty write is reported as a full buffer. After close() the buffer reference is null, so
 * writes fail with an OBJECT_CLOSED IOException.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.OutputStream;

public class UtilTempBufferOutputStream extends OutputStream
{
    //------------------------------------------
    private static String footprint =   "$Revision:   3.1.1.0  $" ;
    //------------------------------------------

    private UtilTempBuffer
        tempBuffer;
    private int
        currentPos;

    public UtilTempBufferOutputStream(UtilTempBuffer aTempBuffer)
    {
        tempBuffer = aTempBuffer;
        currentPos = 0;
    }

    public void write(int b) throws IOException
    {
        try
        {
            int numWritten = tempBuffer.write(currentPos, (byte) b);
            // For example, a result of -1 advances the position by one, just as 1 does.
            if (numWritten < 0)
                numWritten = -numWritten;
            currentPos += numWritten;
            // A single-byte write always asks for one byte, so zero written always means the
            // buffer is full.
            if (numWritten == 0)
                throw new IOException(getExceptionMessage(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR, "The temp buffer is full"));
        }
        catch (UtilException e)
        {
            throw new IOException(e.getMessage());
        }
            catch (NullPointerException e)
        {
            throw new IOException(getExceptionMessage(UtilLocalMessages.OBJECT_CLOSED));
        }
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        try
        {
            int numWritten = tempBuffer.write(currentPos, b, off, len);
            if (numWritten < 0)
                numWritten = -numWritten;
            currentPos += numWritten;
            // An empty request can write nothing without error, so only a non-empty request that
            // writes zero fails.
            if (numWritten == 0 && len > 0)
                throw new IOException(getExceptionMessage(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR, "The temp buffer is full"));
        }
        catch (UtilException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (NullPointerException e)
        {
            throw new IOException(getExceptionMessage(UtilLocalMessages.OBJECT_CLOSED));
        }
    }

    /**
     * No flush is needed, since every write goes straight to the temp buffer.
     */
    public void close() throws IOException
    {
        tempBuffer = null;
        currentPos = -1;
    }

    private String getExceptionMessage(int id)
    {
        return (new UtilException(id)).getMessage();
    }

    private String getExceptionMessage(int id, String message)
    {
        return (new UtilException(id, message)).getMessage();
    }

}
