package com.ellefen.util;

import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

/***
 * Utility class used for socket creation. It handles exceptions
 * and retries using this base scheme:
 *
 * We use sleeps to slow down the socket creation process (do not
 * overwhelm the responding system).
 *
 * We catch and retry these exceptions:
 * CONNECT -> retry.
 **/
public class UtilSocketCreator {
  private static String footprint = "$Revision:   3.0.1.0  $";
  /**
   * Default number of retries.
   */
  public static final int DEFAULT_NUM_RETRIES = 5;
  /**
   * First amount of time (ms) to sleep between retries.
   */
  public static final int DEFAULT_SLEEP_INTERVAL = 20;

  /**
   * Method used to establish a socket, using an automatic set number of retries.
   */
  public static final Socket getSocket(String hostName, int port)
       throws UtilException
  {
    return getSocket(hostName, port, DEFAULT_NUM_RETRIES, DEFAULT_SLEEP_INTERVAL);
  }

  /**
   * Method used to establish a socket, using a user set number of retries.
   */
  public static final Socket getSocket(String hostName, int port, int retries, int sleepInterval)
       throws UtilException
  {
    boolean isSocketConnected = false;
    Throwable lastException = null;
    Socket socket = null;

    // With the defaults there are five attempts, with waits of 20, 40, 80 and 160 ms between them,
    // 300 ms in all. No wait follows the last failure. A retries value of 0 or less makes no
    // attempt and throws with a null message.
    while (retries > 0 && !isSocketConnected) {
       try {
         socket = new Socket (hostName, port);
         isSocketConnected = true;
       } catch (ConnectException ce) {
           retries--;
           lastException = ce;
           if (retries > 0) {
             try { 
                Thread.sleep(sleepInterval); 
             } 
             catch (InterruptedException ie) {
                // Keep the interrupt and stop retrying.
                Thread.currentThread().interrupt();
                // Setting retries to 0 ends the loop; the restored interrupt flag lets the caller
                // see the interrupt.
                retries = 0;
             }
             sleepInterval *= 2; // Double the wait before the next retry.
           }
       }
       // Unknown host, no retries.
       catch (UnknownHostException uhe) {
          String nameArg[] = new String[1];
          nameArg[0] = hostName;
          // A host name that cannot be resolved is not retried.
          throw new UtilException(UtilLocalMessages.UNKNOWN_HOST, nameArg);
       }
       // Any other failure ends the retries.
       catch (Exception e) {
          // Any other exception ends the loop with no further attempt, and its message is
          // reported.
          retries = 0;
          lastException = e;
       }
    }

    if (!isSocketConnected) {
      throw new UtilException(UtilLocalMessages.CANNOT_ESTABLISH_SOCKET, lastException == null ? null : lastException.getMessage());
    }

    return socket;
  }
}
