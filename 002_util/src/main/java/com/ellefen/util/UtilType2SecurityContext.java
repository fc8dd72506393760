/*
 * Wraps the native library as a security context for Windows integrated security. The constructor
 * loads the library, creates a native handle and initializes it with the target name and options.
 * The token methods pass a server token and request flags to native code and return the next token
 * to send. cleanup releases the handle, so the expected order is to construct, exchange tokens,
 * and then clean up. Native exceptions are rethrown as UtilException 1035, or as the generic
 * system error code in cleanup.
 */
package com.ellefen.util;

/**
 * This class supports Windows integrated security in Type II drivers
 */
public class UtilType2SecurityContext extends UtilSecurityContext
{
   private static String footprint = "$Revision:   3.4.1.2  $";

   // Constants for type 2 security
   public final static int SECURITY_PACKAGE_NEGOTIATE = 1;
   public final static int SECURITY_PACKAGE_NTLM      = 2;
   public final static int SECURITY_PACKAGE_KERBEROS  = 3;

   /**
    * Request flags are single bits combined with OR.
    */
   public final static int ISC_REQ_CONFIDENTIALITY = 0x10 ;
   public final static int ISC_REQ_REPLAY_DETECT   = 0x4;
   public final static int ISC_REQ_SEQUENCE_DETECT = 0x8;
   public final static int ISC_REQ_CONNECTION = 0x800;
   public final static int ISC_REQ_MUTUAL_AUTH = 0x2;
   public final static int ISC_REQ_DELEGATE = 0x1;

   //AuthenticationData passed to native code
   private long nativeDataPtr = 0;
   
   /**
    * One interface per context, but library loading happens only once because of the static loaded
    * flag.
    */
   UtilType2DLLInterface04 dllInterface;

   public UtilType2SecurityContext(final String targetName, final int securityOptions, final String nativeLibPath) throws UtilException
   {
     super(targetName);
     
     dllInterface = new UtilType2DLLInterface04(nativeLibPath);

     // The handle must exist before initialization; the catch below frees it if initialization
     // fails.
     nativeDataPtr = dllInterface.nativeCreate();

     try
     {
       dllInterface.nativeInitialize2(nativeDataPtr, targetName, securityOptions);
     }
     catch(Exception e)
     {
       // Free the native authentication data of the failed context.
       try { dllInterface.nativeCleanup(nativeDataPtr); } catch(Exception ce) { }
       throw new UtilException (1035, e.getMessage());
     }
   }

   public byte[] getSecurityToken(byte[] serverToken) throws UtilException
   {      
      try
      {
         // Requests all six flags at once: 0x10|0x4|0x8|0x800|0x2|0x1 = 0x81F.
         return dllInterface.nativeGetSecurityToken2(nativeDataPtr, serverToken, (ISC_REQ_CONFIDENTIALITY | ISC_REQ_REPLAY_DETECT 
                  | ISC_REQ_SEQUENCE_DETECT | ISC_REQ_CONNECTION | ISC_REQ_MUTUAL_AUTH | ISC_REQ_DELEGATE));
      }
      catch(Exception e)
      {
         throw new UtilException (1035, e.getMessage());
      }
   }

   public byte[] getSecurityToken2(byte[] serverToken, int options) throws UtilException
   {      
      try
      {
         // The caller's flags are passed unchanged, with no default bits added.
         return dllInterface.nativeGetSecurityToken2(nativeDataPtr, serverToken, options);
      }
      catch(Exception e)
      {
         throw new UtilException (1035, e.getMessage());
      }
   }

   public void cleanup() throws UtilException
   {
      try
      {
         dllInterface.nativeCleanup(nativeDataPtr);
      }
      catch(Exception e)
      {
         throw new UtilException (UtilLocalMessages.GENERIC_SYSTEM_ERROR, e.getMessage());
      }
   }
   
}
