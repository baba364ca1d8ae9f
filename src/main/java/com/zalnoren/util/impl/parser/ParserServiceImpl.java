/*
 * Parses and dispatches console command lines typed by a user or read from script files.
 * parseCommand trims a line and handles a trailing '&' (run on the thread pool) and a trailing "
 * ?" (show help). It expands an alias once by calling itself again, and turns a "| grep" suffix
 * into a filtering print stream. It then routes the command to a qualified "group.command", to a
 * default "cd" for a trailing slash, to the current group's PluggableCommands, or to the built-in
 * default commands, and prints the prompt. Command groups live in one static Hashtable shared by
 * all instances, filled by addCommands and emptied by removeCommands and clearCommands.
 * executePerformed feeds script lines to executeCommand, which routes the same way but without
 * prompts, aliases, help or filtering.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ParserServiceImpl implements ParserService {

	/**
	 * Shared by all instances and created on the first non-alias parse, using double-checked
	 * locking on the class.
	 */
	public static AliasesManager aliasesManager;
	
	/**
	 * Lowercased group names map either to a PluggableCommands added directly or to a
	 * ServiceReference. Each ServiceReference whose service has been fetched is also a key,
	 * mapping to that service, so the table doubles as a service cache. Compound check-then-put
	 * steps synchronize on the table itself.
	 */
	protected static Hashtable pluggableCommands = new Hashtable(10);
	static ThreadPoolManager threadPoolManager;
	/**
	 * Printed with print(char[]) after the group name, so an idle prompt reads "system>$" or, in
	 * the fw group, "fw>$".
	 */
	protected static char[] promptChar = {'>', '$'};

	protected OutputStream output;
	protected PrintStream writer;
	/**
	 * Points to the same object as writer when the output is a PrintStream; otherwise it is a
	 * separate auto-flushing stream over the same output, while writer does not auto-flush.
	 */
	protected PrintStream fwriter;

	/**
	 * Group whose commands are tried first for unqualified names; null means only default commands
	 * apply. It is reset to null when the group is found to be unavailable.
	 */
	protected String currentGroupName = null;

	private PrintStream systemOut;
	private PrintStream systemErr;

	// tells whether the command is found in the aliases file
	private boolean isAlias = false;
	
	/**
	 * Background runnables stay here until removeRunnable is called for them.
	 */
	Vector threads = new Vector(1, 1);
	
	protected static Runtime rt = Runtime.getRuntime();
	
	private static SecurityUtil securityUtil = new SecurityUtil(false);
	
	/**
	 * Captures System.out and System.err now, so the default commands keep them even after
	 * setOutputStream redirects this parser. Starts in the "fw" group when one is already
	 * registered. Requires UtilActivator.bc to be set before construction.
	 */
	public ParserServiceImpl() {
		systemOut = System.out;
		systemErr = System.err;
		output = System.out;
		writer = fwriter = System.out;
		
		if (pluggableCommands.get("fw") != null) {
			currentGroupName = "fw";
		}
		bundle = UtilActivator.bc.getBundle();
	}

	/**
	 * Created on first use and reused; after release() clears it, the next call builds a fresh
	 * one.
	 */
	private final ParserServiceCommands getDefaultCommands() {
		if (parserCommands == null) {
			parserCommands = new ParserServiceCommands(this, systemOut, systemErr);
		}
		return parserCommands;
	}
	
	private final void executeDefaultCommand(String[] commandTokens, PrintStream out) {
		getDefaultCommands().executeDefaultCommand(commandTokens, out);		
	}

	/**
	 * A null stream is ignored and the previous streams are kept. The filtered writer is dropped
	 * so that the next grep wraps the new writer instead of the old one.
	 */
	public void setOutputStream(OutputStream output) {
		if (output == null) {
			return;
		}
		
		this.output = output;
		m_filteredWriter = null;
		if (output instanceof PrintStream) {
			writer = fwriter = (PrintStream)output;
		} else {
			writer = new PrintStream(output, false);
			fwriter = new PrintStream(output, true);
		}
	}

	/**
	 * Created on the first command that carries a grep filter, wrapping the writer current at that
	 * time.
	 */
	private FilteredPrintStream m_filteredWriter;
	
	public void parseCommand(String command) {
		final boolean useThread;
		try {
			// Blank input only reprints the prompt, e.g. "system>$".
			if (command == null || command.trim().length() == 0) {
				// only the prompt is printed
				if (currentGroupName != null && currentGroupName.length() > 0) {
					writer.print(currentGroupName);
				} else {
					writer.print("system");
				}
				writer.print(promptChar);

				return;
			}
			command = command.trim();

		    final int length = command.length();
		    // The length check keeps a lone "&" from becoming an empty background command; it is
		    // parsed as an ordinary command instead.
		    if (length > 1 && command.charAt(length - 1) == '&') {
				command = command.substring(0, length - 1);
				useThread = true;
			} else {
				useThread = false;
				// "ls ?" becomes "ls": one character is cut, then trimmed. Help is printed without
				// alias expansion.
				if (command.endsWith(" ?")) {
					command = command.substring(0, length - 1).trim();
					printCommandHelp(command, writer);
                    
					if (currentGroupName != null && currentGroupName.length() > 0) {
						writer.print(currentGroupName);
					} else {
						writer.print("system");
					}
					writer.print(promptChar);

					return;
				}
			}

			// The code below reads index 1 whenever the array is non-empty, so a non-empty result
			// holds the command name at 0 and the unparsed remainder at 1.
			final String[] commandTokens = StringParser.getParsedCommand(command);		
			if (commandTokens.length == 0) {
				if (currentGroupName != null && currentGroupName.length() > 0) {
					writer.print(currentGroupName);
				} else {
					writer.print("system");
				}
				writer.print(promptChar);
	
				return;
			}
        
	        // Aliases expand only one level. isAlias is set around the recursive call so the
	        // expanded line is not looked up again. The first word is tried first (e.g. "ll -a"
	        // with alias "ll" keeps rest "-a"), then the whole line for two-word aliases with an
	        // empty rest. '&' is re-appended so background mode survives. The recursive call
	        // prints the prompt, so this path returns without printing another.
	        if (!isAlias) {
				if (aliasesManager == null) {
					synchronized (ParserServiceImpl.class) {
						if (aliasesManager == null) {
							aliasesManager = new AliasesManager();
						}
					}
				}
				String alias = aliasesManager.getAlias(commandTokens[0]);
				String rest = commandTokens[1];
				if (alias == null) {
					// aliases that contains 2 words
					alias = aliasesManager.getAlias(command);
					rest = "";
				}
				
				if (alias != null) {
					isAlias = true;
					if (useThread) {
						parseCommand(new StringBuffer().append(alias).append(' ').append(rest).append('&').toString());
					} else {
						parseCommand(new StringBuffer().append(alias).append(' ').append(rest).toString());
					}
					isAlias = false;
					return;
				}
			}

			String[] params = null;
            boolean ignoreCase = false;
            String sFilter = null;
			// Example: "ls -l | grep -i Foo" gives params [-l, |, grep, -i, Foo], which yields a
			// filter of "Foo", ignoreCase set and arguments rebuilt as "-l". A filter needs at
			// least three params, a "|" and then "grep" with one or two words. With two words, a
			// leading "-i" sets ignoreCase, any other "-" option is dropped, and otherwise the
			// first word is the pattern. Any other shape leaves the "|" in the arguments.
			if (commandTokens.length > 1) {
				params = StringParser.getParamsArray(commandTokens[1]);
				// Parse the parameters array by spliting it into two meaningful parts:
				// The command itself and the regular plus options for the grep command 
				if (params != null) {
					// Position of the possible | parameter
					int filterIndex = -1;
					if (params.length > 2) {
						for (int i = 0; i < params.length; i++) {
							if ("|".equals(params[i])) {
								filterIndex = i;
								break;
							}	
						}
						if (filterIndex != -1) {
							String[] filterOptions = new String[params.length - filterIndex - 1];
							System.arraycopy(params, filterIndex + 1, filterOptions, 0, filterOptions.length);
							if ((1 < filterOptions.length) && (filterOptions.length < 4) &&
									filterOptions[0].equals("grep")) {
								if (2 == filterOptions.length) {
									sFilter = filterOptions[1];
								} else if (3 == filterOptions.length) {
									if (filterOptions[1].equals("-i")) {
				                        ignoreCase = true;
										sFilter = filterOptions[2];
									} else if (filterOptions[1].startsWith("-")) {
				                        sFilter = filterOptions[2];
									} else {
									    sFilter = filterOptions[1];
									}
								}
								
			                    // The arguments before "|" are rejoined with single spaces, so
			                    // their original spacing is not kept.
			                    commandTokens[1] = "";
			                    for (int i = 0; (i < params.length) && (!params[i].equals("|")); i++) {
			                        commandTokens[1] = commandTokens[1] + params[i] + " ";
								}
			                    commandTokens[1] = commandTokens[1].trim();
							}						
						}
					}
				}
			}
			
			PrintStream writerToUse = writer;
			
			// The filtered stream is reused across commands and only its options change. Only the
			// command's own output goes through it; prompts and error messages still go to writer
			// unfiltered.
			if (sFilter != null) {
			    if (m_filteredWriter == null) {
			        m_filteredWriter = new FilteredPrintStream(writer);
			    }
                
                m_filteredWriter.setOptions(sFilter, ignoreCase);
                writerToUse = m_filteredWriter;
			}

		    // A bare name ending in '/' is shorthand for cd, e.g. "fw/" runs the default command
		    // "cd fw".
		    if ((commandTokens[1] == null) || (commandTokens[1].trim().length() == 0)) {
		        if (commandTokens[0].charAt(commandTokens[0].length() - 1) == '/') {
	                commandTokens[1] = commandTokens[0].substring(0, commandTokens[0].length() - 1);
	                commandTokens[0] = "cd";
	                executeDefaultCommand(commandTokens, writerToUse);
	                
	                if (currentGroupName != null && currentGroupName.length() > 0) {
	                    writer.print(currentGroupName);
	                } else {
	                    writer.print("system");
	                }
	                writer.print(promptChar);
	                
	                return;
	            }
			}

			isAlias = false;
			
			// If the command is not group one call the default implementation
			if (!callGroupCommand(commandTokens, writerToUse, useThread)) {
				PluggableCommands currentCommands = null;
				if (currentGroupName == null) {
					// the current group is not set
					if (getDefaultCommands().hasCommand(commandTokens[0])) {
						executeDefaultCommand(commandTokens, writerToUse);
					} else {
						writer.println(NLS.fmt("No such command: {0}!", command));
					}
				} else {
					currentCommands = getCommands(currentGroupName);
					if (currentCommands == null) {
						if (getDefaultCommands().hasCommand(commandTokens[0])) {
							executeDefaultCommand(commandTokens, writerToUse);
						} else {
							currentGroupName = null;
							writer.println("Current group is not available!");
						}
					} else {
						// verify if the command is a default one
						if (Utils.hasCommand(currentCommands.getCommandsInfo(), commandTokens[0]) || 
								!getDefaultCommands().hasCommand(commandTokens[0])) {
							try { 
								// Background runs write to writer rather than the grep filter.
								// Only the foreground branch switches to the command object's
								// resource context, and the finally restores this bundle's context
								// even when the command throws.
								if (useThread) {
									ParserRunnable runnable = new ParserRunnable(currentCommands, commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writer, command, this);
									threads.addElement(runnable);
									threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", commandTokens[0]));
								} else {
						            String ctx = UtilActivator.resourceManager != null ? UtilActivator.resourceManager.switchToObjectContext(currentCommands) : null;

						            try {
										currentCommands.executeCommand(commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writerToUse);
									} finally {
							            if (ctx != null) {
							                UtilActivator.resourceManager.switchToBundleContext(bundle);
							            }
									}
								}
							} catch (Throwable exc) {
								print(exc, writer);
							}
						} else {
							executeDefaultCommand(commandTokens, writerToUse);
						}
					}
				}
			}

			if (currentGroupName != null && currentGroupName.length() > 0) {
				writer.print(currentGroupName);
			} else {
				writer.print("system");
			}

			writer.print(promptChar);
		} finally {
			writer.flush();
            
            if (null != m_filteredWriter) {
                m_filteredWriter.flush();
            }
		}
	}

	/**
	 * Chooses the CommandInfo list to search. The defaults are used if they know the name. An
	 * unqualified name uses the current group, and "group.cmd" uses that group, with "system"
	 * meaning the defaults. The group name is lowercased; the command name is not.
	 */
	private void printCommandHelp(String command, PrintStream writerToUse) {
		CommandInfo commands[];
		
		if (getDefaultCommands().hasCommand(command)) {
			commands = getDefaultCommands().getCommandsInfo();
		} else {
			int index = command.indexOf('.');
			if (index == -1) {
				// the default group is used				
				if (currentGroupName == null) {
					writerToUse.println("The command cannot be found!");
					return;
				}
				
				PluggableCommands cmds = getCommands(currentGroupName);
				if (cmds == null) {
					currentGroupName = null;
					writerToUse.println("Current group is not available!");
					return;
				}
				
				commands = cmds.getCommandsInfo();
			} else {
				// a group is specified in the help command
				String groupName = command.substring(0, index).trim().toLowerCase();
				command = command.substring(index + 1).trim();
				
				if (groupName.equals("system")) {
					if (!getDefaultCommands().hasCommand(command)) {
						writerToUse.println("The command cannot be found!");
						return;
					}
					commands = getDefaultCommands().getCommandsInfo();
				} else {				
					PluggableCommands cmds = getCommands(groupName);
					if (cmds == null) {
						writerToUse.println("The specified command group cannot be found!");
						return;
					}
					
					commands = cmds.getCommandsInfo();
				}
			}
		}
		
		if (commands == null) {
			writerToUse.println("The command cannot be found!");
		} else {
			// Find the CommandInfo object with appropriate command name.
			int index = -1;
			// The labeled break leaves both loops at the first entry where any of its names,
			// shortcuts included, matches.
			search:
			for (int i = 0; i < commands.length; i++) {		
				String[] names = commands[i].getNames();
				for (int j = 0; j < names.length; j++) {
					if (names[j].equals(command)) {
						index = i;
						break search;
					}
				}
			}					
			
			if (index == -1) {
				writerToUse.println("The command cannot be found!");
				return;
			}	
		
			// Layout: the first name is padded to column 15, then the description follows.
			// Parameters are name/description pairs, e.g. [-a, all, -l, long] prints two rows, so
			// an odd count is reported as a format error. "Parameters     " and "Shortcuts" plus
			// six spaces are both 15 characters wide, keeping the column aligned.
			final String[] names = commands[index].getNames();		
			writerToUse.print(names[0]);
			int off = PCommandsUtils.printSpaces(writerToUse, 15, names[0].length());
			PCommandsUtils.fillColumn(writerToUse, 15, commands[index].getDescription(), off);
			
			final String[] params = commands[index].getParams();			
			if (params != null && params.length > 0) {
				if (params.length % 2 != 0) {
					writerToUse.println("Incorrect parameters format");
				} else {
					writerToUse.print("Parameters     ");					
					writerToUse.print(params[0]);
					off = PCommandsUtils.printSpaces(writerToUse, 15, params[0].length());
					PCommandsUtils.fillColumnTokenized(writerToUse, 30, params[1]);
					for (int p = 2; p < params.length; p += 2) {
						PCommandsUtils.printSpaces(writerToUse, 15, 0);
						writerToUse.print(params[p]);
						off = PCommandsUtils.printSpaces(writerToUse, 15, params[p].length());
						PCommandsUtils.fillColumnTokenized(writerToUse, 30, params[p + 1]);
					}
				}
			}
		
			if (names.length > 1) {
				writerToUse.print("Shortcuts");
				PCommandsUtils.printSpaces(writerToUse, 6, 0);
				writerToUse.println(names[1]);
				for (int p = 2; p < names.length; p++) {
					PCommandsUtils.printSpaces(writerToUse, 15, 0);
					writerToUse.println(names[p]);
				}
			}
		}
	}
	
	/**
	 * A service with a "group" property is stored by name without fetching it; getCommands fetches
	 * it on demand. Otherwise the service is fetched now to learn its group, and both
	 * group-to-reference and reference-to-service entries are stored. The first registration of a
	 * group wins. false is returned for a duplicate group, a failed fetch or a null group name,
	 * and a service fetched here is released in those cases.
	 */
	public boolean addCommands(ServiceReference sref) {
		String group = (String)sref.getProperty("group");
		if (group != null) {
			// Group name is available and an object is not created.
			synchronized (pluggableCommands) {
				if (pluggableCommands.get(group = group.toLowerCase()) != null) {
					return false;
				}

				pluggableCommands.put(group, sref);
			}
			
			return true;
		}

		// the object must be created to find the group name
		PluggableCommands service = (PluggableCommands)securityUtil.getService(sref, bundleContext);
		if (service == null) {
			return false;
		}
		
		group = service.getGroupName();
		if (group == null) {
			bundleContext.ungetService(sref);
			return false;
		}
 
		synchronized (pluggableCommands) {
			if (pluggableCommands.get(group = group.toLowerCase()) != null) {
				bundleContext.ungetService(sref);
				return false;
			}
			pluggableCommands.put(group, sref);
			pluggableCommands.put(sref, service);
		}

		return true;
	}

	/**
	 * Replaces any existing entry with the same lowercased name, even a service-backed one. Such
	 * entries are never fetched or released through the bundle context.
	 */
	public void addCommands(String groupName, PluggableCommands commands) {
		pluggableCommands.put(groupName.toLowerCase(), commands);
	}

	/**
	 * Without a "group" property, only a reference whose service was cached is removed, together
	 * with its group entry. With the property, directly added objects are left alone and the entry
	 * is removed only if it holds this same reference. ungetService runs after the lock is
	 * released, and only when a service had been fetched.
	 */
	public void removeCommands(ServiceReference sref) {
		if (sref == null) {
			return;
		}

		final String group = (String)sref.getProperty("group");
		if (group == null) {
			// the object was created 
			synchronized (pluggableCommands) {
				PluggableCommands service = (PluggableCommands)pluggableCommands.remove(sref);
				if (service == null) {
					return;
				}

				pluggableCommands.remove(service.getGroupName().toLowerCase());
			}

			bundleContext.ungetService(sref);
			return;
		}

		ServiceReference cashedRef;
		boolean unget = false;
		synchronized (pluggableCommands) {
			final Object tmp = pluggableCommands.get(group.toLowerCase());
			if (tmp instanceof PluggableCommands) {
				// this object was added using the addCommands(String, PluggableCommands)
				return;
			}

			cashedRef = (ServiceReference)tmp;
			if (cashedRef == null || cashedRef.equals(sref) == false) {
				// the specified service reference is not in the list
				return;
			}

			pluggableCommands.remove(group.toLowerCase());
			if (pluggableCommands.remove(cashedRef) != null) {
				unget = true;
			}
		}
		if (unget) {
			bundleContext.ungetService(cashedRef);
		}
	}
	
	/**
	 * The caller must pass an already lowercased name. Returns a direct object, a cached service,
	 * or a newly fetched and cached one. null means an unknown group, a failed fetch, or a
	 * registering bundle that is gone.
	 */
	PluggableCommands getCommands(String groupName) {
		PluggableCommands commands = null;
		final Object tmp = pluggableCommands.get(groupName);
		if (tmp instanceof PluggableCommands) {
			return (PluggableCommands)tmp;
		}
		final ServiceReference sref = (ServiceReference)tmp;

		if (sref != null && (commands = (PluggableCommands)pluggableCommands.get(sref)) == null) {
			commands = (PluggableCommands)securityUtil.getService(sref, bundleContext);
			if (commands != null) {
				synchronized (pluggableCommands) {
					// if the subscribing bundle is unregistered the ungetService
					// method is called before this call so this call should not
					// put the PluggableComands object in cash
					if (sref.getBundle() != null) {
						pluggableCommands.put(sref, commands);
					} else {
						// the subscribing bundle is unregistered
						commands = null;
					}
				}
			}
		}
		
		return commands;
	}

	/**
	 * For each location, every line is either run through executeCommand (output goes to writer)
	 * or echoed to writerToUse. A read error on the first line leaves it empty, which
	 * executeCommand ignores. An error on a later line silently stops that script. A failure to
	 * open a location is reported and the loop moves on to the next one.
	 */
	public void executePerformed(String[] scriptLocations, boolean execute, PrintStream writerToUse) {
		if (scriptLocations == null || scriptLocations.length == 0) {
			writerToUse.println("No script locations are specified!");
			return;
		}

		for (int i = 0; i < scriptLocations.length; i++) {
			try {
				InputStream stream = getExecInputStream(scriptLocations[i]);

				BufferedReader in = new BufferedReader(new InputStreamReader(stream));
				String command = "";
				try {				
					command = in.readLine();
					if (command == null) {
						writerToUse.println("File is empty.");
						try {
							in.close();
						} catch (Exception ignore) {
						}
						continue;
					}
				} catch (Exception ignore) {					
				}
			
				if (execute) {
					executeCommand(command);
				} else {
					writerToUse.println(command);
				}

				try {
					while (true) {
						command = in.readLine();
						if (command == null) {
							break;
						}
						
						if (execute) {
							executeCommand(command);
						} else {
							writerToUse.println(command);
						}
					}
				} catch (Throwable exc) {
					// the rest of the script is skipped
				}
				try {
					in.close();
				} catch (Exception ignore) {
				}
			} catch (Exception ex) {
				if (execute) {
					writerToUse.println("Could not execute the script.");
				} else {
					writerToUse.println("Could not type the script.");
				}
				writerToUse.println(NLS.fmt("Exception : {0}.", ex.getMessage()));
			}
		}
	}

	private InputStream getExecInputStream(String location) throws Exception {
	    if (location.startsWith("http://") ||
        	    location.startsWith("ftp://") ||
        	    location.startsWith("file:/")) {
            URL url = new URL(location);
            
            return url.openStream();
        }
	    
        String execBase = PropertyUtils.getProperty(UtilActivator.bc, "mbs.exec.base", "../../pscripts/");
        String fileLocation = location;
        if (execBase != null) {
            fileLocation = execBase + fileLocation;
        }

        if (fileLocation.startsWith("http://") ||
                fileLocation.startsWith("ftp://") ||
                fileLocation.startsWith("file:/")) {
            URL url = new URL(fileLocation);
            
            return url.openStream();
        } else if (location.length() > 1 &&
                (location.indexOf(':') != -1 ||
                location.charAt(0) == '/' ||
                location.charAt(0) == '\\')) {
            fileLocation = location;
        }

        // The target exception of InvocationTargetException is unwrapped so that a
        // FileNotFoundException reaches the caller unchanged; a Throwable that is not an Exception
        // becomes a plain Exception with its message.
        try {
            Class fisClass = Class.forName("java.io.FileInputStream");
            Class[] argTypes = {String.class};
            Constructor fisConstructor = fisClass.getConstructor(argTypes);
            return (InputStream) fisConstructor.newInstance(fileLocation);
        } catch (InvocationTargetException ite) {
            Throwable th = ite.getTargetException();
            throw th instanceof Exception ? (Exception) th : new Exception(th.getMessage());
        } catch (Throwable th) {
            throw th instanceof Exception ? (Exception) th : new Exception(th.getMessage());
        }
    }

	/**
	 * Strips everything from the first '#', so script lines may carry comments, e.g. "ls # list"
	 * runs "ls". A trailing '&' selects background mode.
	 */
	public void executeCommand(String command) {
		if (command == null || (command = command.trim()).length() == 0) {
			return;
		}
		
		int index = command.indexOf('#');
		if (index != -1) {
			command = command.substring(0, index);
		}
		if (command.length() == 0) {
			return;
		}
		
		final boolean useThread;
		if (useThread = command.charAt(command.length() - 1) == '&') {
			command = command.substring(0, command.length() - 1);
		}

		final String[] commandTokens = StringParser.getParsedCommand(command);
		if (commandTokens.length == 0) {
			return;
		}
		
		// Same shorthand as in parseCommand: "fw/" runs "cd fw".
		if ((commandTokens[1] == null) || (commandTokens[1].trim().length() == 0)) {
		    if (commandTokens[0].charAt(commandTokens[0].length() - 1) == '/') {
	            commandTokens[1] = commandTokens[0].substring(0, commandTokens[0].length() - 1);
	            commandTokens[0] = "cd";
	            executeDefaultCommand(commandTokens, writer);
	            return;
	        }
		}
			
		// If the command is not group one call the default implementation
		if (!callGroupCommand(commandTokens, writer, useThread)) {
			PluggableCommands currentCommands = null;
			if (currentGroupName == null) {
				// the current group is not set
				if (getDefaultCommands().hasCommand(commandTokens[0])) {
					executeDefaultCommand(commandTokens, writer);
				} else {
					writer.println(NLS.fmt("No such command: {0}!", command));
				}
			} else {
				currentCommands = getCommands(currentGroupName);
				if (currentCommands == null) {
					if (getDefaultCommands().hasCommand(commandTokens[0])) {
						executeDefaultCommand(commandTokens, writer);
					} else {
						currentGroupName = null;
						writer.println("Current group is not available!");
					}
				} else {
					// verify if the command is a default one
					if (Utils.hasCommand(currentCommands.getCommandsInfo(), commandTokens[0]) || 
							!getDefaultCommands().hasCommand(commandTokens[0])) {
						try {
							if (useThread) {
								ParserRunnable runnable = new ParserRunnable(currentCommands, commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writer, command, this);
								threads.addElement(runnable);
								threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", commandTokens[0]));
							} else {
					            String ctx = UtilActivator.resourceManager != null ? UtilActivator.resourceManager.switchToObjectContext(currentCommands) : null;

					            try {
									currentCommands.executeCommand(commandTokens[0], StringParser.getParamsArray(commandTokens[1]), writer);
								} finally {
						            if (ctx != null) {
						                UtilActivator.resourceManager.switchToBundleContext(bundle);
						            }
								}
							}
						} catch (Throwable exc) {
							print(exc, writer);
						}
					} else {
						executeDefaultCommand(commandTokens, writer);
					}
				}
			}
		}
	}

	/**
	 * Returns false when the name has no '.', or the '.' comes after a space or a tab, leaving the
	 * caller to route it. A true result means the command was handled here, including printing
	 * "group could not be found".
	 */
	private boolean callGroupCommand(String[] commandTokens, PrintStream writerToUse, boolean isThread) {
		final int pointIndex = commandTokens[0].indexOf('.');		
		final int index = commandTokens[0].indexOf(' ');
		final int tabIndex = commandTokens[0].indexOf('\t');		
		if (pointIndex == -1) {
			return false;
		}
		
		// Determine the groupName and the required command
		String groupName;		
		String command;	
		if (index > -1) {
			if (pointIndex > index) {
				return false;
			}
		} else {
			if (tabIndex > -1) {
				if (pointIndex > tabIndex) {
					return false;
				}
			} else {
				// "fw.ls" splits into group "fw" and command "ls". Only the exact lowercase
				// "system" maps to the defaults; other group names are lowercased for lookup.
				groupName = commandTokens[0].substring(0, pointIndex);
				command = commandTokens[0].substring(pointIndex + 1);		
				
				// verify if this is a group command
				if (groupName.equals("system")) {
					// it is not necessary to use system group in the group style
					commandTokens[0] = command;
					executeDefaultCommand(commandTokens, writerToUse);
					return true;
				} else {				
					PluggableCommands commands = getCommands(groupName.toLowerCase());
					if (commands != null) {
						// it is group command lets process the command
						if (command.equals("help")) {
							getDefaultCommands().doHelp(StringParser.getParamsArray(commandTokens[1]), writerToUse, groupName);
						} else {
							try {
								if (isThread) {
									ParserRunnable runnable = new ParserRunnable(commands, command, StringParser.getParamsArray(commandTokens[1]), writer, command, this);
									threads.addElement(runnable);
									threadPoolManager.execute(runnable, NLS.fmt("Parser Service: {0}", commandTokens[0]));
								} else {
						            String ctx = UtilActivator.resourceManager != null ? UtilActivator.resourceManager.switchToObjectContext(commands) : null;

						            try {
						            	commands.executeCommand(command, StringParser.getParamsArray(commandTokens[1]), writerToUse);
						            } finally {
							            if (ctx != null) {
							                UtilActivator.resourceManager.switchToBundleContext(bundle);
							            }
									}
								}
							} catch (Throwable exc) {
								print(exc, writer);
							}
						}
					} else {
						writer.println(NLS.fmt("The specified group could not be found: {0}", groupName));
					}
				}
				return true;
			}
		}
		
		return true;
	}

	/**
	 * Each call returns a new parser with its own streams, current group and alias flag, sharing
	 * only the static command table.
	 */
	public ParserService getInstance() {
		return new ParserServiceImpl();
	}

	protected PrintStream getOutput() {
		return writer;
	}

	Bundle bundle;
	private ParserServiceCommands parserCommands;

	/**
	 * Drops the default commands. A later command recreates them through getDefaultCommands.
	 */
	public void release() {
		released = true;
		if (parserCommands != null) {
			parserCommands.release();
			parserCommands = null;
		}
	}

	private boolean released = false;

	/**
	 * Skips the work when release() already ran.
	 */
	public void finalize() {
		if (released) {
			return;
		}
		release();
	}
	
	/**
	 * Used to fetch and release command services, so it must be set before services without a
	 * "group" property are added or looked up.
	 */
	static BundleContext bundleContext;
	public static void setBundleContext(BundleContext bCtx) {		
		bundleContext = bCtx;
	}

	public static void setThreadPoolManager(ThreadPoolManager manager) {
		threadPoolManager = manager;
	}

	/**
	 * Only ServiceReference keys, which mark fetched and cached services, are released. Group-name
	 * entries just hold references and are dropped with the rest when the table is cleared.
	 */
	public static void clearCommands() {
		// security issues are not important because all services provided by the bundle are deregistered
		for (Enumeration keys = pluggableCommands.keys(); keys.hasMoreElements(); ) {
			Object tmp = keys.nextElement();
			if (tmp instanceof ServiceReference) {
				bundleContext.ungetService((ServiceReference)tmp);
			}
		}
		pluggableCommands.clear();
	}

	final void removeRunnable(ParserRunnable runnable) {
		threads.removeElement(runnable);
	}
	
	/**
	 * The stack trace is printed unless mbs.parser.debug is "false" in any case; an unset property
	 * still prints it.
	 */
	static void print(Throwable exc, PrintStream writer) {
		writer.println("Unexpected error has occurred :");
		writer.println(exc.toString());
		String debug = PropertyUtils.getProperty(UtilActivator.bc, "mbs.parser.debug", null);
		if (!"false".equalsIgnoreCase(debug)) {
			exc.printStackTrace(writer);
		}
	}
}
