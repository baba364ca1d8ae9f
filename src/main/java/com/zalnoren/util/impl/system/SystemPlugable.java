/*
 * Registers and runs the "info" command group for a console: getCommandsInfo publishes the help
 * entries, and executeCommand routes each command name to a private handler that writes its report
 * to the caller's stream. Property and classpath reports read a SystemService, memory reports go
 * to an optional MemoryCommands service looked up once in the constructor, and resource reports go
 * to an optional ResourceManager. The threads report can regroup pool threads tagged "(Bundle
 * <id>)" under groups named after the owning bundle's location before printing the tree.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.resman.j9.MemoryCommands;
import com.zalnoren.util.impl.parser.Utils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.system.RuntimeInfo;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.system.ThreadGroupInfo;

import java.io.PrintStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Pluggable console commands that print framework, OS, JVM, thread, classpath,
 * memory and resource information.
 */
public class SystemPlugable implements PluggableCommands {

	protected SystemService systemService;

	private BundleContext bc;

	private MemoryCommands memory;

	private ResourceManager resman;

	/**
	 * Constructor.
	 * @param systemService is the service that provides information about the system.
	 * @param bc is the bundle context used to look up services and bundles.
	 * @param rm is the resource manager, or null if resource management is disabled.
	 */
	public SystemPlugable(SystemService systemService, BundleContext bc, ResourceManager rm) {
		this.systemService = systemService;
		this.bc = bc;
		resman = rm;
		// The memory service is resolved only once, here; if none is registered at construction
		// time, memory stays null for this object's life, and both the help text and the mem
		// command fall back to the plain totals report.
		ServiceReference sRef = bc.getServiceReference(MemoryCommands.class.getName());
		if (sRef != null) {
			this.memory = (MemoryCommands) bc.getService(sRef);
		}
	}

	public CommandInfo[] getCommandsInfo() {
		int idx = 0;
		// Six commands are always listed and resman is the seventh, so the array is sized to fit
		// exactly and idx ends equal to its length.
		CommandInfo[] commandsInfo = new CommandInfo[resman == null ? 6 : 7];
		commandsInfo[idx++] = new CommandInfo(new String[] {"fw"}, "Prints framework system properties", new String[] {});
		commandsInfo[idx++] = new CommandInfo(new String[] {"os"}, "Prints OS system properties", null);
		commandsInfo[idx++] = new CommandInfo(new String[] {"jvm"}, "Prints JVM system properties", null);
		commandsInfo[idx++] = new CommandInfo(new String[] {"threads", "th"}, "Prints active threads", 
				new String[] {
						"[-b], [-B]", "Shows active ThreadPoolManager threads in Bundles' ThreadGroups"
				});
		// Without a memory service the mem command takes no parameters, so its help lists none.
		String[] memParams = new String[] {
		};
		if (memory != null) {
			 memParams = new String[] {
				"[ID { ID}]", "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed",
				"0", "Shows info for the Base framework's memory space",
				"[r], [R]", "Shows info for the Remnants memory space",
				"[-o], [-O]", "Shows all objects living in a MemorySpace",
				"[-r], [-R]", "Shows all objects living in a MemorySpace and the objects, which hold references to them",
				"[-a], [-A]", "Shows all MemorySpaces",
				"[-c], [-C]", "Shows information about the state of the memory for all memory spaces"
			};
		}
		commandsInfo[idx++] = new CommandInfo(new String[] {"memory", "mem"}, "Prints the used memory", memParams);
		commandsInfo[idx++] = new CommandInfo(new String[] {"classpath", "cp"}, "Prints the server's JVM classpath", null);
		if (resman != null) {
			commandsInfo[idx++] = new CommandInfo(new String[] {"resman", "res"}, "Prints info about system resources", 
					new String[] {
					"[-r], [-R]", "Shows bundle's resource requirements",
					"[-a], [-A]", "Shows bundle's resource allocations",
					"ID{ ID}", "Prints the resources for the specified bundles' IDs",
					"URL{ URL}", "Prints the resources for the specified bundles' URLs"
				}); 
		}
		return commandsInfo;
	}

	public String getGroupName() {
		return "info";
	}

