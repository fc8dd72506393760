package com.ellefen.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * This class is used to accumulate a set of bytes and present
 * those bytes in an array-like manner.
 *
 * Functionally, it is similar to a ByteArrayOutputStream, except
 * that it can overflow to disk in the event that a large number
 * of bytes is written to the buffer.
 *
 * Only bytes can be read and written to the buffer.  No encoding
 * is done while byte are being read or written.
 *
 * Methods to read and write bytes at random locations throughout
 * the buffer are provided.  A write may start at any offset up to
 * the current end of the buffer; the buffer grows as bytes are
 * written past its end.  Reads are limited to the current end of
 * the buffer.
 *
 * The buffer consists of a number of buffer pages.  At most
 * maxBlocks pages are kept in memory; when a page holding unsaved
 * data has to be reused, its contents are paged out to a tmp file.
 * It is important to note that mulitple readers should
 * not access the same buffer at the same time.
 *
 * Constructors
 * - UtilPagedTempBuffer()
 * - UtilPagedTempBuffer(int maxBlocks)
 * - UtilPagedTempBuffer(int maxBlocks, int blockSizeKb)
 *
 * Constants
 * - DEFAULT_NUM_BLOCKS (128)
 * - DEFAULT_BLOCK_SIZE (16k)
 *
 * Methods to write bytes
 * - int write(long offset, byte[] buffer)
 * - int write(long offset, byte[] buffer, int offset, int numBytes)
 * - int write(long offset, UtilDataProvider dp)
 * - int write(UtilDataProvider dp)
 * - int writeInt(int i)
 * - int writeLong(long l)
 * These methods will increase the buffer size.  When the buffer
 * grows, the memory for the buffer pages are allocated, but no
 * calls to disk will occur.  I/O will only occur when writes are
 * made to a buffer page that is not currently in memory.
 *
 * Methods to read bytes
 * - byte read(long offset)
 * - byte[] read(long offset, int numBytes)
 * - int read(long offset, byte[] buffer, int offset, int numBytes)
 * - int read(long offset, UtilDataConsumer dc, int numBytes)
 * - int readInt(long offset)
 * - long readLong(long offset)
 * A call to disk will not be made unless the buffer page to read
 * from is not currently in memory.
 *
 * In the case of the buffer overflowing, the buffer data will
 * be paged out to a tmp file.
 */

public class UtilPagedTempBuffer implements UtilTempBuffer {
  /**
   * Identifies the revision of this file. The class never reads it.
   */
  private static String footprint = "$Revision:   3.9.1.0  $";
  /**
   * Page slots are direct-mapped. Block b lives in slot b % maxBlocks, or in slot b %
   * numAllocatedBlocks after an allocation failure. Two blocks that map to the same slot cannot be
   * in memory together.
   */
  private UtilTempBufferBlock blocks[];
  /**
   * Number of slots that hold an allocated page. After an allocation failure it becomes the
   * modulus for choosing a slot.
   */
  private int numAllocatedBlocks;
  private int maxBlocks;
  /**
   * Shared scratch array for the single-byte, int and long transfers. Concurrent calls on one
   * buffer would overwrite each other's bytes here.
   */
  private byte staticByteArray[];
  private int blockSize;
  /**
   * Log2 of blockSize. An offset splits into u >> blockShift for the block and u & (blockSize - 1)
   * within it. This split only works because blockSize is a power of two.
   */
  private int blockShift;
  private File tmpFileInfo;
  private RandomAccessFile tmpFile;
  private InputStream lastInputStream;
  private OutputStream lastOutputStream;

  /**
   * Logical size of the buffer. Writes may start anywhere up to and including this offset, and
   * reads must start at or before it. Writes only grow it; only truncate lowers it.
   */
  long nextAvail;
  /**
   * When false, evicting a dirty page fails instead of writing it to the temp file.
   */
  boolean overflowToDisk;
  /**
   * Set once a page allocation throws OutOfMemoryError. From then on the slot choice wraps at
   * numAllocatedBlocks instead of maxBlocks.
   */
  boolean hitOutOfMemoryError;

  // Default maximum number of blocks held in memory
  static final int DEFAULT_NUM_BLOCKS = 128;

  // Default block size is 16k blocks
  static final int DEFAULT_BLOCK_SIZE = 16;

  // Default block shift with default block size
  // Shift by 14 bits == divide by 16k
  static final int DEFAULT_BLOCK_SHIFT = 14;

  // Prefix to use for the temp file.
  static final String TEMP_FILE_PREFIX = "ddtb";

  // There are 8 bytes/long. 8 bytes = 64 bits
  static final int NUM_BITS_IN_LONG = (8 * 8);

  // Shift by 10 bits == multiply by 1024, used to turn
  // a size in KBytes into a size in bytes.
  static final int NUM_BITS_TO_REPRESENT_1KB = 10;

  // If we need to grow the blocks array to
  // accommodate more blocks than currently allocated,
  // We will grow the array by 100 blocks at a time.
  static final int NUM_BLOCKS_GROWTH_INCREMENT = 100;

