package com.ellefen.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class implements UtilDataConsumer by writing the consumed
 * data to the output stream of a socket.
 */

public class UtilSocketDataConsumer implements UtilDataConsumer {
   /**
    * Data goes straight to the socket's output stream. Both position methods always throw
    * UNSUPPORTED_METHOD.
    */
   private static String footprint = "$Revision:   3.2.1.0  $";
   /**
    * Destination socket of this object.
    */
   private Socket destinationSocket;

   /**
    * Destination socket OutputStream.
    */
   private OutputStream socketOutputStream = null;

/**
 * Constructor for an object that will write to the destination socket's output stream.
 * Nothing is done here as sockets are already established.
 *
 * @param socket The socket to use to send data to the other end.
 * 
 */
   public UtilSocketDataConsumer(Socket socket) {

      // The socket must be non-null; it is not used until the first write or send.
      destinationSocket = socket;

   }
          
   /** 
    * Return the destination socket OutputStream, obtaining it on first use.
    */
   private OutputStream getSocketOutputStream() 
         throws IOException
   {
      // The stream is fetched once and reused for every later call.
      if (socketOutputStream == null)
         socketOutputStream = destinationSocket.getOutputStream();

   	  return socketOutputStream;
   }

   /** 
    * Write a single byte to the output stream of the socket.
    * 
    * @param theByte One byte to write to the socket. 
    * 
    * @exception UtilException if the socket can't be written.
    */
   public void putByte(byte theByte)
     throws UtilException
   {
      try {

        // I/O failures are reported as COMMUNICATION_LINK_FAILURE, carrying the original message.
        getSocketOutputStream().write(theByte);

      } catch (IOException eIO) {
         throw new UtilException(UtilLocalMessages.COMMUNICATION_LINK_FAILURE, eIO.getMessage());
      }
   }

   /**
    * Writes length bytes to the destination socket output stream.
    *  
    * @param array array of bytes
    * @param start start position (inclusive)
    * @param length number of bytes to write
    *
    * @exception UtilException if the socket can't be written.
    */
   public void putArrayOfBytes(byte[] array, int start,int length)
     throws UtilException
   {
      // If the number of bytes to write is under or equal to zero, return.
      if (length <= 0)
         return;

      // No flush here; call send() once the whole message has been written.
      try {
      
         // Write all the bytes. No flushing here - see send().
         getSocketOutputStream().write(array, start, length);

      } catch (IOException eIO) {
         throw new UtilException(UtilLocalMessages.COMMUNICATION_LINK_FAILURE, eIO.getMessage());
      }
   }

   /**
    * Unsupported operation.
    */
   public int getPosition() 
      throws UtilException {
      throw new UtilException(UtilLocalMessages.UNSUPPORTED_METHOD); 
   }

   /**
    * Unsupported operation.
    */
   public void setPosition(int position) 
      throws UtilException {
      throw new UtilException(UtilLocalMessages.UNSUPPORTED_METHOD); 
   }

   /**
    * Flushes the socket output stream so that the written
    * data is sent to the other end.
    */
   public void send()
     throws UtilException
   {
      try {
            // Flushing after a series of putByte and putArrayOfBytes calls pushes the pending data
            // to the peer.
            getSocketOutputStream().flush();

      } catch (IOException eIO) {
         throw new UtilException(UtilLocalMessages.COMMUNICATION_LINK_FAILURE, eIO.getMessage());
      }

   }
}
