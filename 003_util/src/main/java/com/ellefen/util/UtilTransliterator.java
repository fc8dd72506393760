package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Properties;

/**
 * Base for charset converters between bytes and chars; GetNewTransliterator picks an
 * implementation from transliteration.properties. Results that return bytesCache or charsCache
 * directly are overwritten by the next call on the same instance.
 */
public abstract class UtilTransliterator {
    private static String footprint = "$Revision:   3.10.1.1  $";

    protected static String EMPTY_STRING = "";
    protected int streamChunkSize = 256;
    // Default size of the reusable buffer caches
    private static int DEFAULT_CACHE_SIZE = 256;
    protected byte[] bytesCache;
    protected char[] charsCache;
    Reader _r;
    
    abstract public boolean isFixedBytesPerChar();
    abstract public int getMaxBytesPerChar();
    abstract public int getMaxCharsPerByte();
    
    abstract public byte[] encode(char[] chars, int offset, int length) throws UtilException;
    abstract public byte[] encode(String chars) throws UtilException; 
    abstract public byte[] encode(String chars, int[] nBytes) throws UtilException; // nBytes[0] should be returned with number of bytes
    abstract public void encode(InputStream bytes, int length, OutputStream resultingChars) throws UtilException;
    abstract public void encode(Reader chars, int length, OutputStream resultingBytes) throws UtilException;
        
    abstract public String decode(byte[] bytes, int offset, int length) throws UtilException;
    abstract public int decode(byte[] bytes, int offset, int length, char[] resultingChars, int offset_out) throws UtilException;
    abstract public String decode(byte[] bytes, int offset, int bytesLength, int charsLength) throws UtilException;
    
    abstract public Reader decodeAsReader(InputStream bytes) throws UtilException;
    abstract public InputStream decodeAsUCS2ByteStream(InputStream bytes, int bytesCount) throws UtilException;    
    /**
     * The closure receives only this, so the reader is handed over through _r; synchronized keeps
     * two calls on one instance from interleaving the assignment and the construction.
     */
    public synchronized InputStream decodeAsAsciiStream(InputStream bytes) throws UtilException {
        _r = decodeAsReader(bytes);
        return new UtilTransliteratorClosure(this);
    }
        
    public void setDefaultCacheSize() {
        setCacheSize(DEFAULT_CACHE_SIZE);
    }
    
    public void setCacheSize (int size) {
        // Caches only grow, so a smaller size keeps the existing arrays. Each array is size times
        // the max units per other unit, with zero counted as 1; e.g. UCS2 with size 256 gets 512
        // bytes and 256 chars.
        if ((charsCache == null) || (size > charsCache.length)) {
            int maxBPC = getMaxBytesPerChar();
            bytesCache = new byte[size * ((maxBPC != 0) ? maxBPC : 1)];
            int maxCPB = getMaxCharsPerByte();
            charsCache = new char[size * ((maxCPB != 0) ? maxCPB : 1)];
        }
    }
    
    public byte[] getBytesCache() {
    	return bytesCache;
    }

    public char[] getCharsCache() {
    	return charsCache;
    }

    /**
     * Cuts at the first space, then the first tab, then the first '#', e.g. "ABC # note" becomes
     * "ABC".
     */
    private static String DeComment(String s) {
        // Remove at spaces
        int i = s.indexOf(' ');
        if (i != -1) {
            s = s.substring(0, i);
        }
        // Remove at tabs
        i = s.indexOf('\t');
        if (i != -1) {
            s = s.substring(0, i);
        }
        // Remove at #
        i = s.indexOf('#');
        if (i != -1) {
            s = s.substring(0, i);
        }
        return s;
    }

    /**
     * True only if every char is '0'..'9'; an empty string yields true.
     */
    private static boolean IsNumeric(String s) {
        for (int i=0, n=s.length(); i<n; i++) {
            char c = s.charAt(i);
            if (c < '0') {
                return false;
            }
            if (c > '9') {
                return false;
            }
        }
        return true;
    }

    private static Properties CachedProperties;

