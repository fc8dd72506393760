package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;

public class UtilTransliteratorUsingTable extends UtilTransliterator
{
   private static String footprint = "$Revision:   3.8.2.2  $";

   private byte [] toServerArray;
   char [] toClientArray;
   private byte [] unicodeBytes;
   private char [] unicodeChars;
   private int unicodeCount;
   private byte encodedUndefinedCharacter;
   private int [] rl;
   private static HashMap CachedConversionTables = null;
   private class ConversionTable
   {
      byte [] toServerArray;
      char [] toClientArray;
      byte [] unicodeBytes;
      char [] unicodeChars;
      int  unicodeCount;
      byte encodedUndefinedCharacter;
   }


   public UtilTransliteratorUsingTable (String encoding) throws UtilException
   {
      rl = null;
      

      if (CachedConversionTables == null)
         CachedConversionTables = new HashMap();
      
      ConversionTable conversionTable = 
         (ConversionTable)CachedConversionTables.get(encoding);

      if (conversionTable != null)
         loadCachedConversionTable(conversionTable);
      else
      {
         InputStream in = null;
         toClientArray = new char[256];

         UtilResourceLocator l = new UtilResourceLocator ();
         UtilResource r = new UtilResource (l.getClass (), encoding);

         try
         {
            in = r.getAsStream ();
         }
         catch (PrivilegedActionException e)
         {
            throw new UtilException (1005, encoding);
         }
         if (in == null)
         {
            throw new UtilException (1005, encoding);
         }
         
         loadTable(in, encoding);
         buildConversionTables();

         cacheConversionTables(encoding);

         try
         {
            in.close ();
         }
         catch(Exception e) {}

      }
      
      setDefaultCacheSize();
      supportByteArrayToByteArrayDecode = true;
   }
   public UtilTransliteratorUsingTable (String encoding,
                                        final char [] fpToClientTable, byte fpEncodedUndefinedCharacter) 
                                        throws UtilException 
   {
      rl = null;

      if (CachedConversionTables == null)
         CachedConversionTables = new HashMap();

      ConversionTable conversionTable = 
         (ConversionTable)CachedConversionTables.get(encoding);

      if (conversionTable != null)
         loadCachedConversionTable(conversionTable);
      else
      {
         if (fpToClientTable.length != 256)
         {
            throw new UtilException (1008, "ctor 2");
         }
         this.toClientArray = fpToClientTable;
         this.encodedUndefinedCharacter = fpEncodedUndefinedCharacter;

         buildConversionTables();

         cacheConversionTables(encoding);

      }
      
      setDefaultCacheSize();
      supportByteArrayToByteArrayDecode = true;
   }
   public static UtilTransliteratorUsingTable GetIfLoaded(String encoding) throws UtilException
   {
      if (CachedConversionTables == null) 
         return null;
      else if (CachedConversionTables.get(encoding) == null)
         return null;
      else
         return new UtilTransliteratorUsingTable(encoding);
   }

   private void loadTable(InputStream in, String encoding) throws UtilException
   {
      final int tableSize = 256;

      try
      {
         for (int i = 0; i < tableSize; i++)
         {
            int ch = in.read();
            if (ch == -1)
               throw new IOException();

            int ch1 = in.read();
            if (ch1 == -1)
               throw new IOException();

            toClientArray[i] = (char) (ch*256 + ch1);
         }

         final int ch = in.read();
         if (ch == -1)
            throw new IOException();

         encodedUndefinedCharacter = (byte) ch;

         // The table must end here
         if (in.read() != -1)
            throw new IOException();
      }

      catch(IOException e)
      {
         throw new UtilException (1008, encoding);
      }
   }   

