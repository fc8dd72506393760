package com.ellefen.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * <code>UtilException</code> is the class thrown for Utility Class errors such
 * as transliteration errors and temp storage errors. One UtilException can
 * point to another, just like Java's SQLException.
 * Nesting of exceptions is accomplished by passing a UtilException
 * reference to a subsequent UtilException during construction.
 * <p>
 * Localized messages are provided for all exceptions.  Clients may choose to 
 * retrieve strings from the Util package's message handling facility by
 * using constants furnished by the class.
 * @see UtilLocalMessages 
 */
public class UtilException extends Exception
{
	private static String footprint = "$Revision:   3.2.1.0  $";

	// Resource bundle holding the localized messages.
	private static ResourceBundle messageResource = ResourceBundle
			.getBundle("com.ellefen.util.UtilLocal");
    /**
     * Static fields are initialized in textual order, so the bundle is loaded before the static
     * block passes it on. If the bundle is missing, getBundle throws and the class fails to
     * initialize.
     */
    private static UtilLocalMessages messages = new UtilLocalMessages();

	static
	{
		messages.setResourceBundle(messageResource);
	}

	// Instance data.
	private int reason;

	private UtilException nextException;

	// Public constructor - contains pointer to subsequent UtilExceptions
	public UtilException(UtilException nextException, int reason,
			String[] parameters)
	{
		// Get the localized error message.
		super(getLocalizedReason(reason, parameters));

		this.reason = reason; // Save reason code passed in.
		this.nextException = nextException; // Save the next UtilException.
	}

	/**
	 * This chained constructor takes no parameters, so its message is returned unformatted.
	 */
	public UtilException(UtilException nextException, int reason)
	{
		// Get the localized error message.
		super(getLocalizedReason(reason, (String[]) null));

		this.reason = reason; // Save reason code passed in.
		this.nextException = nextException; // Save the next UtilException.
	}

	// Public constructor.
	public UtilException(int reason, String[] parameters)
	{
		// Get the localized error message.
		super(getLocalizedReason(reason, parameters));

		this.reason = reason; // Save reason code passed in.
		nextException = null; // Set the next exception to null
	}

	/**
	 * The single string becomes placeholder {0} of the localized message.
	 */
	public UtilException(int reason, String errorMsg)
	{
		// Get the localized error message.
		super(getLocalizedReason(reason, errorMsg));

		this.reason = reason; // Save reason code passed in.
		nextException = null; // Set the next exception to null.
	}

	public UtilException(int reason)
	{
		// Get the localized error message.
		super(getLocalizedReason(reason, (String[]) null));

		this.reason = reason; // Save reason code passed in.
		nextException = null; // Set the next exception to null.
	}

	// Private methods.

	// Takes the reason in and gives back a localized error message for it.
	// Parameters for the message are supplied in the parameters passed
	// as input to this method.
	// If no parameters are needed, just pass null.
	private static String getLocalizedReason(int reason, String[] clientParams)
	{
		String localMsg = null;

        // Parameters used when formatting the message.
        String[] locParams = clientParams;

		// Grab the localized message string from the current "messages" object:
		try
		{
			// getString ignores the parameters it is given, so all formatting happens below.
			localMsg = messages.getString(reason,
					locParams);
		}
		catch (Exception e)
		{
			// Failed to find resource!
			localMsg = "Utility Internal Error - Could not load localized message for key: {0}";
			// Replace the parameters with the requested error reason:
			if (locParams == null || locParams.length == 0)
				locParams = new String[1];
			else
				locParams = locParams.clone();
			// The fallback pattern uses {0} for the reason code. The copy keeps the caller's array
			// unchanged. For example, a missing key 1001 yields "...for key: 1001".
			locParams[0] = Integer.toString(reason);
		}

		// if we have parameters, put those in the message.
		if (locParams != null)
			localMsg = MessageFormat.format(localMsg, locParams);

		// With null parameters the pattern is returned as stored, with any {n} placeholders left
		// in. With parameters, MessageFormat rules apply, so single quotes in a pattern act as
		// quoting.
		return localMsg;
	}

	private static String getLocalizedReason(int reason, String parameter1)
	{
		// The array is never null, even for a null parameter1, so the message is always passed
		// through MessageFormat.
		return getLocalizedReason(reason, new String[] { parameter1 });
	}

	//
	// Static Methods
	//
	static UtilException createTransliterationFailedException(String err)
			throws UtilException
	{
		// A null error is replaced so the message shows "unknown" rather than "null".
		if (err == null)
		{
			err = new String("unknown");
		}
		return new UtilException(UtilLocalMessages.TRANSLITERATION_FAILED, err);
	}

	// Instance methods.

	public int getReason()
	{
		return reason;
	}

}