  /**
   * Creates a temporary buffer instance that uses a 
   * default maximum amount of memory.
   *
   */
  public UtilPagedTempBuffer() {

    // The defaults are 128 blocks of 16 KB, so up to 2 MB is held in memory before paging starts.
    setup(DEFAULT_NUM_BLOCKS, DEFAULT_BLOCK_SIZE);
  }

  /**
   * Call that allows the user to control the maximum number
   * of blocks of data that will be held in memory before
   * overflowing to disk.
   *
   * @param maxBlocks the maximum number of blocks made available
   *                  to persist section buffers chunks.
   *
   */
  public UtilPagedTempBuffer(int maxBlocks) {
    setup(maxBlocks, DEFAULT_BLOCK_SIZE);
  }

  /**
     * Call that allows the user to control the maximum number
     * of blocks of data that will be held in memory before
     * overflowing to disk, and also the size
     * of these blocks in Kbytes
     *
     * @param maxBlocks the maximum number of blocks made available
     *                  to persist section buffers chunks.
     * @param blockSizeKb the size in KBytes of each block made
     *                  available to persist section buffers chunks
     */
  public UtilPagedTempBuffer(int maxBlocks, int blockSizeKb) {
    setup(maxBlocks, blockSizeKb);
  }

  /**
   * The setup method of this instance.
   *
   * @param maxBlocks the maximum number of blocks made available
   *                  to persist section buffers chunks.
   * @param blockSizeKb the size in KBytes of each block made
   *                  available to persist section buffers chunks
   */
  public void setup(int maxBlocks, int blockSizeKb) {
    // Nothing is allocated here. The slot array and the pages are created lazily by getBlock on
    // first access.
    blocks = null;
    numAllocatedBlocks = 0;
    this.maxBlocks = maxBlocks;
    setBlockSize(blockSizeKb);

    tmpFileInfo = null;
    tmpFile = null;
    nextAvail = 0;

    lastInputStream = null;
    lastOutputStream = null;

    // 256 bytes, of which the int and long helpers use at most 8.
    staticByteArray = new byte[256];

    // By default, we will overflow to disk.
    overflowToDisk = true;
  }

  /**
   * Allows the user to enable and disable the ability for
   * this buffer to overflow and store its data on disk.
   *
   * @param doOverflow set overflow enabled or disabled
   * @see UtilPagedTempBuffer
   */
  public void setOverflowToDisk(boolean doOverflow) {
    overflowToDisk = doOverflow;
  }

  /**
   * Writes a single byte into this buffer.
   *
   *
   * @param ofst the position within the buffer to write the data. 
   *             This may not be beyond the current length of the buffer (see getSize()).
   * @param b A byte of data.
   *
   * @return number of bytes written
   *         negative - failed because the buffer would have to overflow to disk
   *
   * @exception UtilException read or write failure
   */
  public int write(long ofst, byte b) throws UtilException {
    staticByteArray[0] = b;
    return write(ofst, staticByteArray, 0, 1);
  }

  /**
   * Writes an array of data into this buffer.
   *
   * @param u the offset within the buffer to write the data.
   *          This may not be beyond the current length of the buffer (see getSize()).
   * @param ba data to add to this buffer.
   *
   * @return number of bytes written
   *
   * @exception UtilException read or write failure
   *
   */
  public int write(long u, byte ba[]) throws UtilException {
    return write(u, ba, 0, ba.length);
  }

  /**
   * Writes an array of data into this buffer.
   *
   * @param u the offset within the buffer to write the data.
   *          This may not be beyond the current length of the buffer (see getSize()).
   * @param ba data to add to this buffer.
   * @param bufferOffset the offset within the array to start reading bytes
   * @param numBytes number of bytes to write
   *
   * @return number of bytes written
   *
   * @exception UtilException read or write failure
   *
   */
  public int write(long u, byte ba[], int bufferOffset, int numBytes) throws UtilException {
    // Every check runs before any page is touched, so a rejected call leaves the buffer unchanged.
    // Writing at exactly nextAvail appends.
    if (u < 0)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "offset can not be negative.");

