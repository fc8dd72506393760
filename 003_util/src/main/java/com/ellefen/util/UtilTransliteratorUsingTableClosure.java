/*
 * Turns the table transliterator's byte stream into a Reader. Each byte, as a value from 0 to 255,
 * picks a char in the table's toClientArray, singly in read() or through _decode for arrays.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The Reader that UtilTransliteratorUsingTable.decodeAsReader returns: it maps
 * each byte of the transliterator's stream through its table.
 */
class UtilTransliteratorUsingTableClosure extends Reader
{
   private UtilTransliteratorUsingTable table;
   private InputStream in;
   private int length;
   private byte [] cache;

   UtilTransliteratorUsingTableClosure (UtilTransliteratorUsingTable table)
   {
      this.table = table;
      in = table._in;
   }

   public int read () throws IOException
   {
      int ch = in.read ();
      if (ch == -1)
         return -1;
      return table.toClientArray [ch & 0xff];
   }
   public int read (char [] cbuf, int off, int len) throws IOException
   {  
      // The cache is reused, and replaced only when a larger len is asked for.
      if (cache == null || cache.length < len)
         cache = new byte [len];               

      // len now holds the bytes actually read, which can be fewer than asked for. With one char
      // per byte it is also the char count.
      len = in.read (cache, 0, len);
      if (len <= 0)
         return len;
      
      // Decodes only those len bytes into cbuf from off on.
      table._decode(cache, cbuf, off, len);
      return len;   
   }
   public void close () throws IOException
   {
      in.close ();
   }
}
