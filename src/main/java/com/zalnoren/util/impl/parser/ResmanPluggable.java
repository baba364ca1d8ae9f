package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

/**
 * Contains the commands that provide listing of the current resource
 * allocations and setting of new policy parameters(parameters determining the
 * resource limits for a context).
 */

public class ResmanPluggable implements PluggableCommands {

	/**
	 * The group name of the commands in this class.
	 */
	private static final String GROUP_NAME = "resman";

	/**
	 * Description for the commands in this class.
	 */
	private static final String GROUP_HELP = "Holds commands for the resource manager";

	/**
	 * The non-specific part of the resource manager properties.
	 */
	private static final String RESMAN_PREF = "mbs.resman.";

	/**
	 * The array containing all the used column keys(all_keys elements).
	 */
	private static ArrayList<String> keys = new ArrayList<String>();

	/**
	 * The array containing all the used column names(all_cols elements).
	 */
	private static ArrayList<String> cols = new ArrayList<String>();

	/**
	 * Contains all the column lengths.
	 */
	private static ArrayList<Integer> col_lengths = new ArrayList<Integer>();

	/**
	 * Contains all possible column keys.
	 */
	private static String[] all_keys = {"cpu_usage", "mem_used", "num_threads",
			"num_sockets", "disk_usage", "open_files", "write_count"};

	/**
	 * Columns' titles.
	 */
	private static String[] all_cols = {"CPU", "MEMORY", "THREADS", "SOCKETS",
			"DISK", "FILES", "WRITES"};

	/**
	 * The properties corresponding to the columns.
	 */
	private static String[] all_props = {RESMAN_PREF + "check.cpu",
			RESMAN_PREF + "check.mem", RESMAN_PREF + "check.threads",
			RESMAN_PREF + "check.sockets", RESMAN_PREF + "check.disk",
			RESMAN_PREF + "check.openfiles", RESMAN_PREF + "check.writecount"};

	/**
	 * Column lengths.
	 */
	private static Integer[] all_col_lengths = {new Integer(5),
			new Integer(12), new Integer(10), new Integer(9), new Integer(12),
			new Integer(7), new Integer(8)};

	/**
	 * The set of alternative command words for this command.
	 */
	private static final String[] LISTC = {"listc", "ls"};

	/**
	 * The set of alternative command words for this command.
	 */
	private static final String[] LISTP = {"listp", "lsp"};

	/**
	 * The set of alternative command words for this command.
	 */
	private static final String[] LISTTH = {"listth", "lst"};

	/**
	 * The set of alternative command words for this command.
	 */
	private static final String[] SET = {"set"};

	/**
	 * The set of alternative command words for this command.
	 */
	private static final String[] REM = {"remove", "rm"};

	/**
	 * Informational data about the available commands.
	 */
	private static final CommandInfo[] COMMANDS = { new CommandInfo(
			LISTC,
			"Lists current resource allocations by context(or for specified context)",
			null),
			new CommandInfo(LISTP, "Retrieves the current resource policy",
					null),
			new CommandInfo(LISTTH, "Lists all threads and info for them",
					null),
			new CommandInfo(SET, "Adds a resource policy", null),
			new CommandInfo(REM, "Removes a resource policy", null)};

	/**
	 * A resource manager instance.
	 */
	private ResourceManager resman;

	/**
	 * Create a new instance of this <code>implementation-dependent</code>
	 * command extension.
	 * 
	 */
	public ResmanPluggable(Object resman) {
		this.resman = (ResourceManager) resman;
		// These lists are static and shared by all instances, so each construction rebuilds them
		// from the current properties; without the clear a second instance would append duplicate
		// columns.
		keys.clear();
		cols.clear();
		col_lengths.clear();

		// The four all_ arrays are parallel and read by the same index, so keys, cols and
		// col_lengths stay aligned position by position; a column is shown only when its check
		// property is true.
		for (int i = 0; i < all_cols.length; i++) {
			if (PropertyUtils.getBoolean(UtilActivator.bc, all_props[i])) {
				keys.add(all_keys[i]);
				cols.add(all_cols[i]);
				col_lengths.add(all_col_lengths[i]);
			}
		}
	}

