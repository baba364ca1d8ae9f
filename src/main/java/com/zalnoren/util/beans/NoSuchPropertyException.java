package com.zalnoren.util.beans;

/**
 * This exception is thrown when no bean property is found for a given name.
 */
public class NoSuchPropertyException extends BeanException
{
   /**
    * Constructs a NoSuchPropertyException.
    * @param beanClass the bean class from the property information.
    * @param property the name of the non-existing property.
    */
   public NoSuchPropertyException(Class beanClass, String property)
   {
      super(beanClass, property, null);
   }
}
