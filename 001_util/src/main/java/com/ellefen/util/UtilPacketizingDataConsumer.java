package com.ellefen.util;

/**
 * <code>UtilPacketizingDataConsumer</code> is an abstract class that is capable
 * of creating packets. It also provides a means for subclasses to be signalled
 * when a new packet is arriving and when the current packet becomes full..
 * 
 */
public abstract class UtilPacketizingDataConsumer implements UtilDataConsumer
{
	private static String footprint = "$Revision:   3.2.1.0  $";

	// Underlying UtilDataConsumer object being wrapped.
	protected UtilDataConsumer dataConsumerObject;

	// Internal state.
	protected int numBytesInCurrentPacket;
	/**
	 * Counts full packets closed since the last send(). Only send() resets it.
	 */
	protected int numPacketsCreatedSinceSend;
	protected boolean sendPacketWhenFull;
	protected int packetSize;

	public UtilPacketizingDataConsumer(UtilDataConsumer source, int packetSize)
	{
		this.dataConsumerObject = source;
		setPacketSize(packetSize);
		numBytesInCurrentPacket = 0;
		numPacketsCreatedSinceSend = 0;
		sendPacketWhenFull = true;
	}

	/**
	 * Sets the packet size. Sizes that are not positive are ignored.
	 * 
	 * 
	 */
	public void setPacketSize(int size)
	{
		if (size > 0)
			packetSize = size;
	}

	/**
	 * Sets whether packets are to be sent immediately when they are full. If
	 * this value is set to false, then packets will not be sent until a client
	 * explicitly calls send(). Then, calling putByte() or putArrayOfBytes()
	 * after calling send() will result in the creation of another packet
	 * immediately after send() was called.
	 * 
	 * 
	 */
	public void setSendPacketWhenFull(boolean val)
	{
		sendPacketWhenFull = val;
	}

	/**
	 * Called when a new packet is created. Subclasses that wish to put headers
	 * into packets should override this method and add header info.
	 * 
	 * 
	 */
	protected void signalStartOfPacket() throws UtilException
	{
	}

	/**
	 * Called when a packet is about to be sent or filled up. Subclasses that
	 * wish to modify a header to indicate the actual size of the created packet
	 * should override this method and perform the appropriate header
	 * manipulations. The parameter packetMightBeFull is false when the packet
	 * is full and true when it is being sent with whatever it currently
	 * contains.
	 * 
	 * 
	 */
	protected void signalEndOfPacket(boolean packetMightBeFull)
			throws UtilException
	{
	}

	/**
	 * A full packet is closed lazily, on the next write rather than when it fills. A packet that
	 * fills exactly at the end of a put stays open until the next put or send().
	 */
	private void checkForStartOfPacket() throws UtilException
	{
		// If this is a new packet, call signalStartOfPacket() first.
		// Note this is a hook that allows polymorphic classes to provide
		// any needed packet header handling.
		//
		if (numBytesInCurrentPacket == 0)
		{
			signalStartOfPacket();
		}
		else
		// See if the current packet is full and then check if we
		// should send the packet immediately.
		{
			if (numBytesInCurrentPacket == packetSize)
			{
				// false signals that the packet is full.
				signalEndOfPacket(false);

				// Check if packet should be sent immediately
				if (sendPacketWhenFull)
					dataConsumerObject.send();

				// Increment number of packets created
				numPacketsCreatedSinceSend++;

				// Reset the byte count and call subclass handler for
				// the beginning of a new packet
				numBytesInCurrentPacket = 0;
				// The header hook for the new packet runs only after the count is reset, so header
				// bytes precede its data.
				signalStartOfPacket();
			}
		}
	}

	/**
	 * Put byte functionality for a packetizing data consumer.
	 */
	public void putByte(byte b) throws UtilException
	{
		// If this is either a new packet or a full packet, check if
		// to see if subclass handlers have to be called for
		// handling packet headers.
		//
		checkForStartOfPacket();

		// Everything's okay, write the byte to the stream.
		//
		dataConsumerObject.putByte(b);
		// The count is increased only after the underlying write succeeds.
		numBytesInCurrentPacket++;
	}