	public String getGroupHelpMessage() {
		return "Holds the Framework information commands";
	}

	public void executeCommand(String command, String[] params, PrintStream stream) {
		if (command.equals("fw")) {
			fwPerformed(stream);
		} else if (command.equals("os")) {
			osPerformed(stream);
		} else if (command.equals("jvm")) {
			jvmPerformed(stream);
		} else if (command.equals("threads") || command.equals("th")) {
			threadsPerformed(params, stream);
		} else if (command.equals("classpath") || command.equals("cp")) {
			printClasspath(stream);
		} else if (command.equals("memory") || command.equals("mem")) {
			memoryPerformed(params, stream);
		} else if (resman != null && (command.equals("resman") || command.equals("res"))) {
			resmanPerformed(params, stream); 
		} else {
			stream.println(NLS.fmt("No such command: {0}!", command));
		}
	}

	private void fwPerformed(PrintStream stream) {
		try {
			Dictionary fwProps = systemService.getProperties((byte) 0);
			stream.println();
			stream.println("Framework System Properties:");
			PCommandsUtils.printDictionary(fwProps, stream, false, 40, true, 25, true);
		} catch(Exception ex) {
			stream.println("Exception occurred during the operation:");
			stream.print("  ");
			stream.println(ex.getMessage());
		}
	}

	private void osPerformed(PrintStream stream) {
		try {
			Dictionary osProps = systemService.getProperties((byte) 2);
			stream.println();
			stream.println("OS System Properties:");
			PCommandsUtils.printDictionary(osProps, stream, false, 30, true, 30, true);
		} catch(Exception ex) {
			stream.println("Exception occurred during the operation:");
			stream.print("  ");
			stream.println(ex.getMessage());
		}
	}

	private void jvmPerformed(PrintStream stream) {
		try {
			Dictionary jvmProps = systemService.getProperties((byte) 1);
			stream.println();
			stream.println("JVM System Properties:");
			PCommandsUtils.printDictionary(jvmProps, stream, false, 30, true, 30, true);
		} catch(Exception ex) {
			stream.println("Exception occurred during the operation:");
			stream.print("  ");
			stream.println(ex.getMessage());
		}
	}

	/**
	 * Only "-b" is accepted, compared case-insensitively so "-B" works too; any other token is
	 * reported but does not stop the report.
	 */
	private void threadsPerformed(String[] ops, PrintStream stream) {
		boolean modifyPool = false;
		for (int i = 0; i < ops.length; i++) {
			if (ops[i].equalsIgnoreCase("-b")) {
				modifyPool = true;
			} else {
				stream.print("Unrecognized option : ");
				stream.println(ops[i]);
			}
		}
		ThreadGroupInfo info = systemService.getRuntimeInfo((byte) 0).threadsInfo;
		if (modifyPool) {
			// The flag is overwritten with the regrouping result, so the closing note is printed
			// only if at least one thread was actually moved.
			modifyPool = modifyPoolThreads(info);
		}
		stream.println("Runtime Threads Info");
		stream.println("Format : <thread group name>");
		stream.println("           <thread name>, <priority>");
		printThreadInfo(info, stream, 0);
		if (modifyPool) {
			stream.println("\r\nActive ThreadPoolManager threads are shown in Bundles' ThreadGroups.");
		}
	}

	/**
	 * Prints the group tree depth-first: each group name is prefixed with '/', its threads are
	 * indented two more spaces, and sub-groups recurse at that deeper offset. For example, a root
	 * "system" at offset 0 prints "/system", its threads at 2, a sub-group "/main" at 2 and main's
	 * threads at 4.
	 */
	public static final void printThreadInfo(ThreadGroupInfo info, PrintStream stream, int offs) {
		PCommandsUtils.printChars(stream, ' ', offs, false);
		stream.print('/');
		stream.println(info.name);
		offs += 2;

		if (info.activeThreads != null) {
			for (int i = 0; i < info.activeThreads.length; i++) {
				PCommandsUtils.printChars(stream, ' ', offs, false);
				stream.println(info.activeThreads[i]);
			}
		}
		// sub-groups
		if (info.subGroupsInfo != null) {
			for (int i = 0; i < info.subGroupsInfo.length; i++) {
				printThreadInfo(info.subGroupsInfo[i], stream, offs);
			}
		}
	}

