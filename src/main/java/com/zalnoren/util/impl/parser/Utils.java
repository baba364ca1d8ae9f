package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;

public class Utils 
{
  /* gets the name of this bundle */
  static final String getBundleName(Bundle b)
  {
    String name = (String) b.getHeaders().get(Constants.BUNDLE_NAME);
    if (name == null) name = b.getLocation();
    return name;
  }

  /* gets symbolic bundle name of this bundle */
  static final String getSymbolicBundleName(Bundle b)
  {
    String name = b.getSymbolicName(),
           vers = (String)b.getHeaders().
                  get(Constants.BUNDLE_VERSION);
    
    // Yields "name, version", either part alone, or "" when both are missing.
    return (name == null ? (vers == null ? "" : vers) :
    (vers == null ? name : (name + ", " + vers)));
  }

  /* puts the bundles in string representation 
   * the format is: #id name, where name is the symbolic name,
   * the bundle name or the jar name */
  static final String toString(Bundle b) 
  {
    // Falls back from the symbolic name to Bundle-Name to the jar name, for example "#3
    // my.bundle".
    String ret = b.getSymbolicName();
    if (null == ret || ret.length() == 0)
      ret = (String)b.getHeaders().get(Constants.BUNDLE_NAME);     
    if (null == ret || ret.length() == 0)
      ret = getBundleJarName(b.getLocation());
    return "#" + b.getBundleId() + " " + ret;
  }

  /* Get jar name from bundle location string. */
  static final String getBundleJarName(String jarName)
  {
    /* all '/' at the end of this bundle location string and them '\\' 
     * are removed upto the last '/' is reached.
     * all preceding strings to the last '/' instance are removed and
     * so shall get the jar name and its extension     */
    int iNameStart = 0,
        iPos,
        iNameEnd,
        iLocationLen = jarName.length();

    // jarName must be non-empty. Only one trailing '/' is removed here; the loop below strips the
    // rest.
    if (jarName.charAt(iLocationLen-1) == '/')
      iLocationLen--;
    jarName = jarName.substring(0, iLocationLen); // remove the trailing '/'
    jarName = jarName.replace('\\', '/');
    
    // all strings before the last ':' are removed.
    iLocationLen = jarName.length();
    iNameStart = 0;
    iPos = 0;
    do{        
      // Start just after the last ':'. For example, "lib:foo.zip" yields "foo" when no '/'
      // follows.
      if ((iNameEnd = jarName.indexOf(':', iPos)) != -1) {
      iNameStart = iNameEnd + 1; 
      iPos = iNameStart;
      }      
    }while(iNameEnd != -1);

    while(jarName.charAt(iLocationLen-1) == '/')
      iLocationLen--;

    // Scans the whole string, so any '/' after position 0 overrides the ':' start. Example:
    // "file:/c:\dir\my.bundle.JAR/" gives start 13 and the result "my.bundle".
    iNameEnd = jarName.substring(0, iLocationLen).lastIndexOf('/');
    if (iNameEnd > 0)
      iNameStart = iNameEnd + 1;

    // remove .jar, .zip and .jxe
    String jarNameL = jarName.toLowerCase();

    // The match is case-insensitive and takes the first one at or after the name start, so
    // "a.jar.bak" yields "a".
    iNameEnd = jarNameL.indexOf(".jar", iNameStart);
    if (iNameEnd < 0)
      iNameEnd = jarNameL.indexOf(".zip", iNameStart);
    if (iNameEnd < 0)
      iNameEnd = jarNameL.indexOf(".jxe", iNameStart);

    if (iNameEnd < 0)
      iNameEnd = iLocationLen;

    return jarName.substring(iNameStart, iNameEnd);
  }
   
  /* compares two string by base alphabet. */
  static final int compare(String s1, String s2, boolean ignore)
  {
    // With ignore set, both strings are lowercased before comparing.
    return ignore ? s1.toLowerCase().compareTo(s2.toLowerCase()) 
                  : s1.compareTo(s2);
  }

  /* checks if this bundle is fragment */
  static final String isFragment(Bundle b) 
  {
    // The empty locale requests the raw, unlocalized headers. Returns the Fragment-Host value, or
    // null for a non-fragment.
    Dictionary headers = b.getHeaders("");
    return (String)headers.get("Fragment-Host");
  }

