/*
 * Declares an empty class holding only a revision footprint string.
 */
package com.ellefen.util;

public class UtilResourceLocator {
	private static String footprint = "$Revision:   3.0.2.0  $";

}
