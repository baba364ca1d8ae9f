/*
 * Implements the built-in "system" command group of an OSGi text shell. It publishes its command
 * table through getCommandsInfo, and the owning ParserServiceImpl hands each tokenized line to
 * executeDefaultCommand, which dispatches on the command name to private do* handlers. Those
 * handlers read and change state held on the ParserServiceImpl instance (currentGroupName,
 * threads, fwriter) and in static fields (pluggableCommands, aliasesManager, bundleContext,
 * threadPoolManager). This class's own state covers output redirection, the memory-info thread and
 * event-listener registration. release undoes what dump, meminfo and listen leave active, and
 * doHelp is reachable from outside the class with another group name.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.impl.system.SystemPlugable;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.system.RuntimeInfo;
import com.zalnoren.util.system.SystemService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * Holds the default (system) commands. 
 */
class ParserServiceCommands implements PluggableCommands {

	// Holds the group name 
	public static final String GROUP_NAME = "system";
	
	/**
	 * True means the next "dump" redirects System.out/err to the shell writer; false means the
	 * redirect is active, and the next dump or release restores the streams.
	 */
	private boolean dumpState = true;
	/**
	 * Stored at construction so that dump and release can put these streams back as System.out/err
	 * after a redirect.
	 */
	private final PrintStream systemOut;
	private final PrintStream systemErr;
	/**
	 * The last MemoryThread started by meminfo. Stopping it only flips its running state, so the
	 * reference can stay set after the thread stops.
	 */
	private MemoryThread memThread;
	/**
	 * Created on the first listen and reused for the service, bundle and framework listener kinds,
	 * so each remove call passes the same object that was added.
	 */
	private ParserEventListener eventListener;
	/**
	 * Each of these three flags records whether its listener kind is currently added to the bundle
	 * context. listen toggles them and release reads them.
	 */
	private boolean serviceListenerRegistered = false;
	private boolean bundleListenerRegistered = false;
	private boolean frameworkListenerRegistered = false;
	
	/**
	 * Built on the first getCommandsInfo call and cached statically, so every instance returns the
	 * same array.
	 */
	private static CommandInfo[] defaultCommandsInfo;
	
	private final ParserServiceImpl parserService;
	
	/**
	 * The streams passed here are the ones that dump and release restore as System.out and
	 * System.err.
	 */
	ParserServiceCommands(ParserServiceImpl service, PrintStream systemOut, PrintStream systemErr) {
		this.parserService = service;
		this.systemOut = systemOut;
		this.systemErr = systemErr;
	}
	
	public final CommandInfo[] getCommandsInfo() {
		if (defaultCommandsInfo == null) {
			// Each CommandInfo holds its names (the first is the main name and the rest are
			// shortcuts), a description, and a params array of alternating parameter/description
			// pairs. A null params value is allowed, and the description printer treats it as
			// having no parameters. "bg" is handled by executeDefaultCommand but has no entry
			// here.
			defaultCommandsInfo = new CommandInfo[] {
				new CommandInfo( 
					new String[] {"help", "h", "?" },
					"Prints the help message for the current command group or the help message of the optional parameter group name. Type help? for more details.",
					new String[] {
						"[-d]", 	"Prints the description messages",
						"[-s]", 	"Prints the command shortcuts",
						"NAME { NAME}",	"Prints the help message for the specified group",
						"missing",	"Prints the help message for the current group."
					}
				),
				new CommandInfo( 
					new String[] {"cd" },
					"Changes the current command group",
					new String[] {
						"NAME", 	"Enters the specified group",
						".. or missing", 	"Enter the SYSTEM group.",
					}
				),
				new CommandInfo( 
					new String[] {"groups", "gr" },
					"Prints all registered group names",
					StringParser.EMPTY_STRING_ARRAY
				),
				new CommandInfo( 
					new String[] {"cmdlist", "cmdls" },
					"Prints all commands in the current group",
					StringParser.EMPTY_STRING_ARRAY
				),
				new CommandInfo( 
					new String[] {"dump" },
					"Redirects the System.out to the current output",
					StringParser.EMPTY_STRING_ARRAY
				),
				new CommandInfo( 
					new String[] {"exec" },
					"Reads and executes scripts",
					new String[] {
						"LOCATION",	"The location of the script for execution"
					}
				),
				new CommandInfo( 
					new String[] {"type" },
					"Reads and types scripts",
					new String[] {
						"LOCATION",	"The location of the script for typing"
					}
				),
				new CommandInfo(
					new String[] {"set"}, 
					"Lists/changes system properties",
					new String[] {
						"NAME",				"Shows the property value",
						"NAME=VALUE", 		"Sets the value to the specified property",
						"-c, -C", 			"Lists all properties which contain the specified NAME",
						"-s, -S",			"Lists all properties which start with the specified NAME",
						"-e, -E",			"Lists all properties which end with the specified NAME",
						"-r, -R",			"Removes the property with the specified NAME",
						"-i, -I",			"Ignores the case when filtering properties",
						"-f, -F",			"Loads properties from the specified file",
						"missing",			"Lists all system properties.",
					}
				),
				new CommandInfo( 
					new String[] {"meminfo", "mi" },
					"Starts/stops the memory info thread",
					new String[] {
						"TIME",		"Starts the thread with the specified interval (in seconds)",
						"missing",	"Stops the memory info thread"
					}
				),
				new CommandInfo(
					new String[] {"listen"}, 
					"Adds/removes service/bundle/framework listener",
					new String[] {
						"[-s], [-S]",		"Changes the service listener state",
						"[-b], [-B]",		"Changes the bundle listener state",
						"[-f], [-F]",		"Changes the framework listener state",
						"[-d], [-D]",		"Prints detailed information for the received event",
						"missing",			"Changes all service, bundle and framework listener states"
					}
				),
				new CommandInfo(
					new String[] {"alias", "al"}, 
					"Manages the aliases",
					new String[] {
						"NAME=CMD", 		"Sets the cmd as alias with the specified name",
						"NAME",				"Shows the cmd with the specified alias name (if exists)",
						"[-d NAME]",		"Deletes the specified alias",
						"[-d]", 			"Deletes all aliases",
						"missing",			"Lists the available aliases"
					}
				),
				new CommandInfo(
					new String[] {"exit", "e"}, 
					"Exits the JVM process",
					null 
				),
				new CommandInfo(
					new String[] {"gc"}, 
					"Calls garbage collector",
					null 
				),
				new CommandInfo(
					new String[] {"platforminfo" ,"pi"}, 
					"Prints all information for the platform", 
					new String[] {
						"[-f|-F NAME]" , "Prints the information in the specified location" 
					}
				),
		        new CommandInfo(
		        		new String[]{"resetthreadpool", "rstp"},
					 	"Resets idle threads in the Thread Pool Manager",
					 	null
		        ),
		        new CommandInfo(
		        		new String[]{"listTimers", "lst"},
					 	"Prints the registered TimerListeners",
					 	null 
		        )
			};
		}
		return defaultCommandsInfo;
	}

