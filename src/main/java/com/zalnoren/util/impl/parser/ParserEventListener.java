/*
 * Formats service, bundle and framework events as console lines, with more detail when details is
 * set, and writes them to the parser's current output. Each callback builds its text in a
 * StringBuffer and hands it to print, which holds the output stream's lock while writing the line
 * and an optional stack trace, so lines from concurrent event threads are not interleaved.
 */
package com.zalnoren.util.impl.parser;

import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Prints the service, bundle and framework events on the console, for the
 * listen command; with details when setDetails(true).
 */
class ParserEventListener implements ServiceListener, BundleListener, FrameworkListener {
	/**
	 * Indexed by the ServiceEvent type constant; indices that are not a type hold empty strings.
	 */
	private static final String[] SERVICE_TYPES = {"", "REGISTERED", "MODIFIED", "", "UNREGISTERING", "", "", "", "MODIFIED_ENDMATCH"};

	private final ParserServiceImpl parser;
	/**
	 * When true, service events add the registering bundle and all properties, bundle events add
	 * name, version, location and origin, and framework events add the throwable's stack trace.
	 */
	private boolean details;

	ParserEventListener(ParserServiceImpl parser) {
		this.parser = parser;
	}

	void setDetails(boolean details) {
		this.details = details;
	}

	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		int type = event.getType();
		StringBuffer sb = new StringBuffer("ServiceEvent ");
		// For example type 2 prints MODIFIED, while 16 lies past the table and prints as 16.
		sb.append(type < SERVICE_TYPES.length ? SERVICE_TYPES[type] : String.valueOf(type));
		sb.append(": service #").append(ref.getProperty("service.id"));
		Object[] classes = (Object[]) ref.getProperty("objectClass");
		for (int i = 0; i < classes.length; i++) {
			sb.append(i == 0 ? " " : ", ").append(classes[i]);
		}
		if (details) {
			Bundle b = ref.getBundle();
			if (b != null) {
				sb.append(", registered by bundle #").append(b.getBundleId());
			}
			String[] keys = ref.getPropertyKeys();
			for (int i = 0; i < keys.length; i++) {
				Object value = ref.getProperty(keys[i]);
				sb.append("\n   ").append(keys[i]).append(" = ");
				// Array values such as objectClass print as a list like [a, b] instead of the
				// array's identity string.
				sb.append(value instanceof Object[] ? java.util.Arrays.asList((Object[]) value).toString() : String.valueOf(value));
			}
		}
		print(sb.toString(), null);
	}

	public void bundleChanged(BundleEvent event) {
		Bundle b = event.getBundle();
		StringBuffer sb = new StringBuffer("BundleEvent ");
		sb.append(bundleEventType(event.getType()));
		sb.append(": bundle #").append(b.getBundleId());
		if (details) {
			sb.append(' ').append(b.getSymbolicName()).append(' ').append(b.getVersion());
			sb.append(", location ").append(b.getLocation());
			// The origin is printed only when the event carries one.
			if (event.getOrigin() != null) {
				sb.append(", origin #").append(event.getOrigin().getBundleId());
			}
		}
		print(sb.toString(), null);
	}

	public void frameworkEvent(FrameworkEvent event) {
		StringBuffer sb = new StringBuffer("FrameworkEvent ");
		sb.append(frameworkEventType(event.getType()));
		if (event.getBundle() != null) {
			sb.append(": bundle #").append(event.getBundle().getBundleId());
		}
		// The throwable is printed only in detail mode; print skips it when null.
		print(sb.toString(), details ? event.getThrowable() : null);
	}

	private void print(String text, Throwable t) {
		PrintStream out = parser.getOutput();
		// Locking on the stream itself keeps the text, the stack trace and the flush together as
		// one block.
		synchronized (out) {
			out.println(text);
			if (t != null) {
				t.printStackTrace(out);
			}
			out.flush();
		}
	}

	/**
	 * Unknown type constants fall back to their number, so such events still print.
	 */
	private static String bundleEventType(int type) {
		switch (type) {
			case BundleEvent.INSTALLED: return "INSTALLED";
			case BundleEvent.RESOLVED: return "RESOLVED";
			case BundleEvent.STARTING: return "STARTING";
			case BundleEvent.STARTED: return "STARTED";
			case BundleEvent.STOPPING: return "STOPPING";
			case BundleEvent.STOPPED: return "STOPPED";
			case BundleEvent.UPDATED: return "UPDATED";
			case BundleEvent.UNRESOLVED: return "UNRESOLVED";
			case BundleEvent.UNINSTALLED: return "UNINSTALLED";
			case BundleEvent.LAZY_ACTIVATION: return "LAZY_ACTIVATION";
			default: return String.valueOf(type);
		}
	}

	private static String frameworkEventType(int type) {
		switch (type) {
			case FrameworkEvent.STARTED: return "STARTED";
			case FrameworkEvent.ERROR: return "ERROR";
			case FrameworkEvent.WARNING: return "WARNING";
			case FrameworkEvent.INFO: return "INFO";
			case FrameworkEvent.PACKAGES_REFRESHED: return "PACKAGES_REFRESHED";
			case FrameworkEvent.STARTLEVEL_CHANGED: return "STARTLEVEL_CHANGED";
			case FrameworkEvent.STOPPED: return "STOPPED";
			default: return String.valueOf(type);
		}
	}
}
