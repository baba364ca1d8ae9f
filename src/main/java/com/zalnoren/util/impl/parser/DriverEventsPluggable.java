/*
 * Provides the console command group "driver", whose listen, list and remove commands manage
 * EventHandler services that print driver events. executeCommand dispatches on a command's long or
 * short name. listen parses topic aliases and an optional LDAP filter, then registers a
 * DriverEventHandler with matching event.topics and event.filter properties. The registrations and
 * handlers vectors are kept at the same indices and are only changed under the handlers lock, so
 * the number printed by list is the one remove accepts.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.driver.EventConstants;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

/**
 * The driver group: prints the driver events of EventAdmin on the console.
 */
public class DriverEventsPluggable implements PluggableCommands {
	/**
	 * TOPICS and ALIASES are parallel: the alias at index i names the topic at index i, which both
	 * getAliasName and listen rely on.
	 */
	private static final String[] TOPICS = {EventConstants.CONNECTING, EventConstants.CONNECTED,
		EventConstants.DISCONNECTED, EventConstants.UPDATING_FIRMWARE};
	private static final String[] ALIASES = {"CONNECTING", "CONNECTED", "DISCONNECTED", "UPDATING_FIRMWARE"};

	private static final String[] LISTEN = {"listen", "l"};
	private static final String[] LIST = {"list", "ls"};
	private static final String[] REMOVE = {"remove", "rm"};

	private static final CommandInfo[] COMMANDS = {
		new CommandInfo(LISTEN, "Prints the driver events of the given topics",
			new String[] {
				"[TOPIC ...]", "CONNECTING, CONNECTED, DISCONNECTED or UPDATING_FIRMWARE; all of them when none is given",
				"[-f FILTER]", "Prints only the events whose properties match the LDAP filter"
			}),
		new CommandInfo(LIST, "Lists the driver event listeners", null),
		new CommandInfo(REMOVE, "Removes driver event listeners",
			new String[] {
				"NUMBER", "Removes the listener with this number in the list",
				"-a", "Removes all listeners"
			})
	};

	private final BundleContext bc;
	/**
	 * Holds the ServiceRegistration for the handler at the same index in handlers; unregister
	 * removes both entries together.
	 */
	private final Vector registrations = new Vector();
	private final Vector handlers = new Vector();

	public DriverEventsPluggable(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * @return the short name of an EventConstants topic, or the topic itself
	 */
	public static String getAliasName(String topic) {
		for (int i = 0; i < TOPICS.length; i++) {
			if (TOPICS[i].equals(topic)) {
				return ALIASES[i];
			}
		}
		return topic;
	}

	public String getGroupName() {
		return "driver";
	}

	public String getGroupHelpMessage() {
		return "Prints the driver events";
	}

	public CommandInfo[] getCommandsInfo() {
		return COMMANDS;
	}

	public void executeCommand(String command, String[] params, PrintStream out) {
		// Each command is matched against both its long and short spelling, at index 0 and 1 of
		// its name array.
		if (LISTEN[0].equals(command) || LISTEN[1].equals(command)) {
			listen(params, out);
		} else if (LIST[0].equals(command) || LIST[1].equals(command)) {
			synchronized (handlers) {
				if (handlers.isEmpty()) {
					out.println("There are no driver event listeners.");
				}
				for (int i = 0; i < handlers.size(); i++) {
					out.println((i + 1) + ". " + handlers.elementAt(i));
				}
			}
		} else if (REMOVE[0].equals(command) || REMOVE[1].equals(command)) {
			remove(params, out);
		} else {
			out.println(NLS.fmt("No such command: {0}!", command));
		}
	}

	private void listen(String[] params, PrintStream out) {
		Vector topics = new Vector();
		String filter = null;
		for (int i = 0; i < params.length; i++) {
			// A trailing -f with no value is not taken as an option; it falls through to the topic
			// lookup, where it is reported as an unknown topic.
			if ("-f".equals(params[i]) && i + 1 < params.length) {
				filter = params[++i];
				continue;
			}
			String topic = null;
			// The alias match ignores case, so "connected" selects the CONNECTED topic; one
			// unknown word stops the whole command before anything is registered.
			for (int j = 0; j < ALIASES.length; j++) {
				if (ALIASES[j].equalsIgnoreCase(params[i])) {
					topic = TOPICS[j];
				}
			}
			if (topic == null) {
				out.println(NLS.fmt("Unknown topic: {0}", params[i]));
				return;
			}
			topics.addElement(topic);
		}
		if (filter != null) {
			try {
				// The filter is parsed only to check its syntax, so a bad filter is reported here
				// and nothing is registered.
				bc.createFilter(filter);
			} catch (InvalidSyntaxException e) {
				out.println(NLS.fmt("Incorrect filter: {0}", e.getMessage()));
				return;
			}
		}
		// With no topic given, the handler subscribes to all four driver topics; for example
		// "listen connected -f (x=1)" gives t holding only the CONNECTED topic and props with both
		// keys.
		String[] t = topics.isEmpty() ? TOPICS : (String[]) topics.toArray(new String[topics.size()]);
		DriverEventHandler handler = new DriverEventHandler(out, t, filter);
		Hashtable props = new Hashtable(2);
		props.put("event.topics", t);
		if (filter != null) {
			props.put("event.filter", filter);
		}
		synchronized (handlers) {
			registrations.addElement(bc.registerService(EventHandler.class.getName(), handler, props));
			handlers.addElement(handler);
			out.println(NLS.fmt("Listening: {0}", handler));
		}
	}

	private void remove(String[] params, PrintStream out) {
		if (params.length != 1) {
			out.println("Usage: remove NUMBER|-a");
			return;
		}
		synchronized (handlers) {
			if ("-a".equals(params[0])) {
				while (!handlers.isEmpty()) {
					unregister(0);
				}
				out.println("All driver event listeners are removed.");
				return;
			}
			int n;
			try {
				n = Integer.parseInt(params[0]);
			} catch (NumberFormatException e) {
				n = 0;
			}
			// A non-numeric argument was turned into 0, so it fails this range check just like an
			// out-of-range number; numbers are 1-based, as printed by list.
			if (n < 1 || n > handlers.size()) {
				out.println(NLS.fmt("There is no listener with number {0}.", params[0]));
				return;
			}
			out.println(NLS.fmt("Removed: {0}", handlers.elementAt(n - 1)));
			unregister(n - 1);
		}
	}

	/**
	 * The caller must hold the handlers lock. An IllegalStateException from unregister is ignored,
	 * so both vectors are still cleaned up at this index.
	 */
	private void unregister(int index) {
		try {
			((ServiceRegistration) registrations.elementAt(index)).unregister();
		} catch (IllegalStateException e) {
			// already unregistered
		}
		registrations.removeElementAt(index);
		handlers.removeElementAt(index);
	}
}
