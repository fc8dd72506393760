package com.ellefen.util;

/**
 * A destination for bytes, written one at a time or as arrays.
 * send() hands what has been written on.
 */
public interface UtilDataConsumer
{
    public void putByte(byte b) throws UtilException;

    public void putArrayOfBytes(byte[] bytes, int offset, int numBytes) throws UtilException;

    public int getPosition() throws UtilException;

    public void setPosition(int position) throws UtilException;

    public void send() throws UtilException;
}
