package com.zalnoren.util.beans;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/*
 * A helper class related to Java Beans.
 */
public class Introspector
{

    private static final char NESTED_PROPERTY_DELIM = '.';

    private static final char INDEXED_PROPERTY_DELIM_START = '[';

    private static final char INDEXED_PROPERTY_DELIM_END = ']';

    /**
     * Reusable one-slot argument arrays for a single-argument setter or an indexed getter. Every
     * array taken must be released after the call.
     */
    private static final ObjectPool objectArray1Pool = new ObjectPool(new ObjectArrayCreator(1), 2, 10);

    /**
     * Two-slot arrays for an indexed setter, holding the index and then the value.
     */
    private static final ObjectPool objectArray2Pool = new ObjectPool(new ObjectArrayCreator(2), 2, 10);

    private static final Introspector singleton = new Introspector();

    private static Class BIG_INTEGER_CLASS;

    private static Class BIG_DECIMAL_CLASS;

    private static Constructor BIG_INTEGER_CONSTRUCTOR;

    private static Constructor BIG_DECIMAL_CONSTRUCTOR;

    /**
     * BigInteger and BigDecimal are loaded by name. Any failure leaves all four fields null, and
     * convert then skips those targets.
     */
    static
    {
        try
        {
            final Class[] parameterTypes1 = new Class[] { String.class };
            BIG_INTEGER_CLASS = Class.forName( "java.math.BigInteger");
            BIG_DECIMAL_CLASS = Class.forName( "java.math.BigDecimal");
            BIG_INTEGER_CONSTRUCTOR = BIG_INTEGER_CLASS.getConstructor( parameterTypes1);
            BIG_DECIMAL_CONSTRUCTOR = BIG_DECIMAL_CLASS.getConstructor( parameterTypes1);
        }
        catch( final Throwable e)
        {
            // Both classes and both constructors are cleared together, so no target is left with a
            // class but no constructor.
            BIG_INTEGER_CLASS = BIG_DECIMAL_CLASS = null;
            BIG_INTEGER_CONSTRUCTOR = BIG_DECIMAL_CONSTRUCTOR = null;
            UtilActivator.log.error( "BIG INTEGER IS NOT AVAILABLE", e);
        }
    }

    private Introspector()
    {
    }

    public static Introspector getInstance()
    {
        return singleton;
    }

    /*
     * Convenience method that sets value of the specified property. If the property in question is
     * indexed the overloaded indexed property setter is used. Otherwise the ordinary single
     * property set method is used.
     * 
     * @param name the name of the property
     * 
     * @param value the value to be set
     * 
     * @param bean the bean in which the property value is set.
     * 
     * @throws IllegalArgumentException
     * 
     * @throws IllegalAccessException
     * 
     * @throws InvocationTargetException
     * 
     * @throws BeanException in cases when the property could not be set.
     */
    public void setProperty( final String name, final Object value, final Object bean)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            BeanException
    {
        // A null name or bean is a silent no-op.
        if( ( name != null ) && ( bean != null ) )
        {
            final Class beanClass = bean.getClass();
            BeanProperty beanProperty = null;
            BeanProperty indexedBeanProperty = null;
            // Nesting is checked before indexing, so "a[1].b" splits at the dot first: the top key
            // "a[1]" is resolved through the indexed path, then "b" is set on the result.
            if( isNested( name) )
            {
                final String topKey = getTopKey( name);
                final Object topKeyObject = getProperty( topKey, bean);
                // A null intermediate bean ends the call without setting anything and without an
                // exception.
                if( topKeyObject != null)
                {
                    final String remainderKey = getRemainderKey( name);
                    setProperty( remainderKey, value, topKeyObject);
                }
            }
            else if( isIndexed( name) )
            {
                int index = getIndex( name);
                final String topKey = getIndexTopKey( name);
                indexedBeanProperty = BeanUtils.getIndexedBeanProperty( topKey, beanClass);
                if( ( indexedBeanProperty != null)
                        && ( ((IndexedBeanProperty)indexedBeanProperty).getIndexedWriteMethod() != null) )
                {
                    final Class componentType = ((IndexedBeanProperty)indexedBeanProperty).getIndexedPropertyType();
                    // Both slots are overwritten before invoke, so leftovers from an earlier use
                    // never reach the method.
                    final Object[] infoArray = (Object[])objectArray2Pool.getObject();
                    infoArray[ 0] = new Integer( index);
                    infoArray[ 1] = Introspector.convert( value, componentType);
                    // Any failure of the indexed setter is swallowed, and the value is then
                    // written straight into the array or Vector returned by the plain getter.
                    try
                    {
                        ((IndexedBeanProperty)indexedBeanProperty).getIndexedWriteMethod().invoke( bean, infoArray);
                        return;
                    }
                    catch( final Exception e)
                    {
                        // falls back to setting the element in the container
                    }
                    finally
                    {
                        // Released in finally so the pooled array goes back on both the success
                        // return and the fallback path.
                        objectArray2Pool.releaseObject( infoArray);
                    }
                }
                final Object topKeyObject = getProperty( topKey, bean);
                if( topKeyObject != null)
                {
                    setElementAt( topKeyObject, topKey, index, value);
                }
                else
                {
                    // Thrown only when neither the indexed setter worked nor a container could be
                    // read.
                    throw new BeanException( beanClass, name, "Failed to set indexed property!");
                }
            }
            else
            {
                beanProperty = BeanUtils.getBeanProperty( name, beanClass);
                if( ( beanProperty != null) && ( beanProperty.getWriteMethod() != null) )
                {
                    final Object[] infoArray = (Object[])objectArray1Pool.getObject();
                    infoArray[ 0] = Introspector.convert( value, beanProperty.getPropertyType());
                    try
                    {
                        // Unlike the indexed branch, exceptions from the plain setter propagate to
                        // the caller.
                        beanProperty.getWriteMethod().invoke( bean, infoArray);
                    }
                    finally
                    {
                        objectArray1Pool.releaseObject( infoArray);
                    }
                }
                else
                {
                    throw new BeanException( beanClass, name, "Failed to set property. "
                            + "Please check if the property is indexed!");
                }
            }
        }
    }

