package com.ellefen.util;

import java.util.StringTokenizer;

/**
This class contains functions which ought to be part of the class String.  They are also handy for building strings..
@class UtilStringFunctions
*/
public class UtilStringFunctions
{
	//---------------------------------------------
	private static String footprint =  "$Revision:   3.0.2.0  $";
	//---------------------------------------------

    public static final int TRIM_BOTH = 0;
    public static final int LEFT_TRIM = 1;
    public static final int RIGHT_TRIM = 2;

	/**
    | @method searchStringCi
	| searches <String> as a '<string>' within a target String, in a case
	| insensitive manner, and stops when a match of <String> within target is 
	| found.  This is a linear search starting from offset <0>.
	|
    | @arg String target: The String to search in
    | @arg String pattern: The pattern to search for within the target
	|
	*/
	public static int searchStringCi(String target, String pattern)
	{
        int  match = -1;  // Not found yet.
        int  patternLen = pattern.length();
        int  limit = 0;
        
        // An empty pattern is reported as not found rather than as a match at 0.
        if (patternLen == 0) {
            return(-1);
        }
        limit = target.length();

        // regionMatches returns false where the pattern would run past the end; "xAbC" with "abc"
        // gives 1.
        for (int i = 0; i < limit; ++i) {
            if (target.regionMatches(true,  i, pattern, 0, patternLen) == true) {
                match = i;
                break;
            }
        }
        return( match );
	}

	/**
    | @method numWhiteSpaces
	| this counts the number of consecutive whitespace characters in the string
	| starting from the position <n>.
    | @arg String s: The String to search within
    | @arg int n: The position to start counting characters from
	|
	*/
	public static int numWhiteSpaces(String s, int n)
	{
		int total_ws = 0;
	
		for (int i = n ; i < s.length() && Character.isWhitespace(s.charAt (i)); i ++)
			total_ws ++;
		return total_ws;
	}

/**
 * @method getNextToken
 * Extracts token from beginning of given string, until then next occurrence
 * of delimiter is reached.
 * @arg String unusedInput: The input string for the token functions to manage
 * @arg int nextMark:  Index into unusedInput where the function should pick up parsing
 *       any following tokens.
 * @arg char tokenSep:  The token separator.
 * @return next token in the input string as a String.  If at the end of the string,
            null is returned.  An empty token is returned as the separator itself.
 */
   public static String getNextToken(String unusedInput, int nextMark, char tokenSep) {
      int    i;
      char   c;
      String retval = null;

      // A token can never contain the separator, so a result equal to the separator alone marks an
      // empty token; for "a,,b" from 2 with ',' this returns ",", and from 0 it returns "a". A
      // start at or past the end returns null.
      for (i = nextMark; i < unusedInput.length(); i++) {
         if ((c = unusedInput.charAt(i)) == tokenSep) {
            if (retval == null) {    /* Empty token, hack in here. */
                char[] hack = {tokenSep};
                retval = new String(hack);
            }
            break;        // End of token
         }
         if (retval == null) {
            retval = new String(); // Assign first character.
         }
         retval = retval + c;
      }
      return retval;
   }


