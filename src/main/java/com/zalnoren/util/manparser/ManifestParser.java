package com.zalnoren.util.manparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleException;

/**
 * Parser for headers in OSGi Manifest Files.
 * 
 */
public class ManifestParser {  
	/*= Work rules
	- Entries in manifest are single valued
	- First line in an entry must contain the header name
	- Header separator in manifest is the 2 sequent characters ': '
	- Header name must not contain invalid characters: ^0-9a-zA-Z-_
	- Lines 2 through N are appended to line 1
	- A blank line ends the current entry.
	*/
	
	/** Length of a line in the Manifest file should not exceed 72 bytes. */
	private static final int MAX_LINE_SIZE = 72;
	
	/** The strict parsing is used by default. */
	private static final boolean STRICT_PARSING = true;
	
	/**
	 * Main method of the <tt>ManifestParser</tt> class.<br>
	 * Parses the value of a manifest header; the key and the value of the header
	 * should already be separated in the provide input. This method 
	 * trims the names of the clauses and supposes that 
	 * only ',' can separate the clauses of a header.     
	 * 
	 * @param value value of the manifest header without the leading key name and 
	 * the separator between the key and the value; 
	 * the separator must be ": "(colon + space)
	 * @param headerName the name of the header; example: 'Bundle-SymbolicName' 
	 * @param strict tells how to handle clauses whose first token is not a name, 
	 * for example when the first token contains '='; eg: mypackage=true;myop=false,...<br>
	 * <tt>true</tt> - throw <tt>BundleException</tt><br>
	 * <tt>false</tt> - set clause's name to "" and treat the token as a parameter
	 * 
	 * @return a representation of the input manifest value
	 * @throws BundleException if errors found during parsing the input value
	 */
	public static ManifestHeader parseValue(String value, String headerName, boolean strict) 
			throws BundleException {
		
		// split the value to package names and properties
		List token = splitter(value, ',');
		
		List clauses = new ArrayList(2);
		List paramKeys = new ArrayList(2);
		List paramValues = new ArrayList(2);
		List dirKeys = new ArrayList(2);
		List dirValues = new ArrayList(2); 
		
		// For each part: clause
		for (int i = 0; i < token.size(); i++) {
			paramKeys.clear();
			paramValues.clear();
			dirKeys.clear();
			dirValues.clear();
			
			// get all properties
			List inner = splitter((String)token.get(i), ';');
			String clauseName = null;
			
			// The first ';' segment is the clause name; later segments without '=' become
			// parameters with a null value.
			for (int j = 0; j < inner.size(); j++) {
				boolean isDirective = false;
				
				String param = (String)inner.get(j);
				List in3 = splitter(param, '=');
					
				// The first element of the "inner" array is always the name of the clause
				if (j == 0) {	
					// check if everything is right
					if (in3.size() <= 1) {	// no property after 'packagename;'??
						// An empty first segment also lands here, since splitting "" gives an
						// empty list, and the name becomes "".
						clauseName = param.trim();	// simpliest and @fastest case: 'packagename'
						continue;
					}
	
					// packagename contains property (e.g. 'mypackage=true') - 
					// parsing mode dependant
					if (strict) {
						throw new BundleException("Clause must start with a name");
					}
					
					// In tolerant mode "mypackage=true;x=y" gets the name "" and the first segment
					// falls through to be stored as the parameter mypackage=true.
					clauseName = "";
				}
					
				String key = (String)in3.get(0);
				String val = null;
			
				// cheks if a directive
				if(key.endsWith(":")) {
					isDirective = true;
					key = key.substring(0, key.length()-1);
				}
				
				// Only the text between the first and second '=' is kept as the value, so "a=b=c"
				// yields a=b.
				if (in3.size() > 1) {
					val = (String)in3.get(1);
				}
				
				if(isDirective) {
					dirKeys.add(key.trim());
					dirValues.add(val != null ? val.trim() : null);
				} else {
					paramKeys.add(key.trim());
					paramValues.add(val != null ? val.trim() : null);
				}
			}
			
			// The clause keeps its raw text with every double quote removed.
			clauses.add(new ManifestClause(clauseName, paramKeys, paramValues, dirKeys, dirValues, remQuotes(((String)token.get(i)).trim())));
		}
		
		return new ManifestHeader(clauses, headerName, remQuotes(value.trim()));
	}
	
