/*
 * Loads a native authentication library and exposes its native entry points. The constructor loads
 * the library by name when no path is given, or else from a file path built from the directory,
 * the library name and ".dll". The static loaded flag makes later constructions skip loading once
 * one load has succeeded. The library name depends on os.arch. The native methods all take the
 * handle that nativeCreate returns.
 */
package com.ellefen.util;

import java.io.File;

public class UtilType2DLLInterface04 
{
  private static String footprint = "$Revision:   1.0.1.2  $";
  static boolean loaded = false;
  private static final String type2DLLName = "DDJDBCAuth04";
  private static final String type2DLL64Name = "DDJDBC64Auth04";

  public UtilType2DLLInterface04(final String libraryPath )
                                  throws com.ellefen.util.UtilException
  {
    if (!loaded)
    {        
      try
     {        
           if (libraryPath == null || libraryPath.length() == 0)
           {
             System.loadLibrary(getLibraryName());                 
           }
           else if (libraryPath.endsWith(File.separator))
             {
               System.load(libraryPath + getLibraryName() + ".dll");
             }
             else
             {
               System.load(libraryPath + File.separatorChar + getLibraryName() + ".dll");
             }           
        // Set only after a successful load, so a failed load lets a later construction try again.
        loaded = true;
      } 
          catch(java.lang.Error e)
          {
                             // Load failures such as an unsatisfied link arrive as Errors and are
                             // rethrown as code 1037 with the file name.
                             throw new UtilException(1037,getLibraryName() + ".dll");
          }                
    }
  } 

 public String getLibraryName()
 { 
   // Only the exact value "ia64" selects the 64-bit name; any other architecture gets the plain
   // name.
   if(System.getProperty("os.arch").equals("ia64"))
   {
     return type2DLL64Name;
   }
   else
   {
     return type2DLLName;
   }
 }

  /**
   * Returns the handle that every other native method expects as its first argument.
   */
  public native long nativeCreate();
  public native void nativeInitialize2(long nativeDataPtr, String targetName, int securityOptions) throws Exception;
  public native void nativeInitialize(long nativeDataPtr, String targetName) throws Exception;
  public native byte[] nativeGetSecurityToken(long nativeDataPtr, byte[] securityToken) throws Exception;
  public native byte[] nativeGetSecurityToken2(long nativeDataPtr, byte[] securityToken, int securityFlags) throws Exception;
  public native void nativeCleanup(long nativeDataPtr) throws Exception;
}
