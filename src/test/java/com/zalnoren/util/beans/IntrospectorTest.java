/*
 * Tests property access by name on a sample bean, covering plain, nested ("inner.count") and
 * indexed ("items[1]") names, the string-to-type conversion rules, and property descriptors. Text
 * values are converted to the setter's type before the call, and getters come back boxed.
 */
package com.zalnoren.util.beans;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class IntrospectorTest {

  /**
   * Covers primitive types, a nested bean, an indexed getter/setter pair, and containers (a Vector
   * and an int array) that have no indexed accessors.
   */
  public static class Bean {
    private int count;
    private byte flag;
    private long big;
    private boolean on;
    private Bean inner;
    private String[] items = {"a", "b", "c"};
    private Vector list = new Vector();
    private int[] values = {1, 2, 3};

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public byte getFlag() { return flag; }
    public void setFlag(byte flag) { this.flag = flag; }
    public long getBig() { return big; }
    public void setBig(long big) { this.big = big; }
    public boolean isOn() { return on; }
    public void setOn(boolean on) { this.on = on; }
    public Bean getInner() { return inner; }
    public void setInner(Bean inner) { this.inner = inner; }
    public String getItems(int i) { return items[i]; }
    public void setItems(int i, String s) { items[i] = s; }
    public Vector getList() { return list; }
    public int[] getValues() { return values; }
  }

  final Introspector in = Introspector.getInstance();

  @Test
  public void getsAndSetsPropertiesByName() throws Exception {
    Bean bean = new Bean();
    bean.setInner(new Bean());
    in.setProperty("count", "42", bean);
    // "0xff" is read as hex 255 and narrowed to byte, giving -1, the same value as the (byte) 0xff
    // cast checked below.
    in.setProperty("flag", "0xff", bean);
    in.setProperty("on", "true", bean);
    in.setProperty("inner.count", "7", bean);
    in.setProperty("items[1]", "B", bean);
    assertEquals(42, bean.getCount());
    assertEquals((byte) 0xff, bean.getFlag());
    assertTrue(bean.isOn());
    assertEquals(Integer.valueOf(7), in.getProperty("inner.count", bean));
    assertEquals("B", in.getProperty("items[1]", bean));
    assertEquals(Boolean.TRUE, in.getProperty("on", bean));
  }

  @Test
  public void indexedNamesFallBackToTheContainer() throws Exception {
    Bean bean = new Bean();
    bean.getList().add("x");
    bean.getList().add("y");
    // Bean has no getList(int), so "list[1]" reads the whole Vector and takes its element at index
    // 1.
    assertEquals("y", in.getProperty("list[1]", bean));
    in.setProperty("list[0]", "z", bean);
    assertEquals("z", bean.getList().get(0));
    // The text "9" is converted to int, the array's element type, before it is stored at index 2.
    in.setProperty("values[2]", "9", bean);
    assertEquals(9, bean.getValues()[2]);
    // A fresh bean has a null inner, and a nested name through null yields null rather than an
    // exception.
    assertNull(in.getProperty("inner.count", bean));
  }

  @Test
  public void conversionRules() {
    // Whitespace is trimmed and the 0x prefix selects hex, so " 0x10 " gives 16.
    assertEquals(Integer.valueOf(16), Introspector.convert(" 0x10 ", int.class));
    // A leading zero selects octal, so "010" gives 8, not 10.
    assertEquals(Long.valueOf(8), Introspector.convert("010", Long.class));
    assertEquals(Byte.valueOf((byte) -1), Introspector.convert("-1", byte.class));
    assertEquals(Short.valueOf((short) -2), Introspector.convert("-2", short.class));
    // A char target takes the first character, so "qz" gives 'q'.
    assertEquals(Character.valueOf('q'), Introspector.convert("qz", char.class));
    // An array source is reduced to its first element.
    assertEquals(Integer.valueOf(5), Introspector.convert(new Integer[] {5, 6}, int.class));
    assertEquals(new java.math.BigDecimal("1.5"), Introspector.convert("1.5", java.math.BigDecimal.class));
    Object same = new Object();
    // A value that has no conversion to the target type comes back unchanged, as the same object.
    assertSame(same, Introspector.convert(same, Runnable.class));
    assertNull(Introspector.convert(null, int.class));
  }

  @Test
  public void describesPropertiesAndRefusesMissingOnes() throws Exception {
    BeanProperty count = BeanUtils.getBeanProperty("count", Bean.class);
    assertEquals(int.class, count.getPropertyType());
    assertNotNull(count.getWriteMethod());
    // The indexed type is the element type, String, taken from getItems(int).
    IndexedBeanProperty items = (IndexedBeanProperty) BeanUtils.getIndexedBeanProperty("items", Bean.class);
    assertEquals(String.class, items.getIndexedPropertyType());
    try {
      BeanUtils.getBeanProperty("nothing", Bean.class);
      fail();
    } catch (NoSuchPropertyException e) {
    }
    try {
      in.setProperty("nothing", "1", new Bean());
      fail();
    } catch (NoSuchPropertyException e) {
    }
  }
}