    public static UtilTransliterator GetNewTransliterator(String charset) throws UtilException {
        // Load the transliteration properties file (if it hasn't already been
        // loaded).
        if (CachedProperties == null) {
            try {
                CachedProperties = new UtilResource(new UtilResourceLocator().getClass(), "transliteration.properties").getAsProperties();
            }
            catch (IOException ex) { throw new UtilException(UtilLocalMessages.ERROR_READING_TRANSLITERATION_PROPERTIES); }
            catch (PrivilegedActionException ex) { throw new UtilException(UtilLocalMessages.ERROR_READING_TRANSLITERATION_PROPERTIES); }
        }
        // If the VM cannot provide MS932, the UtilException is dropped and the charset is resolved
        // as "932" through the alias and numeric rules below.
        if (charset.equalsIgnoreCase("VMMS932")) {
            try {
                return new UtilTransliteratorUsingVM("MS932");
            } catch (UtilException e) {
            }
            // Fall back to code page 932
            charset = "932";
        }
        // Lookup the alias in the aliases file, if present
        String alias = CachedProperties.getProperty("translit.alias." + charset.toUpperCase());
        if (alias != null) {
            // Only the alias text before the first space, tab or '#' is used.
            charset = DeComment(alias);
        }
        else {
	        // assume that if the charset is a numeric value append "Cp" in front
	        // otherwise leave as is.
	        if (charset.startsWith("CP")) {
            // lookup just failed so assume a CPxxx encoding
	            charset = "Cp" + charset.substring(2);
	        }
			else if (IsNumeric(charset)) {
	            // assume that if the charset is a numeric value then append
				// a "Cp" prefix.
				charset = "Cp" + charset;
			}
        }
    
        // Determine the default transliterator to use if no type is configured
        String defaultTranslit = "VM";
        // These exact upper-case names pick a built-in transliterator when no type is configured;
        // anything else defaults to VM.
        if (charset.equals("ASCII")) {
            defaultTranslit = "ASCII";
        }
        if (charset.equals("UCS2")) {
            defaultTranslit = "UCS2";
        }
        if (charset.equals("UTF8")) {
            defaultTranslit = "UTF8";
        }
        // Lookup the name and type of the transliterator
        String strName = CachedProperties.getProperty("translit.name." + charset);
        String strType = CachedProperties.getProperty("translit.type." + charset);
        // if no name, default name is the same as an encoding provided
        if (strName == null) {
            strName = charset;
        }
        // If no type, use the default transliterator
        if (strType == null) {
            strType = defaultTranslit;
        }

        // If the transliterator is a table, create a table transliterator
        if ("TABLE".equalsIgnoreCase(strType)) {
            // Table transliterators are loaded by the resolved name plus ".t".
            String tableName = strName + ".t";
            return new UtilTransliteratorUsingTable(tableName);
        }

        // If the transliterator is an ICU table, create an ICU table
        // transliterator.
        if ("ICU_TABLE".equalsIgnoreCase(strType)) {
            String tableName = strName + ".t";
            return new UtilTransliteratorUsingICUTable(tableName);
        }

        // If the transliterator is a class, attempt to load the class and
        // return it.
        if ("CLASS".equalsIgnoreCase(strType)) {
            String className = strName;
            try {
                // Needs a public no-argument constructor and a subclass of UtilTransliterator; any
                // failure other than a missing class, including the cast, is reported as an
                // invalid class.
                return (UtilTransliterator)Class.forName(className).newInstance();
            } catch (ClassNotFoundException exc) {
                throw new UtilException(UtilLocalMessages.TRANSLITERATION_CLASS_NOT_FOUND, className);
            } catch (java.lang.Exception exc) {
                throw new UtilException(UtilLocalMessages.INVALID_TRANSLITERATION_CLASS, className);
            }
        }

        // Force the Java VM transliterator
        if ("FORCEVM".equalsIgnoreCase(strType)) {
            return new UtilTransliteratorUsingVM(strName);
        }

        if ("VM".equalsIgnoreCase(strType)) {
            // An absent property counts as TRUE, so the optimized path is the default.
            String allowVM = CachedProperties.getProperty("AllowVMasSUNIO");
            if ((allowVM == null) || ("TRUE".equalsIgnoreCase(allowVM))) {
                return OptimizeNewTransliteratorUsingVM(strName, CachedProperties);
            } else{
                return new UtilTransliteratorUsingVM(strName);
            }
        }

        // If SunIO was the transliterator option
        if ("SUNIO".equalsIgnoreCase(strType)) {
            // Allow by default
            String allowIO = CachedProperties.getProperty("AllowSUNIOasTABLE");
            if ((allowIO == null) || ("TRUE".equalsIgnoreCase(allowIO))) {
                return OptimizeNewTransliteratorUsingSunIO(strName, CachedProperties);
            } else {
                return new UtilTransliteratorUsingSunIO(strName);
            }
        }

        // If ASCII is the transliterator option
        if ("ASCII".equalsIgnoreCase(strType)) {
            return new UtilTransliteratorForASCII();
        }

        // If UCS2 is the transliterator option
        if ("UCS2".equalsIgnoreCase(strType)) {
            return new UtilTransliteratorForUCS2();
        }

        // If UTF8 is the transliterator option
        if ("UTF8".equalsIgnoreCase(strType)) {
            return new UtilTransliteratorForUTF8();
        }
        // Reached when the type matches none of the known keywords.
        throw new UtilException(UtilLocalMessages.TRANSLITERATION_PROPERTIES_CORRUPT);
    }

    private static UtilTransliterator OptimizeNewTransliteratorUsingVM(String charset, Properties properties) throws UtilException {
        // Any failure while building a SunIO or table transliterator falls back to the plain VM
        // one.
        try {
            return OptimizeNewTransliteratorUsingSunIO(charset, properties);
        } catch (Exception e) {
        }
        return new UtilTransliteratorUsingVM(charset);
    }

    /**
     * Reuses a table already loaded for the charset. Otherwise it builds a table from SunIO only
     * for single-byte charsets, where 256 entries cover every byte, and only when
     * AllowSUNIOasTABLE is absent or TRUE.
     */
    private static UtilTransliterator OptimizeNewTransliteratorUsingSunIO(String charset,
            Properties properties) throws UtilException {
        UtilTransliteratorUsingTable tx = UtilTransliteratorUsingTable.GetIfLoaded(charset);
        if (tx != null) {
            return tx;
        }
        UtilTransliterator sunio = new UtilTransliteratorUsingSunIO(charset);
        String allowTab = properties.getProperty("AllowSUNIOasTABLE");
        if (((allowTab != null) && (!"TRUE".equalsIgnoreCase(allowTab)))
                || (sunio.getMaxBytesPerChar() != 1)) {
            return sunio;
        }

        // We will go through a decoding stage to populate the char array.
        byte[] bytes = new byte[256];
        // Every byte value 0..255 in order, so chars[b & 0xFF] ends up as the decoding of byte b.
        for (int i = 0; i < 256; i++) {
            bytes[i] = (byte)i;
        }
        char[] chars = sunio.decode(bytes, 0, bytes.length).toCharArray();
        // Byte that unmappable chars become in the table: the charset's own encoding of "?".
        byte nonSupportedChar = sunio.encode("?")[0];

        tx = new UtilTransliteratorUsingTable(charset, chars, nonSupportedChar);
        return tx;
    }
}
