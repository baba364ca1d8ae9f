package com.zalnoren.util.beans;

/**
 * Exception that is thrown when the information about a bean property is
 * invalid due to various reasons.
 */
public  class BeanException extends Exception {
	/**
	 * The bean class from the class information for which the property was
	 * invalid.
	 * @serial
	 */
	private Class beanClass;
	/**
	 * The name of the invalid property.
	 * @serial
	 */
	private String property;
/**
 * Constructs a BeanException.
 * @param beanClass the bean class from the class information for which the
 * property was invalid.
 * @param property the name of the invalid property.
 * @param message a detailed message.
 */
	public BeanException(Class beanClass, String property, String message) {
		super(message);
		this.beanClass = beanClass;
		this.property = property;
	}
/**
 * Returns the bean class for which the property was invalid.
 */
	public Class getBeanClass() {
		return beanClass;
	}
/**
 * Returns the name of the bean's property which was invalid.
 */
	public String getProperty() {
		return property;
	}
/**
 * Returns the detailed message that was passed to the constructor of
 * the exception, followed by the bean class and the property name.
 */
	public String getMessage() {
		String msg = super.getMessage();
		if (msg == null)
			msg = "";
		msg += " Class=" + beanClass + ", property=" + property;
		return msg;
	}
}