	/**
	 * Executes this command according to the specified data.
	 * 
	 * @param command
	 *            the command alias that it is invoked with
	 * @param params
	 *            the parameters of the command
	 * @param writer
	 *            the stream for output
	 */
	public void executeCommand(String command, String[] params,
			PrintStream writer) {

		// Command words are matched case-insensitively against each alias.
		if (LISTC[0].equals(command.toLowerCase())
				|| LISTC[1].equals(command.toLowerCase())) {
			if (params.length == 0) {
				list(writer);
			} else if (params.length == 1) {
				// With one argument, -r lists only the context names; any other value is taken as
				// a context name.
				if ("-r".equals(params[0])) {
					listContextNames(writer);
				} else {
					listContext(writer, params[0]);
				}
			} else {
				writer.println(NLS
						.fmt("Invalid numbers of arguments passed(should be {0})",
								"0 or 1"));
			}
		} else if (LISTP[0].equals(command.toLowerCase())
				|| LISTP[1].equals(command.toLowerCase())) {
			if (params.length == 0) {
				getPolicy(writer);
			} else {
				writer.println(NLS
						.fmt("Invalid numbers of arguments passed(should be {0})",
								"0"));
			}
		} else if (LISTTH[0].equals(command.toLowerCase())
				|| LISTTH[1].equals(command.toLowerCase())) {
			if (params.length == 0) {
				getAllThreadsByCpu(writer);
			} else if (params.length == 1) {
				// With one argument, -c groups threads by context; any other value is taken as a
				// context name.
				if ("-c".equals(params[0])) {
					getAllThreadsByContext(writer);
				} else {
					getThreadsForContext(writer, params[0]);
				}
			} else {
				writer.println(NLS
						.fmt("Invalid numbers of arguments passed(should be {0})",
								"1"));
			}
		} else if (SET[0].equals(command.toLowerCase())) {
			if (params.length == 2) {
				addPolicy(params, writer);
			} else {
				writer.println(NLS
						.fmt("Invalid numbers of arguments passed(should be {0})",
								"2"));
			}
		} else if (REM[0].equals(command.toLowerCase())
				|| REM[1].equals(command.toLowerCase())) {
			if (params.length == 1) {
				removePolicy(params[0], writer);
			} else {
				writer.println(NLS
						.fmt("Invalid numbers of arguments passed(should be {0})",
								"1"));
			}
		} else {
			writer.println(NLS.fmt("Incorrect option {0}!", command));
		}
	}

	/**
	 * Returns an array of all threads.
	 * 
	 * @return the Thread[].
	 */
	private Thread[] getAllThreads() {
		Thread currentThread = Thread.currentThread();
		ThreadGroup group = currentThread.getThreadGroup();

		// Climbing to the root group makes the enumeration cover every thread under the top of the
		// group tree, not just the caller's own group.
		while (group.getParent() != null) {
			group = group.getParent();
		}

		int activeCount = group.activeCount();
		// activeCount() is only an estimate, so 15 spare slots leave room for threads started
		// before enumerate() runs; enumerate() drops any thread beyond the array length. With 40
		// active threads the array has 55 slots, and every unused slot stays null, so callers must
		// skip null entries.
		Thread[] activeThreads = new Thread[activeCount + 15];
		group.enumerate(activeThreads);
		return activeThreads;
	}

	/**
	 * Retrieves all threads for the specified context.
	 * 
	 * @param contextName
	 *            the name of the context.
	 * @param allThreads
	 *            all threads.
	 * @return the list of threads.
	 */
	private List contextThreads(String contextName, Thread[] allThreads) {
		ArrayList<Thread> all = new ArrayList<Thread>(2);

		for (int i = 0; i < allThreads.length; i++) {
			if (allThreads[i] != null
					&& contextName.equals(resman.getContextName(allThreads[i]))) {
				all.add(allThreads[i]);
				// Matched entries are nulled in the caller's array. When one array is reused
				// across contexts, as in the per-context listing, each thread is reported under at
				// most one context and later scans skip it.
				allThreads[i] = null;
			}
		}

		return all;
	}

	/**
	 * Retrieves the cpu usage for the specified thread.
	 * 
	 * @param thread
	 *            the thread.
	 * @return the cpu usage by this thread.
	 */
	private float getCpuUsage(Thread thread) {
		return resman.getCpuUsage(thread);
	}

