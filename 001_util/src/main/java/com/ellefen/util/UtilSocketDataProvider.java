/*
 * Reads bytes from a socket's input stream for callers of the UtilDataProvider methods, applying
 * this object's own read timeout around every read. Each read saves the socket's current
 * SO_TIMEOUT and swaps in timeoutPeriodForReads if it differs. A finally block then restores the
 * saved value, so the socket's shared setting is unchanged afterwards. End of stream, an expired
 * timeout and other I/O failures become UtilException with distinct reasons, and empty() relies on
 * the timeout reason to know when to stop discarding.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

public class UtilSocketDataProvider implements UtilDataProvider 
{
    //------------------------------------------
    private static String footprint =  "$Revision:   3.3.1.0  $";
    //------------------------------------------
    
    // Variables
    
    private Socket sourceSocket;                                                // The Socket on which to communicate
    /**
     * Fetched lazily on the first read and then reused for every later read.
     */
    private InputStream socketInputStream = null;                               // The InputStream from which to read the bytes
    private int timeoutPeriodForReads;                                          // The timeout period for reads from the socket. If zero then no timeout.
                                                                                // Before each read we make sure the socket read timeout period is equal to 
                                                                                // this value. After the read we restore the read timeout.
    
    // Constructor
    
    public UtilSocketDataProvider(Socket socket)
    {
        sourceSocket = socket;
        // Zero means reads block until data, end of stream or an error arrive, since
        // setSoTimeout(0) disables the timeout.
        timeoutPeriodForReads = 0;
    }
    
    // Private methods
        
    private InputStream getSocketInputStream() throws IOException
    {
        if (socketInputStream == null)
        {
            socketInputStream = sourceSocket.getInputStream();            
        }
        
        return socketInputStream;
    }
    
    // Public methods
    
    public void setTimeoutValue(int timeout)
    {
        // The value is in milliseconds, as passed to setSoTimeout, and takes effect from the next
        // read.
        timeoutPeriodForReads = timeout;
    }    

    /**
     * Nothing to prepare here, because getByte and getArrayOfBytes read straight from the socket.
     */
    public void receive() throws UtilException
    {
        // No-op
    }    
    
    public byte getByte() throws UtilException
    {
        try
        {
            // Set the socket read timeout to that desired for this socket and then restore it
            
            int socketTimeout = sourceSocket.getSoTimeout();
            
            // The socket is only touched when the values differ, and the same test in the finally
            // block puts the saved value back even if the read throws.
            if (socketTimeout != timeoutPeriodForReads)
            {
                sourceSocket.setSoTimeout(timeoutPeriodForReads);
            }
            
            int readResult;
            try
            {
                readResult = getSocketInputStream().read();
            }
            finally
            {
                if (socketTimeout != timeoutPeriodForReads)
                {
                    sourceSocket.setSoTimeout(socketTimeout);
                }
            }
            
            if (readResult == -1)
            {
                throw new UtilException(UtilLocalMessages.END_OF_STREAM);
            }
            else
            {
                // read() gives 0 to 255, so the cast turns values above 127 negative; for example
                // 200 becomes -56.
                return (byte)readResult;
            }
            
        }
        catch (InterruptedIOException ex)
        {
            throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
        }
        catch (IOException ex)
        {
            throw new UtilException(UtilLocalMessages.COMMUNICATION_LINK_FAILURE, ex.getMessage());
        }
    }
    
    /**
     * Returns the count actually read, which can be anywhere from 1 up to length. A non-positive
     * length returns 0 without touching the socket.
     */
    public int getArrayOfBytes(byte[] buffer, int offset, int length) throws UtilException
    {
        int result;

        if (length <= 0)
        {
            return 0;
        }
            
        try
        {
            int socketTimeout = sourceSocket.getSoTimeout();
            
            if (socketTimeout != timeoutPeriodForReads)
            {
                sourceSocket.setSoTimeout(timeoutPeriodForReads);
            }
            
            try
            {
                result = getSocketInputStream().read(buffer, offset, length);
            }
            finally
            {
                if (socketTimeout != timeoutPeriodForReads)
                {
                    sourceSocket.setSoTimeout(socketTimeout);
                }
            }
            
            if (result == -1)
            {
                throw new UtilException(UtilLocalMessages.END_OF_STREAM);
            }

        }
        catch (InterruptedIOException ex)
        {
            throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
        }
        catch (IOException ex)
        {
            throw new UtilException(UtilLocalMessages.COMMUNICATION_LINK_FAILURE, ex.getMessage());
        }
        
        return result;
    }
    
    /**
     * Discards 1024-byte reads until one times out, while END_OF_STREAM and link failures are
     * rethrown. With a zero timeout a read waits for data, so the loop then ends only through one
     * of those exceptions.
     */
    public void empty() throws UtilException
    {
        byte[] dump = new byte[1024];
        boolean bytesRead = true;
        
        // Read and discard until a read times out
        while (bytesRead)
        {
            try
            {
                getArrayOfBytes(dump, 0, dump.length);
            }
            catch (UtilException ex)
            {
                if (ex.getReason() == UtilLocalMessages.NO_MORE_DATA_TO_READ)
                {
                    bytesRead = false;
                }
                else
                {
                    throw ex;
                }
            }
        }
        
    }
    
}
