package com.zalnoren.util.manparser;

/**
 * A key and its value: an attribute or a directive of a manifest clause.
 */
public class StringPair {

	public String key;
	
	public String value;
	
	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