	/**
	 * Lists all threads for the specified context.
	 * 
	 * @param writer
	 *            the output print stream.
	 * @param contextName
	 *            the name of the context.
	 */
	private void getThreadsForContext(PrintStream writer, String contextName) {
		writer.println();
		List threads = null;
		float total = 0;
		try {
			// Any failure while collecting threads is reported as missing info for the context.
			threads = contextThreads(contextName, getAllThreads());
		} catch (Exception exc) {
			writer.println(NLS.fmt("Cannot get resource info for context {0}",
					contextName));
			return;
		}
		writer.println("Threads for context " + contextName + ":");

		// An empty context still prints a TOTAL line of 0.0.
		if (!threads.iterator().hasNext()) {
			writer.println("No Threads");
		}
		for (ListIterator it = threads.listIterator(); it.hasNext();) {
			Thread th = (Thread) it.next();
			// The name and usage fields add up to 79 characters, the width of the separator line.
			fitIn(writer, th.getName(), 69);
			float usage = getCpuUsage(th);
			fitIn(writer, Float.toString(usage), 10);
			total += usage;
			writer.println();
		}
		fitIn(writer, "TOTAL", 69);
		fitIn(writer, Float.toString(total), 10);
		writer.println();
		writer.println();
	}

	/**
	 * Lists all threads by contexts.
	 * 
	 * @param writer
	 *            the output print stream.
	 */
	private void getAllThreadsByContext(PrintStream writer) {
		writer.println();
		String[] cts = resman.listContextNames();
		float total = 0;
		List threads;
		Thread[] allThreads = getAllThreads();

		for (int i = 0; i < cts.length; i++) {
			if (!"EmptyContext".equals(cts[i])) {
				threads = null;
				try {
					threads = contextThreads(cts[i], allThreads);
				} catch (Exception exc) {
					writer.println(NLS.fmt(
							"Cannot get resource info for context {0}", cts[i]));
					continue;
				}

				// Contexts without threads print nothing, and the total is reset after each block
				// so every context shows its own sum.
				if (!threads.isEmpty()) {
					fitIn(writer, cts[i], 79);
					writer.println();

					for (ListIterator it = threads.listIterator(); it
							.hasNext();) {
						Thread th = (Thread) it.next();
						float usage = getCpuUsage(th);
						fitIn(writer, "", 6);
						fitIn(writer, th.getName(), 63);
						fitIn(writer, Float.toString(usage), 10);
						total += usage;
						writer.println();
					}
					fitIn(writer, "", 6);
					fitIn(writer, "TOTAL", 63);
					fitIn(writer, Float.toString(total), 10);
					writer.println();
					total = 0;
				}

			}
		}
	}