	/**
	 * Array of Bytes functionality for the Packetizing Data Consumer class. It
	 * writes bytes, and takes care of packet header boundaries.
	 */
	public void putArrayOfBytes(byte[] bytes, int offset, int numBytes)
			throws UtilException
	{
		if (numBytes <= 0)
			return;

		// Repeatedly call putArrayOfBytes() on the underlying DataConsumer
		// until the request has been satisfied. The while-loop is the hook
		// that is checked to allow subclasses to add packet header info
		// to packets.
		//
		int bytesRemain = numBytes;

		while (bytesRemain != 0)
		{
			// If this is either a new packet or a full packet, check if
			// to see if subclass handlers have to be called for
			// handling packet headers.
			//
			checkForStartOfPacket();

			// How much to write? Either what was requested, if more exists
			// in the current packet, or as much as can be supplied from
			// this packet.
			//
			int bytesToRead;
			// Writes never cross a packet boundary. For example, with packetSize 512, 500 bytes in
			// the packet and 30 to write, this pass writes 12. The next pass closes the packet and
			// writes the other 18 into a new one.
			if (bytesRemain <= packetSize - numBytesInCurrentPacket)
				bytesToRead = bytesRemain;
			else
				bytesToRead = packetSize - numBytesInCurrentPacket;

			// Do the write to the current packet
			//
			dataConsumerObject.putArrayOfBytes(bytes, offset
					+ (numBytes - bytesRemain), bytesToRead);

			// Decrement the running total of bytes we're supposed to write.
			//
			bytesRemain -= bytesToRead;

			// Increment the total of bytes written to the current packet.
			//
			numBytesInCurrentPacket += bytesToRead;
		}
	}

	/**
	 * Returns the position mark of the underlying data consumer.
	 * 
	 */
	public int getPosition() throws UtilException
	{
		return dataConsumerObject.getPosition();
	}

	/**
	 * Sets the position mark for the current packet. Implementing this method
	 * is optional, dependent upon the requirement for repositioning the stream
	 * by client code.
	 */
	public void setPosition(int offset) throws UtilException
	{
		dataConsumerObject.setPosition(offset);
	}

	/**
	 * Flushes the buffer.
	 * 
	 */
	public void send() throws UtilException
	{
		// If a partial packet is being cached in the internal buffer,
		// call the sublclass's implementation of signalEndOfPacket(true)
		// to allow modification of the packet header if desired. Then
		// send the packet.
		if (numBytesInCurrentPacket > 0)
		{
			// A packet that is exactly full at this point also gets true, because full packets are
			// closed only on the next write.
			signalEndOfPacket(true);
		}

		dataConsumerObject.send();

		// Reset the byte count and number of packets created
		numPacketsCreatedSinceSend = 0;
		// With the count at 0, the next put starts a new packet and calls signalStartOfPacket.
		numBytesInCurrentPacket = 0;
	}

	///////////////////////////////////////////////////
	// Misc
	///////////////////////////////////////////////////

	/**
	 * Writes a 1 byte short integer (8 bits) to the buffer.
	 * 
	 */
	protected void writeInt8(int value) throws UtilException
	{
		// Header bytes go straight to the consumer and are not counted in numBytesInCurrentPacket.
		// Only the low 8 bits are kept, so 300 is written as 44.
		dataConsumerObject.putByte((byte) (value));
	}

	/**
	 * Writes 2 bytes of an integer to the buffer.
	 * 
	 */
	protected void writeInt16(int value) throws UtilException
	{
		// Writes the high byte first and keeps only the low 16 bits. For example, 0x1234 is
		// written as 0x12 then 0x34.
		dataConsumerObject.putByte((byte) ((value >> 8) & 0xFF));
		dataConsumerObject.putByte((byte) ((value >> 0) & 0xFF));
	}
}

// [end of UtilPacketizingDataConsumer]
