/*
 * Fills patterns for the utilities' messages: the three public fmt overloads wrap their arguments
 * in an array for the private fmt. That method copies the pattern piece by piece and swaps each
 * valid placeholder for its argument.
 */
package com.zalnoren.util.propertiesfile;

/**
 * Formats the messages of the utilities: each {0}, {1} and {2} in a
 * pattern is replaced by the corresponding argument.
 */
public class NLS {

  public static String fmt(String pattern, Object arg0) {
    return fmt(pattern, new Object[] {arg0});
  }

  public static String fmt(String pattern, Object arg0, Object arg1) {
    return fmt(pattern, new Object[] {arg0, arg1});
  }

  public static String fmt(String pattern, Object arg0, Object arg1, Object arg2) {
    return fmt(pattern, new Object[] {arg0, arg1, arg2});
  }

  private static String fmt(String pattern, Object[] args) {
    StringBuffer result = new StringBuffer(pattern.length() + 32);
    int pos = 0;
    int index;
    while ((index = pattern.indexOf('{', pos)) != -1) {
      int end = pattern.indexOf('}', index);
      // Only a single digit between the braces counts, so "{1}" gives 1, while "{12}" or an
      // unclosed brace gives -1.
      int arg = end == index + 2 ? pattern.charAt(index + 1) - '0' : -1;
      // A brace that is not a usable placeholder is copied as text, so "{5}" with two arguments
      // stays as written.
      if (arg < 0 || arg >= args.length) {
        result.append(pattern.substring(pos, index + 1));
        pos = index + 1;
        continue;
      }
      result.append(pattern.substring(pos, index));
      result.append(args[arg]);
      pos = end + 1;
    }
    result.append(pattern.substring(pos));
    return result.toString();
  }
}
