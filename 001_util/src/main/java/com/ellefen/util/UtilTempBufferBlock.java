package com.ellefen.util;

/**
This class stores the data (byte array) for one block in
the UtilTempBuffer.  It also stores the blockNum for the
data in <data>.  If blockNum is -1, then <data> is not
associated with any block in the buffer.

@class UtilTempBufferBlock
*/

class UtilTempBufferBlock {
    //---------------------------------------------
    private static String footprint = "Contained By: UtilPagedTempBuffer";
    //---------------------------------------------

  public byte[] data; // The data
  public int blockNum; // The block number for this data
  public boolean blockDirty; // TRUE if we need to write this block to disk

  /**
  this is the constructor, pass in the blockSize so we can set the size
   * of <data>.
   * @param blockSize The size of the block to allocate
  */
  UtilTempBufferBlock( int blockSize ) {
    data = new byte[blockSize];
    // -1 marks an array that holds no block of the buffer.
    blockNum = -1;
    blockDirty = false;
  }

  void reset() {
      // The data array is kept for reuse; clearing blockDirty leaves its contents no longer marked
      // for writing to disk.
      blockNum = -1;
      blockDirty = false;
  }

}
