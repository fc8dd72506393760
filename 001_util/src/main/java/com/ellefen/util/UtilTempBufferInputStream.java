/*
 * Exposes a UtilTempBuffer as an InputStream that reads forward from offset 0. The size is taken
 * once at construction, so bytes added to the buffer later are not returned. close() drops the
 * buffer reference, and any read after that hits a NullPointerException that is reported as an
 * OBJECT_CLOSED IOException.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;

public class UtilTempBufferInputStream extends InputStream
{
    //------------------------------------------
    private static String footprint =   "$Revision:   3.1.2.0  $" ;
    //------------------------------------------

    private UtilTempBuffer
        tempBuffer;
    private int
        currentPos;
    private long
        length;

    public UtilTempBufferInputStream(UtilTempBuffer aTempBuffer)
    {
        tempBuffer = aTempBuffer;
        currentPos = 0;
        length = tempBuffer.getSize();
    }

    public int read() throws IOException
    {
        // Reaching the size captured at construction means end of stream.
        if (currentPos == length)
        {
            return -1;
        }

        try
        {
            byte    b;
            b = tempBuffer.read(currentPos);
            currentPos++;

            // Masks the byte to 0 to 255, so a stored byte of -1 is not confused with the
            // end-of-stream value.
            return b & 0xff;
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

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * The count the temp buffer reports advances the position, and -1 is returned only when the
     * position equals the captured size.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (currentPos == length)
        {
            return -1;
        }

        try
        {
            int numRead = tempBuffer.read(currentPos, b, off, len);
            currentPos += numRead;

            return numRead;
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
     * Setting currentPos to -1 and length to 0 keeps the end check from matching, so later reads
     * reach the null buffer and report the object as closed.
     */
    public void close() throws IOException
    {
        tempBuffer = null;
        currentPos = -1;
        length = 0;
    }

    /**
     * Asks the buffer for its current size rather than the captured one, and returns -1 once
     * closed.
     */
    public long getLength()
    {
        long size;
        try
        {
            size = tempBuffer.getSize();
        }
        catch (NullPointerException e)
        {
            size = -1;
        }
        return size;
    }

    private String getExceptionMessage(int id)
    {
        return (new UtilException(id)).getMessage();
    }

}
