package com.ellefen.util;

/**
 * Debugging checks.
 */
public class UtilDebug
{
	/**
	 * Writes the message to System.err when the condition is false.
	 * Callers go on after a failed check, so nothing is thrown.
	 */
	public static void assert_(String message, boolean condition)
	{
		if (!condition)
			System.err.println("UtilDebug: " + message);
	}
}