	public final String getGroupHelpMessage() {
		return "Holds the system commands";
	}

	public final String getGroupName() {
		return GROUP_NAME;
	}
	
	/**
	 * Always throws. Commands of this group are run through executeDefaultCommand instead.
	 */
	public void executeCommand(String command, String[] params, PrintStream out) {
		throw new RuntimeException();
	}	
	
	/**
	 * commandTokens[0] is the command name and commandTokens[1] is the raw parameter text, which
	 * each branch splits with StringParser.getParamsArray only when it needs to. The switch picks
	 * a branch by first character and then checks exact names, so unknown names do nothing. Any
	 * Throwable, including the one charAt(0) throws on an empty name, is reported to out by the
	 * catch at the end.
	 */
	final void executeDefaultCommand(String[] commandTokens, PrintStream out) {
		try {
			String command = commandTokens[0];
			String[] arg;
			switch (command.charAt(0)) {

				case 'a' : 
					// Any other name starting with 'a' ends the call silently.
					if (!command.equals("alias") && !command.equals("al") ) {
						return;
					}
					// check the parameters
					arg = StringParser.getParamsArray(commandTokens[1]);
					doAliases(arg, out);
					break;

					
				case 'b' : 
					if (!command.equals("bg")) {
						return;
					}
					// The thread list is read under its own lock so that its size and elements
					// stay consistent while it is listed. Entries are numbered from 1.
					synchronized (parserService.threads) {
						// print all threads  
						if (parserService.threads.size() == 0) {
							out.println("There are no background commands.");
						} else {
							out.println("Current background commands:");
							for (int i = 0; i< parserService.threads.size(); i++) {
								out.println((i+1) + ". " + parserService.threads.elementAt(i).toString());
							}
						}
					}
					break;

				case 'c' : 
					// A null currentGroupName stands for the system group, so "cd" with no
					// argument or with ".." selects it by clearing the field.
					if (command.equals("cd")) {
						arg = StringParser.getParamsArray(commandTokens[1]);
						// select the default group
						if (arg.length == 0) {
							if (parserService.currentGroupName == null) {
								out.println("There is no selected group!");
							} else {
								parserService.currentGroupName = null;
							}
							return;
						}
						// check the parameters
						if (arg.length != 1) {
							out.println("Incorrect parameters count!");
							out.println("Usage: cd groupname.");
							return;
						}
						if (arg[0].equals("..")) {
							if (parserService.currentGroupName == null) {
								out.println("There is no selected group!");
							} else {
								parserService.currentGroupName = null;
							}
							return;
						}
						// select a group
						if (!doEnter(arg[0])) {
							out.println(NLS.fmt("Incorrect group name: {0}", arg[0]));
						}
					} else if (command.equals("cmdlist") || command.equals("cmdls")) {
						// print current commands
						doCmdList(out);
					}
					break;

				case 'd' : 
					if (command.equals("dump")) {
						// switch to the default system output
						if (out != null) {
							// Toggle: the first dump sends System.out/err to the shell's fwriter,
							// and the next one restores the streams captured at construction.
							// Nothing changes when out is null.
							if (dumpState) {
								out.println("Sets the current output to the System.out and System.err.");
								System.setOut(parserService.fwriter);
								System.setErr(parserService.fwriter);
							} else {
								out.println("Returns the standard system output.");
								System.setOut(systemOut);
								System.setErr(systemErr);
							}
							dumpState = !dumpState;
						}
					}
					break;
				
				case 'e' : 
					if (command.equals("exec")) { 		
						arg = StringParser.getParamsArray(commandTokens[1]);
						// execute startup script
						parserService.executePerformed(arg, true, out);
					} else if (command.equals("exit") || command.equals("e")) {
						// exit shell
						doExit(out);
					}
					break;	
				
				case 'g' : 
					if (command.equals("groups") || command.equals("gr")) {
						// print all group names
						doGroups(ParserServiceImpl.pluggableCommands, out);
					} else if (command.equals("gc")) {
						// gc the system
						System.gc();
						// The figure printed is total minus free heap after the gc request. For
						// example, a 64 MiB total with 40 MiB free prints 25165824.
						Runtime rt = Runtime.getRuntime();
						out.println(NLS.fmt("Used memory is: {0}", Long.toString(rt.totalMemory() - rt.freeMemory())));
					} else {
						break;
					}
					break;
				
				// '?' and 'h' share one branch. A null third argument makes doHelp work from the
				// current group.
				case '?' :
				case 'h' : 
					if (!command.equals("help") && !command.equals("h")
							&& !command.equals("?")) {
						break;
					}
					// check the parameters
					arg = StringParser.getParamsArray(commandTokens[1]);
					// print the default help information
					doHelp(arg, out, null);
					break;
					
				case 'l' : 
					if (command.equals("listen")) {
						// check the parameters
						arg = StringParser.getParamsArray(commandTokens[1]);
						// proceed the event notification
						doListen(arg, out);
						break;
					}
					if (!command.equals("listTimers")
							&& !command.equals("lst")) {
						break;
					}
					// The timer is a static on the activator and may be absent. In that case the
					// command reports that it is unsupported.
					if (UtilActivator.timer == null) {
						out.println("Command not supported");
					} else {
						UtilActivator.timer.timersDump(out);
					}
					break;

				case 'm' : 
					if (!command.equals("meminfo") && !command.equals("mi")) {
						break;
					}
					// execute meminfo command
					doMemInfo(commandTokens, out); 
					break;
					
				case 'p' : 
		            if ( !command.equals("platforminfo") && !command.equals("pi")) {
		                break;
		            }
		            
		            // check arguments
		            arg = StringParser.getParamsArray(commandTokens[1]);
		            doPlatformInfo(arg, out);
				break;
					
				case 'r' :
					if (!command.equals("resetthreadpool") && !command.equals("rstp")) {
						break;
					}
					if (ThreadPoolManagerImpl.threadPool == null) {
						out.println("Command not supported");
					} else {
						// Calls timer(0) on the shared static pool. The message below is printed
						// only when the pool exists.
						ThreadPoolManagerImpl.threadPool.timer(0);
						out.println("The idle threads of the Thread Pool Manager are reset.");
					}
					break;

				case 's' : 
					if (command.equals("set")) {
						// parse the parameters
						arg = StringParser.getParamsArray(commandTokens[1]);
						doSet(arg, out);
					}
					break;
					
				case 't' : 
					if (command.equals("type")) { 		
						arg = StringParser.getParamsArray(commandTokens[1]);
						// execute startup script
						parserService.executePerformed(arg, false, out);
					}
					break;
					
			}

		} catch (Throwable t) {
			ParserServiceImpl.print(t, out);
		}
	}