   private void buildConversionTables()
   {
      unicodeCount = 0;
      toServerArray = new byte[256];
      for (int i = 0; i < 256; i++)
      {
         toServerArray[i] = (byte) encodedUndefinedCharacter;
         if ((toClientArray[i] & 0xff00) != 0) 
            unicodeCount ++;
      }               

      unicodeBytes = new byte[unicodeCount];
      unicodeChars = new char[unicodeCount];
      
      unicodeCount = 0;
      for (int i = 0; i < 256; i++)
      {
         final char c = toClientArray[i];
         if ((c & 0xff00) == 0) 
            toServerArray[c] = (byte) i;
         else
         {        
            unicodeChars[unicodeCount] = c;
            unicodeBytes[unicodeCount] = (byte) i;
            unicodeCount++;
         }
      }
            
      char [] tmpChars = new char[unicodeCount];
      for (int i = 0; i < unicodeCount; i++)
         tmpChars[i] = unicodeChars[i];

      byte [] tmpBytes = new byte[unicodeCount];
      for (int i = 0; i < unicodeCount; i++)
         tmpBytes[i] = unicodeBytes[i];
       
      Arrays.sort(unicodeChars);

      for (int i = 0; i < unicodeCount; i++)
      {
         final int n = Arrays.binarySearch(unicodeChars, tmpChars[i]);
         unicodeBytes[n]= tmpBytes[i];
      }

   }

   private void cacheConversionTables (String encoding)
   {
      ConversionTable conversionTable = new ConversionTable();
      
      conversionTable.toServerArray = this.toServerArray;
      conversionTable.toClientArray = this.toClientArray;
      conversionTable.unicodeBytes = this.unicodeBytes;
      conversionTable.unicodeChars = this.unicodeChars;
      conversionTable.unicodeCount = this.unicodeCount;
      conversionTable.encodedUndefinedCharacter = this.encodedUndefinedCharacter;

      CachedConversionTables.put(encoding, conversionTable);
   }

   private void loadCachedConversionTable (ConversionTable conversionTable)
   {
      this.toServerArray = conversionTable.toServerArray;
      this.toClientArray = conversionTable.toClientArray;
      this.unicodeBytes = conversionTable.unicodeBytes;
      this.unicodeChars = conversionTable.unicodeChars; 
      this.unicodeCount = conversionTable.unicodeCount;
      this.encodedUndefinedCharacter = conversionTable.encodedUndefinedCharacter;
   }

   private byte mapUnicodeChar(final char ch)
   {
      int n; 
      if ((n = Arrays.binarySearch(unicodeChars, ch)) >= 0)
         return unicodeBytes[n];
      else 
         return (byte) encodedUndefinedCharacter;
   }


   public boolean isFixedBytesPerChar()
   {
      return true;
   }

   public int getMaxBytesPerChar()
   {
      return 1;
   }

   public int getMaxCharsPerByte()
   {
      return 1;
   }

   public byte [] encode(String s) throws UtilException
   {
      if (rl == null)
         rl = new int[1];

      final byte [] ret = encode (s, rl);
      return UtilByteArray.duplicate(ret, s.length());
   }

   private void _encode(final char [] fpStr, final byte [] fpByte, final int off)
   {
      for (int i = 0; i < off; i++)
      {
         char c = fpStr[i];
         if ((c & 0xff00) == 0)
            fpByte[i] = (byte) toServerArray[c];
         else
            fpByte[i] = mapUnicodeChar(c);
      }
   }

   private void _encode(final byte [] fpByte, final int off)
   {
      for (int i = 0; i < off; i++)
         fpByte[i] = (byte) toServerArray[fpByte[i] & 0xff];
   }
   
   public byte [] encode(String s, final int outLen [])  throws UtilException
   {
      final int length = s.length();
      setCacheSize(length);

      s.getChars(0, length, charsCache, 0);
      _encode(charsCache, bytesCache, length);

      outLen[0] = length;
      return bytesCache;
   }

   public void encode(InputStream fpIn, int length, OutputStream fpOut) throws UtilException
   {
      setCacheSize(streamChunkSize);

      try
      {
         int n, m;
         while (length > 0) 
         {
            n = streamChunkSize;
            n = (length < n) ? length : n;
            if ((m = fpIn.read(bytesCache, 0, n)) == -1)
               throw new UtilException(1002);

            _encode(bytesCache, m);     
            fpOut.write(bytesCache, 0, m);
            length -= m;
         }
      }
      catch (IOException e)
      {
         throw UtilException.createTransliterationFailedException(e.getMessage());
      }
   }