	/**
    | @method replaceStringDelimiters
	| this method replaces all delimiting characters in a (input) SQL string with the 
	| supplied parameters. It also allows for strings (parm array entries) that need to be inserted 
	| into quotes, as well as those that shouldn't. 
    | <p>Here is some example usage:
	|
	|	String tempString = "select a , b from table where c = ? and d = ?";	
    |	String phseQry[] = {"?" , "Helloooo" , "13.4"};
	| 	StringBuffer fnlSQL = new StringBuffer();
    |
	|	replaceStringDelimiters(tempString , phseQry , fnlSQL , true);
    |	System.out.println("SQL is "+ fnlSQL.toString());
	|
    | the above produces the following at System.out:
    |  		select a , b from table where c = 'Helloooo' and d = '13.4'
	| <p>
	|
    | @arg String inputString:    The string to be parsed and broken apart.  
	| @arg String phseQry[]: The array of hold place phrases to search for
	| @arg StringBuffer fnlSQL: The final formed sql query
	| @arg boolean insrtQuote: if you used quotes around your placeholders (in the <String>) then
	|        and you want them in the fnlSQL, then insrtQuote will be true, otherwise make it false.
	|
	*/
	public static void replaceStringDelimiters(String inputString , String [] phseQry , 
				StringBuffer fnlSQL , boolean insrtQuote)
	{
		StringBuffer sqlParser = null;
        String fnlString = null;
		// A null input or null array leaves the input as it is, and a null input appends nothing.
		if (inputString != null && phseQry != null)
		{
			// StringTokenizer treats every character of phseQry[0] as a delimiter and returns no
			// empty tokens between adjacent delimiters.
			StringTokenizer st = new StringTokenizer(inputString , phseQry[0]);
			// Value i is placed after token i, since phseQry[0] is the placeholder and values
			// start at 1; the loop stops when either tokens or values run out.
			for (int i = 1; st.hasMoreTokens() && i < phseQry.length; i++)
			{
				String tempString = st.nextToken();
				int stringLen;
				
				if (sqlParser == null)
					sqlParser = new StringBuffer(tempString);
				else
					sqlParser.append(tempString);
			
				stringLen = sqlParser.length();
				// Quotes inside the value are doubled, so O'Neil becomes 'O''Neil'.
				if (insrtQuote)
					sqlParser.insert(stringLen , "'" + phseQry[i].replace("'", "''") + "'");
				else
					sqlParser.insert(stringLen , phseQry[i]);
	
			}	
			if (sqlParser != null)
				fnlString = sqlParser.toString();
			else
				fnlString = "";
			// The token after the last replaced placeholder follows its value directly.
			if (st.hasMoreTokens())
				fnlString += st.nextToken();
			// Placeholders left without a value stay as they are.
			while (st.hasMoreTokens())
				fnlString += phseQry[0] + st.nextToken();
	
		}
		else
			fnlString = inputString;
		if(fnlString != null)
			fnlSQL.append(fnlString);
		return;
    }

	/**
    | @method isAlphaNumeric
	| Determines if the character passed in is actually alphanumeric.
	| returns true or false.
    | @arg char c: Character to be checked.
	| Used by CompareStrings
	|
	*/
	public static boolean isAlphaNumeric(char c)
	{
	  // ASCII only; accented letters count as non-alphanumeric.
	  if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
		return true;
	  else
		return false;
	}

    /**
    | @method CompareStrings
    | This method functions similarly to <String>.compareTo, 
    | except it ignores case and considers any non-alphanumeric 
    | characters to precede alphanumeric characters when comparing. 
    | If both characters are alphanumeric or both are non-alphanumeric 
    | characters, then their upper case values are compared. This method 
    | returns zero if the strings are equal, -1 if the first string 
    | precedes the second, or 1 if the first string follows the second.
    | <p>
    |   | <h4>Example :</h4>
    |   | The strings: "abc" and "#abc" are compared.  Since the          
    |   | first character constitute a '#', "#abc" is determined to           
    |   | precede the string "abc".
    |   | <p>
    |
    | @see <String>.compareTo
    |
    | @arg String str1: The first String to compare.
    | @arg String str2: The second String to compare.
    */
    public static int CompareStrings(String str1, String str2)
    {
       char    char1, char2;
       int     alpha1, alpha2, diff;
       int     cnt, len1, len2;

       len1 = str1.length();
       len2 = str2.length();
       for(cnt = 0; cnt < len1 && cnt < len2; cnt++) {
         char1 = str1.charAt(cnt);
         char2 = str2.charAt(cnt);
         // Equal characters are skipped before uppercasing; on a difference, the original
         // characters decide the alphanumeric class. "#abc" precedes "abc", and "a" precedes "B"
         // by comparing 'A' with 'B'.
         if(char1 != char2) {
           char1 = Character.toUpperCase(char1);
           char2 = Character.toUpperCase(char2);
           if(char1 != char2) {
              alpha1 = (isAlphaNumeric(str1.charAt(cnt))) ? 0 : 1;
              alpha2 = (isAlphaNumeric(str2.charAt(cnt))) ? 0 : 1;
              if ((alpha1 == 1) && (alpha2  == 0))
                  return (-1);
              if ((alpha1 == 0) && (alpha2  == 1))
                  return (1);
              diff = char1 - char2; 
              return (diff >  0) ? 1 : -1;
           }
         }
       }

       // When one string is a prefix of the other, the shorter comes first, so "ab" precedes
       // "abc".
       if (len1 == len2)
          return 0;
       return (len1 < len2) ? -1 : 1;
    }

