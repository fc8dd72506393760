/*
 * Loads a named resource found relative to a locator class, either as a raw stream or parsed into
 * Properties. getAsProperties gets its stream from getAsStream, which hands the result back
 * through the shared _in field.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

public class UtilResource {
	private static String footprint = "$Revision:   3.1.2.0  $";

	private Class locatorClass;
	private String resourceName;
	private InputStream _in;

	public UtilResource(Class locator, String rsrc) {
		locatorClass = locator;
		resourceName = rsrc;

	}

	public Properties getAsProperties() throws IOException,
			PrivilegedActionException {
		InputStream is = null;
		try {
			is = getAsStream();
			// A missing resource gives null, which is reported as an IOException with no message.
			if (is == null) {
				throw new IOException();
			}
			Properties properties = new Properties();
			properties.load(is);
			return properties;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ioe) {
				}
		}
	}

	public synchronized InputStream getAsStream()
			throws PrivilegedActionException {

		// The action returns null, so the stream comes back through _in, and synchronized keeps
		// concurrent callers from overwriting it.
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() {
				_in = locatorClass.getResourceAsStream(resourceName);
				return(null);
			}});
		return _in;
	}

}