	/**
	 * Lists all threads.
	 * 
	 * @param writer
	 *            the output print stream.
	 */
	private void getAllThreadsByCpu(PrintStream writer) {
		writer.println();

		// Padding the header to 66 lines USAGE up with the usage figures, which follow the same
		// 66-wide name field.
		fitIn(writer, "THREAD", 66);
		writer.println("USAGE");
		printSepLine(writer);
		Thread[] threads = getAllThreads();
		float total = 0;
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] != null) {
				fitIn(writer, threads[i].getName(), 66);
				float usage = getCpuUsage(threads[i]);
				fitIn(writer, Float.toString(usage), 13);
				total += usage;
				writer.println();
			}
		}
		writer.println();
		fitIn(writer, "TOTAL", 66);
		fitIn(writer, Float.toString(total), 13);
		writer.println();

		writer.println();
	}

	/**
	 * Returns information about all available commands.
	 * 
	 * @return an array of <code>CommandInfo</code> elements
	 */
	public final CommandInfo[] getCommandsInfo() {
		return COMMANDS;
	}

	/**
	 * Returns general help information about this extension's command group.
	 * 
	 * @return the <code>String</code> containing help information
	 */
	public final String getGroupHelpMessage() {
		return GROUP_HELP;
	}

	/**
	 * Returns the name of this extension's command group.
	 * 
	 * @return the <code>String</code> containing the group name
	 */
	public final String getGroupName() {
		return GROUP_NAME;
	}

	/**
	 * Prints separation line, containing 79 <code>-</code> characters.
	 * 
	 * @param writer
	 *            the output print stream.
	 */
	private void printSepLine(PrintStream writer) {
		char[] line = new char[79];
		for (int i = 0; i < 79; i++) {
			line[i] = '-';
		}

		writer.println(line);
	}

	/**
	 * Prints separation line, containing <code>size</code> characters.
	 * 
	 * @param writer
	 *            the output print stream.
	 * @param size
	 *            the length of the line to be printed.
	 */
	private void printSepLine(PrintStream writer, int size) {
		char[] line = new char[size];
		for (int i = 0; i < size; i++) {
			line[i] = '-';
		}

		writer.println(line);
	}

	/**
	 * Prints the specified amount of spaces.
	 * 
	 * @param writer
	 *            the output print stream.
	 * @param spaces
	 *            the number of spaces to be printed.
	 */
	private void printSpaces(PrintStream writer, int spaces) {
		// Zero or negative counts print nothing; fitIn only passes the positive gap left after a
		// shorter string.
		if (spaces < 1) {
			return;
		}

		char[] sp = new char[spaces];
		for (int i = 0; i < spaces; i++) {
			sp[i] = ' ';
		}

		writer.print(sp);
	}

	/**
	 * Prints the specified string in a field having the specified length,
	 * truncating it or padding it with spaces as needed.
	 * 
	 * @param writer
	 *            the <code>PrintStream</code> to write to
	 * @param s
	 *            the string to print
	 * @param limit
	 *            the allotted length for the field
	 */
	private void fitIn(PrintStream writer, String s, int limit) {
		// A string as long as the field or longer is cut to limit - 3 characters plus ".. ", so
		// the field is always exactly limit characters wide and never touches the next column;
		// with limit 10, "WorkerThread" prints as "WorkerT.. ". The limit must be at least 3, or
		// substring gets a negative end.
		if (s.length() >= limit) {
			writer.print(s.substring(0, limit - 3));
			writer.print(".. ");
		} else {
			writer.print(s);
			printSpaces(writer, limit - s.length());
		}
	}

	/**
	 * Prints the resource allocations for each of the live contexts.
	 * 
	 * @param writer
	 *            the <code>PrintStream</code> to write to
	 */
	private void list(PrintStream writer) {
		int i;
		writer.println();

		int nameLen = "CONTEXT".length() + 1;

		String[] cts = resman.listContextNames();

		for (i = 0; i < cts.length; i++) {
			if (cts[i].length() + 4 > nameLen) {
				// The width becomes the longest name plus 8 once some name is longer than 4
				// characters, otherwise it stays at 8; a longest name of 9 characters gives a
				// 17-wide column.
				nameLen = cts[i].length() + 8;
			}
		}

		float[] totals = new float[cols.size()];

		fitIn(writer, "CONTEXT", nameLen);
		// size sums the context column and every enabled column so the separator spans the full
		// row.
		int size = nameLen;
		int col_size = 0;

		for (i = 0; i < cols.size(); i++) {
			size += (col_size = col_lengths.get(i).intValue());
			fitIn(writer, cols.get(i), col_size);
		}

		writer.println();
		printSepLine(writer, size);

		for (i = 0; i < cts.length; i++) {
			if (cts[i] != null && !"EmptyContext".equals(cts[i])) {
				ExternalizableDictionary ext = null;

				fitIn(writer, cts[i], nameLen);

				// A failed lookup is treated like missing data and prints NO INFO.
				try {
					ext = resman.getResourceAllocations(cts[i]);
				} catch (Exception exc) {
					//ignore
				}

				if (ext == null) {
					writer.println("NO INFO");
				} else {
					String key = null;
					String sval = null;
					Object val = null;
					for (int j = 0; j < keys.size(); j++) {
						key = keys.get(j);
						val = ext.get(key);
						// A missing value shows as -1 but stays out of the totals, since only
						// non-null values are summed below.
						sval = (val == null ? "-1" : val.toString());
						// Only the first three characters of the CPU figure are shown, so "12.345"
						// prints as "12." and "0.75" as "0.7"; the totals add these cut values.
						if ("cpu_usage".equals(key) && sval.length() > 3) {
							sval = sval.substring(0, 3);
						}
						fitIn(writer, sval, col_lengths.get(j)
								.intValue());
						if (val != null) {
							try {
								// Values that do not parse as numbers are still shown but add
								// nothing to the column total.
								totals[j] += Float.parseFloat(sval);
							} catch (Exception exc) {
								//ignore
							}
						}
					}
					writer.println();
				}
			}
		}

		writer.println();
		fitIn(writer, "TOTAL", nameLen);

		for (int j = 0; j < keys.size(); j++) {
			// Totals are rounded to whole numbers, so 12.0 and 0.7 together print as 13.
			fitIn(writer, Integer.toString(Math.round(totals[j])),
					col_lengths.get(j).intValue());
		}
		writer.println();
	}

	/**
	 * Prints the resource allocations for the specified context.
	 * 
	 * @param writer
	 *            the <code>PrintStream</code> to write to
	 * @param context
	 *            the context name.
	 */
	private void listContext(PrintStream writer, String context) {
		writer.println();

		ExternalizableDictionary ext = null;
		try {
			ext = resman.getResourceAllocations(context);
		} catch (Exception exc) {
			writer.println(NLS.fmt("Cannot get resource info for context {0}",
					context));
			return;
		}

		if (ext == null) {
			writer.println(NLS.fmt("Cannot get resource info for context {0}",
					context));
			return;
		} else {
			writer.println("Context " + context + " resource allocations: ");

			Object key = null;
			Object val = null;

			for (int i = 0; i < keys.size(); i++) {
				key = keys.get(i);
				// Only enabled columns whose value is present are printed; missing ones are left
				// out rather than shown as -1.
				if ((val = ext.get(key)) != null) {
					writer.println(cols.get(i) + ": " + val);
				}
			}
		}

		writer.println();
	}

	/**
	 * Prints the names of all currently active contexts.
	 * 
	 * @param writer
	 *            the <code>PrintStream</code> to write to
	 */
	private void listContextNames(PrintStream writer) {
		int i;
		writer.println("\nCurrently available resource contexts:");
		String[] cts = resman.listContextNames();

		// Numbering starts at 1, and unlike the tables this listing includes EmptyContext.
		for (i = 0; i < cts.length; i++) {
			writer.print((i + 1) + ". ");
			fitIn(writer, cts[i], 74);
			writer.println();
		}

		writer.println();
	}

	/**
	 * Prints the current resource policy parameters.
	 * 
	 * @param writer
	 *            the <code>PrintStream</code> to write to
	 */
	private void getPolicy(PrintStream writer) {
		writer.println();
		fitIn(writer, "PROPERTY", 60);
		writer.println("VALUE");
		printSepLine(writer);
		ExternalizableDictionary ext = resman.getPolicy();

		for (Enumeration en = ext.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			// Null keys are skipped; a null value is printed as the text "null".
			if (key == null) {
				continue;
			}

			fitIn(writer, key.toString(), 60);
			Object val = ext.get(key);
			String vals = (val != null ? val.toString() : "null");
			fitIn(writer, vals, 19);
			writer.println();
		}
		writer.println();
	}

	/**
	 * Adds a new property to the resource policy.
	 * 
	 * @param params
	 *            the name and the value of the specified property.
	 * @param writer
	 *            the <code>PrintStream</code> to write to
	 */
	private void addPolicy(String[] params, PrintStream writer) {
		ExternalizableDictionary ext = new ExternalizableDictionary(3);

		// The prefix is added only when missing, so "check.cpu" and "mbs.resman.check.cpu" both
		// set mbs.resman.check.cpu.
		if (!params[0].startsWith(RESMAN_PREF)) {
			ext.put(RESMAN_PREF + params[0], params[1]);
		} else {
			ext.put(params[0], params[1]);
		}

		writer.println(resman.addPolicy(ext) ? NLS.fmt("Resman policy {0}",
				"added!") : NLS.fmt("Resman policy {0}", "not added!"));
	}

	/**
	 * Removes an already existing property from the resource policy.
	 * 
	 * @param key
	 *            the name of the property.
	 * @param writer
	 *            the output print stream.
	 */
	private void removePolicy(String key, PrintStream writer) {

		// Same prefix rule as addPolicy, so the short and full names remove the same property.
		if (!key.startsWith(RESMAN_PREF)) {
			key = RESMAN_PREF + key;
		}

		writer.println(resman.removePolicy(new String[]{key}) ? NLS.fmt(
				"Resman policy {0}", "removed!") : NLS.fmt(
				"Resman policy {0}", "not removed!"));
	}
}
