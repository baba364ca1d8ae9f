package com.zalnoren.util.impl.parser;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The StringParser class provides support for parsing strings. It is used
 * internally by the Util bundle.
 */
public class StringParser {

	/**
	 * Shared empty String[] object returned when there is nothing to parse.
	 */
	static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Splits the command into trimmed tokens at the given separator
	 * characters.
	 * 
	 * @param command
	 *            The string to be split.
	 * @param separator
	 *            The string containing delimiter characters.
	 * 
	 * @return The array of tokens, or an empty array for a null or empty
	 *         command.
	 */
	protected static final String[] getCommandTokens(String command,
			String separator) {
		if (command == null || command.length() == 0)
			return EMPTY_STRING_ARRAY; // no parameters
		// StringTokenizer treats each character of separator as a delimiter and never yields empty
		// tokens, so "a  b" split at " " gives [a, b], and input made only of separators gives an
		// empty array.
		StringTokenizer commandTokens = new StringTokenizer(command, separator);
		String[] commandArgs = new String[commandTokens.countTokens()];
		int counter = 0;
		while (commandTokens.hasMoreTokens())
			commandArgs[counter++] = commandTokens.nextToken().trim();
		return commandArgs;
	}

	/**
	 * Parses an input String parameters to a String array. Every space separate
	 * every two elements of a String array, except if part of the string is in
	 * quotes - then this part is considered to be an element of one String
	 * array.
	 * 
	 * If inside of the quotes, only the first and last signs can be a quotes
	 * sign. All the following/previous signs should be back slash(\) to be
	 * considered as quotes.
	 * 
	 * @param params
	 *            The string of arguments to be parsed
	 * 
	 * @return The array, created of all the arguments
	 */
	protected static final String[] getParamsArray(String params) {
		if (params == null || params.length() == 0)
			return EMPTY_STRING_ARRAY; // no parameters
		// keeps the indexes of the symbols in the input string
		Vector vector = new Vector(2, 2);
		// position of the space separator
		int sepIndex = params.indexOf(' ');
		// position of the quotes(start or end)
		int cIndex = getQuotesPosition(params, 0);
		// make a backup of the param string
		String temp = params;
		// Without a space the whole input is one parameter, with only its outer quotes removed.
		if (sepIndex == -1)
			return new String[] { getParameterWithoutQuotes(params) };

		// Without an unescaped quote a plain space split is enough.
		if (cIndex == -1) {
			// if there are no quotes to be parsed, we just return tokenized
			// version
			// of the input string
			return getCommandTokens(params, " ");
		}
		// indicates that we are seeking string between quotes
		// that's why we should seek for the second quotes sign(after the first
		// one)
		boolean flag = true;

		// Each pass cuts the handled prefix off temp and recomputes sepIndex and cIndex relative
		// to it. For a "b c" d the result is [a, b c, d]: a is cut at its space, and the space
		// inside the quotes is passed over because it lies before the closing quote.
		do {
			if (sepIndex == -1) {
				// if there are no more separators - add the last part of the
				// string to the vector(note that the string have already been
				// substituted - the already processed parts of the string have
				// been cut)
				vector.addElement(getParameterWithoutQuotes(temp));
				break;
			}
			if (sepIndex < cIndex) {
				// if the space is before the first quotes, extract and save the
				// part of the string before it
				String tmpC = getParameterWithoutQuotes(temp
						.substring(0, sepIndex).trim());
				if (tmpC.length() > 0) {
					vector.addElement(tmpC);
				}
				// cut the parsed part of the string and
				// update the temp string, sepIndex, and cIndex
				temp = temp.substring(sepIndex + 1);
				sepIndex = temp.indexOf(' ');
				cIndex = getQuotesPosition(temp, 0);
			} else {
				if (flag) {
					// if we are seeking the first quotes - get the last index
					// of it, by substituting the cIndex, then change the flag
					cIndex = getQuotesPosition(temp, cIndex + 1);
					flag = false;
				} else {
					cIndex = getQuotesPosition(temp, cIndex + 1);
					if (cIndex == -1) {
						// if there are no more quotes, again save the last
						// string to the vector
						vector.addElement(temp.trim());
						break;
					} else {
						// if there are more quotes seek for that string's
						// ending
						cIndex = getQuotesPosition(temp, cIndex + 1);
						flag = false;
					}
				}
				if (cIndex == -1) {
					// if there are no more quotes, again save the last string
					// to the vector
					vector.addElement(getParameterWithoutQuotes(temp.trim()));
					break;
				} else {
					// get the next space separator
					sepIndex = temp.indexOf(' ', cIndex);
					if (sepIndex == -1) {
						// if there are no space separators - save the last
						// string to the vector
						vector.addElement(getParameterWithoutQuotes(temp.trim()));
						break;
					} else {
						// get the next quotes position
						cIndex = getQuotesPosition(temp, cIndex + 1);
						if (cIndex > -1) {
							flag = true;
							continue;
						}
						do {// while there are no quotes
							if (sepIndex != -1) { // if there are spaces in the
								// temp string
								String tmpC = temp.substring(0, sepIndex).trim();
								if (tmpC.length() > 0) {
									vector.addElement(getParameterWithoutQuotes(tmpC));
								}
								// cut the part of the string between the space
								// and the quotes
								if (sepIndex < temp.length() - 1) {
									temp = temp.substring(sepIndex + 1);
									sepIndex = temp.indexOf(' ');
								} else {
									temp = "";
									sepIndex = -1;
								}
							}
						} while (sepIndex != -1);
						// save the last string(which is now without quotes)
						if (temp.trim().length() > 0) {
							vector.addElement(getParameterWithoutQuotes(temp.trim()));
						}
						break;
					}
				}
			}
		} while (true);
		// make the string array of the vector and return it
		String[] par = new String[vector.size()];
		vector.copyInto(par);
		return par;
	}

