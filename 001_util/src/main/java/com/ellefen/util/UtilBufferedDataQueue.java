package com.ellefen.util;

/**
 * A first in, first out queue of bytes. The bytes are kept in a
 * UtilPagedTempBuffer: in memory up to about buffSizeInKb, in the
 * buffer's temp file past that.
 */
public class UtilBufferedDataQueue
{
	private UtilPagedTempBuffer buffer;

	// Offset in the buffer of the next byte to read.
	private long readPosition;

	public UtilBufferedDataQueue(int buffSizeInKb)
	{
		buffer = new UtilPagedTempBuffer(Math.max(1, buffSizeInKb / UtilPagedTempBuffer.DEFAULT_BLOCK_SIZE));
		readPosition = 0;
	}

	/**
	 * Reads the data provider to its end and queues its bytes.
	 *
	 * @return true if all the bytes were queued
	 */
	public boolean bufferAllData(UtilDataProvider dataProvider) throws UtilException
	{
		return buffer.write(buffer.getSize(), dataProvider) >= 0;
	}

	/**
	 * The number of queued bytes not yet read.
	 */
	public int numBufferedBytes()
	{
		return (int)(buffer.getSize() - readPosition);
	}

	/**
	 * Reads up to numBytes queued bytes, oldest first.
	 *
	 * @return the number of bytes read
	 */
	public int read(byte[] bytes, int offset, int numBytes) throws UtilException
	{
		int numRead = buffer.read(readPosition, bytes, offset, numBytes);
		readPosition += numRead;
		return numRead;
	}

	/**
	 * Drops all the queued bytes.
	 */
	public void empty() throws UtilException
	{
		buffer.truncate();
		readPosition = 0;
	}
}