	/**
	 * Mode options set sequence for each later non-option argument until another option appears: 2
	 * contains, 4 starts-with, 8 ends-with, 16 remove, 32 load file. The last option given wins,
	 * and 0 means get or set. -i affects only the arguments after it. count tallies option tokens.
	 * For example, "set -s java." gives count 1 of 2 arguments and lists keys that start with
	 * "java.".
	 */
	private final void doSet(String[] params, PrintStream out) {
		// check the parameters and the case
		boolean ignoreCase = false;
		int sequence = 0;
		int count = 0;
		String fileURL;
		for (int i = 0; i< params.length; i++) {
			if (params[i].equalsIgnoreCase("-c")) {
				sequence = 2;
				count++;
			} else if (params[i].equalsIgnoreCase("-s")) {
				sequence = 4;
				count++;
			} else if (params[i].equalsIgnoreCase("-e")) {
				sequence = 8;
				count++;
			} else if (params[i].equalsIgnoreCase("-r")) {
				sequence = 16;
				count++;
			} else if (params[i].equalsIgnoreCase("-f")) {
				sequence = 32;
				count++;
			} else if (params[i].equalsIgnoreCase("-i")) {
				ignoreCase = true;
				count++;
			} else {
				switch (sequence) {
				case 32:
					// The argument is a plain file path opened with FileInputStream. Every key
					// loaded from the file is set through PropertyUtils and echoed back.
					fileURL = params[i];
					if (fileURL == null || fileURL.length() == 0) {
						out.println("File must be specified!");
						break;						
					}
					InputStream stream = null;
					
					try {
						stream = new FileInputStream(fileURL);
					} catch (FileNotFoundException fileE) {
						out.println(NLS.fmt("File {0} could not be found!",fileURL));
						break;
					}
					Properties newProperties = new Properties();

					try {
						newProperties.load(stream);
						Enumeration keys = newProperties.keys();
						String key;
						while (keys.hasMoreElements()) {
							key = (String)keys.nextElement();
							if (key != null) {
								PropertyUtils.setProperty(key, (String)newProperties.get(key));
								out.println(NLS.fmt("Setting system property {0} with value {1}.", key, newProperties.getProperty(key)));
							}
						}
					} catch (IOException ioE) {
						out.println(NLS.fmt("Problem loading properties from file {0}!",fileURL));
						break;
					} finally {
						// stream is non-null here because a failed open breaks out earlier, so the
						// close always targets the opened file.
						try {
							stream.close();
						} catch (IOException ignore) {
						}
					}
					break;

				case 16:
					// Existence is checked through the bundle context before removal, so a missing
					// name gets a message and is not passed to removeProperty.
					if ( UtilActivator.bc.getProperty(params[i]) == null ) {
						out.println( "The specified property cannot be found!" );
					} else {
						PropertyUtils.removeProperty(params[i]);
						out.println(NLS.fmt("The property with name {0} was removed.", params[i]));
					}
					break;
					
				case 2:
				case 4:
				case 8:
					printProperties(sequence, params[i], ignoreCase, out);
					break;
				default:				
					// The argument splits at the first '=' and both sides are trimmed. For
					// example, "a = b=c" sets a to "b=c", and "a=" sets an empty value. Without
					// '=' the current value is shown.
					int k = params[i].indexOf('=');
					if ( k == -1 ) {
						// no value is found
						String s = UtilActivator.bc.getProperty(params[i]);
						if ( s == null ) {
							out.println(NLS.fmt( "The property {0} could not be found!", params[i] ));
						} else {
							out.println( "  " + params[i] + " = " + s);
						}
					} else {
						// check for the name and value
						String name = params[i].substring(0, k).trim();
						String value = params[i].substring(k+1).trim();
						if (name.length() == 0) {
							out.println("The property name is not specified!");
							break;
						}
						PropertyUtils.setProperty(name, value);
						out.println(NLS.fmt("Setting system property {0} with value {1}.", name, value));
					}
				}
				
			}
		}
		// incorrect parameters count
		if (count == params.length && count > 0) {
			out.println("Incorrect parameters count! See the help for details.");
		} else if (count == params.length && count == 0){
			// print all system properties
			printProperties(0, "", false, out); 
		}
	}