    /*
     * Convenience method that gets value of the specified property. If the property in question is
     * indexed the overloaded indexed property getter is used. Otherwise the ordinary single
     * property get method is used.
     * 
     * @param name the name of the property
     * 
     * @param bean the bean from which the property value is retrieved.
     * 
     * @return value.
     */
    public Object getProperty( final String name, final Object bean) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, BeanException
    {
        Object result = null;
        if( ( name != null ) && ( bean != null ) )
        {
            final Class beanClass = bean.getClass();
            BeanProperty beanProperty = null;
            BeanProperty indexedBeanProperty = null;
            if( isNested( name) )
            {
                final String topKey = getTopKey( name);
                result = getProperty( topKey, bean);
                if( result != null)
                {
                    final String remainderKey = getRemainderKey( name);
                    result = getProperty( remainderKey, result);
                }
            }
            else if( isIndexed( name) )
            {
                final int index = getIndex( name);
                final String topKey = getIndexTopKey( name);
                indexedBeanProperty = BeanUtils.getIndexedBeanProperty( topKey, beanClass);
                if( ( indexedBeanProperty != null)
                        && ( ((IndexedBeanProperty)indexedBeanProperty).getIndexedReadMethod() != null) )
                {
                    final Object[] infoArray = (Object[])objectArray1Pool.getObject();
                    infoArray[ 0] = new Integer( index);
                    try
                    {
                        result = ((IndexedBeanProperty)indexedBeanProperty).getIndexedReadMethod().invoke( bean,
                                infoArray);
                    }
                    catch( final Exception e)
                    {
                        // falls back to reading the element from the container
                    }
                    finally
                    {
                        objectArray1Pool.releaseObject( infoArray);
                    }
                }
                // A null from the indexed getter also triggers the container fallback, not only a
                // failed call.
                if( result == null)
                {
                    result = getProperty( topKey, bean);
                    if( result != null)
                    {
                        result = getElementAt( result, index);
                    }
                }
            }
            else
            {
                beanProperty = BeanUtils.getBeanProperty( name, beanClass);
                if( ( beanProperty != null) && ( beanProperty.getReadMethod() != null) )
                {
                    // A null argument array invokes the no-argument getter.
                    result = beanProperty.getReadMethod().invoke( bean, null);
                }
            }
        }
        return result;
    }

