package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class UtilTransliteratorUsingVM extends UtilTransliterator
{
   private static String footprint = "$Revision:   3.5.2.0  $";

   private String encoding;

   public UtilTransliteratorUsingVM (String encoding) throws UtilException
   {
      try
      {
         " ".getBytes (encoding);
         this.encoding = encoding;
      }
      catch(UnsupportedEncodingException e)
      {
         throw new UtilException (1007, encoding);
      }
      setDefaultCacheSize();
   }
   
   public boolean isFixedBytesPerChar()
   {
      return false;
   }

   public int getMaxBytesPerChar()
   {
      return 0;
   }
   public int getMaxCharsPerByte()
   {
      return 1;
   }

   public byte [] encode(String s) throws UtilException
   {
      try
      {
         return s.getBytes (encoding);
      }
      catch (UnsupportedEncodingException e)
      {
         throw UtilException.createTransliterationFailedException(e.getMessage());
      }
   }

   public byte [] encode (String s, final int [] outLen) throws UtilException
   {
      byte res [] = encode (s);
      outLen[0] = res.length;
      return res;
   }

   public void encode(InputStream fpIn, final int length, OutputStream fpOut) throws UtilException
   {
      setCacheSize(streamChunkSize);

      try
      {
         OutputStreamWriter fpOutWriter = new OutputStreamWriter(fpOut, encoding);

         int n, m;
         int catLength = length;
           
         while (catLength > 0) 
         {
            n = streamChunkSize;
            n = (catLength < n) ? catLength : n;
            if ((m = fpIn.read(bytesCache, 0, n)) == -1)
               throw new UtilException(1002);

            for (int i = 0; i < m; i++)
               charsCache[i] = (char) (bytesCache[i] & 0xff);//widen each byte to a char
              
            fpOutWriter.write(charsCache, 0, m);
            catLength -= m;
         }
         fpOutWriter.flush();
        }
         catch (IOException e)
        {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
   }

   public void encode(Reader fpIn, final int length, OutputStream fpOut) throws UtilException
   {
      setCacheSize(streamChunkSize);

      try
      {
         OutputStreamWriter fpOutWriter = new OutputStreamWriter(fpOut, encoding);

         int n, m;
         int catLength = length;
           
         while (catLength > 0) 
         {
            n = streamChunkSize;
            n = (catLength < n) ? catLength : n;
            if ((m = fpIn.read(charsCache, 0, n)) == -1)
               throw new UtilException(1002);

            fpOutWriter.write(charsCache, 0, m);
            catLength -= m;
         }
         fpOutWriter.flush();
        }
         catch (IOException e)
        {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
   }

   public String decode(byte [] fpByte, final int off, final int length) throws UtilException
   {
      if (length == 0)
         return EMPTY_STRING;
         
      try
      {
         return new String(fpByte, off, length, encoding);
      }
      catch (UnsupportedEncodingException e)
      {
         throw UtilException.createTransliterationFailedException(e.getMessage());
      }
   }
      

   public int decode(byte fpByte [], final int off, final int length, char str [])
      throws UtilException
   {
      if (length == 0)
         return 0;

      try
      {
         //TODO: make this not use new String()
         String s = new String(fpByte, off, length, encoding);

         int n = s.length();
         if (n > str.length)
            n = str.length;
         
         s.getChars(0, n, str, 0);
         return n;
      }
      catch (UnsupportedEncodingException e)
      {
         throw UtilException.createTransliterationFailedException(e.getMessage());
      }
   }

   public String decode(byte [] fpByte, final int off, final int length, int len2) throws UtilException 
   {
      try
      {
         String s = new String(fpByte, off, length, encoding);
         int n = s.length();

         setCacheSize(Math.max(n, len2));
         s.getChars(0, n, charsCache, 0);
       
         for (int i = n; i < len2; i++) 
            charsCache[i]=' ';

         return (new String(charsCache, 0, len2));
      }
      catch (UnsupportedEncodingException e)
      {
         throw UtilException.createTransliterationFailedException(e.getMessage());
      }
   }
   
   public Reader decodeAsReader (InputStream is) throws UtilException
   {
      try 
      {
         return new InputStreamReader (is, encoding);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new UtilException (1007, encoding);
      }
   }

}