	private final void doAliases( String[] params, PrintStream out ) {
		// check the session properties instance
		if ( ParserServiceImpl.aliasesManager == null ) {
			synchronized ( ParserServiceImpl.class ) {
				if ( ParserServiceImpl.aliasesManager == null ) {
					ParserServiceImpl.aliasesManager = new AliasesManager();
				}
			}
		}
		// parse the parameters first 
		boolean delete = false;
		int k = 0;
		for( int i = 0; i < params.length; i++ ) {
			// Each -d is counted in k and nulled in place in the caller's array. Delete mode then
			// applies to every other argument, wherever -d appears.
			if ( params[i].equalsIgnoreCase("-d") ) {
				delete = true;
				params[i] = null;
				k++;				
			}			
		}
		// check the parameters - print all aliases or clear the current list of aliases
		if ( params.length == k ) {
			if ( delete ) {
				// delete all aliases properties
				ParserServiceImpl.aliasesManager.clearAllProperties();
				out.println("The aliases list is deleted.");
			} else {
				// print all available apropriate aliases
				ParserServiceImpl.aliasesManager.printProperties(out);
			}
		}
		//	do the working loop
		for( int i = 0; i < params.length; i++ ) {
			if ( params[i] == null ) {
				continue;
			} else if ( params[i].length() == 0 ) {
				continue;
			}
			// k is reused here as the index of '='. The -d slots nulled earlier and empty strings
			// are skipped above.
			k = params[i].indexOf('=');
			String info;
			// no name is found
			if ( k == -1 ) {
				if ( delete ) {
					// delete alias with the specified name
					ParserServiceImpl.aliasesManager.removeProperty(params[i]);
					info = NLS.fmt("Removing alias {0}.", params[i]);
				} else {
					// just get the required value
					String value = ParserServiceImpl.aliasesManager.getAlias(params[i]);
					if ( value == null ) {
						info = "This alias cannot be found. Please, check the name.";
					} else {
				        info = NLS.fmt( "Alias: {0} = {1}", params[i], value );
					}
				}
			} else {
				// check for the name
				String temp = params[i].substring(0, k).trim();
				if (delete) {
					// delete alias with the current name
					ParserServiceImpl.aliasesManager.removeProperty(temp);
					info = NLS.fmt("Removing alias {0}.", temp);
				} else {
					// set the value for the alias
					String value = params[i].substring(k+1).trim();
					// An empty value deletes an existing alias, so "ll=" removes ll, or reports it
					// missing. Otherwise the value returned by setAlias is the one printed.
					if (value.trim().length() == 0) {
						String v = ParserServiceImpl.aliasesManager.getAlias(temp);
						if (v == null) {
							info = "This alias cannot be found. Please, check the name.";
						} else {
							ParserServiceImpl.aliasesManager.removeProperty(temp);
							info = NLS.fmt("Removing alias {0}.", temp);
						}
					} else {
						value = ParserServiceImpl.aliasesManager.setAlias(temp, value); 
						info = NLS.fmt("Setting alias: {0} = {1}", temp, value); 
					}
				}
			}
			out.println(info);
		}
	}