	/**
	 * For parameters like '"/path"' removes the quotes.
	 * 
	 * @param parameter
	 *            the parameter
	 * @return the parameter without quotes
	 */
	private static final String getParameterWithoutQuotes(String parameter) {
		String temp = parameter;
		try {
			int length = temp.length();
			boolean removeLast = false;
			if (length > 0 && temp.charAt(0) == '"') {
				temp = temp.substring(1);
				length--;
				removeLast = true;
			}

			// The closing quote is removed only when an opening quote was, so abc" keeps its
			// quote.
			if (removeLast && length > 0 && temp.charAt(length - 1) == '"') {
				temp = temp.substring(0, length - 1);
			}

			// the double quote symbol is escaped
			int index = temp.indexOf('"');
			// Each \" becomes a plain quote; the scan stops at the first quote that is not
			// escaped, including one at position 0. For "say \"hi\"" the result is say "hi".
			while (index > 0 && temp.charAt(index - 1) == '\\') {
				temp = temp.substring(0, index - 1) + '"'
						+ temp.substring(index + 1);
				index = temp.indexOf('"', index);
			}

		} catch (Exception exc) {
			// On any exception the parameter is returned unchanged.
			temp = parameter;
		}
		return temp;
	}

	/**
	 * This method returns the first unescaped position of a double quote symbol
	 * in a given string.
	 * 
	 * @param text
	 *            The text in witch it is searched double quotes (")
	 * @param beginIndex
	 *            The beginning index of the range to be searched.
	 * 
	 * @return The first unescaped double quote (") symbol.
	 */
	protected static final int getQuotesPosition(String text, int beginIndex) {
		int index = text.indexOf('"', beginIndex);
		// A quote at position 0 has nothing before it and counts as unescaped; quotes preceded by
		// a backslash are skipped, so in a\"b"c a search from 0 returns 4.
		if (index != -1 && index != 0) {
			char ch = text.charAt(index - 1);
			while (ch == '\\') {
				index = text.indexOf('"', index + 1);
				if (index == -1 || index == 0) {
					ch = ' ';
				} else {
					ch = text.charAt(index - 1);
				}
			}
		}
		return index;
	}

	/**
	 * Parse a command typed by the user. It determines among itself the index
	 * of the first symbol that the command starts with, the keyword command,
	 * and the params following the command.
	 * 
	 * @param command
	 *            The command to be parsed.
	 * 
	 * @return String[2] - String[0] - keyword(command begin) String[1] - params
	 *         (trimmed the trailing and ending spaces).
	 */
	protected static final String[] getParsedCommand(String command) {
		// Null or empty input gives a zero-length array, not a two-element one, so callers must
		// check the length before reading either slot. Input of only blanks passes this check and,
		// after trimming, yields ["", ""].
		if (command == null || command.length() == 0)
			return EMPTY_STRING_ARRAY; // no parameters
		command = command.trim();
		String[] commandArray = new String[2];
		// index of the spaces if any
		int index = command.indexOf(' ');
		// index of the tabs if any
		int secondIndex = command.indexOf('\t');
		// The keyword ends at the first space or tab, whichever comes first, and the rest is
		// trimmed: "ls\t-r x" gives ["ls", "-r x"], and a bare "ls" gives ["ls", ""].
		if (index == -1 && secondIndex == -1) {
			// if no tabs and no spaces, return the command keyword and no
			// params
			commandArray[0] = command;
			commandArray[1] = "";
		} else if (index == -1) {
			// if no spaces, the tab index will determine the command begin
			commandArray[0] = command.substring(0, secondIndex);
			commandArray[1] = command.substring(secondIndex).trim();
		} else if (secondIndex == -1) {
			// if no more tabs, the space index will determine the command begin
			commandArray[0] = command.substring(0, index);
			commandArray[1] = command.substring(index).trim();
		} else {
			// determine which is nearer to the command beginning
			// int the input string and return the param according to it
			int currentIndex = (index > secondIndex ? secondIndex : index);
			commandArray[0] = command.substring(0, currentIndex).trim();
			commandArray[1] = command.substring(currentIndex).trim();
		}
		return commandArray;
	}
}