	/**
	 * Mutates the given ThreadGroupInfo tree in place and returns true if any thread was moved;
	 * any exception is printed and stops further moves, while moves already made stay in the tree.
	 */
	private boolean modifyPoolThreads(ThreadGroupInfo info) {
		boolean modified = false;
		if (info.subGroupsInfo != null) {
			try {
				// A missing "main" group makes the next dereference throw, which the catch below
				// turns into a false result with nothing moved.
				ThreadGroupInfo main = getGroupByName(info, "main");
				ThreadGroupInfo thPool = null;
				if (main.subGroupsInfo != null) {
					// The pool group is the first sub-group of main whose name contains this
					// bundle's location; if there is none, main's own threads are scanned instead.
					thPool = getGroupByName(main, bc.getBundle().getLocation());
				}
				if (thPool == null) {
					thPool = main;
				}
				String bTmp = "(Bundle ";
				// The null test is in the loop condition because activeThreads is replaced with a
				// shorter array after every move.
				for (int i = 0; thPool.activeThreads != null && i < thPool.activeThreads.length; i++) {
					if (thPool.activeThreads[i].indexOf(bTmp) > -1) {
						String thName = thPool.activeThreads[i];
						// Eight is the length of "(Bundle ", so idStr is the text between that
						// prefix and the next ')'. For example, "Worker-3(Bundle 12)" gives idStr
						// "12" and thRealName "Worker-3".
						String idStr = thName.substring(thName.indexOf(bTmp) + 8, thName.indexOf(')', thName.indexOf(bTmp)));
						String thRealName = thName.substring(0, thName.indexOf(bTmp));
						// A non-numeric id throws NumberFormatException, and an unknown id makes
						// getBundle return null so getLocation throws; either case ends the loop
						// through the catch below.
						String groupName = bc.getBundle(Long.parseLong(idStr)).getLocation();
						ThreadGroupInfo target = getGroupByName(main, groupName);
						// A thread tagged with the pool's own bundle stays where it is, and the
						// loop moves on without removing it.
						if (target == thPool) {
							continue; // the pool's own bundle
						}
						if (target != null) {
							if (target.activeThreads == null) {
								target.activeThreads = new String[1];
								target.activeThreads[0] = thRealName;
							} else {
								int j;
								// Finds the first name that sorts after the new one, so a sorted
								// list stays sorted. For example, inserting "b" into ["a","c"]
								// gives j = 1 and the result ["a","b","c"]; if no name is greater,
								// j equals the length and the name is appended.
								for (j = 0; j < target.activeThreads.length; j++) {
									if (thRealName.compareTo(target.activeThreads[j]) < 0) {
										break;
									}
								}
								String[] newThreads = new String[target.activeThreads.length + 1];
								newThreads[j] = thRealName;
								System.arraycopy(target.activeThreads, 0, newThreads, 0, j);
								System.arraycopy(target.activeThreads, j, newThreads, j + 1, target.activeThreads.length - j);
								target.activeThreads = newThreads;
							}
						} else {
							// No group matches the owning bundle's location, so a new group
							// holding just this thread is created and added to main's sub-groups.
							target = new ThreadGroupInfo();
							target.name = groupName;
							target.activeThreads = new String[1];
							target.activeThreads[0] = thRealName;
							if (main.subGroupsInfo != null) {
								int j;
								for (j = 0; j < main.subGroupsInfo.length; j++) {
									// The new group is placed before the first existing sub-group
									// that SystemServiceImpl.compare orders after it, using the
									// same split-copy insertion as for thread names.
									if (SystemServiceImpl.compare(target, main.subGroupsInfo[j]) < 0) {
										break;
									}
								}
								ThreadGroupInfo[] newGroups = new ThreadGroupInfo[main.subGroupsInfo.length + 1];
								newGroups[j] = target;
								System.arraycopy(main.subGroupsInfo, 0, newGroups, 0, j);
								System.arraycopy(main.subGroupsInfo, j, newGroups, j + 1,
										main.subGroupsInfo.length - j);
								main.subGroupsInfo = newGroups;
							} else {
								main.subGroupsInfo = new ThreadGroupInfo[] {
										target
								};
							}
						}
						// Removes entry i from the pool by copying the parts before and after it
						// into an array one shorter.
						String[] newThPool = new String[thPool.activeThreads.length - 1];
						System.arraycopy(thPool.activeThreads, 0, newThPool, 0, i);
						System.arraycopy(thPool.activeThreads, i + 1, newThPool, i,
								thPool.activeThreads.length - i - 1);
						thPool.activeThreads = newThPool;
						modified = true;
						// The element after the removed one has shifted into index i, so i is
						// stepped back to examine it on the next pass.
						i--;
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return modified;
	}

	private ThreadGroupInfo getGroupByName(ThreadGroupInfo info, String name) {
		if (info.subGroupsInfo != null) {
			for (int i = 0; i < info.subGroupsInfo.length; i++) {
				// Matches on containment rather than equality and returns the first such
				// sub-group, so a name that is a substring of several group names picks whichever
				// comes first.
				if (info.subGroupsInfo[i].name.indexOf(name) > -1) {
					return info.subGroupsInfo[i];
				}
			}
		}
		return null;
	}

	private void printClasspath(PrintStream stream) {
		try {
			RuntimeInfo rtInfo = systemService.getRuntimeInfo((byte) 1);
			String[] classpath = rtInfo.classpath;
			if (classpath != null && classpath.length > 0) {
				stream.println("JVM's classpath :");
				for (int i = 0; i < classpath.length; i++) {
					stream.print("  ");
					stream.println(classpath[i]);
				}
			} else {
				stream.println("Could not get the JVM's classpath!");
			}
		} catch(Exception ex) {
			stream.println("Exception occurred during the operation:");
			stream.print("  ");
			stream.println(ex.getMessage());
		}
	}

	private void memoryPerformed(String[] params, PrintStream stream) {
		// Options take effect only for IDs that come after them, since each ID is handled as soon
		// as it is read: "-o 5" lists the objects of space 5, while "5 -o" prints only the
		// segments of 5. With no memory service or no parameters, the totals table is printed
		// instead.
		if (memory != null && (params != null && params.length != 0)) {
			boolean op_o = false;
			boolean op_r = false;

			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-o")) {
					op_o = true;
				} else if (params[i].equalsIgnoreCase("-r")) {
					op_r = true;
				} else if (params[i].equalsIgnoreCase("-a")) { // print all memory space segments.
					// "-a" and "-c" print their report and return immediately, so any parameters
					// after them are ignored.
					memory.printAllMemorySpaceSegments(stream);
					return;
				} else if (params[i].equalsIgnoreCase("-c")) {
					memory.printCommonMemorySpacesInfo(stream);
					return;
				} else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
					stream.println(NLS.fmt("Unrecognized option : {0}", params[i]));
				} else {
					try {
						String param = "-1";
						// "r" selects the Remnants memory space
						if ("r".equalsIgnoreCase(params[i])) {
							param = "-1";
						} else {
							param = params[i];
						}
						if (op_o) {
							memory.printObjectsOfMemorySpace(param, stream, false);
						}
						if (op_r) {
							memory.printObjectsOfMemorySpace(param, stream, true);
						}
						// When both -o and -r were given, both object listings are printed for the
						// same ID.
						if (!op_o && !op_r)
							memory.printMemorySpaceSegmentsOf(param, stream);
					} catch(NumberFormatException nfe) {
						stream.println(NLS.fmt("{0} is not a proper bundle id.", params[i]));
					} catch(IllegalArgumentException iae) {
						stream.println(iae.getMessage());
					}
				}
			}
		} else {
			// Displays the total memory.
			final byte MEMORY = 2;
			RuntimeInfo rInfo = systemService.getRuntimeInfo(MEMORY);
			// Each row prints its label, pads it with printSpaces, then passes the offset it
			// returns to fillColumn to place the value in the second column under "Value".
			stream.println("Memory Type  Value"); //Columns
			PCommandsUtils.printChars(stream, '-', 18, true);
			stream.print("Used");
			int off  = PCommandsUtils.printSpaces(stream, 13, 4);
			PCommandsUtils.fillColumn(stream, 14, String.valueOf(rInfo.memoryUsage), off);
			stream.print("Total");
			off = PCommandsUtils.printSpaces(stream, 13, 5);
			PCommandsUtils.fillColumn(stream, 14, String.valueOf(rInfo.totalMemory), off);
			stream.print("Free");
			off = PCommandsUtils.printSpaces(stream, 13, 4);
			PCommandsUtils.fillColumn(stream, 14, String.valueOf(rInfo.freeMemory), off);
		}
	}

	private void resmanPerformed(String[] params, PrintStream stream) {
		if (resman != null) {
			boolean isRequired = false;
			boolean allocations = false;
			boolean pattern = false;

			// Recognized options are set to null in the caller's array, so the array later given
			// to Utils.getBundles keeps only pattern entries and unrecognized options as non-null
			// values; the caller's array is changed as a side effect.
			for (int i = 0; params != null && i < params.length; i++) {
				if (params[i].equals("-r") || params[i].equals("-R")) {
					isRequired = true;
					params[i] = null;
				} else if (params[i].equals("-a") || params[i].equals("-A")) {
					allocations = true;
					params[i] = null;
				} else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
					stream.print("Unrecognized option : ");
					stream.println(params[i]);
				} else {
					pattern = true;
				}
			}

			// At least one non-option parameter is required; options alone print the message in
			// the else branch.
			if (pattern) {
				// When neither -r nor -a is given, both the requirements and the allocations are
				// printed.
				if (!allocations && !isRequired) {
					isRequired = allocations = true;
				}

				Bundle[] bundles = Utils.getBundles(params, bc);

				if (bundles == null) {
					stream.println("No matching bundles found. Cannot perform the requested operation!");
				} else {
					for (int i = 0; i < bundles.length; i++) {
						try {
							String loc = bundles[i].getLocation();
							if (isRequired) {
								printResourceRequirements(loc, stream);
							}
							if (allocations) {
								printResourceAllocations(loc, stream);
							}
						} catch(Throwable t) {
							stream.print(NLS.fmt("Error! Operation on bundle {0} failed:", bundles[i]));
							t.printStackTrace(stream);
						}
					}
				}
			} else {
				stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			}
		} else {
			 	stream.println("Resource management is disabled.");
		}
	}