	private final void doPlatformInfo(String[] params, PrintStream writer) {
        PrintStream out = writer;
        // Exactly "-f NAME" (two arguments) sends the report to a new file through a
        // FileOutputStream built by reflection. If creating it fails, a message goes to the
        // original writer and nothing else is printed.
        if ( (params != null) && (params.length == 2) && 
             (params[0].equalsIgnoreCase("-f")) ) {

            try {
            	Class cl = Class.forName("java.io.FileOutputStream");
				if (cl == null) {
					out.println("Cannot create file output stream.");
					return;
				} else {
					Constructor co = cl.getDeclaredConstructor(String.class);
					OutputStream os = (OutputStream)co.newInstance(params[1]);
					out = new PrintStream(os, true);
				}
            } catch (Throwable th) {
                out.println ( NLS.fmt ("Cannot create file with name {0} ", params[1]));
                return;
            }
		}
        
		// Every report section depends on the system service. Without it, only the completion line
		// below is written.
		SystemService systemService = UtilActivator.getSystemService();
		if (systemService != null) {
			// print the properties
			out.println("Framework System Properties:");
			PCommandsUtils.printDictionary(systemService.getProperties((byte) 0), out, false, 35, true, 30, true);
			out.println();
			out.println("OS System Properties:");
			PCommandsUtils.printDictionary(systemService.getProperties((byte) 2), out, false, 35, true, 30, true);
			out.println();
			out.println("JVM System Properties:");
			PCommandsUtils.printDictionary(systemService.getProperties((byte) 1), out, false, 35, true, 30, true);
			
			RuntimeInfo info = systemService.getRuntimeInfo((byte) 3);
			out.println();
			out.println("Memory Type  Value");
			PCommandsUtils.printChars(out, '-', 18, true);
			out.print("Used");
			// Pads the label to column 13. The value printSpaces returns is handed to fillColumn
			// as the starting offset for the value column.
			int off = PCommandsUtils.printSpaces(out, 13, 4);
			PCommandsUtils.fillColumn(out, 14, String.valueOf(info.memoryUsage), off);

			out.print("Total");
			off = PCommandsUtils.printSpaces(out, 13, 5);
			PCommandsUtils.fillColumn(out, 14, String.valueOf(info.totalMemory), off);

			out.print("Free");
			off = PCommandsUtils.printSpaces(out, 13, 4);
			PCommandsUtils.fillColumn(out, 14, String.valueOf(info.freeMemory), off);
			out.println();
			out.println("Runtime Threads Info");
			out.println("Format : <thread group name>");
			out.println("           <thread name>, <priority>");
			SystemPlugable.printThreadInfo(info.threadsInfo, out, 0);
			out.println();
			String[] classpath = info.classpath;
			if (classpath != null && classpath.length > 0) {
				out.println("JVM's classpath :");
				char[] ch = new char[] {' ', ' '};
				for (int i = 0; i < classpath.length; i++) {
					out.print(ch);
					out.println(classpath[i]);
				}
			} else {
				out.println("Could not get the JVM's classpath!");
			}
			// The empty array makes doSet take its list-all path, and the same empty array is
			// reused for updatemode and list.
			String[] p = new String[0];
			out.println();
			out.println("System Properties:");       
			ParserServiceCommands.this.doSet(p, out); 
			out.println();
			DefaultFrameworkPlugable.updatemode( p, out);
    		out.println();
			out.println("Bundles:");
			if (DefaultFrameworkPlugable.instance == null) {
				parserService.getCommands("fw").getGroupName(); // the fw group sets the instance
			}
			DefaultFrameworkPlugable.instance.list(out, p);
			// For every installed bundle the report prints its manifest headers first, then, in a
			// second pass, its registered services.
			Bundle[] allBundles = ParserServiceImpl.bundleContext.getBundles();
			out.println();
            if (allBundles != null) {
                for (int i = 0; i < allBundles.length; i++) {
                    out.println();
                    out.println(NLS.fmt("Manifest headers for bundle with location {0}:", allBundles[i].getLocation()));
                    Utils.print(allBundles[i].getHeaders(), out);
                }
            }
            out.println();
            out.println("Registered Services:");
            if (allBundles != null) {
            	for (int i = 0; i< allBundles.length; i++) {
            		out.println();
            		DefaultFrameworkPlugable.printServicesInfo(allBundles[i], true, true, false, out);
            	}
            }
            out.println();
		    // The packages section is printed only when the package admin is available. A failure
		    // while printing it is reported instead of ending the whole report.
		    if (DefaultFrameworkPlugable.ps_pkgAdmin != null){ 
		        out.println("Packages Information:");
		        try {
		            DefaultFrameworkPlugable.ps_pkgAdmin.getPackage(null, out);
		        } catch (Exception exc) {
		            out.println("Cannot get the packages information.");
		        }
		    } else {
		        out.println("Cannot get the packages information.");
		    }
		}
		// A file stream opened for -f is flushed and closed here. The completion line always goes
		// to the caller's writer.
		if (out != writer) {
		    out.flush();
		    out.close();
		} else {
		    writer.println();
		}
		writer.println("The operation is complete.");
	}

	/**
	 * Each of -s, -b and -f toggles its listener kind instead of setting it, so "listen -s -s"
	 * flips twice and ends by removing the service listener. No arguments toggles all three.
	 * Unknown arguments are reported, but the remaining ones are still processed.
	 */
	private final void doListen(String[] ops, PrintStream out) {
		// check the parameters of the command
		boolean proceedService = false;
		boolean proceedBundle = false;
		boolean proceedFramework = false;
		boolean details = false;
		if (eventListener == null) {
			eventListener = new ParserEventListener(parserService);
		}
		if (ops.length == 0) {
			serviceListenerRegistered = !serviceListenerRegistered;
			bundleListenerRegistered = !bundleListenerRegistered;
			frameworkListenerRegistered = !frameworkListenerRegistered;
			proceedService = true;
			proceedBundle = true;
			proceedFramework = true;
		} else {
			for (int i = 0; i< ops.length; i++) {
				if (ops[i].equalsIgnoreCase("-s")) {
					serviceListenerRegistered = !serviceListenerRegistered;
					proceedService = true;
				} else if (ops[i].equalsIgnoreCase("-b")) {
					bundleListenerRegistered = !bundleListenerRegistered;
					proceedBundle = true;
				} else if (ops[i].equalsIgnoreCase("-f")) {
					frameworkListenerRegistered = !frameworkListenerRegistered;
					proceedFramework = true;
				} else if (ops[i].equalsIgnoreCase("-d")) {
					details = true;
				} else {
					out.println(NLS.fmt("Unsupported parameter : {0}!", ops[i]));
				}
			}
		}
		// setDetails runs on every call, so detailed printing stays on only when -d is repeated
		// with each listen.
		eventListener.setDetails(details);
		if (proceedService) {
			if (serviceListenerRegistered) {
				// add service listener
				out.println("Adding Service Listener ...");
				ParserServiceImpl.bundleContext.addServiceListener(eventListener);
			} else {
				// remove service listener
				out.println("Removing Service Listener ...");
				ParserServiceImpl.bundleContext.removeServiceListener(eventListener);
			}
		}
		if (proceedBundle) {
			if (bundleListenerRegistered) {
				// add bundle listener
				out.println("Adding Bundle Listener ...");
				ParserServiceImpl.bundleContext.addBundleListener(eventListener);
			} else {
				// remove bundle listener
				out.println("Removing Bundle Listener ...");
				ParserServiceImpl.bundleContext.removeBundleListener(eventListener);
			}
		}
		if (proceedFramework) {
			if (frameworkListenerRegistered) {
				// add framework listener
				out.println("Adding Framework Listener ...");
				ParserServiceImpl.bundleContext.addFrameworkListener(eventListener);
			} else {
				// remove framework listener
				out.println("Removing Framework Listener ...");
				ParserServiceImpl.bundleContext.removeFrameworkListener(eventListener);
			}
		}
	}

