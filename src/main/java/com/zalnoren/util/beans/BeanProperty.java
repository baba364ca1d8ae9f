package com.zalnoren.util.beans;

import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Method;

/**
 * This class represents the description of a bean property. The bean
 * property is represented as a name, which uniquely identifies the property
 * within the bean class and the name of the Java language type. Other parts of
 * this description are the read-access and write-access methods. Different 
 * states of accessibility can be detected, depending on their presence or 
 * absence. A public write method and a public read method indicates read/write 
 * bean property. If either the read or write method is not available, then 
 * only write or read access is allowed, respectively. And the last reachable 
 * state is no accessibility for this proerty if both the read and write 
 * methods for this property are not available.
 */
public class BeanProperty {

    /**
     * The name of the bean's property.
     */
    private String name;

    /**
     * The corresponding type of the property.
     */
    private Class propertyType;

    /**
     * The class' <B>get</B> method for the property.
     */
    private Method readMethod;

    /**
     * The class' <B>set</B> method for the property.
     */
    private Method writeMethod;

    /**
     * Class constructor.
     * Constructs an BeanProperty with the specified name, read method, and 
     * write method.
     *
     * @param name the name of the bean's property.
     * @param readMethod the bean's <b>get</b> method for the property.
     * @param writeMethod the bean's <b>set</b> method for the property.
     * @exception BeanException if the read or the write method 
     *                          does not comply with the specification for 
     *                          the corresponding property type.
     */
    BeanProperty(String name, Method readMethod, Method writeMethod)
            throws BeanException {
        this.name = name;
        this.readMethod = readMethod;
        this.writeMethod = writeMethod;
        propertyType = findPropertyType(readMethod, writeMethod);
    }

    /**
     * Gets the name of the property.
     *
     * @return the name of the bean's property.
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the type of the property.
     *
     * @return the type of the property.
     */
    public final Class getPropertyType() {
        return propertyType;
    }

    /**
     * Gets the read method of the property.
     *
     * @return the read method of the property.
     */
    public final Method getReadMethod() {
        return readMethod;
    }

    /**
     * Gets the write method of the property.
     *
     * @return the write method of the property.
     */
    public final Method getWriteMethod() {
        return writeMethod;
    }

    /**
     * Merges together two bean properties. If there is any write or read method
     * that is set to <code>null</code>, its value remains unchanged.
     *
     * @param y the new BeanProperty to merge with the current.
     * @exception BeanException if there is a type mismatch between the read 
     *                          and write methods.
     */
    void merge(BeanProperty y) throws BeanException {
        // Copy the name
        name = y.name;

        // The read method has to be set only
        // "if (readMethod is not 'is' or
        //     y.readMethod is not 'get' or
        //     the current and new methods are declared in different classes)"
        Method yr = y.readMethod;
        if (yr != null) {
            if (readMethod == null ||
                    readMethod.getDeclaringClass() != yr.getDeclaringClass() ||
                    readMethod.getReturnType() != Boolean.TYPE ||
                    yr.getReturnType() != Boolean.TYPE ||
                    readMethod.getName().indexOf("is") != 0 ||
                    yr.getName().indexOf("get") != 0) {
                readMethod = yr;
            }
        }
        if (y.writeMethod != null) {
            // if there is any write method
            writeMethod = y.writeMethod;
        }

        propertyType =
                findPropertyType(readMethod, writeMethod);
    }

    /**
     * Finds the type of the property that is associated with the specified
     * read and write methods.
     *
     * @param readMethod the read method of the property.
     * @param writeMethod the write method of the property.
     * @exception BeanException if there is a type mismatch between the read 
     *                          and the write methods.
     */
    private final Class findPropertyType
            (Method readMethod,
             Method writeMethod) throws BeanException {
        Class propertyType = null;
        if (readMethod != null) {
            if (readMethod.getParameterTypes().length != 0) {
                throw new BeanException
                        (readMethod.getDeclaringClass(),
                         name,
                         NLS.fmt("Read method has incorrect argument count: {0}",
                         Integer.toString(readMethod.getParameterTypes().length)));
            }
            propertyType = readMethod.getReturnType();
            if (propertyType == Void.TYPE) {
                throw new BeanException
                        (readMethod.getDeclaringClass(), name,
                         "Read method returns void");
            }
        }
        if (writeMethod != null) {
            Class [] params = writeMethod.getParameterTypes();
            if (params.length != 1) {
                throw new BeanException
                        (writeMethod.getDeclaringClass(),
                         name,
                         NLS.fmt("Write method has incorrect argument count: {0}",
                         Integer.toString(params.length)));
            }
            if (propertyType != null && propertyType != params[0]) {
                throw new BeanException
                        (writeMethod.getDeclaringClass(),
                         name, "Type mismatch between read and write methods");
            }
            propertyType = params[0];
        }
        return propertyType;
    }  //end findPropertyType

    /**
     * Returns a string representation of the BeanProperty.
     * @return a string representation of this BeanProperty.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("BeanProperty: name=");
        sb.append(name);
        sb.append(", propertyType=");
        sb.append(propertyType == null ? null : propertyType.getName());
        sb.append(", readMethod=");
        sb.append(readMethod);
        sb.append(", writeMethod=");
        sb.append(writeMethod);
        return sb.toString();
    }
}