	/**
	 * Prints the resource requirements of the bundle with the given
	 * location through the given stream. If the bundle has no specific
	 * requirements, the system defaults are printed instead.
	 */
	private void printResourceRequirements(String bundleLocation, PrintStream stream) {
		// Both resource lookups are keyed by the name the resource manager maps the bundle
		// location to, not by the location itself.
		String name = resman.getBundleContextName(bundleLocation);

		Dictionary d = resman.getResourceRequirements(name);
		if (d == null) {
			stream.print("Bundle: ");
			stream.print(bundleLocation);
			stream.println(" has no specific requirements.");
			stream.println("Defaults are printed: ");
			// The defaults are printed under the same 60-dash rule and column layout as real
			// requirements, so only the heading above tells the two apart.
			d = resman.getSystemDefaults();
		} else {
			stream.print("Resource Requirements of Bundle: ");
			stream.println(bundleLocation);
		}

		PCommandsUtils.printChars(stream, '-', 60, true);
		PCommandsUtils.printDictionary(d, stream, false, 30, true, 20, false);
		stream.println();
	}

	/**
	 * Prints the resource allocations of the bundle with the given
	 * location through the given stream. If the bundle has no resource
	 * allocations, only a message saying so is printed.
	 */
	private void printResourceAllocations(String bundleLocation, PrintStream stream) {
		String name = resman.getBundleContextName(bundleLocation);

		Dictionary d = resman.getResourceAllocations(name);

		// Unlike requirements, there is no fallback here, and the separator and table are printed
		// only when allocations exist.
		if (d == null) {
			stream.print("Bundle: ");
			stream.print(bundleLocation);
			stream.println(" has no resource allocations.");
		} else {
			stream.print("Resource Allocations of Bundle: ");
			stream.println(bundleLocation);
			PCommandsUtils.printChars(stream, '-', 60, true);
			PCommandsUtils.printDictionary(d, stream, false, 30, true, 20, false);
			stream.println();
		}
	}
}