	/**
	 * A null current group, or one no longer registered, falls back to listing this system group.
	 * Only the first name of each command is printed.
	 */
	private final void doCmdList(PrintStream out) {
		PluggableCommands cmds;
		// select the current group
		if (parserService.currentGroupName == null) {
			cmds = this;
		} else {
			if (null == (cmds = parserService.getCommands(parserService.currentGroupName))) { 
				cmds = this;
			out.println("Current group is not available!");
			}
		}
		// print the commands list
		String grName = cmds.getGroupName();
		CommandInfo[] commands = cmds.getCommandsInfo();
		out.println(NLS.fmt("Commands list for {0}", grName));
		for (int i = 0; i< commands.length; i++) {
			out.println("  " + commands[i].getNames()[0]);
		}
	}

	private final void doMemInfo(String[] tokens, PrintStream out) {
		// Any running memory thread is stopped first, whether this call stops it or restarts it
		// with a new interval. A rejected interval therefore leaves the old thread stopped.
		if (memThread != null) {
			
			boolean stopped = false;
			if (memThread.getRunningState()) {
				stopped = true;
				memThread.changeRunningState();
			}
			
			if (tokens[1] == null || tokens[1].length() == 0) {
				// stops working thread
				if (!stopped) {
					out.println("Memory thread has already been stopped.");
				} 
				return;
			}
		} else {
			if (tokens[1] == null || tokens[1].length() == 0) {
				out.println("No memory thread is running at the moment.");
				return;
			}
		}
		// check the parameter
		int timeout;
		try {
			// The interval must be 2 to 10 seconds and is converted to milliseconds. For example,
			// "mi 5" starts a thread with 5000 and runs it on the shared thread pool manager.
			timeout = Integer.parseInt(tokens[1]);
			if (timeout < 2 || timeout > 10) {
				out.println(NLS.fmt("Incorrect parameter value : {0}!", tokens[1]));
				out.println("The value must be between 2 and 10.");
				return;
			}
		} catch (Exception exc) {
			out.println(NLS.fmt("Illegal argument passed : {0}", tokens[1]));
			return;
		}
		// change the timeout and run to thread
		memThread = new MemoryThread(timeout*1000, parserService);
		ParserServiceImpl.threadPoolManager.execute(memThread, "Memory Info Thread");
	}

