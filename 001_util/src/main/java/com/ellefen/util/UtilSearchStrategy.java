package com.ellefen.util;

/**
 * This simple interface defines a strategy for searching for some
 * tagged data within a buffer.  Implementations of this
 * interface will represent the various semantics of datatypes for
 * comparison of a series of bytes.
 */
public interface UtilSearchStrategy {
   /**
    * Interface fields are implicitly public, static and final, so implementing classes inherit
    * this constant.
    */
   final String footprint = "$Revision:   3.0.2.0  $";

   /**
    * Finds the data specified by 'buffer1' inside 'buffer2'.
    *
    * @param buffer1 the buffer to search for!
    * @param buffer2 the buffer to search within!
    * @param startPos the position to start the search from!
    *
    * @exception UtilException if the search fails
    *
    * @return -1 if not found;
    * the position of the found substring.
    */
   int find(byte[] buffer1, byte[] buffer2, int startPos)
	  throws UtilException;
}
