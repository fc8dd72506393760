package com.ellefen.util;

import java.util.Vector;

public class UtilTransliteratorPool {

    // Identification for source control and others.
    private static String footprint = "$Revision:   3.1.2.0  $";

    Vector transliterators;

    public UtilTransliteratorPool(int numLcids) {
        transliterators = new Vector(numLcids);
    }

    public UtilTransliterator getTransliteratorForCodePage(String codePage) throws UtilException
    {
        UtilTransliterator transliterator;
        TransliteratorForLCID tlcid;
        for (int i=0; i<transliterators.size(); i++) {
            tlcid =  (TransliteratorForLCID)transliterators.elementAt(i);
            if (codePage.compareTo(tlcid.codePage) == 0) {
                transliterator = tlcid.transliterator;
                return transliterator;
            }
        }
        transliterator = UtilTransliterator.GetNewTransliterator(codePage);
        if(transliterator!=null)
        {
            tlcid = new TransliteratorForLCID();
            tlcid.codePage=codePage;
            tlcid.transliterator = transliterator;
            transliterators.addElement(tlcid);
        }
        return transliterator;
    }

    public void reset()
    {
        TransliteratorForLCID tlcid;
        for (int i=0; i<transliterators.size(); i++)
        {
            tlcid =  (TransliteratorForLCID)transliterators.elementAt(i);
            tlcid.transliterator.setDefaultCacheSize();
        }
    }

    private class TransliteratorForLCID {
        String codePage;
        UtilTransliterator transliterator;
    }
}