	private static String remQuotes(String target) {
		StringBuffer result = new StringBuffer();
	
		for(int i = 0; i < target.length(); i++){
			if(target.charAt(i) != '"') {
				result.append(target.charAt(i));
			}
		}
		
		return result.toString();
	}
	
	private static boolean isAlphanum(char input) {
		return (input >= '0' && input <= '9') ||
			(input >= 'A' && input <= 'Z') || 
			(input >= 'a' && input <= 'z') ;
	}
	
	private static boolean isHeaderchar(char input) {
		return isAlphanum(input) ||
			input == '_' ||
			input == '-';
	}
	
	/**
	 * Check a string to see if it is a valid manifest header name.
	 * A manifest header name may contain alphanumerics, '_', '-'; 
	 * must start with an alphanumeric character.
	 * @param key the string to check
	 * @return <tt>true</tt> if the string is a valid manifest header name
	 * <tt>false</tt> if the string is not a valid manifest header name or
	 * <tt>key</tt> is <tt>null</tt>
	 */	
	public static boolean isValidKey(String key) {
		// Null and empty names are rejected here, before charAt(0) is reached.
		if (key == null || key.length() == 0) return false;
		
		if (!isAlphanum(key.charAt(0))) return false;
			
		for (int i = 1; i < key.length(); i++)
			if (!isHeaderchar(key.charAt(i))) return false;
			
		return true;
	}
	
	/** Splits on <tt>sep</tt>; ',' and ';' inside quotes are kept, and the quotes too until the split on '='. */
	private static List/*String*/ splitter(String target, char sep){
		boolean escape = false;
		ArrayList/*String*/ parts = new ArrayList();
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < target.length(); i++) {
			char ch = target.charAt(i);
			if(ch == '"') {
				escape = !escape;
				// Quotes survive the ',' and ';' splits and are dropped only in the final '='
				// split, where a quoted '=' stays in the value.
				if (sep != '=') {
					buffer.append(ch);
				}
			} else if ((ch == ',' || ch == ';') && escape) {
				buffer.append(ch);
			} else if (ch == sep && !escape) {
				parts.add(buffer.toString());
				buffer = new StringBuffer();
			} else {
				buffer.append(ch);
			}
		}
		
		if(buffer.length() > 0) {
			parts.add(buffer.toString());
		}
		