    if (ba == null)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "buffer can not be null.");

    if ((bufferOffset < 0) ||
	(bufferOffset > ba.length))
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "invalid bufferOffset.");

    if (numBytes < 0) 
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "length can not be negative.");

    if (u > nextAvail)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "specified offset extends beyond current end of buffer.");

    // A count that runs past the end of the array is shortened. For example, length 10,
    // bufferOffset 4 and numBytes 20 writes 6 bytes.
    if (numBytes > ba.length - bufferOffset) {
      // XXX Should we throw an exception here???
      numBytes = ba.length - bufferOffset;
    }

    if (numBytes == 0)
      return 0;


    // With 16 KB blocks, u = 20000 gives block 1 and an offset of 20000 - 16384 = 3616 within it.
    int blockNum = (int)(u >> blockShift);
    int offset;
    int byteCount;
    int totalByteCount = 0;
    UtilTempBufferBlock thisPage = null;

    // See if the buffer failed
    boolean failed = false;

    now:
    while (true) {
      // Only the first pass can start mid-block. Later passes start at offset 0 because u is then
      // block-aligned.
      offset = (int)(u & (blockSize - 1));

      // byteCount represents how many bytes we will write
      // before reaching the end of the block?
      byteCount = blockSize - offset;

      // If the requested count is less than the byte count
      // just set byte count to the requested count.
      if (byteCount > numBytes)
	byteCount = numBytes;

      // If only part of the block is written and the block
      // already holds data, load it first.
      // Otherwise, if the whole block is overwritten,
      // there is no point in reading from disk, since
      // we can only read a 'page' from disk at a time.
      thisPage = getBlock(blockNum, (byteCount != blockSize) && (u - offset < nextAvail));

      // A null page means a dirty page would have to be evicted while overflow is disabled. Bytes
      // copied in earlier passes stay written.
      if (thisPage == null) {
         failed = true;
	 break now;
      }

      // The page is marked dirty before the copy, so a later eviction writes it out instead of
      // dropping it.
      thisPage.blockDirty = true;
      System.arraycopy(ba, bufferOffset, thisPage.data, offset, byteCount);
 
      u         += byteCount;
      numBytes  -= byteCount;
      totalByteCount     += byteCount;

      if (numBytes == 0)
	break now;

      bufferOffset    += byteCount;
      ++blockNum;
    }

    // The size is updated on failure too, so bytes copied before the missing page count toward
    // getSize(). A failure before any byte is copied returns 0, since -0 is 0.
    if (u > nextAvail)
      nextAvail = u;

    // Return the number of bytes written.
    // If we failed to write because the buffer should be
    // overflowed to disk, but is not, return a negative number.
    return failed ? -totalByteCount : totalByteCount;
  }

  /**
   * Writes an array of data into buffer by getting the
   * data from the specified UtilDataProvider.
   *
   * @param u the offset within the buffer to read data
   *          into this buffer.  This may not be beyond the current 
   *          length of the buffer (see getSize()).
   * @param src data to write to this buffer.
   * @param numBytes the maximum number of bytes to transfer
   * 
   * @return number of bytes written
   *
   * @exception UtilException read or write failure
   *
   */
  public int write(long u, UtilDataProvider src, int numBytes) throws UtilException {
    // Same contract as the array write, except numBytes is only an upper bound because the
    // provider may end earlier.
    if (u < 0)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "offset can not be negative.");

    if (src == null)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "dataProvider cannot be null");

    if (numBytes < 0) 
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "length can not be negative.");

    if (u > nextAvail)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "specified offset extends beyond current end of buffer.");

    // If we are being passed 0 bytes, don't do anything, just
    // return 0 bytes written.
    if (numBytes == 0)
       return 0;

    int blockNum = (int)(u >> blockShift);
    int offset;
    int byteCount;
    int totalByteCount = 0;
    UtilTempBufferBlock thisPage = null;

    // See if the buffer failed
    boolean failed = false;
    now:
    while (true) {
      offset = (int)(u & (blockSize - 1));
      byteCount = blockSize - offset;
      if (byteCount > numBytes)  // Don't want to go past numBytes
	byteCount = numBytes;

      // The block is loaded only when part of it is kept and it starts below the end. With
      // nextAvail 20000, a 100-byte write at 16384 loads block 1. With nextAvail 16384, the same
      // write does not load it.
      thisPage = getBlock(blockNum, (byteCount != blockSize) && (u - offset < nextAvail));
      if (thisPage == null) {
         failed = true;
         break now;
      }

      thisPage.blockDirty = true;
      // The provider may deliver fewer bytes than asked, so one block portion can take several
      // calls.
      int bytesLeftToDo = byteCount;
      while (bytesLeftToDo > 0) {
	 try {
            int bytesRead = src.getArrayOfBytes(thisPage.data, offset, bytesLeftToDo);
            bytesLeftToDo -= bytesRead;
            offset        += bytesRead;
            totalByteCount+= bytesRead;
 
         } catch (UtilException e) {
            // Break if we reach end of data from the provider.
            if (e.getReason() == UtilLocalMessages.NO_MORE_DATA_TO_READ) {
	      // Only bytes actually delivered in this block advance u. With byteCount 100 and 40 still
	      // missing, u moves by 60.
	      u += (byteCount - bytesLeftToDo);

              if (u > nextAvail)
                nextAvail = u;

              // Return the number of bytes written
              return totalByteCount; 

            } else {
               // Unforseen error.  Throw it up.
               throw e;
            }
         }
      }

      // Reached only once the block portion is completely filled, so u moves by the whole
      // byteCount.
      u += byteCount;
      numBytes -= byteCount;

      if (numBytes == 0)
        break now;
      ++blockNum;
   }

    if (u > nextAvail)
      nextAvail = u;

    // Return the number of bytes written.
    // If we failed to write because the buffer should be
    // overflowed to disk, but is not, return a negative number.
    return failed ? -totalByteCount : totalByteCount;
  }

  /**
   * Writes data into buffer by copying bytes from the
   * specified UtilDataProvider until it reaches its end.
   * If the end of the provider's data is reached,
   * the data retrieved prior to that will be kept.
   *
   * @param u the offset within the buffer to read data
   *          into this buffer.  This may not be beyond the current 
   *          length of the buffer (see getSize()).
   * @param src data to write to this buffer.
   * 
   * @return number of bytes written
   *
   * @exception UtilException read or write failure
   *
   */
  public int write(long offset, UtilDataProvider src) throws UtilException {
    // Integer.MAX_VALUE makes the copy run until the provider reports NO_MORE_DATA_TO_READ.
    return write(offset, src, Integer.MAX_VALUE);
  }

  /**
   * Writes data into buffer by copying the bytes from the
   * specified UtilDataProvider to the start of the buffer.
   *
   * @param src data to write to this buffer.
   * 
   * @return number of bytes written
   *
   * @exception UtilException read or write failure
   *
   */
  public int write(UtilDataProvider src) throws UtilException {
    // Writing from offset 0 never lowers the size. If the buffer already held more bytes than the
    // provider supplies, the older tail remains.
    return write(0, src, Integer.MAX_VALUE);
  }

  /**
   * Writes an integer into this buffer at the end.
   *
   * Statically defines an array for the case where the buffer
   * overflows to disk.
   *
   * @param i integer to write.
   *
   * @return number of bytes written
   *
   *         negative - failed because the buffer would have to overflow to disk
   *
   * @exception UtilException read or write failure
   *
   */
  public int writeInt(int i) throws UtilException {
    // Big-endian order: 0x01020304 is stored as the bytes 01 02 03 04, matching readInt.
    staticByteArray[0] = (byte)(i >>> 24 & 0xFF);
    staticByteArray[1] = (byte)(i >>> 16 & 0xFF);
    staticByteArray[2] = (byte)(i >>> 8  & 0xFF);
    staticByteArray[3] = (byte)(i >>> 0  & 0xFF);

    // Appends at the current end and returns 4 on success.
    return write(nextAvail, staticByteArray, 0, 4);
  }

  /**
   * Writes a long into this buffer at the end.
   *
   * Statically defines an array for the case where the buffer
   * overflows to disk.
   *
   * @param l long integer to write.
   *
   * @return number of bytes written
   *
   * @exception UtilException read or write failure
   *
   */
  public int writeLong(long l) throws UtilException {
    // Big-endian order, most significant byte first, matching readLong.
    staticByteArray[0] = (byte)(l >>> 56 & 0xFF);
    staticByteArray[1] = (byte)(l >>> 48 & 0xFF);
    staticByteArray[2] = (byte)(l >>> 40 & 0xFF);
    staticByteArray[3] = (byte)(l >>> 32 & 0xFF);
    staticByteArray[4] = (byte)(l >>> 24 & 0xFF);
    staticByteArray[5] = (byte)(l >>> 16 & 0xFF);
    staticByteArray[6] = (byte)(l >>> 8  & 0xFF);
    staticByteArray[7] = (byte)(l >>> 0  & 0xFF);

    return write(nextAvail, staticByteArray, 0, 8);
  }

  /**
   * Reads a byte from this buffer.
   *
   * Statically defines an array for the case where the buffer
   * overflows to disk.
   *
   *
   * @param offset the offset within the buffer from which to read data.
   *          If no byte is available at this offset (see getSize())
   *          an exception will be thrown.
   *
   * @return the byte read
   *
   * @exception UtilException read or write failure
   *
   */
  public byte read(long offset) throws UtilException {
    int bytesRead = 0;
    // Any shortfall becomes TEMP_BUF_READ_ERR, including a read at exactly the end of the buffer,
    // where the count is clamped to 0.
    bytesRead = read(offset, staticByteArray, 0, 1);
    if (bytesRead == 1)
      return staticByteArray[0];
    else
      throw new UtilException(UtilLocalMessages.TEMP_BUF_READ_ERR);
  }

  /**
   * Reads an array of data from this buffer.
   *
   * @param u the offset within the buffer from which to read data.
   *          This may be beyond the current length of the buffer (see getSize())
   *          in which case an exception will be thrown.
   * @param numBytes the number of bytes to read into an array, 
   *        if numBytes is past end of the buffer - array 
   *        will be returned with fewer bytes
   *        if u is past end of buffer an exception is thrown
   *
   * @return the array of bytes read
   *
   * @exception UtilException read or write failure
   *
   */
  public byte[] read(long u, int numBytes) throws UtilException {

    // The request is clamped to the bytes available. With nextAvail 100, u 90 and numBytes 20, a
    // 10-byte array is returned. An offset past the end still throws in the call below.
    if (u + numBytes > nextAvail)
      numBytes = (int) Math.max(0, nextAvail - u);

    byte ba[] = new byte[numBytes];

    int bytesRead = 0;

    bytesRead = read(u, ba, 0, numBytes);
    if (bytesRead != numBytes)
       throw new UtilException(UtilLocalMessages.TEMP_BUF_READ_ERR);

    return ba;
  }

  /**
   * Reads an array of data from this buffer into the specified array
   *
   * @param u the offset within the buffer from which to read data.
   * @param ba the array into which to read the data
   * @param bufferOffset the offset within the array to start reading bytes
   * @param numBytes the number of bytes to read into the array
   *
   * @return the number of bytes read
   *
   * @exception UtilException read or write failure
   *
   */
  public int read(long u, byte ba[], int bufferOffset, int numBytes) throws UtilException {
    // Unlike the writes, a count beyond the end of the buffer is shortened rather than rejected.
    // The array bound is checked only against the shortened count.
    if (u < 0)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "offset can not be negative.");

    if (ba == null)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "dataProvider cannot be null");

    if ((bufferOffset < 0) ||
	(bufferOffset > ba.length))
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "invalid bufferOffset");

    if (numBytes < 0) 
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "length can not be negative.");

    if (u > nextAvail)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "specified offset extends beyond current end of buffer.");

    if ((u + numBytes) > nextAvail)
      numBytes = (int)(nextAvail - u);

    // If we specify zero bytes, don't bother to go to the buffer,
    // just return zero bytes read.
    if (numBytes == 0)
       return 0;
       
    if ((bufferOffset + numBytes) > ba.length)
       // User asked to read more bytes into their array than
       // there is room for.
       throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "insufficient space in specified buffer");

    int blockNum = (int)(u >> blockShift);
    int offset;
    int byteCount;
    int totalByteCount = 0;
    UtilTempBufferBlock thisPage;

    now:
    while (true) {
      offset = (int)(u & (blockSize - 1));
      // This calculates the number of bytes to read before
      // the end of the block is reached.
      byteCount = blockSize - offset;
      // If that number of bytes that will be read before the
      // end of the block exceeds the number of bytes requested
      // then read just the number requested.
      if (byteCount > numBytes)
         byteCount = numBytes;

      // Reads always load a block that is not in memory. This can first write out a dirty page
      // that shares the slot.
      thisPage = getBlock(blockNum, true);

      System.arraycopy(thisPage.data, offset, ba, bufferOffset, byteCount);
      totalByteCount += byteCount;
      numBytes -= byteCount;
      if (numBytes == 0)
	break now;

      bufferOffset += byteCount;
      u         += byteCount;
      ++blockNum;
    }

    return totalByteCount;
  }

  /**
   * Reads data from buffer by copying the specified number
   * of bytes into the specified data consumer.  
   * If an error is encountered while reading data from the buffer,
   * the data passed to the consumer prior to the error will be kept.
   *
   * @param u the offset within the buffer from which to read data.
   *          If this is beyond the current length of the buffer (see getSize())
   *          an exception is thrown.
   * @param dst to which this buffer will write to on read.
   * @param numBytes the maximum number of bytes to transfer
   *        if numBytes is past end of the buffer - fewer
   *        bytes will be transferred
   * 
   * @return the number of bytes read
   *
   * @exception UtilException read or write failure
   *
   */
  public int read(long u, UtilDataConsumer dst, int numBytes) throws UtilException {
    if (u < 0)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "offset can not be negative.");

    if (dst == null)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "dataConsumer cannot be null");
    if (numBytes < 0)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "length can not be negative.");

    if (u > nextAvail)
      throw new UtilException(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR,
			      "specified offset extends beyond current end of buffer.");

    UtilDebug.assert_("Attempting to read past end of file",
		 u+numBytes <= nextAvail);

    // Fail silently at end of buffer
    if (u + numBytes > nextAvail)
      numBytes = (int)(nextAvail - u);

    // If we specify zero bytes, don't bother to go to the buffer,
    // just return zero bytes read.
    if (numBytes == 0)
       return 0;
       
    int blockNum = (int)(u >> blockShift);
    int offset;
    int byteCount;
    int totalBytesTransferred = 0;
    UtilTempBufferBlock thisPage = null;
    now:
    while (true) {
      offset = (int)(u & (blockSize - 1));
      // This calculates the number of bytes to read before
      // the end of the block is reached.
      byteCount = blockSize - offset;
      // If that number of bytes that will be read before the
      // end of the block exceeds the number of bytes requested
      // then read just the number requested.
      if (byteCount > numBytes)
         byteCount = numBytes;

      thisPage = getBlock(blockNum, true);
      // The consumer receives at most one block's bytes per call.
      dst.putArrayOfBytes(thisPage.data, offset, byteCount);
      
      totalBytesTransferred += byteCount;

      numBytes-= byteCount;
      if (numBytes == 0)
	break now;

      u         += byteCount;
      ++blockNum;
    }

    return totalBytesTransferred;
  }

  /**
   * Reads an integer from this buffer in an array-like manner.
   *
   * Statically defines an array for the case where the buffer
   * overflows to disk.
   *
   * Just calls the other read method to perform the read.
   *
   * @param u is the address into the array of the
   * integer to read - first integer is u=0, second integer is 
   * u=4, etc.
   *
   * @return when u specifies a valid address, returns the integer
   * at that address.  Otherwise, returns -1.
   *
   * @exception UtilException read or write failure
   *
   */
  public int readInt(long u) throws UtilException {
    // Returns -1 when fewer than 4 bytes remain before the end. An offset past the end throws
    // instead.
    int bytesRead = 0;
    bytesRead = read(u, staticByteArray, 0, 4);
    if (bytesRead != 4)
      return -1;
    else
       return (((staticByteArray[0] & 0xFF) << 24) +
               ((staticByteArray[1] & 0xFF) << 16) +
               ((staticByteArray[2] & 0xFF) << 8) +
               ((staticByteArray[3] & 0xFF) << 0));
  }

  /**
   * Simulates reading a long from this buffer in an array-like manner.
   *
   * Statically defines an array for the case where the buffer
   * overflows to disk.
   *
   * Just calls the other read method to perform the read.
   *
   * @return when u specifies a valid address, returns the long
   * at that address.  Otherwise, returns -1.
   *
   * @param u is the address into the array of the long
   * to read - first long is u=0, second long is u=8, etc.
   *
   * @exception UtilException read or write failure
   *
   */
  public long readLong(long u) throws UtilException {
    // Each byte is widened to long before shifting. An int shift by 56 would use only the low 5
    // bits of the count, which shifts by 24.
    int bytesRead; 
    bytesRead = read(u, staticByteArray, 0, 8);
    if (bytesRead != 8)
      return -1;
    else 
	return  ((( ((long)staticByteArray[0]) & 0xFF) << 56) +
		(( ((long)staticByteArray[1]) & 0xFF) << 48) +
		(( ((long)staticByteArray[2]) & 0xFF) << 40) +
		(( ((long)staticByteArray[3]) & 0xFF) << 32) +
		(( ((long)staticByteArray[4]) & 0xFF) << 24) +
		(( ((long)staticByteArray[5]) & 0xFF) << 16) +
		(( ((long)staticByteArray[6]) & 0xFF) << 8) +
		((((long)staticByteArray[7]) & 0xFF) << 0));
  }

  /**
   * returns an input stream to read from this buffer.  
   *
   * @return an input stream to read from this buffer.  
   *
   */
  public InputStream getInputStream()  {

     // If someone has tried to allocate an inputstream
     // before, then kill it.
     closeInputStream();

     // Only one input stream is tracked; the previous one was closed just above.
     lastInputStream = new UtilTempBufferInputStream(this);

     return lastInputStream;
  }


  /**
   * returns an output stream to write to this buffer.
   * Any output stream returned before is closed.
   *
   * @return an output stream to write to this buffer.
   *
   */
  public OutputStream getOutputStream() {

     // Only one output stream is tracked; the previous one is closed first.
     closeOutputStream();
     lastOutputStream = new UtilTempBufferOutputStream(this);

     return lastOutputStream;
  }

  /**
   * truncates all bytes at or past specified offset
   *
   *
   * @param size truncate all bytes at or past 'size' 
   */
  public void truncate(long size) throws UtilException {
     // With 16 KB blocks, size 20000 keeps blocks 0 and 1 (startBlock 2), while size 16384 keeps
     // only block 0. A partly kept block is not reset, so bytes past size stay in its page but lie
     // beyond getSize().
     nextAvail = size;
     closeInputStream();
     closeOutputStream();

     // The first block that lies wholly at or past size.
     int startBlock = (int)((size + blockSize - 1) >> blockShift);
     // For all the blocks, mark them as reset if they are past the start
     // block.
     for (int iBlock = 0; iBlock < numAllocatedBlocks; iBlock++) {
       // Only process blocks that have currently been allocated.  If we have
       // not allocated the block yet, there is no point in reseting it below,
       // because it has no bytes in it.
       if (blocks[iBlock] != null && blocks[iBlock].blockNum >= startBlock)
          blocks[iBlock].reset();
     }
     if (tmpFile != null) {
        try {
           // The temp file is cut to the same byte length, since blocks are stored in it at
           // blockNum << blockShift.
           tmpFile.setLength(size);
        } catch (IOException e) {
           throw new UtilException(UtilLocalMessages.TEMP_FILE_TRUNCATE_ERR,
                        e.getMessage());
        }
     }
	
  }

  /**
   * resets count and marks all the blocks being used as reusable
   * but does not resize the buffer or free the tmpfile.
   *
   */
  public void truncate()  throws UtilException    {
     // The pages and the slot array stay allocated for reuse; only their contents are reset.
     nextAvail = 0;
     closeInputStream();
     closeOutputStream();
     for (int iBlock = 0; iBlock < numAllocatedBlocks; iBlock++) {
       // Only process blocks that have currently been allocated.  If we have
       // not allocated the block yet, there is no point in reseting it below,
       // because it has no bytes in it.
       if (blocks[iBlock] != null)
          blocks[iBlock].reset();
     }
     if (tmpFile != null) {
        try {
           tmpFile.setLength(0);
        } catch (IOException e) {
           throw new UtilException(UtilLocalMessages.TEMP_FILE_TRUNCATE_ERR,
                        e.getMessage());
        }
     }
  }

  /**
   * resets count and marks all the blocks being used as reusable
   * If deleteTempFile is true, deletes the temporary file if it  exists and
   * this buffer's allocated buffer blocks as well.
   *
   * @param deleteTempFile if true, delete the tmp file and buffer blocks.
   */
  public void truncate(boolean deleteTempFile)  throws UtilException    {
     if (!deleteTempFile) {
        truncate();
        return;
     }

     // Full release: the temp file is closed and deleted, page references are dropped so they can
     // be collected, and the allocation-failure state is cleared. The slot array keeps its current
     // length.
     nextAvail = 0;
     closeInputStream();
     closeOutputStream();
     if (tmpFile != null) {
        try {
           tmpFile.close();
           tmpFile = null;
           tmpFileInfo.delete();
           tmpFileInfo = null;
        } catch (IOException e) {
	}
     }

     /* Free the allocated blocks so they can be garbage collected.
      */
     if (blocks != null) {
        for (int iBlock = 0; iBlock < numAllocatedBlocks; iBlock++) {
           blocks[iBlock] = null;
        }

        numAllocatedBlocks = 0;
        hitOutOfMemoryError = false;
     }
     return;
  }


  /**
   * Returns the current number of bytes in this buffer.
   *
   */
  public long getSize() {
    return nextAvail;
  }

  /**
   * Sets block size value.
   *
   * @param blockSizeKb the size in KBytes of an individual block.
   */
  private void setBlockSize(int blockSizeKb) {
     // The default 16 KB maps directly to shift 14, since 16 * 1024 = 2^14.
     if (blockSizeKb == DEFAULT_BLOCK_SIZE) {
        // Most common block size.
        blockSize = DEFAULT_BLOCK_SIZE << NUM_BITS_TO_REPRESENT_1KB;
        blockShift = DEFAULT_BLOCK_SHIFT;
        return;
     }
          
     // The block size is in Kbytes, so, if the block size
     // is for example, 8, that means the block size will be
     // 8 * 1024 bytes = 8192 bytes.  Blocksize must be a power
     // of two
     
     int blockShiftValue;
     // This finds the bit length of blockSizeKb. For 8, 8 >> 4 is the first zero, giving
     // blockShift 3 + 10 = 13, or 8192 bytes. A non-power such as 12 also stops at 4, so it is
     // rounded down to 8 KB. 0 gives 1 KB. A negative size never shifts to zero and falls back to
     // the default.
     for (blockShiftValue = 1; blockShiftValue < (NUM_BITS_IN_LONG - NUM_BITS_TO_REPRESENT_1KB); blockShiftValue++) {
        // Stop at the first shift that clears all bits of the
        // block size.
        if (blockSizeKb>>blockShiftValue == 0)
            break;
     }
     if (blockShiftValue != NUM_BITS_IN_LONG - NUM_BITS_TO_REPRESENT_1KB) {
        // The blockShiftValue is going to be one higher than the 
        // block size index value, so we need to decrement it.
        blockShift = blockShiftValue - 1 + NUM_BITS_TO_REPRESENT_1KB;
     } else {
        UtilDebug.assert_("Invalid block size specified.  Block size is in KBytes and must be a power of 2",false);
        blockShift = DEFAULT_BLOCK_SHIFT;
     }
     
     // Recomputed from the shift, so blockSize is always a power of two even when the requested
     // size was not.
     blockSize = 1<<blockShift;
     UtilDebug.assert_("Blocksize should be a power of two",blockSize == blockSizeKb*1024);
  }

  /**
   * Routine that returns the specified block of the buffer.  This handles any overflow to disk,
   * if available.
   * 
   * @param b the block number to obtain.
   * @param load whether to load the block's data from the tmp file
   *             when the block is not in memory.
   *
   * @return the specified block, or null if a dirty block would have to be
   *         written to disk but overflow to disk is disabled
   *
   */
  private UtilTempBufferBlock getBlock(int b, boolean load) throws UtilException {
     int useBlockNum;
     UtilTempBufferBlock thisPage;

     // With maxBlocks 128, block 130 uses slot 2 and evicts block 2 from it.
     if (hitOutOfMemoryError) {
        useBlockNum = b % numAllocatedBlocks;
     } else {
        // The block number to use is the block number specified
        // if we haven't exceeded the maximum number of blocks specified
        // by the user.
        // Otherwise, it is the block number mod the maximum number of blocks.
        if (b < maxBlocks) {
           useBlockNum = b;
        } else {
           useBlockNum = b % maxBlocks;
        }

        // Now, check and see if have  passed in array size.
        // Will need to re-allocate the block array and copy
        // all current entries to the new array.
        if (blocks == null || (useBlockNum >= blocks.length)) {
	   // Grow the blocks array by growth increment constant,
           // but not larger than the maximum number of blocks the
           // user specified.
           UtilTempBufferBlock newBlocks[] = new UtilTempBufferBlock[Math.min(useBlockNum+NUM_BLOCKS_GROWTH_INCREMENT,maxBlocks)];
           // Entries keep their index, so existing block-to-slot mappings survive the growth. The
           // array grows to useBlockNum + 100, capped at maxBlocks. With the default 128, slot 0
           // gives 100 slots, and slot 100 later grows it to 128.
           if (blocks != null) {
              for (int i = 0; i < blocks.length; i++)
                 newBlocks[i] = blocks[i];
           }

           blocks = newBlocks;
        } 
     }

     if (blocks == null) {
        // force the exception and have it tossed up.
        throw new OutOfMemoryError();
     }

     // If the memory for the block hasn't been allocated yet, allocate it now.
     if (blocks[useBlockNum] == null) {
        try {

           blocks[useBlockNum] = new UtilTempBufferBlock(blockSize);
 
           // The count rises only when an allocation succeeds.
           numAllocatedBlocks++;

        } catch (OutOfMemoryError om) {
           // We have allocated as many blocks as possible
           // for this buffer.  Now, we need to re-use
           // the blocks we have already allocated.
           hitOutOfMemoryError = true;
           // The slot is recomputed against the pages allocated so far. With 40 pages, block 130
           // maps to slot 10.
           useBlockNum = b % numAllocatedBlocks;
        }
     }

     thisPage = blocks[useBlockNum];

     // If the block number doesn't match, the data we need is not in memory.
     if (thisPage.blockNum != b) {
        // Unsaved data in this block has to be flushed to disk
        // before the block can be reused.
        if (thisPage.blockDirty) {
           // Returning null leaves the slot holding its old block, still dirty.
           if (!overflowToDisk) {
              // No overflow allowed.
              return null;
           }

           // This must run before blockNum is changed below, because writeTmpFile places the page
           // at its current blockNum << blockShift.
           writeTmpFile(thisPage);
        } 

        // The block now holds block b and is not dirty.
        thisPage.blockNum = b;
	thisPage.blockDirty = false;

        // If the user asked to load the block, also do a readTmpFile
        // so that the data from this block will appear in memory.
        if (load) {
           // Skipped for whole-block writes, since every byte of the page will be overwritten.
           readTmpFile(thisPage);

	   thisPage.blockDirty = false;

        }
     }

     return blocks[useBlockNum];
  }

  /**
   * Routine that gets the tmp file used to overflow data
   * to disk.   If the tmp file doesn't exist, it will create 
   * the file.
   *
   * @return the tmp file used for paging.
   *
   */
  private RandomAccessFile getTempFile() throws UtilException {
     if (tmpFile == null) { 
        // Now create the temporary file for writing.
        try {
           // The file is created on the first page-out or load, so a buffer that stays in memory
           // never touches the disk.
           tmpFileInfo = UtilTempFile.createTempFile(TEMP_FILE_PREFIX);
           tmpFile = new RandomAccessFile(tmpFileInfo, "rw");
        } catch (IOException e) {
           throw new UtilException(UtilLocalMessages.TEMP_FILE_CREATE_ERR, e.getMessage());
        }
     }

     return tmpFile;
  }

  /**
   * Routine that writes a block of data to disk space.
   *
   * @param block the block of data to write
   *
   */
  private void writeTmpFile(UtilTempBufferBlock block) 
        throws UtilException {

     RandomAccessFile tmpFile = getTempFile();
     // Fixed layout: block n starts at byte n << blockShift, so with 16 KB blocks block 3 starts
     // at 49152.
     int seekPos = (block.blockNum <<  blockShift);
     try {
        tmpFile.seek(seekPos);
        // The whole page is written, even when only part of it holds buffer data.
        tmpFile.write(block.data);
     } catch (IOException ioe) {
        throw new UtilException(UtilLocalMessages.TEMP_FILE_WRITE_ERR,
                                 ioe.getMessage());
     }
  }

  /**
   * Routine that reads a block of data from disk space.
   *
   * @param block the block of data to write to on read.
   *
   */
  private void readTmpFile(UtilTempBufferBlock block) 
     throws UtilException {

     RandomAccessFile tmpFile = getTempFile();
     int seekPos = (block.blockNum << blockShift);
     try {
        tmpFile.seek(seekPos);
        tmpFile.read(block.data);
     } catch (IOException ioe) {
        throw new UtilException(UtilLocalMessages.TEMP_FILE_READ_ERR,
                                ioe.getMessage());
     }
  }

  /**
   * Trigger the closure of the input stream.  This should be done
   * when we know we are done using the buffer or when we re-allocate
   * a new input stream - because we don't want to leave around resources
   * that we don't need.
   *
  */
  private void closeInputStream() {
     if (lastInputStream != null) {
        try {
           lastInputStream.close();
           lastInputStream = null;
        } catch (IOException ioe) {
	   // Eat the error up.  There is nothing we can really do to recover
           // if this fails.
        }
     }
  }


  /**
   * Trigger the closure of the output stream.  This should be done
   * when we know we are done using the buffer or when we re-allocate
   * a new output stream - because we don't want to leave around resources
   * that we don't need.
   *
   */
  private void closeOutputStream() {
     if (lastOutputStream != null) {
        try {
           lastOutputStream.close();
           lastOutputStream = null;
        } catch (IOException ioe) {
	   // Eat the error up.  There is nothing we can really do to recover
           // if this fails.
        }
     }
  }

  protected void finalize() throws Throwable {
	  // Releases the temp file and page references if the buffer is collected without an explicit
	  // truncate(true).
	  truncate(true);
  }
}