    /*
     * Converts the value to the specified type.<br> Format for all supported number types is the
     * same to the Java number format. The string representation of the value is trimmed before
     * conversion.<br>
     * 
     * Conversion is done in the following way: 1. if the value's class and the type are the same
     * class - the value is returned; 2. if the type is primitive type, then the primitive wrapper
     * type is calculated; 3. if the value's class is an array class and its component class equals
     * the primitive wrapper type, then the first element of this array is returned; 4. if the value
     * String representation can be converted to a value of the requested type - the converted to
     * the needed type object is returned; 5. if none of the above cases is satisfied, then the
     * value itself is returned.
     * 
     * @param value the value to be converted
     * 
     * @param type the type to which the value to be converted.
     * 
     * @return the converted value to the needed type. The same value in case of inappropriate
     * type.
     */
    public static Object convert( final Object value, final Class type)
    {
        if( ( value != null) && ( type != null) )
        {
            final Class typeWrapper = getPrimitiveWrapperClass( type);
            final Class valueClass = value.getClass();
            // A value that is already an instance of the target type, or its wrapper, is returned
            // unchanged.
            if( !( valueClass.equals( typeWrapper)
                    || typeWrapper.isAssignableFrom( valueClass) ) )
            {
                // Unwraps single values posted as arrays. For an int target, an Integer[] matches
                // but an int[] does not. An empty matching array makes Array.get throw
                // ArrayIndexOutOfBoundsException.
                if( valueClass.isArray() && valueClass.getComponentType().equals( typeWrapper) )
                {
                    return Array.get( value, 0);
                }
                final String str = value.toString().trim();
                boolean negative = ( str.length() > 0 ) && ( str.charAt( 0) == '-' );
                if( Boolean.class.equals( typeWrapper) )
                {
                    return Boolean.valueOf( str);
                }
                if( Byte.class.equals( typeWrapper) )
                {
                    // decodeByte and decodeShort read a leading '-' as decimal, so "-010" is -10
                    // here, whereas Integer.decode would give -8.
                    if( negative)
                    {
                        return decodeByte( str);
                    }
                    // Non-negative text is decoded as an int and then truncated to the low 8 bits,
                    // so out-of-range values wrap without an error: "200" gives -56 and "0x1FF"
                    // gives -1. Negative text goes through decodeByte instead, which range-checks,
                    // so "-129" throws.
                    return new Byte( (byte)( Integer.decode( str).intValue() & 0xff));
                }
                if( Character.class.equals( typeWrapper) )
                {
                    // An empty string cannot yield a char, so the original value is returned.
                    return str.length() > 0 ? new Character( str.charAt( 0)) : value;
                }
                if( Double.class.equals( typeWrapper) )
                {
                    return new Double( str);
                }
                if( Float.class.equals( typeWrapper) )
                {
                    return new Float( str);
                }
                if( Integer.class.equals( typeWrapper) )
                {
                    // Accepts a sign and the 0x, 0X, # and leading-0 prefixes; a value beyond the
                    // int range throws NumberFormatException.
                    return Integer.decode( str);
                }
                if( Long.class.equals( typeWrapper) )
                {
                    // Only a lowercase "0x", "#" or a leading "0" switch the radix, and a leading
                    // '-' is parsed as plain decimal. So "010" gives 8, "-010" gives -10, "0"
                    // gives 0, and "0X10", "-0x10", "" and "0x" throw NumberFormatException.
                    return decodeLong( str);
                }
                if( Short.class.equals( typeWrapper) )
                {
                    if( negative)
                    {
                        return decodeShort( str);
                    }
                    // Same truncation to 16 bits: "40000" gives -25536 and "0xFFFF" gives -1.
                    // Negative text is range-checked by decodeShort.
                    return new Short( (short)( Integer.decode( str).intValue() & 0xffff));
                }
                if( StringBuffer.class.equals( typeWrapper) )
                {
                    return new StringBuffer( str);
                }
                // If the static initializer failed, these class fields are null, equals returns
                // false, and the value falls through unconverted.
                if( typeWrapper.equals( BIG_INTEGER_CLASS) )
                {
                    // Unparsable text yields null here, whereas the other numeric targets throw
                    // NumberFormatException.
                    return instantiate( BIG_INTEGER_CONSTRUCTOR, str);
                }
                if( typeWrapper.equals( BIG_DECIMAL_CLASS) )
                {
                    return instantiate( BIG_DECIMAL_CONSTRUCTOR, str);
                }
                // A target of plain Number is always produced as an Integer.
                if( Number.class.equals( typeWrapper) )
                {
                    return Integer.decode( str);
                }
                // An unsupported target type gets the value back unconverted.
                return value;
            }
            else
            {
                return value;
            }
        }
        // A null type returns null even when a value was given.
        return null;
    }

