package com.lornelix.util;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * <p>Common <code>String</code> manipulation routines.</p>
 *
 */

public class WordUtils {
	
	/**
	 * <p>The set of default delimiters</p>
	 */
	private final static char[] delimiters = {
		'/','\\','(', ')', ',','.','"',':',';','[','{','}',']' ,'+',' ','!' ,'?'
	};
	
	/**
	 * All methods are static; the constructor holds no state.
	 */
	public WordUtils() {
	}
	
	/**
	 * Capitalize the first character of each word in the supplied String,
	 * using the default set of delimiters.
	 * 
	 * @param str the value to capitalise, may be <code>null</code>
	 * @return the capitalised string, or the input if it is <code>null</code> or empty
	 */
	public static String capitalize(final String str) {
		// The default set has no hyphen or apostrophe, so "jean-luc o'neil" gives "Jean-luc
		// O'neil".
		return capitalize(str, delimiters);    
	}
	/**
	 * Capitalize the first character of each word in the supplied String,
	 * using the supplied set of delimiters. If the delimiters are <code>null</code>,
	 * whitespace separates words.
	 * 
	 * @param str the value to capitalise, may be <code>null</code>
	 * @param delimiters the set of characters to determine words
	 * @return the capitalised string, or the input if it is <code>null</code> or empty
	 */
	public static String capitalize(final String str, final char[] delimiters) {
		if (str == null || str.length() == 0) {
			return str;
		}
		
		final int strLen = str.length();
		// Every input char yields exactly one output char, so the output never grows past strLen.
		final StringBuffer buffer = new StringBuffer(strLen);
		boolean capitalizeNext = true;
		// With null delimiters any whitespace char splits words. An empty array means no char
		// does, so only the first char is capitalized.
		final int delimCount = (delimiters != null)?delimiters.length:0;
		for (int i = 0; i < strLen; i++) {
			final char ch = str.charAt(i);
			boolean isDelimiter;
			if (delimiters != null) {
				int j;
				for (j = 0, isDelimiter = false; j < delimCount; j++) {
					if (ch == delimiters[j]) {
						isDelimiter = true;
						break;
					}
				}
			} else {
				isDelimiter = Character.isWhitespace(ch);
			}

			if (isDelimiter) {
				buffer.append(ch);
				capitalizeNext = true;
			} else if (capitalizeNext) {

				// Only the first char of a word changes and the rest keep their case, so "hELLO
				// wORLD" becomes "HELLO WORLD". Title case differs from upper case only for a few
				// digraph letters.
				buffer.append(Character.toTitleCase(ch));
				capitalizeNext = false;
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
	/**
	 * Lower-case everything in the supplied String and then capitalize the first character of
	 * each word in the String, using the default set of delimiters.
	 * 
	 * @param str the string to capitalise, may be <code>null</code>
	 * @return the capitalised string, or the input if it is <code>null</code> or empty
	 * @see {@link #capitalizeFully(String, char[])}
	 */
	
	public static String capitalizeFully(final String str) {
		return capitalizeFully(str, delimiters);
	}
	
	/**
	 * <p>Lower-case everything in the supplied String and then capitalize the first character of
	 * each word in the String, using the supplied set of delimiters.
	 * 
	 * @param str the value to capitalise, may be <code>null</code>
	 * @param delimiters the set of characters to determine words
	 * @return the capitalised string, or the input if it is <code>null</code> or empty
	 */
	public static String capitalizeFully(final String str, final char[] delimiters) {
		if (str == null || str.length() == 0) {
			return str;
		}
		// Lowercasing uses the default locale, so results can differ by device locale. "HELLO
		// wORLD" gives "Hello World".
		return capitalize(str.toLowerCase(), delimiters);
	}
	
	/**
	 * Lower-cases the first character of each word, using the default set of delimiters.
	 */
	public static String uncapitalize(final String str) {
		return uncapitalize(str, delimiters);
	}
	
	
	/**
	 * Lower-cases the first character of each word, using the supplied set of delimiters.
	 * If the delimiters are <code>null</code>, whitespace separates words.
	 */
	public static String uncapitalize(final String str, final char[] delimiters) {
		if (str == null || str.length() == 0) {
			return str;
		}
		
		final int strLen = str.length();		
		final int delimLen = (delimiters != null)?delimiters.length:0;
		final StringBuffer buffer = new StringBuffer(strLen);
		boolean uncapitalizeNext = true;
		for (int i = 0; i < strLen; i++) {
			final char ch = str.charAt(i);
			boolean isDelimiter;
			if (delimiters != null) {
				int j;
				for (j = 0, isDelimiter = false; j < delimLen; j++) {
					if (ch == delimiters[j]) {
						isDelimiter = true;
						break;
					}
				}
			} else {
				isDelimiter = Character.isWhitespace(ch);
			}

			if (isDelimiter) {
				buffer.append(ch);
				uncapitalizeNext = true;
			} else if (uncapitalizeNext) {

				// Only the first char of each word is lowered, so "HELLO WORLD" becomes "hELLO
				// wORLD".
				buffer.append(Character.toLowerCase(ch));
				uncapitalizeNext = false;
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * <p>Swaps the case of a String changing upper and title case to
	 * lower case, and lower case to upper case.</p>
	 * 
	 * <ul>
	 * <li>Upper case character converts to Lower case</li>
	 * <li>Title case character converts to Lower case</li>
	 * <li>Lower case character converts to Upper case, or to Title case
	 * at the start or after whitespace</li>
	 * </ul>
	 * 
	 * <p>A <code>null</code> input String returns <code>null</code>.</p>
	 * 
	 * <pre>
	 * WordUtils.swapCase(null)                 = null
	 * WordUtils.swapCase("")                   = ""
	 * WordUtils.swapCase("The dog has a BONE") = "tHE DOG HAS A bone"
	 * </pre>
	 * 
	 * @param str  the String to swap case, may be null
	 * @return the changed String, <code>null</code> if null String input
	 */
	
	public static String swapCase(final String str) {
		if (str == null) {
			return str;
		}
		
		final int strLen = str.length();
		if (strLen == 0) {
			return str;
		}
		final StringBuffer buffer = new StringBuffer(strLen);
		
		// Starts true so that a lowercase first char gets title case.
		boolean whitespace = true;
		char ch;
		char tmp;
		
		for (int i = 0; i < strLen; i++) {
			ch = str.charAt(i);
			if (Character.isUpperCase(ch)) {
				tmp = Character.toLowerCase(ch);
			} else if (Character.isTitleCase(ch)) {
				tmp = Character.toLowerCase(ch);
			} else if (Character.isLowerCase(ch)) {
				if (whitespace) {
					tmp = Character.toTitleCase(ch);
				} else {
					tmp = Character.toUpperCase(ch);
				}
			} else {
				tmp = ch;
			}
			buffer.append(tmp);
			// Tests the original char. Only whitespace, not the delimiter set, starts a new word
			// here.
			whitespace = Character.isWhitespace(ch);
		}
		return buffer.toString();
	}
	public static String replaceDoubleQuotesWithSingleOnes(String value){
		// Replaces every double quote. value must not be null.
		return value.replace('"', '\'');
	}
	/**
     * Converts the phone number to format depends on locale.
     * For US locale, phone number will be transformed from 1234567890 into (123) 456-7890
     * 
     * @param number a phone number to format
     * @return An extended formatted phone number
     */
	public static String formatPhoneNumber(String number) {
		String result = null;
		// Exact match: only en_US takes the manual path, and other English locales use
		// PhoneNumberUtils. number must not be null on this path.
		if (Locale.getDefault().equals(Locale.US)) {
			StringBuilder builder = new StringBuilder();
			// Walks from the last digit, building the text reversed, and reverses it at the end. A
			// separator is inserted only when another digit follows, so "4567890" gives
			// "456-7890".
			int i = number.length() - 1;
			for (; i >= 0; i--) {
				char ch = number.charAt(i);
				if (builder.length() == 4) {
					builder.append('-');
				}
				if (builder.length() == 8) {
					// " )" reads ") " after the reverse. Only a 10-digit input gets the
					// parentheses; other lengths get a dash, so "11234567890" gives
					// "1123-456-7890".
					if (number.length() == 10) {
						builder.append(" )");
					} else {
						builder.append('-');
					}
				}
				builder.append(ch);
				// Length 13 is reached right after the tenth digit of a 10-digit input, so
				// "1234567890" yields "(123) 456-7890".
				if (builder.length() == 13) {
					if (number.length() == 10) {
						builder.append('(');
					}
				}
			}
			result = builder.reverse().toString();
		} else {
			result = PhoneNumberUtils.formatNumber(number);
		}
		return result;
	}
}