  /* print header's attributes and its values */
  static final void print(Dictionary headers, PrintStream stream)
  {
    Enumeration keys = headers.keys();
    String temp = null, value, nextElement = null;
    int spaces = 0, off = 0;
    StringTokenizer tokens;
    stream.print("Attribute");
    PCommandsUtils.printChars(stream, ' ', 10, false);
    stream.println("Value");
    PCommandsUtils.printChars(stream, '-', 39, true);
    
    boolean isImportPackage = false;
    while(keys.hasMoreElements()) {
      temp = (String)keys.nextElement();
      value = (String)headers.get(temp);
      if (temp != null) {
        tokens = new StringTokenizer(value, ",");
        stream.print(temp);
        // An empty value prints the attribute name alone.
        if(tokens.countTokens() == 0) {
          stream.println();
          continue;
        }
        nextElement = null;
        isImportPackage = temp.equals(Constants.IMPORT_PACKAGE);
        spaces = temp.length();
        while(tokens.hasMoreElements()) {
          // The first value shares a line with the attribute name, so its padding counts that
          // name. Later values pass 0.
          off = PCommandsUtils.printSpaces(stream, 20, spaces);
          spaces = 0;
          nextElement = tokens.nextToken().trim();
          // Import-Package version ranges such as "[1.0,2.0)" contain a comma, so a token holding
          // '(' or '[' is rejoined with the following token. Only one further token is joined.
          if(isImportPackage && 
             (tokens.hasMoreElements() && 
             (nextElement.indexOf('(') > -1 || 
             nextElement.indexOf('[') > -1))) {
            nextElement = nextElement + ", " +
            tokens.nextToken().trim();
          }
          PCommandsUtils.fillColumn(stream, 20, nextElement, off);
        }
      }
    }
  }

  // Returns true if a command with the name: {name} is 
  // present among the array of commands.
  static final boolean hasCommand(CommandInfo[] array, String name) {
    CommandInfo info;
    String[] names;
    for(int i = 0; array != null && i < array.length; i++) {
      if(array[i] != null) {        
        info = array[i];
        names = info.getNames();
        for(int j = 0; names != null && 
                       j < names.length; j++) {
          if(names[j] != null && names[j].equals(name)) 
             return true;          
        } // for(int j = 0; ...)
      } // if(array[i] != null)
    }// for(int i = 0; ")
   return false;
  }
  //###########################################################################
  //########################### Find method ###################################
  //###########################################################################
  
  /** 
   * Determines if this string should match the given string pattern. 
   * @param pattern the string pattern including the character '*' 
   * that matches zero or more characters 
   * @return true if the strings matches, false otherwise
   */
  public static final boolean matches(String what, String pattern) {
    int iPosP = 0;
    int iLenP = pattern.length();
    int iLenT = what.length();

    for (int i = 0; i < iLenT; i++) {
      if (iPosP >= iLenP)
        return false;

      int patternChar = pattern.charAt(iPosP);
      int thisChar = what.charAt(i);

      switch (patternChar) {
        case '*':
          // A trailing '*' matches whatever text is left.
          if (iPosP >= iLenP - 1) {
            return true;
          }

          // Tries every remaining suffix of the text against the rest of the pattern. Matching is
          // case-sensitive.
          for (int j = i; j < iLenT; j++) {
            if (matches(what.substring(j), pattern.substring(iPosP + 1))) {
              return true;
            }
          }
          return false;

        default:
          if (thisChar != patternChar) {
            return false;
          }
          iPosP++;
      }
    }

    // Once the text is used up, any pattern left must be all '*'. So "AB" matches "AB**" but not
    // "AB*C".
    for (; iPosP < iLenP; iPosP++) {
      if (pattern.charAt(iPosP) != '*')
        break;
    }

    return iPosP == iLenP;
  }  
  
