package com.ellefen.util;

/**
 * This class checks the JDK version
 */
public class UtilJDKVersionChecker
{
	private static String footprint = "$Revision:   3.0.2.0  $";
	private static final String VERS_1_2 = "1.2";
	private static boolean isJava2 = true;

    /**
     * if not found use Java2 version
     */
	static
	{
		String javaVers = System.getProperty("java.version");
		if(javaVers!=null)
		{
			// This is a lexicographic string comparison. A version that sorts before "1.2", such
			// as "1.1.8", sets false. A missing property keeps the default of true.
			if(VERS_1_2.compareTo(javaVers)>0)
			{
				isJava2 = false;
			}
			else
			{
				isJava2 = true;
			}
		}
	}

	private UtilJDKVersionChecker()
	{
	}

	public static boolean isJava2()
	{
		return isJava2;
	}
}
