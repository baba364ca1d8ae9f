package com.zalnoren.util.measurements.impl;

import com.zalnoren.util.measurements.MeasurementEntry;

/**
 * Default implementation for the <code>MeasurementEntry</code> interface. Keeps in memory all data necessary for 
 * later MeasurementEntry usage.
 */
public class MeasurementEntryImpl implements MeasurementEntry {
	private final String module;
	private final String text;
	private final long timeStamp;


	public MeasurementEntryImpl(String _module, String _text, long _timeStamp) {
		module = _module;
		text = _text;
		timeStamp = _timeStamp;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public String getModule() {
		return module;
	}
	
	public String getText() {
		return text;
	}
}