		return parts;
	}
	
	/**
	 * Parses a manifest file from the provided source using the strict parsing mode.
	 * 
	 * @param pathLoc path to the source manifest file
	 * @return Map each entry of which contains a key - name of the header found and corresponding 
	 * value - object of the class {@link ManifestHeader}
	 * @throws bundleException if parsing fails
	 * @throws IOException when problems on opening, reading or closing the file were encountered
	 */
	public static Map parseManifestFile(String pathLoc)
	throws java.io.IOException,BundleException {
		return parseManifestFile(new File(pathLoc), STRICT_PARSING);
	}

	/**
	 * Parses a manifest file from the provided source.
	 * 
	 * @param pathLoc path to the source manifest file
	 * @param strict parsing mode: <tt>true</tt> strict mode, <tt>false</tt> - tolerant mode
	 * @return Map each entry of which contains a key - name of the header found and corresponding 
	 * value - object of the class {@link ManifestHeader}
	 * @throws bundleException if parsing fails
	 * @throws IOException when problems on opening, reading or closing the file were encountered
	 */
	public static Map parseManifestFile(String pathLoc, boolean strict)
	throws java.io.IOException,BundleException {
		return parseManifestFile(new File(pathLoc), strict);
	}
	
	/**
	 * Parses a manifest file from the provided source using the strict parsing mode.
	 * 
	 * @param manifest source manifest file
	 * @return Map each entry of which contains a key - name of the header found and corresponding 
	 * value - object of the class {@link ManifestHeader}
	 * @throws bundleException if parsing fails
	 * @throws IOException when problems on opening, reading or closing the file were encountered
	 */
	public static Map parseManifestFile(File manifest)
	throws java.io.IOException,BundleException {
		InputStream in = new FileInputStream(manifest);
		try {
			return parseManifestFile(in, STRICT_PARSING);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Parses a manifest file from the provided source.
	 * 
	 * @param manifest source manifest file
	 * @param strict parsing mode: <tt>true</tt> strict mode, <tt>false</tt> - tolerant mode
	 * @return Map each entry of which contains a key - name of the header found and corresponding 
	 * value - object of the class {@link ManifestHeader}
	 * @throws bundleException if parsing fails
	 * @throws IOException when problems on opening, reading or closing the file were encountered
	 */
	public static Map parseManifestFile(File manifest, boolean strict)
	throws java.io.IOException,BundleException {
		InputStream in = new FileInputStream(manifest);
		try {
			return parseManifestFile(in, strict);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Parses a manifest file from the provided source using the strict parsing mode.
	 * 
	 * @param in stream used as a source of bytes for the manifest
	 * @return Map each entry of which contains a key - name of the header found and corresponding 
	 * value - object of the @see ManifestHeader class
	 * @throws bundleException if parsing fails
	 * @throws IOException when problems occur during reading from the stream
	 */
	public static Map parseManifestFile(InputStream in)
	throws java.io.IOException, BundleException {
		return parseManifestFile(in, STRICT_PARSING);
	}
	
	/**
	 * Parses a manifest file from the provided source.
	 * 
	 * @param in stream used as a source of bytes for the manifest
	 * @param strict parsing mode: <tt>true</tt> strict mode, <tt>false</tt> - tolerant mode
	 * @return Map each entry of which contains a key - name of the header found and corresponding 
	 * value - object of the <tt>ManifestHeader</tt> class
	 * @throws bundleException if parsing fails
	 * @throws IOException when problems occur during reading from the stream
	 */
	public static Map parseManifestFile(InputStream in, boolean strict)
	throws java.io.IOException, BundleException {
		// reads a Manifest
		BufferedReader reader = null;
		try {
			// Falls back to the platform charset if UTF8 is unavailable; this overload leaves the
			// stream open, while the File overloads close it.
			reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
		} catch(UnsupportedEncodingException exc) {
			reader = new BufferedReader(new InputStreamReader(in));
		}
		
		Map headers = new HashMap(8);
		String line;
		String key = null;
		StringBuffer value = new StringBuffer();
		// True while a header has been read but not yet stored; it stops a blank line and the next
		// header from storing the same entry twice.
		boolean newData = false;
		
		while ((line = reader.readLine()) != null) {
			
			if (line.length() == 0) {// if two entries are separated by \n\n
				if (key != null && newData) {
					newData = false;
					
					// Header names are compared case-sensitively; a repeated name fails the whole
					// parse.
					if(headers.containsKey(key)) {
						throw new BundleException("Duplicate key: " + key);
					}

					headers.put(key, parseValue(value.toString(), key, strict));
				}
				
				continue;
			}
			
			// The limit is counted in bytes of the platform charset and applies only in strict
			// mode.
			if(strict && line.getBytes().length > MAX_LINE_SIZE) {
				throw new BundleException(
						"Too long line in the manifest - " + line.length() + " bytes");
			}
			
			// A continuation line drops its single leading space and is joined with no separator:
			// "a,b" then " ,c" gives "a,b,c".
			if(line.charAt(0) == ' ') {
				// After a blank line newData is false, so a continuation line there throws.
				if(!newData) {
					// a continuation line is not allowed without a preceding header
					throw new BundleException("A Section should start with a header name");
				}
				
				value.append(line.substring(1)); // append key value
				
				continue;
			}
			
			// A new header line ends the previous entry and stores it.
			if (key != null && newData) {
				newData = false;
				
				if(headers.containsKey(key)) {
					throw new BundleException("Duplicate key: " + key);
				}
					
				headers.put(key, parseValue(value.toString(), key, strict));
			}
			
			int posSep = line.indexOf(':');		
			if(posSep == -1) {
				throw new BundleException("Too long header - " + line.length() + " symbols");
			}
			
			// The key runs to the first ':', which must be followed by a space, so "Foo:bar" and a
			// bare "Foo:" are both rejected.
			if (line.length() < posSep+2 || line.charAt(posSep+1) != ' ' ) {
				throw new BundleException(
					"There must be space separator between header and value " + 
					line + ", len = " + line.length());
			}
			
			key = line.substring(0, posSep);
			if(!isValidKey(key)) {
				throw new BundleException(
					"Header name " + key + " contains invalid characters");
			}

			value = new StringBuffer(line.substring(posSep+2)); // start key value	
			newData = true;
		}
		
		// store the last entry
		if (key != null && newData) {
			newData = false;
			
			if(headers.containsKey(key)) {
				throw new BundleException("Duplicate key: " + key);
			}
				
			headers.put(key, parseValue(value.toString(), key, strict));
		}
				
		return headers;
	}
}