   public void encode(Reader fpIn, int length, OutputStream fpOut) throws UtilException
   {
      setCacheSize(streamChunkSize);

      try
      {
         int n, m;
         while (length > 0) 
         {
            n = streamChunkSize;
            n = (length < n) ? length : n;
            //don't read over cache size
            if ((m = fpIn.read(charsCache, 0, n)) == -1)
               throw new UtilException(1002);

            _encode(charsCache, bytesCache, m);     
            fpOut.write(bytesCache, 0, m); 
            length -= m;
         }
      }
      catch (IOException e)
      {
         throw UtilException.createTransliterationFailedException(e.getMessage());
      }
   }


   private void _decode(final byte fpByte [],   // Input string
                        final char str [], // returned String
                        final int off,             // Start offset in str[]
                        final int length)          // String length
   {
      int i = 0;

   
      for (int remaining = length; remaining >= 10; remaining -= 10)  
      {
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
         str[i+off] = toClientArray[fpByte[i++] & 0xff];

      }

      while (i < length)
         str[i+off] = toClientArray[fpByte[i++] & 0xff];
   }

   private void _decode(final byte fpByte [],   // Input string
                        final int srcOff,          // Start offset in fpByte[]
                        final char str [], // returned String
                        final int length)          // String length
   {
      int i = 0;

   
      for (int remaining = length; remaining >= 10; remaining -= 10)  
      {
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;
         str[i] = toClientArray[fpByte[i+srcOff] & 0xff];
         i ++;

      }

      while (i < length)
         str[i] = toClientArray[fpByte[i++ +srcOff] & 0xff];
   }

   private void _decode(final byte fpByte [],   // Input string
                        final char fpStr [], // returned String
                        final int length)          // String length
   {
      int i = 0;

      for (int remaining = length; remaining >= 10; remaining -= 10)  
      {
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];

      }

      while (i < length)
         fpStr[i] = toClientArray[fpByte[i++] & 0xff];
   }

   public String decode(byte [] fpByte, final int off, final int length) throws UtilException
   {
      if (length == 0)
         return EMPTY_STRING;

      setCacheSize(length);

      if (off == 0)
         _decode(fpByte, charsCache, length);
      else     
         _decode(fpByte, off, charsCache, length);

      return (new String(charsCache, 0, length));
   }

   public int decode(byte fpByte [], final int srcOff, final int fpLengthIn, byte fpArrayOut [], final int dstOff)
     throws UtilException
   {
      if (fpLengthIn == 0)
         return 0;
      
      final int base = 0x20;

      int length = fpLengthIn;  

      int n = srcOff;
      int m = dstOff;

      // Each byte becomes a big-endian UTF-16 char
      while (length > 0)
      {
         final int index = fpByte[n++] & 0xff;
         char ch = toClientArray[index]; 
         fpArrayOut[m++] = (byte) (ch >> 8);
         fpArrayOut[m++] = (byte) (ch & 0xff);
         length--; 
      }
      return fpLengthIn*2;
   }

   public int decode(byte fpByte [], final int off, final int length, char str [])
     throws UtilException
   {
      if (length == 0)
         return 0;
         
      if (off == 0)
         _decode(fpByte, str, length);
      else     
         _decode(fpByte, off, str, length);
      
      return length;
   }

   public String decode(byte [] fpByte, int off, int length, int len2) throws UtilException 
   {
      setCacheSize(Math.max(length,len2));
      
      if (off == 0)
         _decode(fpByte, charsCache, length);
      else     
         _decode(fpByte, off, charsCache, length);
      
      //pad with blanks up to len2
      for (int i = length; i < len2; i++) 
         charsCache[i]=' ';

      return (new String(charsCache, 0, len2));
   }

   public synchronized Reader decodeAsReader (InputStream is) throws UtilException
   {
      _in = is;
      Reader ret = new Reader ()
      {
         private InputStream in = _in;
         private int length;
         private byte [] cache;

         public int read () throws IOException
         {
            int ch = in.read ();
            if (ch == -1)
               return -1;
            return toClientArray [ch & 0xff];
         }
         public int read (char [] cbuf, int off, int len) throws IOException
         {  
            if (cache == null || cache.length < len)
               cache = new byte [len];               

            len = in.read (cache, 0, len);
            if (len <= 0)
               return len;
            
            _decode(cache, cbuf, off, len);
            return len;   
         }
         public void close () throws IOException
         {
            in.close ();
         }
      };
      return ret;
   }
   InputStream _in;

}
