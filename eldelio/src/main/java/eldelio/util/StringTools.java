package eldelio.util;

/**
 * class with static methods
 *
 */
public class StringTools {

	/**
	 * splits a string into lines of n-1 characters each
	 * @param string text to split
	 * @param n line length plus one
	 * @return string with inserted linebreaks
	 * 
	 */
	public static String lineBreakAfterNchars(String string, int n){
		// After the decrement a line holds n characters, so n must be at least 2, or i%n divides
		// by zero.
		n = n - 1;
		int start = 0;
		int end = n;
		String newstring = "";
		for(int i=0; i<string.length(); i++)
		{
			// Example: "abcdefg" with n=4 gives "abc\ndef\ng". When the length is an exact
			// multiple, as with "abcdef", the result ends with "\n". An empty string gives "".
			if(i%n == 0)
			{
				if(string.length() - end < 0)
				{
					end = string.length();
					newstring += string.substring(start, end);
				}
				else
				{
					newstring += string.substring(start, end) + '\n';
				}
				start = end;
				end += n;
			}
		}
		return newstring;
	}
	
}
