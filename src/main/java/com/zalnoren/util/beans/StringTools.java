package com.zalnoren.util.beans;

/**
 * String helpers of the bean introspection.
 */
public class StringTools
{
   /**
    * Turns the name part of an accessor into a property name by the
    * JavaBeans rule: the first letter becomes lower case, unless the first
    * two letters are both upper case ("URL" stays "URL").
    */
   public static String decapitalize(String name)
   {
      if (name == null || name.length() == 0)
      {
         return name;
      }
      if (name.length() > 1 && Character.isUpperCase(name.charAt(1))
          && Character.isUpperCase(name.charAt(0)))
      {
         return name;
      }
      char[] chars = name.toCharArray();
      chars[0] = Character.toLowerCase(chars[0]);
      return new String(chars);
   }
}