  /** 
   * Finds the bundles with specified location string 
   * @param patterns locations of the bundles or parts of them 
   * @return and array of needed bundles or null if it failed.
   */
  public static final Bundle[] getBundles(String[] patterns, BundleContext ctx) {
    ArrayList list = null;
    Bundle[] temp = null;
    
    for (int i = 0; patterns != null && i < patterns.length; i++) {
      if (patterns[i] != null) {
        temp = getBundles(patterns[i], ctx);
        if (null != temp) {
          if (null == list) {
            list = new ArrayList();
          }
        
          // Results are concatenated in pattern order, so a bundle matched by two patterns appears
          // twice.
          list.addAll(Arrays.asList(temp));
        } // if (null != temp)
      } // if (null != patterns[i])
    } // for (int i = 0; ...)

    // Returns null when no pattern found anything.
    return (null == list) 
           ? null 
           : (Bundle[])list.toArray(new Bundle[list.size()]);
  }

  /* gets the bundles by location string. */
  public static final Bundle[] getBundles(String pattern, BundleContext ctx) {
    // bundle id
    try {
      // Tries run in this order: numeric id, then a "from-to" range, then a filter, then a text
      // match. A plain number ends the search even when no bundle has that id. "-5" parses as an
      // id, so it never reaches the range branch.
      long longId = Long.parseLong(pattern);
      Bundle tempBundle = ctx.getBundle(longId);
      return (null == tempBundle) ? null : new Bundle[]{ tempBundle };
    }catch(Throwable ex) {
      // all subsesquent attempts to parse the argument as id will fail.
    }

    // range - 
    int dash = pattern.indexOf('-');
    if (-1 != dash) {
      long longIdFrom = -1,
            longIdTo = -1;
      try {
        longIdFrom = Long.parseLong(pattern.substring(0, dash).trim());
        longIdTo = Long.parseLong(pattern.substring(dash + 1).trim());
      
        // A reversed range such as "5-3" yields null.
        if (longIdFrom > longIdTo) {
          return null;
        }
      
        ArrayList list = null; 
        Bundle temp = null;

        // The range is inclusive: "3-5" asks for ids 3, 4 and 5 and skips absent ones.
        for (long i = longIdFrom; i <= longIdTo; i++) {
          temp = ctx.getBundle(i);
          if (null != temp) {
            if (null == list) {
              list = new ArrayList();
            }

            list.add(temp);
          }
        }

        return (null == list) 
               ? null 
               : (Bundle[])list.toArray(new Bundle[list.size()]);
      } catch (Throwable ex) {
        // the argument could not be represented as two ids
      }
    }

    // pattern or part of the symbolic bundle name - 
    // all that match this string
    Filter filter = null;
    try {
      // Only text containing '(' is parsed as a filter. A filter that fails to parse falls back to
      // text matching.
      if (-1 != pattern.indexOf('(')) {
        filter = ctx.createFilter(pattern);
      }      
    } catch (Throwable ex) {
      // not a filter
    }

    ArrayList list = null;
    
    Bundle[] temp = ctx.getBundles();
    
    for (int i = 0; temp != null && i < temp.length; i++) {
      boolean addCriteria = false;
      
      if (null != filter) {
        // Filters match against the bundle headers, not the location.
        addCriteria = filter.match(temp[i].getHeaders());
      } else {
        // Matches a substring of the location, or a wildcard match on the whole location or
        // symbolic name.
        addCriteria = 
        (temp[i].getLocation().indexOf(pattern) != -1) ||
        (matches(temp[i].getLocation(), pattern)) ||
        ((temp[i].getSymbolicName() != null) &&
        (matches(temp[i].getSymbolicName(), pattern)));
      }
      
      if (addCriteria) {
        if (null == list) {
          list = new ArrayList(temp.length);
        }
        
        list.add(temp[i]);
      }
    } //for  
    
    // Returns null, never an empty array, when nothing matches.
    return (null == list) 
           ? null 
           : (Bundle[])list.toArray(new Bundle[list.size()]);
  } // public static final Bundle[] getBundles(String pattern, BundleContext ctx)
  
  public static void main(String[] args) throws Exception {
    boolean result = matches("ABCD", "AB*");
  System.out.println("Utils.main(): result = " + result);
  
  result = matches("ABCCCCDE", "AB*DE");
  System.out.println("Utils.main(): result = " + result);
  
  result = matches("AABCD", "*BCD");
  System.out.println("Utils.main(): result = " + result);
  
  result = matches("AABCDEFGZ", "*BCD*");
  System.out.println("Utils.main(): result = " + result);
  
  result = matches("AABC", "*BCD");
  System.out.println("Utils.main(): result = " + result);

  }  
}
