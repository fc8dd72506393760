package com.ellefen.util;

import java.util.Vector;

/**
  * <p>Provides a pool of Unicode transliterators, so the caller doesn't incur
  * the overhead of creating and destroying transliterators over and over.
  */
public class UtilTransliteratorPool
{
	private static String footprint = "$Revision:   3.1.4.0  $";
	/**
	 * Entries pair a code page with its transliterator, and lookups scan them in order.
	 */
	Vector transliterators;

	public UtilTransliteratorPool(int initialSize)
	{
		transliterators = new Vector(initialSize);
	}

	/**
	  * <p>Finds the Unicode transliterator for the given code page. If the
	  * proper one already exists, then it is returned. Otherwise, one is created
	  * and saved for later use.
	  *
	  * @param codePage Find the transliterator bound to this code page.
	  */
	public UtilTransliterator getTransliteratorForCodePage(String codePage)
		throws UtilException
	{
		TransliteratorForLCID lcid;
		
		for (int i = 0; i < transliterators.size(); i++)
		{
			lcid = (TransliteratorForLCID) transliterators.elementAt(i);
			// The match on the code-page string is exact and case-sensitive.
			if (codePage.compareTo(lcid.codePage) == 0)
			{
				// Every caller gets the same instance, so its caches are shared.
				return lcid.transliterator;
			}
		}
		
		// If we get here, then we didn't have a transliterator for the given code page.
		UtilTransliterator transliterator = UtilTransliterator.GetNewTransliterator(codePage);
		
		// If we got one, then add it to our list.
		if (transliterator != null)
		{
			// Only a non-null result is stored. After a null, the next request calls the factory
			// again.
			lcid = new TransliteratorForLCID();
			lcid.codePage = codePage;
			lcid.transliterator = transliterator;
			transliterators.addElement(lcid);
		}
		
		return transliterator;
	}
	
	/**
	 * Resets each pooled transliterator's cache size, and the entries stay in the pool.
	 */
	public void reset()
	{
		for (int i = 0; i < transliterators.size(); i++)
		{
			((TransliteratorForLCID) transliterators.elementAt(i)).transliterator.setDefaultCacheSize();
		}
	}

	private class TransliteratorForLCID
	{
		String codePage;
		UtilTransliterator transliterator;
	}
}
