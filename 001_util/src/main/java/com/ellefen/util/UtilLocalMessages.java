package com.ellefen.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility package localized messages are retrieved by this class. The actual
 * format strings are stored in the resource bundle com.ellefen.util.UtilLocal
 */

public class UtilLocalMessages
{
	private static String footprint = "$Revision:   3.9.1.0  $";

	//
	// Range of message keys used by the util package.
	//
	protected static final int UtilRangeBegin = 1000;

	/**
	 * Util keys must stay within 1000-5999. The keys defined below use 1000-1024.
	 */
	protected static final int UtilRangeEnd = 5999;

	// Keys for localized messages. These map to keys in the messages file.

	// Constants for error messages
	public static final int GENERIC_SYSTEM_ERROR = 1000;

	/**
	 * Codes map to bundle keys through their decimal text, so 1001 looks up "1001". Renumbering a
	 * constant changes both the lookup and the value that getReason returns.
	 */
	public static final int NO_MORE_DATA_TO_READ = 1001 ; 

	public static final int END_OF_STREAM = 1002;

	public static final int ERROR_READING_TRANSLITERATION_PROPERTIES = 1003;

	public static final int TRANSLITERATION_PROPERTIES_CORRUPT = 1004;

	public static final int TRANSLITERATION_TABLE_NOT_FOUND = 1005;

	public static final int TRANSLITERATION_CLASS_NOT_FOUND = 1006;

	public static final int UNSUPPORTED_VM_ENCODING = 1007;

	public static final int TRANSLITERATION_TABLE_CORRUPT = 1008;

	public static final int TRANSLITERATION_FAILED = 1009;

	public static final int INVALID_TRANSLITERATION_CLASS = 1010;

	public static final int CHARACTERSET_NOT_FOUND = 1011;

	public static final int TEMP_FILE_CREATE_ERR = 1012;

	public static final int TEMP_FILE_WRITE_ERR = 1013;

	public static final int TEMP_FILE_READ_ERR = 1014;

	public static final int TEMP_FILE_TRUNCATE_ERR = 1015;

	public static final int TEMP_BUF_READ_ERR = 1016;

	public static final int OBJECT_CLOSED = 1017;

	public static final int COMMUNICATION_LINK_FAILURE = 1018;

	public static final int ERROR_BACKUP_POSITION = 1019;

	public static final int CANNOT_ESTABLISH_SOCKET = 1020;

	public static final int UNKNOWN_HOST = 1021;

	public static final int UNSUPPORTED_METHOD = 1022;

	public static final int UTILPAGEDTEMPBUFFER_USAGE_ERR = 1023;

	public static final int ERR_INCORRECT_UTILDATAPROVIDER = 1024;

	// The actual resource bundle:
	protected ResourceBundle messages;

	//
	// Methods for the object.
	//
	public void setResourceBundle(ResourceBundle bundle)
	{
		// This must be called before getString, which ignores its arguments and looks up the key's
		// decimal string. With no bundle set, getString throws NullPointerException, which
		// UtilException catches and replaces with its fallback message.
		messages = bundle;
	}

	//
	// getString
	//
	public String getString(int key, String[] arguments)
			throws MissingResourceException
	{
		// Grab the string. Throws MissingResourceException if the key is missing.
		return messages.getString(Integer.toString(key));
	}
}