    /*
     * Decodes a string into a <code>Long</code>.
     * 
     * Accepts decimal numbers, hexadecimal numbers prefixed with <tt>0x</tt> or <tt>#</tt> and
     * octal numbers prefixed with <tt>0</tt>.
     */
    public static Long decodeLong( final String nm) throws NumberFormatException
    {
        String str = nm;
        if( str.startsWith( "0x") )
        {
            str = str.substring( 2);
            return Long.valueOf( str, 16);
        }
        if( str.startsWith( "#") )
        {
            str = str.substring( 1);
            return Long.valueOf( str, 16);
        }
        if( str.startsWith( "0") && ( str.length() > 1) )
        {
            str = str.substring( 1);
            return Long.valueOf( str, 8);
        }
        return Long.valueOf( str, 10);
    }

    /**
     * Decodes a string into a <code>Short</code>.
     * 
     * Accepts decimal numbers, hexadecimal numbers prefixed with <tt>0x</tt> or <tt>#</tt> and
     * octal numbers prefixed with <tt>0</tt>.
     */
    private static Short decodeShort( final String nm) throws NumberFormatException
    {
        String str = nm;
        if( str.startsWith( "0x"))
        {
            str = str.substring( 2);
            return Short.valueOf( str, 16);
        }
        if( str.startsWith( "#"))
        {
            str = str.substring( 1);
            return Short.valueOf( str, 16);
        }
        if( str.startsWith( "0") && ( str.length() > 1))
        {
            str = str.substring( 1);
            return Short.valueOf( str, 8);
        }
        return Short.valueOf( str, 10);
    }

    /**
     * Decodes a string into a <code>Byte</code>.
     * 
     * Accepts decimal numbers, hexadecimal numbers prefixed with <tt>0x</tt> or <tt>#</tt> and
     * octal numbers prefixed with <tt>0</tt>.
     */
    private static Byte decodeByte( final String nm) throws NumberFormatException
    {
        String str = nm;
        if( str.startsWith( "0x"))
        {
            str = str.substring( 2);
            return Byte.valueOf( str, 16);
        }
        if( str.startsWith( "#"))
        {
            str = str.substring( 1);
            return Byte.valueOf( str, 16);
        }
        if( str.startsWith( "0") && ( str.length() > 1))
        {
            str = str.substring( 1);
            return Byte.valueOf( str, 8);
        }
        return Byte.valueOf( str, 10);
    }

    /*
     * Converts the specified primitive type to it wrapper class type. Examples: Class
     * getPrimitiveWrapperClass(int.class) will return java.lang.Integer. Class
     * getPrimitiveWrapperClass(BigDecimal.class) will return BigDecimal.class.
     * 
     * @param type the primitive type to be converted.
     * 
     * @return converted type or the original one if the specified type is not primitive.
     */
    public static Class getPrimitiveWrapperClass( final Class type)
    {
        if( ( type == null)
                || !type.isPrimitive() )
        {
            return type;
        }
        if( boolean.class.equals( type))
        {
            return Boolean.class;
        }
        else if( byte.class.equals( type))
        {
            return Byte.class;
        }
        else if( short.class.equals( type))
        {
            return Short.class;
        }
        else if( char.class.equals( type))
        {
            return Character.class;
        }
        else if( int.class.equals( type))
        {
            return Integer.class;
        }
        else if( long.class.equals( type))
        {
            return Long.class;
        }
        else if( float.class.equals( type))
        {
            return Float.class;
        }
        else if( double.class.equals( type))
        {
            return Double.class;
        }
        return type;
    }

    /*
     * Returns an element from the container at the given index. The container may be
     * <code>Vector</code> or Java Array.
     * 
     * @param container <code>Vector</code> or Java Array from which an element is returned.
     * 
     * @param index index of the element which is requested
     * 
     * @return element from the container.
     */
    private Object getElementAt( final Object container, final int index)
    {
        Object result = null;
        // A Vector index at or beyond size returns null, while an out-of-range array index throws
        // ArrayIndexOutOfBoundsException. A container that is neither returns null.
        if( container instanceof Vector)
        {
            final Vector vec = (Vector)container;
            if( vec.size() > index)
            {
                result = vec.elementAt( index);
            }
        }
        else if( container.getClass().isArray() )
        {
            result = Array.get( container, index);
        }
        return result;
    }