	/**
    | @method trim
	| this method removes white spaces from both ends of the given string.
    | Actually it also remove chars up to 32 like \n \t \r
    | If the argument is not null, it will return either a trimmed
    | string or a string equal in value to the string passed in.
    |
    | <p>Use an extra arg to indicate Left,Right,or Both.
    |
    | @arg String str	: String to trim up
    | @arg int option	: TRIM_BOTH, LEFT_TRIM or RIGHT_TRIM
    |
	*/
	public static String trim(String str, int option)
	{
		String trimmedString = null;
        int  start = 0, end = 0;


        // A null input returns null.
        if (str == null)
		    return trimmedString;

	    
        // If option is to trim 'both'...
        //
        if (option ==  TRIM_BOTH) {
          trimmedString = str.trim();  // from java.lang.String
        }
        
        // This is for LEFT or RIGHT trim.
        //
        else {
          int len = str.length();

          if (option == LEFT_TRIM) {
            start = numWhiteSpaces(str,start,LEFT_TRIM);
          }
          else if (option == RIGHT_TRIM) {
            // The three-argument overload with n 0 counts back from the last character; "ab \n"
            // has length 4 and count 2, so end is 2 and the result is "ab".
            end = len - numWhiteSpaces(str,end,RIGHT_TRIM);
          }

          // Perform the trim operation.:
          //
          if (option == RIGHT_TRIM)  {
            trimmedString = str.substring(start,end);
          }
          else  {
            // Reached for LEFT_TRIM and for any unknown option, where start stays 0 and the string
            // comes back unchanged.
            trimmedString = str.substring(start);
          }

        }  

		return trimmedString;
	}

	/*
    | @method numWhiteSpaces
	| this counts the number of whitespace characters in the string starting from 
	| the position <n>.
    |
    | NOTE: This is the overloaded method using the third arg 'option'
    |       to indicate RIGHT_TRIM; any other value counts from the left.
    | Right whitespace trimming will back up from the end of the string, matching on
    | whitespace and on chars less than 32.
    |
    | @arg String s: The String to search within
    | @arg int n: The position to start counting characters from
	*/
	public static int numWhiteSpaces(String s, int n,int option)
	{
		int total_ws = 0;
        int  curCode, size =  s.length();
    
        if (option != RIGHT_TRIM)  {
		  for (int i = n ; i < s.length() && Character.isWhitespace(s.charAt (i)); i ++)
			   total_ws ++;
        }
        else {
          int end = size - 1;  // string index is less than len by 1.
          int lwb;

          // NOTE: we sometimes get 'n' set to 0.  In this case actual 
          //        index should be 'end'.
          //
          lwb =  n > 0 ? n : end;
		  for (int i = lwb; i >= 0 && i <= end ; i--)  {
             curCode = s.charAt (i);

             // Stop at the first char that is neither whitespace nor below 32.
             //
             if (Character.isWhitespace( ((char) curCode) ) == false &&  curCode >= 32) {
                break;
             }
             total_ws++;
          }
        }
        return total_ws;
	}
    
}
