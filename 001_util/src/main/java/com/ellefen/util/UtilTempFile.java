/*
 * Creates a uniquely named temporary file, choosing between File.createTempFile and a manual name
 * search by the result of UtilJDKVersionChecker.isJava2(). Any exception from either path becomes
 * an IOException without a message.
 */
package com.ellefen.util;

import java.io.File;
import java.io.IOException;

public final class UtilTempFile
{
    //------------------------------------------
    private static String footprint =   "$Revision:   3.1.2.0  $" ;
    //------------------------------------------

    public static File createTempFile(String prefix) throws IOException
    {
        File tempFile = null;

        try
        {
            if (UtilJDKVersionChecker.isJava2())
            {
                tempFile = createTempFileJava2(prefix);
            }
            else
            {
                tempFile = createTempFilePreJava2(prefix);
            }
        }
        catch (Exception ex)
        {
            throw new IOException();
        }

        return tempFile;
    }

    private static File createTempFileJava2(String prefix) throws IOException
    {
        // A null suffix gives .tmp and a null directory means the system temporary directory. The
        // prefix must be at least three characters.
        return File.createTempFile(prefix, null, null);
    }

    private static File createTempFilePreJava2(String prefix) throws IOException
    {
        File tempFile = null;
        boolean okay = false;
        int index = 0;

        // Tries prefix0, prefix1 and so on, relative to the working directory unless the prefix
        // holds a path. It returns the first name that does not exist, without creating the file.
        while (!okay)
        {
            tempFile = new File(prefix + Integer.toString(index++) );

            if (!tempFile.exists())
            {
                // Doesn't exist, so we can use it.  There is still a window
                // of opportunity for somebody else to create the file simultaneously.

                okay = true;
            }
        }

        return tempFile;
    }
}