	/**
	 * A null otherGroupName means help for the current group, which is also what allows the
	 * fallback to system help. -d and -s are matched case-sensitively, and other dash tokens are
	 * counted in c as unsupported. params is cleared when every token is an option. For example,
	 * ["-d","fw"] keeps params and prints fw with descriptions.
	 */
	final void doHelp(String[] params, PrintStream out, String otherGroupName) {
		boolean printDescr = false;
		boolean printShortcuts = false;
		boolean current = otherGroupName == null; 
		String groupName = current ? parserService.currentGroupName : otherGroupName;
		if (params != null) {
			int c = 0;
			for (int i = 0; i< params.length; i++) {
				if (params[i].equals("-d")) {
					printDescr = true;
				} else if (params[i].equals("-s")) {
					printShortcuts = true;
				} else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
					c++;
					out.println(NLS.fmt("Unsupported option: {0} ", params[i]));
				}
			}
			// if two paramters are different and are both defined
			if (printDescr && printShortcuts && c+2 == params.length) {
				params = null;
			} else if ( (printDescr || printShortcuts) && c+1 == params.length) {
				params = null;
			} else if (c == params.length) { 
				// parse error when an undefined paramter is passed
				params = null;
			}
		} 
		// With no group names, help targets the selected group, or this system group when
		// groupName is null.
		if (params == null || params.length == 0) {
			if (groupName != null) {
				PluggableCommands cmd = parserService.getCommands(groupName);
				if (cmd != null) {
					printCommandHelp(cmd, printDescr, printShortcuts, out);
					printDesciprionMessage(out);
				} else if (current) {
					parserService.currentGroupName = null;
					out.println("Current group is not available!");
				} else {
					out.println(NLS.fmt("The specified group could not be found: {0}", groupName));
				}
			} else {
				printCommandHelp(this, printDescr, printShortcuts, out);
				printAdditionalDesciprionMessage(out);
			}
		} else {
			// flag to show that the help of at least one group has been printed
			boolean printed = false;
			for (int i = 0; i< params.length; i++) {
				// Names are lowercased before lookup. Dash tokens that match no group are skipped
				// without an error, since they were already handled as options.
				PluggableCommands commands = parserService.getCommands(params[i].toLowerCase());
				if (commands == null) {
					if (params[i].length() > 0 && params[i].charAt(0) != '-') {
						out.println(NLS.fmt("Incorrect group name: {0}", params[i].toLowerCase()));
					}
				} else {
					printCommandHelp(commands, printDescr, printShortcuts, out);
					printed = true;
				}
			}
			// When no named group printed and help was asked for the current group, the system
			// help is shown instead.
			if (!printed && current) {
				printCommandHelp(this, printDescr, printShortcuts, out);
				printAdditionalDesciprionMessage(out);
			} else {
				printDesciprionMessage(out);
			}
		}
	}
	
	/**
	 * Stops the system bundle (id 0). The JVM exits directly only when the mbs.forced.exit
	 * property is "true", or when stopping throws an exception.
	 */
	private static final void doExit(PrintStream out) {
		out.println("Exit.");
                try {
                    Bundle systemBundle = ParserServiceImpl.bundleContext.getBundle(0);
                    if (systemBundle != null) {
                        systemBundle.stop();
                    }
					if ("true".equalsIgnoreCase(UtilActivator.bc.getProperty("mbs.forced.exit"))){
						System.exit(0);
					}
                } catch (Exception exc) {
                    System.exit(0);
                }
	}
	
	/**
	 * The exact name "system" selects the system group by clearing the field. Other names are
	 * lowercased, so a group is entered only if getCommands finds the lowercased name, and that
	 * form is stored.
	 */
	private final boolean doEnter(String groupName) {
		// if the system group is requested then use the default settings
		if (groupName.equals(GROUP_NAME)) {
			parserService.currentGroupName = null;
			return true;
		}
		groupName = groupName.toLowerCase();
		Object obj = parserService.getCommands(groupName);
		if (obj == null) {
			return false;
		}
		parserService.currentGroupName = groupName;
		return true;
	}

	/**
	 * Returns the description of the pluggable commands declared in the Provided-Services
	 * manifest header of the bundle that registered the specified service.
	 * Otherwise returns the default description message
	 * @param ref -  reference to a service 
	 * @return description of plugin with specified service   
	 */
	private static String getDescriptionFromManifest(ServiceReference ref) {
		if (ref == null) {
			return "<<Use \"help group_name\" to get real help message.>>";
		}
		// The first Provided-Services clause whose class attribute contains "PluggableCommands"
		// and which has a description supplies the text. No such clause, or a parse error, gives
		// the placeholder.
		Object plugAttr = ref.getBundle().getHeaders().get("Provided-Services");
		if (plugAttr == null) {
			return "<<Use \"help group_name\" to get real help message.>>";
		}
		try {
			ManifestHeader header = ManifestParser.
				parseValue(plugAttr.toString(), "Provided-Services", false);
			List attributes = header.asList();
			for (int i = 0; i < attributes.size(); i++) {
				ManifestClause cm = (ManifestClause)attributes.get(i);
				String clazz = cm.getAttribute("class");
				if (clazz != null && clazz.indexOf("PluggableCommands") != -1) {
					if (cm.getAttribute("description") != null) {
						return cm.getAttribute("description");
					}
				}
			}
		} catch (BundleException exc) {
			return "<<Use \"help group_name\" to get real help message.>>";
		}
		return "<<Use \"help group_name\" to get real help message.>>";
	}
	
	private static final void doGroups(Hashtable pluggableCommands, PrintStream out) {
		out.println("Group Name          Description");
		PCommandsUtils.printChars(out, '-', 31, true);
		// print registered grops
		synchronized (pluggableCommands) {
			String group = null;
			Enumeration keys = pluggableCommands.keys();
			String[] groups = new String[pluggableCommands.size() + 1];
			int pos = 0;
			while (keys.hasMoreElements()) {
				Object commands = keys.nextElement();
				if (commands instanceof String) {
					groups[pos++] = (String)commands;
				}
			}
			// The system row is one compile-time constant string, so it is interned, and the
			// identity comparison below recognizes exactly this entry after sorting.
			groups[pos++] = GROUP_NAME +
				"              Holds the system commands";

			// Only the first pos entries are sorted, which is every String key plus the system
			// row.
			PCommandsUtils.quickSort(groups, 0, pos, true);
			for (int i = 0; i< pos; i++) {
				if (GROUP_NAME +
					"              Holds the system commands" == groups[i]) {
					out.println(GROUP_NAME +
						"              Holds the system commands");
				} else {
					out.print(groups[i]);
					PCommandsUtils.printSpaces(out, 20, groups[i].length());
					Object commands = pluggableCommands.get(groups[i]);
					// in sync block to prevent commands to be deleted
					if (commands instanceof ServiceReference) {
						group = (String)((ServiceReference)commands).getProperty("description");
						if (group == null) {
							PluggableCommands c = (PluggableCommands)pluggableCommands.get(commands);
							group = c != null ? c.getGroupHelpMessage() : getDescriptionFromManifest((ServiceReference)commands);
						} 
					} else if (commands instanceof PluggableCommands) {
						group = ((PluggableCommands)commands).getGroupHelpMessage();						
					}
					out.println(group);
				}
			}
		}
	}

	/**
	 * sequence 2, 4 or 8 filters keys by contains, starts-with or ends-with, and any other value
	 * lists everything. With ignoreCase both the key and the filter are lowercased, but the key is
	 * printed in its original case. For example, mode 8 with "home" matches "java.home". Entries
	 * whose value is not a String are skipped.
	 */
	private static final void printProperties(int sequence, String param, boolean ignoreCase, PrintStream writer){
		Dictionary props = PropertyUtils.getProperties(UtilActivator.bc);
		Enumeration keys = props.keys();
		if (props.size() > 0) {
			String[] propsArr = PCommandsUtils.sort(keys, props.size(), true, false);
    		boolean headersPrinted = false;
			for (int i = 0; i < propsArr.length; i++) {
				Object value = props.get(propsArr[i]);
				if (value == null || !(value instanceof String)) {
					continue;
				}
				// check the key and the command options
				String realKey = ignoreCase ? propsArr[i].toLowerCase() : propsArr[i];
				param = ignoreCase ? param.toLowerCase() : param;
				switch (sequence) {
				case 4 :
					if (!realKey.startsWith(param)) {
						continue;
					}
					break;
				case 8:
					if (!realKey.endsWith(param)) {
						continue;
					}
					break;
				case 2:
					if (realKey.indexOf(param) == -1) {
						continue;
					}
					break;
				default:
					break;
				}
				// The header is printed only when the first match is found, so a filter that
				// matches nothing prints only the message below.
				if (!headersPrinted) {
					// print the header of the table
					PCommandsUtils.printChars(writer, ' ', 13, false);
					writer.print("Key");
					PCommandsUtils.printChars(writer, ' ', 22, false);
					writer.println("Value");
					PCommandsUtils.printChars(writer, '-',  53, true);
					headersPrinted = true;
				}
				writer.print(propsArr[i]);
				int off = PCommandsUtils.printSpaces(writer, 32, propsArr[i].length());
				PCommandsUtils.fillColumnSpecial(writer, 32, value.toString(), off);
			}
    		if (!headersPrinted) {
    			writer.println("There are no system properties which match the specified filter.");
    		}
		}
	}

	private static final void printCommandsDescriptionMessage(CommandInfo[] commands, String name, PrintStream out) {
		if (commands == null) {
			out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
		} else {
			boolean printed = false;
			for (int i = 0; i< commands.length; i++) {
				String[] names = commands[i].getNames();
				String[] params = commands[i].getParams();
				// A command with no params gets one blank pair so it still gets a row. Params must
				// come in pairs, and an odd length prints a warning for that command.
				if (params == null || params.length == 0) {
					params = new String[] { "", ""};
				}
				if (params.length % 2 != 0) {
					out.println("  Unsupported commands format!" );
				} else {
					if (!printed) {
						out.println();
						out.println(NLS.fmt("Commands supported by {0} group", name));
						out.println("Command        Parameters     Description");
						PCommandsUtils.printChars(out, '-', 50, true);
						printed = true;
					}
					out.print(names[0]);
					PCommandsUtils.printSpaces(out, 15, names[0].length());
					out.print(params[0]);
					PCommandsUtils.printSpaces(out, 15, params[0].length());
					PCommandsUtils.fillColumnTokenized(out, 30, params[1]);
					// Each further parameter/description pair is printed on its own line, indented
					// past the command-name column.
					for (int j = 2; j< params.length; j = j + 2) {
						PCommandsUtils.printSpaces(out, 15, 0);
						out.print(params[j]);
						PCommandsUtils.printSpaces(out, 15, params[j].length());
						PCommandsUtils.fillColumnTokenized(out, 30, params[j+1]);
					}
				}
			}
			if (!printed) {
				out.println(NLS.fmt("There are no command descriptions for the group with name {0} ", name));
			}
		}
	}

	private static final void printCommandsShortcutMessage(CommandInfo[] commands, String name, PrintStream out) {
		if (commands == null) {
			out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
		} else {
			out.println();
			out.println(NLS.fmt("Commands supported by {0} group", name));
			out.println("Command        Shortcut");
			PCommandsUtils.printChars(out, '-', 22, true);
			for (int i = 0; i< commands.length; i++) {
				String[] names = commands[i].getNames();
				// Only commands with at least one shortcut are listed. The main name is followed
				// by each shortcut on its own line.
				if (names.length > 1) {
					out.print(names[0]);
					PCommandsUtils.printSpaces(out, 15, names[0].length());
					out.println(names[1]);
					for (int j = 2; j < names.length; j++) {
						PCommandsUtils.printSpaces(out, 15, 0);
						out.println(names[j]);
					}
				}
			}
		}
	}

	private static final void printCommandsHelpMessage(CommandInfo[] commands, String name, PrintStream out) {
		if (commands == null) {
			out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
		} else {
			out.println();
			out.println(NLS.fmt("Commands supported by {0} group", name));
			out.println("Command        Description");
			PCommandsUtils.printChars(out, '-', 50, true);
			for (int i = 0; i< commands.length; i++) {
				String[] names = commands[i].getNames();
				out.print(names[0]);
				PCommandsUtils.printSpaces(out, 15, names[0].length());
				PCommandsUtils.fillColumnTokenized(out, 15, commands[i].getDescription());
			}
		}
	}

	/**
	 * -d and -s can both print. The plain name-and-description table is used only when neither is
	 * set.
	 */
	private static final void printCommandHelp(PluggableCommands cmd, boolean printDescr, boolean printShortcuts, PrintStream out) {
		// check which format should be printed
		if (printDescr) {
			printCommandsDescriptionMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
		} 
		if (printShortcuts) {
			printCommandsShortcutMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
		}
		if (printDescr || printShortcuts) {
			return;
		}
		printCommandsHelpMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
	}
	
	private static final void printDesciprionMessage(PrintStream out) {
		out.println();
		out.print("help");
		PCommandsUtils.printSpaces(out, 15, 4);
		PCommandsUtils.fillColumnTokenized(out, 15, "Prints the help message for the current command group or the help message of the optional parameter group name. Type help? for more details.");
		out.println("[group.]cmd ?               Prints help message of the specified command");
		out.println("[group]/                   Enters the specified group. If the name is missing enters the system group");
		out.println("Type <help system> if you want to see the system commands help.");
	}

	private static final void printAdditionalDesciprionMessage(PrintStream out) {
		out.println("[group.]cmd ?               Prints help message of the specified command");
		// Unlike the group trailer above, the system help trailer also describes the trailing '&'
		// for background commands.
		out.println("[group.]cmd [params]&      Executes the command in background mode");
		out.println("[group]/                   Enters the specified group. If the name is missing enters the system group");
		out.println("Type <help system> if you want to see the system commands help.");
	}

	/**
	 * Restores redirected streams, stops a running memory thread and removes every listener still
	 * marked as added, then clears the flags so a later listen starts from the unregistered state.
	 */
	final void release() {
		if (!dumpState) {
			System.setOut(systemOut);
			System.setErr(systemErr);
			dumpState = !dumpState;
		}
		if (memThread != null && memThread.getRunningState()) {
			memThread.changeRunningState();
			memThread = null;
		}
		BundleContext bc = ParserServiceImpl.bundleContext;
		if (bc != null) {
			if (serviceListenerRegistered){
				bc.removeServiceListener(eventListener);
			}
			if (bundleListenerRegistered){
				bc.removeBundleListener(eventListener);
			}
			if (frameworkListenerRegistered){
				bc.removeFrameworkListener(eventListener);
			}
		}
		frameworkListenerRegistered = false;
		bundleListenerRegistered = false;
		serviceListenerRegistered = false;
	}
	
	final boolean hasCommand(String command) {
		// Looks up the name in this group's cached command table through Utils.hasCommand.
		return Utils.hasCommand(getCommandsInfo(), command);
	}

}