    /*
     * Sets an element from the container at the given index. The container may be
     * <code>Vector</code> or Java Array.
     * 
     * @param container <code>Vector</code> or Java Array in which an element is set.
     * 
     * @param index index of the element to be set
     * 
     * @param element element to be set
     */
    private void setElementAt( final Object container, final String name, final int index,
            final Object element) throws BeanException
    {
        if( container instanceof Vector)
        {
            final Vector vec = (Vector)container;
            // An out-of-range Vector index is ignored without an error. Vector elements are stored
            // without conversion.
            if( index < vec.size() )
            {
                vec.setElementAt( element, index);
            }
        }
        else if( container.getClass().isArray() )
        {
            // Array elements are converted to the component type first. For a primitive array the
            // wrapper produced by convert is unboxed by Array.set.
            Array.set( container, index, convert( element, container.getClass().getComponentType() ) );
        }
        else
        {
            throw new BeanException( container.getClass(), name,
                    NLS.fmt(
                    "Unable to set value at index {0}. The object is neither array nor Vector!",
                    Integer.toString( index) ) );
        }
    }

    /*
     * Returns the integer index in a property key string. For a key of type propertyName[2], it
     * will return 2.
     * 
     * @param key property key string.
     * 
     * @return the integer index.
     */
    private static final int getIndex( final String key)
    {
        // Parses the text between the first '[' and the first ']': "items[2]" gives 2. Text that
        // is not a number throws NumberFormatException.
        return Integer.parseInt( key.substring( key.indexOf( INDEXED_PROPERTY_DELIM_START) + 1,
                key.indexOf( INDEXED_PROPERTY_DELIM_END) ) );
    }

    /*
     * Returns the top key for an index in a property key string. For a key of type propertyName[2],
     * it will return propertyName.
     * 
     * @param key property key string.
     * 
     * @return the top key for an index.
     */
    private static final String getIndexTopKey( final String key)
    {
        // "items[2]" gives "items".
        return key.substring( 0, key.indexOf( INDEXED_PROPERTY_DELIM_START) );
    }

    /*
     * Returns the top key in a property key string. For a key of type parent.child1.child2, it will
     * return parent.
     * 
     * @param key property key string.
     * 
     * @return the top key.
     */
    private static final String getTopKey( final String key)
    {
        // Splits at the first dot only: "a.b.c" gives "a", and getRemainderKey gives "b.c".
        return key.substring( 0, key.indexOf( NESTED_PROPERTY_DELIM) );
    }

    /*
     * Returns the remainder of a property key string. For a key of type parent.child1.child2, it
     * will return child1.child2.
     * 
     * @param key property key string.
     * 
     * @return the remainder property key.
     */
    private static final String getRemainderKey( final String key)
    {
        return key.substring( key.indexOf( NESTED_PROPERTY_DELIM) + 1);
    }

    /*
     * Returns whether a property key string is nested or not. Returns <CODE>true</CODE> if the
     * property key string contains NESTED_PROPERTY_DELIM.
     * 
     * @param key property key string.
     * 
     * @return <code>true</code> if the property key is nested, <code>false</code> otherwise.
     */
    private static boolean isNested( final String key)
    {
        // The delimiter must be past position 0, so ".a" is not nested and falls through to the
        // indexed check or the plain-property lookup.
        return key.indexOf( NESTED_PROPERTY_DELIM) > 0;
    }

    /*
     * Returns whether a property key string is indexed or not. Returns <CODE>true</CODE> if the
     * property key string contains INDEXED_PROPERTY_DELIM_START.
     * 
     * @param key property key string.
     * 
     * @return <code>true</code> if the property key is indexed, <code>false</code> otherwise.
     */
    private static boolean isIndexed( final String key)
    {
        // As with isNested, a key starting with '[' is not treated as indexed.
        return key.indexOf( INDEXED_PROPERTY_DELIM_START) > 0;
    }

    /*
     * Creates a new instance of an object, catching any exception thrown by the constructor.
     * Returns <code>null</code> in case an exception is thrown.
     * 
     * @param constr <code>BigInteger</code> or <code>BigDecimal</code> constructor.
     * 
     * @param param <code>String</code> parameter for this constructor.
     * 
     * @return instantiated object if possible, <code>null</code> otherwise.
     */
    private static final Object instantiate( final Constructor constr, final String param)
    {
        Object objToReturn = null;
        final Object[] args = (Object[])objectArray1Pool.getObject();
        args[ 0] = param;
        try
        {
            objToReturn = constr.newInstance( args);
        }
        catch( final Throwable e)
        {
            objToReturn = null;
        }
        objectArray1Pool.releaseObject( args);
        return objToReturn;
    }

    /*
     * Object creator that creates actually arrays of objects of a given size.
     */
    private static class ObjectArrayCreator implements ObjectCreator
    {

        private int size;

        ObjectArrayCreator( final int size)
        {
            this.size = size;
        }

        /*
         * Get new instance of an object array of a given size.
         */
        public Object getInstance() throws Exception
        {
            return new Object[ size];
        }

    }

}
