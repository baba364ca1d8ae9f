package com.zalnoren.util.impl.parser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The output of "command | grep [-i] text": passes on only the whole lines
 * that contain the text. What is left of the last line is written out, if
 * it matches, on flush().
 */
class FilteredPrintStream extends PrintStream {
	private final PrintStream target;
	private String filter;
	private boolean ignoreCase;

	FilteredPrintStream(PrintStream target) {
		super(new ByteArrayOutputStream(), false);
		this.target = target;
	}

	void setOptions(String filter, boolean ignoreCase) {
		synchronized (this) {
			((ByteArrayOutputStream) out).reset();
		}
		this.ignoreCase = ignoreCase;
		this.filter = ignoreCase ? filter.toLowerCase() : filter;
	}

	public synchronized void write(int b) {
		super.write(b);
		if (b == '\n') {
			passLines(false);
		}
	}

	public synchronized void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		passLines(false);
	}

	public synchronized void flush() {
		super.flush();
		passLines(true);
		target.flush();
	}

	private void passLines(boolean all) {
		ByteArrayOutputStream buffer = (ByteArrayOutputStream) out;
		String text = buffer.toString();
		int end = all ? text.length() : text.lastIndexOf('\n') + 1;
		if (end == 0) {
			return;
		}
		byte[] rest = text.substring(end).getBytes();
		buffer.reset();
		buffer.write(rest, 0, rest.length);
		int start = 0;
		while (start < end) {
			int nl = text.indexOf('\n', start);
			String line = text.substring(start, nl == -1 || nl >= end ? end : nl + 1);
			start += line.length();
			String test = ignoreCase ? line.toLowerCase() : line;
			if (filter == null || test.indexOf(filter) != -1) {
				target.print(line);
			}
		}
	}
}
