package com.ellefen.util;

/**
 * <code>UtilDepacketizingDataProvider</code> is an abstract class that is 
 * capable of cracking packets (although it doesn't decode packet headers -
 * that is left up to the subclasses). It does count and limit the number 
 * of bytes per packet. It also provides a means for subclasses to be
 * signalled when a new packet is arriving and when the current packet
 * becomes full..
 * 
 */
public abstract class UtilDepacketizingDataProvider implements UtilDataProvider
{
	private static String footprint = "$Revision:   3.4.1.0  $";

	// Underlying UtilDataProvider object being wrapped.
	protected UtilDataProvider dataProvider;

	// Internal state.
	protected int numBytesReadFromCurrentPacket;
	protected boolean noMoreDataToRead;
	protected int packetSize;

	public UtilDepacketizingDataProvider(UtilDataProvider dataProvider)
	{
		this.dataProvider = dataProvider;
		numBytesReadFromCurrentPacket = 0;
		packetSize = 1024;
		// Reading starts disabled, so getByte and getArrayOfBytes throw NO_MORE_DATA_TO_READ until
		// receive() has been called.
		noMoreDataToRead = true;
	}

	public void setPacketSize(int size)
	{
		// Sizes that are not positive are ignored, so the size stays at its previous value (1024
		// by default).
		if (size > 0)
			packetSize = size;
	}

	public int getPacketSize()
	{
		return packetSize;
	}

	protected void signalStartOfPacket() throws UtilException
	{
	}

	protected void signalEndOfPacket() throws UtilException
	{
		// Resetting the count makes the next read call signalStartOfPacket again. An override that
		// skips this reset leaves the count at packetSize, and getByte then throws on every later
		// call.
		numBytesReadFromCurrentPacket = 0;
	}

	/**
	 * Get byte functionality for a depacketizing data provider. If no byte
	 * exists to be read, a UtilException will be thrown.
	 */
	public byte getByte() throws UtilException
	{
		if (noMoreDataToRead == true)
		{
			throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
		}

		try
		{
			// If this is a new packet, call signalStartOfPacket() first.
			// Note this is a hook that allows polymorphic classes to provide
			// any needed packet header-handling.
			//
			if (numBytesReadFromCurrentPacket == 0)
			{
				signalStartOfPacket();
			}

			// Do the read, or throw a UtilException if there's nothing left.
			//
			if (numBytesReadFromCurrentPacket < packetSize)
			{
				byte b = dataProvider.getByte();
				numBytesReadFromCurrentPacket++;
				if (numBytesReadFromCurrentPacket == packetSize)
				{
					// The end of the packet is signalled as soon as its last byte is read, so the
					// count is back to 0 before the next read.
					signalEndOfPacket();
				}
				return b;
			}
			else
			{
				throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
			}
		}
		catch (UtilException e)
		{
			// Any failure, including the underlying provider running dry, closes the current
			// packet, so the next read begins a new one. The exception is then rethrown unchanged.
			signalEndOfPacket();
			throw e;
		}
	}

	/**
	 * Array of Bytes functionality for the Depacketizing Data Provider class. It
	 * gets bytes, and takes care of packet header boundaries.
	 */
	public int getArrayOfBytes(byte[] bytes, int offset, int numBytes)
			throws UtilException
	{
		if (numBytes <= 0)
			return 0;
		if (noMoreDataToRead == true)
		{
			throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
		}

		try
		{
			// Repeatedly call getArrayOfBytes() on the underlying DataProvider
			// until the request has been satisfied.
			//
			int bytesRemain = numBytes;
			int totalBytesRead = 0;
			while (bytesRemain != 0)
			{
				// If no more data to read, break out of the loop and return
				// count of bytes read so far. If client wants more, they'll
				// get an exception anyhow due to end of stream.
				//
				if (noMoreDataToRead)
					break;

				// If this is a new packet, call signalStartOfPacket() first.
				// Note this is a hook that allows polymorphic classes to
				// provide any needed packet header-handling.
				//
				if (numBytesReadFromCurrentPacket == 0)
				{
					signalStartOfPacket();
				}

				int bytesToRead;

				// How much to read? Either what was requested, if more exists
				// in the current packet, or as much as can be supplied from
				// this packet.
				//
				if (bytesRemain <= packetSize - numBytesReadFromCurrentPacket)
					bytesToRead = bytesRemain;
				else
					bytesToRead = packetSize - numBytesReadFromCurrentPacket;

				// Do the read.
				//
				int bytesActuallyRead = dataProvider.getArrayOfBytes(bytes,
						offset + totalBytesRead, bytesToRead);
				// Decrement the running total of bytes we're supposed to supply.
				//
				bytesRemain -= bytesActuallyRead;
				// Increment the count of bytes read from this packet.
				//
				numBytesReadFromCurrentPacket += bytesActuallyRead;
				// Increment the total number of bytes read so far.
				//
				totalBytesRead += bytesActuallyRead;

				if (numBytesReadFromCurrentPacket == packetSize)
				{
					signalEndOfPacket();
				}
			}
			return totalBytesRead;
		}
		catch (UtilException e)
		{
			signalEndOfPacket();
			throw e;
		}
	}

	/** 
	 * Reads and discards all remaining data until there is no more data
	 * to read.
	 */
	public void empty() throws UtilException
	{
		// If we are at the end of the stream, return
		//
		if (noMoreDataToRead)
			return;

		// Create a temporary 1K byte buffer for reading the packet
		//
		byte[] b = new byte[1024];

		// This loop ends only when noMoreDataToRead becomes true, which a subclass hook must set.
		// An exception from getArrayOfBytes ends it by propagating.
		while (!noMoreDataToRead)
		{
			getArrayOfBytes(b, 0, b.length);
		}
	}

	/** 
	 * Returns number of bytes read from the current packet by the client.
	 */
	public int getNumBytesReadFromCurrentPacket()
	{
		return numBytesReadFromCurrentPacket;
	}

	/**
	 * Receives data on the underlying data provider and reinitializes the
	 * object's read state.
	 * 
	 */
	public void receive() throws UtilException
	{
		dataProvider.receive();

		// After receive, the next read is treated as the start of a packet.
		numBytesReadFromCurrentPacket = 0;
		noMoreDataToRead = false;
	}
}

// [end of UtilDepacketizingDataProvider]
