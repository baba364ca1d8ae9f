/*
 * Provides the "fw" group of pluggable console commands, which inspect and manage the bundles,
 * services, packages, start levels and debug settings of a running OSGi framework. The constructor
 * looks up the standard PackageAdmin, FrameworkAccess and StartLevel services once and stores them
 * in static fields that every command method reads later. A command whose service is missing
 * prints a notice such as "Unsupported command." instead of running. executeCommand is the single
 * entry point: it dispatches on the first character and then on the exact name or alias to a
 * private handler. Most handlers null out their own dash options, pass the remaining selectors to
 * Utils.getBundles and act on each matched bundle separately, reporting failures on the given
 * stream, with stack traces only while the shared debug flag is on.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;
import org.osgi.service.startlevel.StartLevel;

/**
 * This is the implementation of the default Framework pluggable command.
 * It implements the PluggableCommands interface.
 * These commands allow the user to get info about other bundles and
 * services in the framework, and also to perform various management
 * operations.
 */
public final class DefaultFrameworkPlugable implements PluggableCommands {

	/**
	 * Whether stack traces of failed operations are printed
	 */
	protected static boolean debug;

	/**
	 * The bundle context
	 */
	private BundleContext bundleContext = UtilActivator.bc;

	/**
	 * The fw access implementation
	 */
	private static FrameworkAccess fwAccess;

	/**
	 * The standard osgi package admin
	 */
	public static PackageAdmin pkgAdmin;

	/**
	 * The zalnoren package admin
	 */
	public static com.zalnoren.mbs.framework.packages.PackageAdmin ps_pkgAdmin;

	/**
	 * The OSGi Start level service
	 */
	private static StartLevel startLevelService;

	/**
	 * Protocol for installing bundles from the persistent storage
	 */
	private static final String SPROTOCOL = "storage:";

	/**
	 * The place where bundles are stored
	 */
	private String storageRoot = null;

	/**
	 * whether to use lazy bundles
	 */
	private static boolean useLazy = !"false".equalsIgnoreCase(UtilActivator.bc.getProperty("mbs.bundles.lazy"));

	/**
	 * Whether Resource Manager is enabled.
	 */
	private static boolean resmanEnabled = PropertyUtils.getBoolean(UtilActivator.bc, "mbs.resman.enabled");

	/**
	 * UtilActivator.bc and UtilActivator.sysprops must be set before this runs, because both are
	 * read here and bc is also read by the static field initializers when the class loads. The
	 * services fetched here are kept in static fields. A second construction therefore replaces
	 * the references that every instance uses, and a service that is absent at this moment stays
	 * null until the next construction.
	 */
	public DefaultFrameworkPlugable() {

		// Debug output is on by default
		debug = true;

		// Reads the context again although the field initializer already did, so the instance uses
		// whatever UtilActivator.bc holds when the constructor body runs.
		bundleContext = UtilActivator.bc;

		// Get the base property to be used when bundles are
		// installed relatively
		String base = UtilActivator.sysprops.getProperty("mbs.bundles.base");

		// If this property is null, then set it
		// to a default location
		if (base == null)
			UtilActivator.sysprops.put("mbs.bundles.base", "../../../bundles/");

		// Get the OSGi package admin service
		ServiceReference ref = bundleContext.getServiceReference(PackageAdmin.class.getName());
		// If the service reference is not null,
		// get the package admin
		if (ref != null) {
			// Get the package admin
			pkgAdmin = (PackageAdmin) bundleContext.getService(ref);

			// Get the newer ZalnoRen package admin, if supported
			if (pkgAdmin instanceof com.zalnoren.mbs.framework.packages.PackageAdmin) {
				// Cast to the proper type
				ps_pkgAdmin = (com.zalnoren.mbs.framework.packages.PackageAdmin) pkgAdmin;
			}
		}

		// Get the framework access service
		ref = bundleContext.getServiceReference(FrameworkAccess.class.getName());

		// Without this service, csg, flushdumps, enable and disable print "Unsupported command.",
		// and debug only flips the local flag. install does not treat -f and -d as options, update
		// cannot keep data or use -l:, and no lazy or fake service markers are shown.
		if (ref != null) {
			fwAccess = (FrameworkAccess) bundleContext.getService(ref);
		}

		// Without StartLevel the startlevel command refuses to run, and list -p prints a notice in
		// place of each bundle's autostart setting.
		ref = bundleContext.getServiceReference(StartLevel.class.getName());

		if (ref != null) {
			// Get a start level service
			startLevelService = (StartLevel) bundleContext.getService(ref);
		}

		// Remember the current instance
		instance = this;
	}

	/**
	 * The current instance.
	 */
	static DefaultFrameworkPlugable instance = null;

	/**
	 * Built on the first getCommandsInfo call and reused afterwards. The stop and debug entries
	 * therefore stay as they were chosen at that first call, even if resmanEnabled or fwAccess
	 * change later.
	 */
	CommandInfo[] commandsInfo = null;

	/**
	 * Whether already resolved bundles are skipped by the resolve command
	 */
	private static boolean simple = getSimpleProp();

	/**
	 * This method returns info for every command from the group of
	 * Framework pluggable commands. this information includes command
	 * name, description, synopsis and usage.
	 * 
	 * @return CommandInfo[]
	 */
	public final CommandInfo[] getCommandsInfo() {
		// The resmanEnabled and fwAccess checks below are evaluated only while the cache is empty,
		// so the help text keeps the choice made at that moment.
		if (commandsInfo == null) {
			// The size is fixed at 22 slots, indices 0 to 21. A new command needs a larger size
			// and its own index; any slot left unfilled stays null in the returned array.
			commandsInfo = new CommandInfo[22];

			//Print info of all/given bundles
			commandsInfo[0] = new CommandInfo(new String[] {"bundle", "b"}, "Displays all available bundle info",
					new String[] {
							"ID { ID}", "Displays available info for the bundles with the specified IDs",
							"pattern { pattern}",
							"Displays available info for bundle(s) matching the given filter."
									+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
									+ "or a substring match against the bundle symbolic name or location.",
							"ID-ID", "Displays available info for all bundles within the specified interval"
					});

			//Install command info
			commandsInfo[1] =
					new CommandInfo(new String[] {"install", "i"}, "Installs bundles", new String[] {"[-s]",
							"Starts each bundle right after the installation",
							"[-S]",
							"Starts the bundles after the installation",
							"[-f]",
							"Installs bundles, without copying their jar files in the framework's persistent storage area. "
									+ "The URL parameter must be a valid file name.",
							"[-d]",
							"Saves storage data files for each bundle in the new folder. Its name is data. "
									+ "The new folder will be created where the folder of installing bundle is located. This parameter include the parameter -f.",
							"[-l]",
							"Starts the bundles using activation policy after the installation",
							"URL { URL}", "Specifies the bundles' URLs"
					});

			//Uninstall command info
			commandsInfo[2] = new CommandInfo(new String[] {"uninstall", "un"}, "Uninstalls bundles", new String[] {
					"ID { ID}", "Uninstalls the bundles with the specified IDs",
					"pattern { pattern}",
					"Uninstalls the bundle(s) matching the given filter."
							+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
							+ "or a substring match against the bundle symbolic name or location.",
					"ID-ID", "Uninstalls all bundles within the specified interval"
			});

			//Start command info
			commandsInfo[3] =
					new CommandInfo(new String[] {"start"}, "Starts bundles", new String[] {
							"ID { ID}", "Starts the bundles with the specified IDs",
							"pattern { pattern}",
							"Starts the bundle(s) matching the given filter."
									+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
									+ "or a substring match against the bundle symbolic name or location.",
							"ID-ID", "Starts all bundles within the specified interval",
							"[-t]", "Starts the bundles transiently",
							"[-l]", "Starts the bundles with activation policy",
							"[-tl], [-lt]", "Starts the bundles both transiently and with activation policy",
							"[-m mask]", "Starts the bundles with the specified int mask as specified in Bundle.start(int options)"
					});

			//Stop command info
			if (resmanEnabled) {
				// With the Resource Manager enabled, the help also lists -k, matching the stop
				// handler, which honours -k only when resmanEnabled is true.
				commandsInfo[4] = new CommandInfo(new String[] {"stop"}, "Stops bundles", new String[] {
						"ID { ID}", "Stops the bundles with the specified IDs",
						"pattern { pattern}",
						"Stops the bundle(s) matching the given filter."
								+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
								+ "or a substring match against the bundle symbolic name or location.",
						"ID-ID", "Stops all bundles within the specified interval",
						"[-t]", "Stops the bundles transiently",
						"[-m mask]", "Stops the bundles with the specified int mask as specified in Bundle.stop(int options)",
						"[-k]", "Stops the bundles ignoring STARTING/STOPPING state"
				});
			} else {
				// Same entry without -k. The stop handler still accepts -k in this mode, but only
				// prints that the option is ignored.
				commandsInfo[4] = new CommandInfo(new String[] {"stop"}, "Stops bundles", new String[] {
						"ID { ID}", "Stops the bundles with the specified IDs",
						"pattern { pattern}",
						"Stops the bundle(s) matching the given filter."
								+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
								+ "or a substring match against the bundle symbolic name or location.",
						"ID-ID", "Stops all bundles within the specified interval",
						"[-t]", "Stops the bundles transiently",
						"[-m mask]", "Stops the bundles with the specified int mask as specified in Bundle.stop(int options)"
				});
			}

			//Restart command info
			commandsInfo[5] = new CommandInfo(new String[] {"restart", "rs"}, "Restarts bundles", new String[] {
					"ID { ID}", "Restarts the bundles with the specified IDs",
					"pattern { pattern}",
					"Restarts the bundle(s) matching the given filter."
							+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
							+ "or a substring match against the bundle symbolic name or location.",
					"ID-ID", "Restarts all bundles within the specified interval",
					"[-o], [-O]", "Restarts the bundles in the specified order"
			});

			//Update command info
			commandsInfo[6] = new CommandInfo(new String[] {"update", "up"}, "Updates bundles", new String[] {
					"[-k], [-K]", "Keeps the data files of the bundles",
					"ID { ID}", "Updates the bundles with the specified IDs",
					"ID -l:URL", "Updates the bundle with the specified ID from the specified location",
					"pattern { pattern}",
					"Updates the bundle(s) matching the given filter."
							+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
							+ "or a substring match against the bundle symbolic name or location.",
					"ID-ID", "Updates all bundles within the specified interval"
			});

			//List services command info
			commandsInfo[7] =
					new CommandInfo(new String[] {"services", "serv"}, "Lists all registered services", new String[] {
							"[-a], [-A]", "Prints all registered services in the framework",
							"[-p], [-P]", "Prints the service registration properties",
							"[-b], [-B]", "Prints bundles which use the service",
							"[-u], [-U]", "Prints the services used by the specified bundle",
							"[-id]", "Prints the service with the specified id",
							"[-class]", "Prints the services with specified class name",
							"ID { ID}", "Lists the services by bundles' IDs",
							"pattern { pattern}",
							"Lists the services provided by bundle(s) matching the given filter."
									+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
									+ "or a substring match against the bundle symbolic name or location.",
							"ID-ID", "Lists the services by bundle IDs interval"
					});

			//Print manifest headers command info
			commandsInfo[8] =
					new CommandInfo(new String[] {"manifest", "mf"}, "Prints the manifest headers", new String[] {
							"ID { ID}", "Prints the manifest by bundles' IDs",
							"pattern { pattern}",
							"Prints the manifest of bundle(s) matching the given filter."
									+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
									+ "or a substring match against the bundle symbolic name or location.",
							"ID-ID", "Prints the manifest by bundle IDs interval"
					});

			//List installed bundles command info
			commandsInfo[9] =
					new CommandInfo(new String[] {"list", "ls"}, "Lists all installed bundles", new String[] {
							"[-s], [-S]", "Sorts the bundles according to the sorting parameters",
							"[-b], [-B]", "Sorts the bundles in reverse order according to the sorting parameters",
							"[-c], [-C]", "Ignores the case of the sorting parameters",
							"[-i], [-I]", "Sorts the bundles by ID",
							"[-n], [-N]", "Sorts the bundles by name",
							"[-l], [-L]", "Sorts the bundles by location",
							"[-p], [-P]", "Shows the bundle's autostart setting",
							"[-sn]", "Shows the bundle's symbolic name and the bundle's version",
							"[-f], { TYPE} { FILTER}", "Shows the filtered bundles by TYPE and FILTER",
							"pattern { pattern}",
							"In case, when no explicit filter is specified, a pattern matching algorithm is used."
									+ "An empty pattern would list all bundles. Otherwise the pattern will match against bundle ID or a"
									+ "substring match against the bundle symbolic name or location. It could also be an LDAP filter,"
									+ "that is used to match against bundle manifest headers."
					});

			//Set or query the update/uninstall mode
			commandsInfo[10] =
					new CommandInfo(new String[] {"updatemode", "um"}, "Prints or changes the update/uninstall mode",
							new String[] {
									"eager", "Sets the EAGER update/uninstall mode",
									"lazy", "Sets the LAZY update/uninstall mode",
									"missing", "Prints the current update/uninstall mode"
							});

			// Print Framework pkg info
			commandsInfo[11] =
					new CommandInfo(new String[] {"pkginfo"}, "Prints info about packages in the Framework", new String[] {
							"PKG { PKG}", "Prints info for the specified packages.",
							"missing", "Prints info for all packages in the framework."
					});

			// Resolve Bundles
			commandsInfo[12] = new CommandInfo(new String[] {"resolve", "r"},
					"Resolves the specified bundle or bundles", new String[] {
					"ID { ID}", "The list of bundle IDs to resolve",
					"pattern { pattern}",
					"Resolves any bundle(s) matching the given filter."
							+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
							+ "or a substring match against the bundle symbolic name or location."
			});
			//Prints information about the required bundles
			commandsInfo[13] = new CommandInfo(new String[] {"required", "rq"}, "Prints the required bundles information",
					new String[] {
							"Symbolic Name", "The symbolic name of the bundle"
					});
			// Get information for extension bundles
			commandsInfo[14] = new CommandInfo(new String[] {"extinfo", "ei"},
					"Prints info for extension bundles - the host or the fragment bundles", new String[] {
					"ID", "The ID of the bundle, which extension info is requested"
			});
			// Clear storage garbage
			commandsInfo[15] = new CommandInfo(new String[] {"csg"}, "Clears storage garbage", null);
			// Return the start level of the specified bundle
			commandsInfo[16] =
					new CommandInfo(new String[] {"startlevel", "sl"}, "Changes or retrieves start levels of bundles or Framework",
							new String[] {
									"[-fwsl]", "Retrieves start level of the framework",
									"[-fwsl] level", "Changes start level of the framework to the specified level",
									"[-ibsl]", "Retrieves initial bundle start level",
									"[-ibsl] level", "Changes initial bundle start level to the specified level",
									"ID", "Retrieves start level of the specified bundle",
									"ID level", "Changes start level of the specified bundle to the specified level",
									"URL", "Retrieves start level of the specified bundle",
									"URL level", "Changes start level of the specified bundle to the specified level",
									"missing", "Error. At least one parameter is required"
							});
			// Refresh packages
			commandsInfo[17] =
					new CommandInfo(new String[] {"refreshpackages", "rp"}, "Forces refreshing of packages in the Framework",
							new String[] {
									"ID { ID}", "Refreshes packages of all bundles with the specified IDs",
									"pattern { pattern}",
									"Refreshes packages of bundle(s) matching the given filter."
											+ "It could be an LDAP filter, that is used to match against bundle manifest headers,"
											+ "or a substring match against the bundle symbolic name or location. ",
									"missing", "Refreshes packages of all bundles in the framework."
							});
			// Flush dumps to file
			commandsInfo[18] =
					new CommandInfo(new String[] {"flushdumps", "fd"}, "Flush dumps to file", null);

			// Set enable resolving state
			commandsInfo[19] =
					new CommandInfo(new String[] {"enable"}, "Enables bundles resolving", new String[] {
							"filter { enable}", "Allow bundles resolving for any bundle(s) matching the given filter."
									+ "It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers,"
									+ "or a substring match against the bundle symbolic name or location."
					});
			// Set disable resolving state
			commandsInfo[20] =
					new CommandInfo(new String[] {"disable"}, "Disable bundles resolving", new String[] {
							"enable { enable}", "Do not allow resolving of any bundle(s) matching the given filter."
									+ "It could be bundle ID; an LDAP filter, that is used to match against bundle manifest headers,"
									+ "or a substring match against the bundle symbolic name or location."
					});

			// switch or print debug state
			if (fwAccess == null) {
				// Without FrameworkAccess the debug command only flips this class's own flag, so
				// no level list is offered.
				commandsInfo[21] = new CommandInfo(new String[] {"debug", "d"}, "Switches the debug level", null);
			} else {
				// The numbers listed here reach FrameworkAccess.debug unchanged. Level 18 also
				// toggles this class's flag through checkForPluggableDebug, and the -a handling in
				// executeCommand works on the range 1 to 24, so the list and that range have to
				// change together.
				commandsInfo[21] = new CommandInfo(new String[] {"debug", "d"}, "Switches on debug options", new String[] {
						"[-a], [-A]", "Changes all debug states",
						"0", "No debug",
						"1", "Debug for Framework",
						"2", "Debug for Packages",
						"3", "Debug for Services",
						"4", "Debug for Events",
						"5", "Debug for Bundles",
						"6", "Debug for Class Provider",
						"7", "Debug for Storage",
						"8", "Debug for Boot",
						"9", "Debug for Handlers",
						"10", "Debug for Security Simple",
						"11", "Debug for Security Intermediate",
						"12", "Debug for Security Full",
						"13", "Debug for Resource Manager",
						"14", "Debug for Start Level Service",
						"15", "Debug for Framework Access Service",
						"16", "Debug for Fault Manager Service",
						"17", "Debug for Certificate Manager",
						"18", "Debug for Framework Pluggable Service",
						"19", "Debug for Transaction Manager",
						"20", "Debug for Connector Service",
						"21", "Debug for Comms Module",
						"22", "Debug for Restart Manager",
						"23", "Debug for the Platform State Service",
						"24", "Debug for Backup Admin",
						"missing", "Shows the current state of the debug mode"
				});
			}

		}
		// Returns the cached array itself, so a caller that modifies an entry changes what every
		// later call returns.
		return commandsInfo;
	}

	/**
	 * The group name of the Default Framework pluggable commands is "fw".
	 * 
	 * @return the group name of the commands, which is "fw"
	 */
	public String getGroupName() {
		return "fw";
	}

	/**
	 * A default description is available.
	 * 
	 * @return A description of the group.
	 */
	public String getGroupHelpMessage() {
		return "Holds the base Framework administration commands";
	}

	/**
	 * Executes a command with a specified parameters (if any such exist).
	 * 
	 * @param cmdString
	 *            the command that should be executed
	 * @param params
	 *            the parameters of the command, or null if no parameters
	 *            are expected by the command
	 * @param stream
	 *            the output stream for printing the results of the execution.
	 */
	public void executeCommand(String cmdString, String[] params, PrintStream stream) {
		// No command given
		if (cmdString == null || cmdString.length() == 0) {
			// A null or empty name gets the same "No such command" message before charAt(0) is
			// reached, so the switch below never sees an empty string.
			stream.println(NLS.fmt("No such command: {0}!", cmdString));
			return;
		}
		// Resolve the command string and execute the corresponding
		// command method
		switch (cmdString.charAt(0)) {
		case 'b':
			// Both the long name and the short alias are compared exactly and case-sensitively, so
			// they must stay in step with the names listed in getCommandsInfo.
			if (cmdString.equals("b") || cmdString.equals("bundle")) {
				bundleDescription(params, stream);
				return;
			}
			break;
		case 'i':
			if (cmdString.equals("install") || cmdString.equals("i")) {
				install(params, stream);
				return;
			}
			break;
		case 'c':
			if (cmdString.equals("csg")) {
				// Clearing storage garbage is delegated entirely to FrameworkAccess, which writes
				// its own output to the stream.
				if (fwAccess != null) {
					fwAccess.clearStorageGarbage(stream);
				} else {
					stream.println("Unsupported command.");
				}
				return;
			}
			break;
		case 'u':
			if (cmdString.equals("uninstall") || cmdString.equals("un")) {
				uninstall(params, stream);
				return;
			}
			if (cmdString.equals("update") || cmdString.equals("up")) {
				update(params, stream);
				return;
			}
			if (cmdString.equals("um") || cmdString.equals("updatemode")) {
				updatemode(params, stream);
				return;
			}
			break;
		case 'l':
			if (cmdString.equals("list") || cmdString.equals("ls")) {
				list(stream, params);
				return;
			}
			break;
		case 's':
			if (cmdString.equals("services") || cmdString.equals("serv")) {
				services(params, stream);
				return;
			}
			if (cmdString.equals("start")) {
				start(params, stream);
				return;
			}
			if (cmdString.equals("stop")) {
				stop(params, stream);
				return;
			}
			if (cmdString.equals("startlevel") || cmdString.equals("sl")) {
				setStartLevel(params, stream);
				return;
			}
			break;
		case 'm':
			if (cmdString.equals("manifest") || cmdString.equals("mf")) {
				printManifest(params, stream);
				return;
			}
			break;
		case 'r':
			if (cmdString.equals("restart") || cmdString.equals("rs")) {
				restart(stream, params);
				return;
			}
			if (cmdString.equals("refreshpackages") || cmdString.equals("rp")) {
				refreshPackages(stream, params);
				return;
			}
			if ("resolve".equals(cmdString) || "r".equals(cmdString)) {
				resolve(params, stream);
				return;
			}
			if ("required".equals(cmdString) || "rq".equals(cmdString)) {
				required(params, stream);
				return;
			}
			break;
		case 'p':
			if (cmdString.equals("pkginfo")) {
				// pkginfo needs the extended com.zalnoren package admin, which is set only when
				// the registered PackageAdmin object also implements that interface.
				if (ps_pkgAdmin != null) {
					try {
						// With no package names, getPackage receives null; the help text describes
						// this case as printing every package. Otherwise each name is printed in
						// turn, and the first IOException ends the loop with its message.
						if (params.length == 0) {
							ps_pkgAdmin.getPackage(null, stream);
						} else {
							for (int i = 0; i < params.length;) {
								ps_pkgAdmin.getPackage(params[i++], stream);
							}
						}
					} catch (IOException e) {
						stream.println(e.toString());
					}
				} else {
					stream.println("Unsupported command.");
				}
				return;
			}
			break;
		case 'd':
			if (cmdString.equals("d") || cmdString.equals("debug")) {
				if (fwAccess != null) {
					//filter the -a option
					boolean all = false;
					// -a is matched case-insensitively. Other dash arguments are reported as
					// unsupported but stay in params and are passed on to FrameworkAccess.debug.
					for (int i = 0; i < params.length; i++) {
						if (params[i].equalsIgnoreCase("-a")) {
							all = true;

						} else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
							stream.println(NLS.fmt("Unsupported option: {0} ", params[i]));
						}
					}
					//check the -a option
					final int MAX_DEBUG_LEVEL = 24;

					// With -a the numeric arguments are inverted: the listed levels are removed
					// from the full set 1 to 24. For "debug -a 3 5", include[2] and include[4]
					// become true, count is 2, and params becomes the 22 strings "1", "2", "4",
					// "6" and so on up to "24".
					if (all) {
						//set all debug mode
						if (params.length == 0) {
							params = new String[MAX_DEBUG_LEVEL];
							int i = 0;
							for (; i < MAX_DEBUG_LEVEL; i++) {
								params[i] = String.valueOf(i + 1);
							}

						} else {
							// the given levels are excluded from the full set
							boolean[] include = new boolean[MAX_DEBUG_LEVEL];
							int count = 0;
							for (int i = 0; i < params.length; i++) {
								// Dash options, including -a itself, are neither counted nor
								// marked for exclusion.
								if (params[i].length() > 0 && params[i].charAt(0) == '-') {
									// options were already handled above
								} else {
									try {
										int number = Integer.parseInt(params[i]);
										// Values out of range or not numeric are reported and left
										// out, so they do not reduce the resulting list.
										if (number >= 1 && number <= MAX_DEBUG_LEVEL) {
											count++;
											include[number - 1] = true;
										} else {
											stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
										}
									} catch (Exception exc) {
										stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
									}
								}
							}
							// Sized to the number of unmarked levels; the loop below fills it in
							// ascending order.
							params = new String[MAX_DEBUG_LEVEL - count];
							count = 0;
							for (int i = 0; i < include.length; i++) {
								if (!include[i]) {
									params[count++] = String.valueOf(i + 1);
								}
							}
						}
					}
					//set fw debug options
					boolean isDebugOn = fwAccess.debug(params, stream);
					// Runs after the framework call so that levels 18 and 0 also update the local
					// flag, which print() checks before writing stack traces.
					checkForPluggableDebug(params, stream);
					if (!isDebugOn && !debug) {
						stream.println("No debug");
					}
				} else {
					// the fwaccess service object is not
					// available, so only toggle the local debug state
					debug = !debug;

					// Each call without FrameworkAccess inverts the flag, so two consecutive debug
					// commands return to the starting state. The flag starts as true because the
					// constructor sets it.
					if (debug) {
						stream.println("Debug for Framework Pluggable");

					} else {
						stream.println("No debug");
					}
				}
				return;
			}
			// disable shares the 'd' case with debug and calls setResolvable with false; enable,
			// under 'e', passes true.
			if ("disable".equals(cmdString)) {
				setResolvable(params, stream, false);
				return;
			}
			break;
		case 'e':
			if ("extinfo".equals(cmdString) || "ei".equals(cmdString)) {
				extinfo(params, stream);
				return;
			}
			if ("enable".equals(cmdString)) {
				setResolvable(params, stream, true);
				return;
			}
			break;
		case 'f':
			if (cmdString.equals("flushdumps") || cmdString.equals("fd")) {
				if (fwAccess != null) {
					// Flushing is delegated to FrameworkAccess and prints nothing here on success.
					fwAccess.flushDumps();
				} else {
					stream.println("Unsupported command.");
				}
				return;
			}
			break;
		}
		// Reached for any name that no case returned for, including names whose first letter
		// matched.
		stream.println(NLS.fmt("No such command: {0}!", cmdString));
	}

	//----------------------------------------private part-------------------------------------

	/* 
	 * Implements Framework Pluging bundle [BID } command.
	 * The method prints bundle description.
	 * This description includes bundle's:
	 * symbolic name, location, state, version, id
	 */
	private final void bundleDescription(String[] params, final PrintStream stream) {
		// Unlike list, this command requires at least one selector. Utils.getBundles turns IDs,
		// ranges, filters or patterns into bundles, and a null result counts as no match.
		if (params == null || params.length == 0) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = Utils.getBundles(params, bundleContext);
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");

		} else {
			for (int i = 0; i < bundles.length; i++) {
				// Throwable is caught for each bundle, so an error while describing one bundle
				// prints a message and the loop continues with the next one.
				try {
					description(bundles[i], stream);
				} catch (Throwable e) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bundles[i]));
					print(e, stream);
				}
			}
		}
	}

	//Prints bundle description.
	//This description includes bundle's:
	//symbolic name, location, state, version, id and some additional properties.
	private void description(Bundle b, final PrintStream stream) {
		// Prints a two-column table whose value column starts at character 23. Each label is
		// followed by enough spaces to reach it: "Characteristic" has 14 characters plus 9 spaces,
		// and "Bundle ID" has 9 plus 14. Values that span several lines are continued with
		// printSpaces(stream, 23, 0) so they stay in that column.
		stream.println(NLS.fmt("Information for bundle with ID {0}", Long.toString(b.getBundleId())));

		stream.print("Characteristic");
		PCommandsUtils.printChars(stream, ' ', 9, false);
		stream.println("Description");
		PCommandsUtils.printChars(stream, '-', 70, true);

		stream.print("Bundle ID");
		PCommandsUtils.printChars(stream, ' ', 14, false);
		stream.println(b.getBundleId());
		stream.println();

		stream.print("Bundle Symbolic Name");
		PCommandsUtils.printChars(stream, ' ', 3, false);
		stream.println(b.getSymbolicName());
		stream.println();

		stream.print("Bundle Version");
		PCommandsUtils.printChars(stream, ' ', 9, false);
		stream.println(b.getVersion());
		stream.println();

		stream.print("Bundle State");
		PCommandsUtils.printChars(stream, ' ', 11, false);
		stream.println(getBundleState(b));
		stream.println();

		stream.print("Bundle Location");
		PCommandsUtils.printChars(stream, ' ', 8, false);
		stream.println(b.getLocation());
		stream.println();

		stream.print("Bundle Start Level");
		PCommandsUtils.printChars(stream, ' ', 5, false);

		stream.println(startLevelService.getBundleStartLevel(b));
		stream.println();

		stream.print("Bundle Signers");
		PCommandsUtils.printChars(stream, ' ', 9, false);
		getCertificates(b, stream);
		stream.println();

		stream.print("Imported Packages");
		PCommandsUtils.printChars(stream, ' ', 6, false);
		parseHeaders(b, stream, "Import-Package");
		stream.println();

		stream.print("Dynamic Import");
		PCommandsUtils.printChars(stream, ' ', 9, false);
		parseHeaders(b, stream, "DynamicImport-Package");
		stream.println();

		stream.print("Exported Packages");
		PCommandsUtils.printChars(stream, ' ', 6, false);
		parseHeaders(b, stream, "Export-Package");
		stream.println();

		stream.print("Required Bundles");
		PCommandsUtils.printChars(stream, ' ', 7, false);
		parseHeaders(b, stream, "Require-Bundle");
		stream.println();

		// A null result means the bundle is not shown as a fragment. Otherwise the returned text
		// is taken as the host specification: if it contains "extension" the bundle is labelled an
		// extension, otherwise a fragment, and the text is passed on to findHosts.
		String host = Utils.isFragment(b);
		stream.print("Fragment/Extension");
		PCommandsUtils.printSpaces(stream, 23, 18);
		if (host == null) {
			stream.println("No");
		} else {
			stream.print("Yes ");
			if (host.indexOf("extension") == -1) {
				stream.println("[fragment]");
			} else {
				stream.println(" [extension]");
			}
			stream.println();
			stream.print("Host Bundles");
			PCommandsUtils.printSpaces(stream, 22, 11);
			findHosts(b, host, stream);
		}
		stream.println();

		// Only bundles that are not fragments get the Attached Fragments row; fragments have
		// already printed a Host Bundles row.
		if (host == null) {
			stream.print("Attached Fragments");
			PCommandsUtils.printChars(stream, ' ', 5, false);
			findFragments(b, stream);
			stream.println();
		}

		stream.print("Lazy Services");
		PCommandsUtils.printChars(stream, ' ', 10, false);
		parseHeaders(b, stream, "Provided-Services");
		stream.println();

		// Lazy-Filter and Lazy-ManifestFilter are read straight from the manifest headers and
		// print None when they are absent.
		Dictionary headers = b.getHeaders();
		String filter = null;

		stream.print("Lazy Filter");
		PCommandsUtils.printChars(stream, ' ', 12, false);
		if ((filter = (String) headers.get("Lazy-Filter")) != null) {
			stream.println(filter);
		} else {
			stream.println("None");
		}
		stream.println();

		stream.print("Lazy Manifest Filter");
		PCommandsUtils.printChars(stream, ' ', 3, false);
		if ((filter = (String) headers.get("Lazy-ManifestFilter")) != null) {
			stream.println(filter);
		} else {
			stream.println("None");
		}
		stream.println();

		// The context is requested only for ACTIVE bundles, because Bundle.getBundleContext()
		// returns null for bundles that are not starting, active or stopping.
		if (b.getState() == Bundle.ACTIVE) {
			File root = b.getBundleContext().getDataFile("");
			stream.println(NLS.fmt("Data Root Directory    {0}", root.getAbsolutePath()));
			stream.println();
		}

		stream.print("Registered Services:");
		PCommandsUtils.printChars(stream, ' ', 3, false);
		registered(b, stream);
		stream.println();

		stream.print("Used Services");
		PCommandsUtils.printChars(stream, ' ', 10, false);
		used(b, stream);
		stream.println();
	}

	//Prints all service properties and it's description.
	//This description includes bundle's:
	//symbolic name, id, object class and some additional properties.
	private void serviceDescripton(ServiceReference servRef, PrintStream stream, boolean usingBundles, boolean list) {
		// Shared by the Registered and Used Services sections. usingBundles and list are true for
		// registered services and false for used ones, so only registered services show their
		// users and the real or fake object marker.
		Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
		if (id == null) {
			stream.println("Service ID is not available");
		} else {
			stream.print("Service with ID ");
			stream.println(id.toString());
		}
		PCommandsUtils.printSpaces(stream, 23, 0);
		String classes[] = (String[]) servRef.getProperty(Constants.OBJECTCLASS);
		stream.print("Object Class");
		// The label becomes "Object Classes" when the service is registered under more than one
		// class name.
		if (classes.length > 1) {
			stream.print("es");
		}
		stream.println(":");
		for (int i = 0; i < classes.length; i++) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			stream.println(classes[i]);
		}
		// The marker is printed only when FrameworkAccess exists. With lazy bundles disabled every
		// service is reported as a real object, and FrameworkAccess is not asked.
		if (fwAccess != null && list) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			stream.println(useLazy && fwAccess.isLazyServiceReferenced(servRef) ? "[Fake Service Object]"
					: "[Real Service Object]");
		}
		String[] keys = servRef.getPropertyKeys();
		// The framework sets service.id and objectClass on every registered service, so more than
		// two keys means there are other properties to print. Both of those keys are skipped in
		// the loop.
		if (keys != null && keys.length > 2) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			stream.println("Other Service Properties:");
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].equals(Constants.SERVICE_ID) || keys[i].equals(Constants.OBJECTCLASS)) {
					continue;
				}
				PCommandsUtils.printSpaces(stream, 23, 0);
				Object obj = servRef.getProperty(keys[i]);
				// An array value prints its first element beside the key, and each further element
				// on its own indented line below it.
				if (obj instanceof Object[]) {
					Object[] arr = (Object[]) obj;
					// An empty array prints nothing, not even its key.
					if (arr.length > 0) {
						stream.print(keys[i]);
						PCommandsUtils.printSpaces(stream, 18, keys[i].length());
						stream.println(arr[0].toString());
						for (int l = 1; l < arr.length; l++) {
							PCommandsUtils.printSpaces(stream, 41, 0);
							stream.println(arr[l].toString());
						}
					}
				} else {
					stream.print(keys[i]);
					PCommandsUtils.printSpaces(stream, 18, keys[i].length());
					stream.println(obj.toString());
				}
			}
		}
		if (usingBundles) {
			PCommandsUtils.printSpaces(stream, 23, 0);
			Bundle[] using = servRef.getUsingBundles();
			if (using == null || using.length == 0) {
				stream.println("No bundles are currently using that service");
			} else {
				stream.println("Bundles currently using this service:");
				for (int j = 0; j < using.length; j++) {
					// The ID text is padded to a 10-character field before the symbolic name, and
					// bundles without a symbolic name show a placeholder.
					String usingID = new StringBuffer().append("ID ").append(using[j].getBundleId()).toString();
					PCommandsUtils.printSpaces(stream, 23, 0);
					stream.print(usingID);
					PCommandsUtils.printSpaces(stream, 10, usingID.length());
					String name = using[j].getSymbolicName();
					stream.println((name == null) ? "[no symbolic name]" :
							name);
				}
			}
		}
		stream.println();
	}

	//Implements section [Used Services]
	//For each service in use prints it's object class name and/or id
	private void used(Bundle b, PrintStream stream) {
		// Lists the services this bundle has obtained. A null or empty array prints None in the
		// value column.
		ServiceReference[] beingUsed = b.getServicesInUse();
		if (beingUsed == null || beingUsed.length == 0) {
			stream.println("None");
		} else {
			for (int i = 0; i < beingUsed.length; i++) {
				serviceDescripton(beingUsed[i], stream, false, false);
				// Padding is printed only between entries, so no stray indentation comes before
				// the next section label.
				if (i < beingUsed.length - 1) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	//Implements section [Registered Services]
	//For each registered service prints it's object class name and/or id
	private void registered(Bundle b, PrintStream stream) {
		// Registered services are described together with their using bundles and the lazy marker,
		// unlike used services.
		ServiceReference[] regs = b.getRegisteredServices();
		if (regs == null || regs.length == 0) {
			stream.println("None");
		} else {
			for (int i = 0; i < regs.length; i++) {
				serviceDescripton(regs[i], stream, true, true);
				if (i < regs.length - 1) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	//Finds all fragments for the given via parameter bundle
	//"Attached Fragments" section of bundle description
	private void findFragments(Bundle b, PrintStream stream) {
		// PackageAdmin returns null when no fragments are attached or the bundle is not resolved.
		// Each fragment prints its ID, symbolic name and version on its own line.
		Bundle[] bundles = pkgAdmin.getFragments(b);
		if (bundles == null) {
			stream.println("None");
			return;
		}
		for (int i = 0; i < bundles.length; i++) {
			stream.println(new StringBuffer().append(bundles[i].getBundleId()).append(" ").append(bundles[i].getSymbolicName()).
					append(" ").append(bundles[i].getVersion()).toString());
			if (i < bundles.length - 1) {
				PCommandsUtils.printSpaces(stream, 23, 0);
			}
		}
	}

	//Finds attached host for the given via parameter bundle.
	//"Fragment/ Extesion" section of bundle description
	private void findHosts(Bundle b, String host, PrintStream stream) {
		// The host text is cut at the first ';' so that attributes are left out of the printed
		// name. For "host.bundle;bundle-version=1.0", a fragment that is not attached prints
		// "host.bundle [not attached]".
		int end = host.indexOf(";");
		if (end == -1) {
			end = host.length();
		}
		// getHosts returns null when the fragment is not attached to any host, which chooses the
		// line built from the header text.
		Bundle[] hosts = pkgAdmin.getHosts(b);
		if (hosts == null) {
			stream.println(new StringBuffer().append(host.substring(0, end).trim()).append(" ").
					append("[not attached]").toString());

		} else {
			for (int i = 0; i < hosts.length; i++) {
				stream.println(new StringBuffer().append(hosts[i].getBundleId()).append(" ").
						append(hosts[i].getSymbolicName()).append(" ").append(hosts[i].getVersion()).
						append(" ").append("[attached]").toString());
				if (i < hosts.length - 1) {
					PCommandsUtils.printSpaces(stream, 23, 0);
				}
			}
		}
	}

	//Implements all header parses: Import-Package, Dynamic-Import, Export-Package,
	//Required-Bundle
	private void parseHeaders(Bundle b, PrintStream stream, String key) {
		// Splits the header at every comma and prints one trimmed entry per line in the value
		// column; an absent header prints None. For example, "a;version=1, b" prints "a;version=1"
		// and then "b" on the next indented line.
		Dictionary headers = b.getHeaders();
		String value = (String) headers.get(key);
		if (value == null) {
			stream.println("None");
			return;
		}
		StringTokenizer tokens = new StringTokenizer(value, ",");
		int count;
		// count is kept so that no padding follows the last entry.
		if ((count = tokens.countTokens()) == 0) {
			stream.println("None");
			return;
		}
		String nextElement = null;
		int i = 0;
		while (tokens.hasMoreElements()) {
			nextElement = tokens.nextToken().trim();
			PCommandsUtils.fillColumn(stream, 23, nextElement);
			if (i < count - 1) {
				PCommandsUtils.printSpaces(stream, 23, 0);
			}
			i++;
		}
	}

	//Gets all certificates of the current bundle and prints their DN
	private void getCertificates(Bundle b, PrintStream stream) {
		// SIGNERS_ALL includes signers whether they are trusted or not. Each map key is a signer
		// certificate, and its subject DN is printed one per line.
		Map signersMap = b.getSignerCertificates(Bundle.SIGNERS_ALL);
		if (signersMap == null || signersMap.size() == 0) {
			stream.println("None");
			return;
		}
		Set signers = signersMap.entrySet();
		Iterator iter = signers.iterator();
		Map.Entry entry = null;
		X509Certificate certificate = null;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			certificate = (X509Certificate) entry.getKey();
			stream.println(certificate.getSubjectDN());
			if (iter.hasNext()) {
				PCommandsUtils.printSpaces(stream, 23, 0);
			}
		}
	}

	// Implements the "Set Start Level" command
	private final void setStartLevel(String[] params, final PrintStream stream) {
		// The first parameter chooses the target: -fwsl for the framework, -ibsl for the initial
		// level given to newly installed bundles, or otherwise a bundle ID or location resolved by
		// getBundle. One parameter reads the level; with two or more, the second is the new level
		// and the rest are ignored.
		if (null == startLevelService) {
			stream.println("Start Level Service is not available!");
			return;
		}
		// Process the input
		if (params != null && params.length > 0) {
			try {
				boolean get = params.length == 1;
				if (params[0].equals("-fwsl")) {
					if (get) {
						int level = startLevelService.getStartLevel();
						stream.println(NLS.fmt("Start level of framework is {0}", Integer.toString(level)));
					} else {
						try {
							// Integer.decode accepts decimal, hex such as 0x10 and octal such as
							// 010. A malformed value or a level the service rejects is passed to
							// print(), which writes nothing unless debug is on.
							Integer value = Integer.decode(params[1]);
							startLevelService.setStartLevel(value.intValue());
							stream.println(NLS.fmt("Start level of framework was set to {0}", value));
						} catch (Throwable th) {
							print(th, stream);

						}
					}
					// Get/set the initial bundle start level,
					// depending on the first argument
				} else if (params[0].equals("-ibsl")) {
					if (get) {
						int level = startLevelService.getInitialBundleStartLevel();
						stream.println(NLS.fmt("Initial bundle start level is {0}", Integer.toString(level)));
					} else {
						try {
							Integer value = Integer.decode(params[1]);
							startLevelService.setInitialBundleStartLevel(value.intValue());
							stream.println(NLS.fmt("Initial bundle start level was set to {0}", value));
						} catch (Throwable th) {
							print(th, stream);
						}
					}
				} else {
					// getBundle tries the value as an ID first, then as a location.
					Bundle b = getBundle(params[0]);
					// If the specified bundle was
					// not found, then print an error
					if (b != null) {
						// Get the bundle start level of the specified bundle

						if (get) {
							try {
								int level = startLevelService.getBundleStartLevel(b);
								stream.println(NLS.fmt("Start Level of bundle {0} is {1}", b.getLocation(), Integer
										.toString(level)));
							} catch (Throwable t) {
								print(t, stream);
							}

						} else {
							// Set the new bundle start level
							try {
								// Bundle levels are parsed with parseInt, so here, unlike the
								// framework and initial levels, hex and octal forms are rejected.
								int value = Integer.parseInt(params[1]);
								startLevelService.setBundleStartLevel(b, value);
								// The message repeats the parameter as typed, not the bundle
								// location shown when the level is read.
								stream.println(NLS.fmt("Start Level of bundle {0} was set to {1}", params[0], Integer
										.toString(value)));
							} catch (Throwable th) {
								print(th, stream);
							}
						}

					} else {
						// The bundle was not found
						stream.println("No matching bundles found. Cannot perform the requested operation!");
					}
				}
			} catch (Exception nfe) {
				// Do nothing ...
			}
			// The input is not valid, display an error message
		} else {
			// Reached only when no parameters are given at all.
			stream.println("Missing BID or location parameter!");
		}
	}

	//Implements refreshPackages command
	private final void refreshPackages(final PrintStream stream, String[] params) {
		// Whatever Utils.getBundles returns for the parameters is passed on unchanged. For
		// PackageAdmin.refreshPackages, a null array means every bundle that was updated or
		// uninstalled since the last refresh.
		if (null == pkgAdmin) {
			stream.println("Package Admin Service is not available!");
			return;
		}
		// Get the array of bundles for refreshing packages of all bundles - if
		// no
		// parameters are entered, or of the bundles with the ids, specified as
		// the
		// command parameters
		Bundle[] bundles = Utils.getBundles(params, bundleContext);

		try {
			// Request entire Framework refresh
			pkgAdmin.refreshPackages(bundles);
			// refreshPackages runs asynchronously, so the message only confirms that the request
			// was sent, not that the refresh has finished.
			stream.println("A \"refreshPackages\" command is sent to the Package Admin Service!");
		} catch (Throwable th) {
			print(th, stream);
		}
	}

	//Implements updatemode command
	//  updatemode { eager | lazy }
	//  Sets the update/uninstall mode.
	//  If mode is not supplied, it simply displays the current mode.
	public static void updatemode(String[] params, PrintStream stream) {
		// Static, and it reads or writes only the mbs.update property. With no argument it prints
		// the current value, or eager when the property is unset. Only the exact lowercase words
		// eager and lazy are accepted, and arguments after the first are ignored.
		if (params.length == 0) {
			stream.println(NLS.fmt("The update/uninstall mode is {0}.",
					PropertyUtils.getProperty(UtilActivator.bc, "mbs.update", "eager")));
		} else {
			// An unknown mode leaves the property unchanged and prints the mode that is still in
			// effect.
			if (!params[0].equals("eager") && !params[0].equals("lazy")) {
				stream.println(NLS.fmt("Update/uninstall mode {0} not supported!", params[0]));
				stream.println(NLS.fmt("The update/uninstall mode is {0}.",
						PropertyUtils.getProperty(UtilActivator.bc, "mbs.update", "eager")));
				return;
			}

			PropertyUtils.setProperty("mbs.update", params[0]);
			stream.println(NLS.fmt("The update/uninstall mode is set to {0}.", params[0]));
		}
	}

	//Implements listmanifest header command 
	private final void printManifest(String[] params, final PrintStream stream) {
		// Uses the same selection rules as bundleDescription. Utils.print writes the manifest
		// headers of each matched bundle.
		if (params == null || params.length == 0) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = Utils.getBundles(params, bundleContext);
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");

		} else {
			for (int i = 0; i < bundles.length; i++) {
				Bundle bundle = bundles[i];
				String bid = Long.toString(bundle.getBundleId());
				try {
					stream.println(NLS.fmt("Manifest information for bundle with ID {0}", bid));
					Utils.print(bundle.getHeaders(), stream);
				} catch (Throwable e) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bundle));
					print(e, stream);
				}
			}
		}
	}

	// Performs a bundle restart depending on the input parameters.
	private final void restart(PrintStream stream, String[] params) {
		// Try to find out if there is a valid parameter
		// and if there is, then some bundles should be
		// restarted
		boolean order = false;
		// Only -o, in either case, is an option; it is nulled out, and every other non-null entry
		// counts as a selector. A command made only of -o therefore prints the missing-selector
		// message.
		boolean pattern = false;
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equalsIgnoreCase("-o")) {
					order = true;
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}

		// Some patterns were specified
		if (pattern) {
			// Get the bundles in the specified pattern
			Bundle[] bundles = Utils.getBundles(params, bundleContext);
			if (bundles == null) {
				stream.println("No matching bundles found. Cannot perform the requested operation!");
			} else {
				// Restart the specified bundles in order or not, depending on
				// the parameter
				if (order) {
					// With -o each bundle is stopped and started before the next one is touched:
					// for A, B, C the calls are stop A, start A, stop B, start B, stop C, start C.
					// Without it the order is stop A, stop B, stop C, then start A, start B, start
					// C.
					for (int i = 0; i < bundles.length; i++) {
						// Mask 0 gives a persistent stop and a persistent eager start, without
						// activation policy.
						stop(bundles[i], 0, stream);
						start(bundles[i], 0, stream);
					}
					// Otherwise, stop them all first and then start them
				} else {
					for (int i = 0; i < bundles.length; i++) {
						stop(bundles[i], 0, stream);
					}

					for (int i = 0; i < bundles.length; i++) {
						start(bundles[i], 0, stream);
					}
				}
			}
			// No patterns to restart, maybe some other options were specified
			// so output an error message
		} else {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
		}
	}

	//Implementsinstall command
	//Installs a bundle or bundles from existing URL addresses, shown in cmdAttributes.
	//Checks for non fatal errors, which may occur during bundle installation.
	private void install(String[] params, PrintStream stream) {
		// c counts location arguments, so a command made only of options reports a missing URL.
		// start holds the mode: 0 installs only, 1 starts each bundle right after it is installed,
		// and 2 starts all collected bundles at the end.
		int c = 0;
		int mask = 0;
		int start = 0;
		Bundle bundle;
		// Indexed like params, so the deferred start keeps command-line order; slots for options,
		// failed installs and bundles installed before -S stay null.
		Bundle[] bundles = new Bundle[params.length];
		String base = UtilActivator.bc.getProperty("mbs.bundles.base");
		// A one-element array lets getBundleLocation report back that a storage: location has to
		// be installed from a file.
		boolean[] toBeFromFile = new boolean[1];
		boolean allFromFile = false;
		boolean isMainStorage = true;
		for (int j = 0; j < params.length; j++) {
			bundles[j] = null;
			// Options are positional and affect only the locations that follow them. In "install
			// a.jar -s b.jar", only b.jar is started; in "install a.jar -S b.jar", only b.jar is
			// collected for the deferred start.
			if (params[j].equals("-s")) {
				//start after installation
				start = 1;

			} else if (params[j].equals("-S")) {
				//start after installation
				start = 2;

			} else if (params[j].equalsIgnoreCase("-f") && fwAccess != null) {
				//install from a file
				allFromFile = true;

			} else if (params[j].equalsIgnoreCase("-l")) {
				// -l adds activation policy to the mask and turns on immediate start unless -s or
				// -S already chose a mode. A later -S still switches to deferred start, and that
				// mask applies to every bundle started afterwards.
				if (start == 0) { // start if not -s or -S
					start = 1;
				}
				mask |= Bundle.START_ACTIVATION_POLICY;

			} else if (params[j].equalsIgnoreCase("-d") && fwAccess != null) {
				//install from a file and store bundles outside the Framework
				allFromFile = true;
				isMainStorage = false;

			} else {
				try {
					c++;
					// Reset for each location from the current -f or -d choice, because
					// getBundleLocation can only set it to true.
					toBeFromFile[0] = allFromFile;
					//if -f or -d command's option is not used
					//or if the bundle can not be installed from a file,
					//install it from an existing location
					params[j] = getBundleLocation(params[j], base, toBeFromFile);
					// Without FrameworkAccess, allFromFile decides, and it is false then because
					// -f and -d set it only when the service exists. In that case even a storage:
					// location is installed through the bundle context.
					boolean fromFile = (fwAccess != null) ? toBeFromFile[0] : allFromFile;
					// isMainStorage is false only after -d, which asks FrameworkAccess to keep the
					// bundles' data outside the framework storage area, as the -d help text
					// describes.
					bundle = (fromFile) ? fwAccess.installBundleFromFile(params[j], isMainStorage) :
							bundleContext.installBundle(params[j]);

					// Print a user-friendly message
					stream.println(
							NLS.fmt("{0} was installed. Bundle ID is {1}", params[j], Long.toString(bundle.getBundleId())));

					// Immediate start uses the mask built from any -l seen so far.
					if (start == 1) {
						start(bundle, mask, stream);

					} else if (start == 2) {
						bundles[j] = bundle;
					}
				} catch (Throwable bex) {
					// Each location is installed on its own. A failure prints the location and, in
					// debug mode, the stack trace, and the loop continues with the next argument.
					stream.println(NLS.fmt("Framework exception: Cannot install {0} bundle!", params[j]));
					print(bex, stream);
				}
			}
		}
		// Deferred starts run only after every location has been tried, in command-line order.
		if (start == 2) {
			for (int i = 0; i < bundles.length; i++) {
				if (bundles[i] != null) {
					start(bundles[i], mask, stream);
				}
			}
		}
		//output an error, if no bundle locations are specified
		if (c == 0) {
			stream.println("Missing URL parameter for bundle install!");
		}
	}

	//Gets bundle location from command parameter
	private String getBundleLocation(String location, String base, boolean[] toBeFromFile) {
		//is it a single character or an empty string?
		if (location.length() > 1) {
			//does this string start from "storage:" ?
			if (location.startsWith(SPROTOCOL)) {
				//initializes storageRoot
				if (storageRoot == null) {
					// storageRoot is computed once per instance from mbs.storage.root, default
					// "storage", and given a trailing separator, so "storage" becomes "storage/".
					storageRoot = PropertyUtils.getProperty(UtilActivator.bc, "mbs.storage.root", "storage");
					//finish with either "\" or "/" ?
					char lastChar = storageRoot.charAt(storageRoot.length() - 1);
					if (lastChar != '/' && lastChar != '\\') {
						storageRoot = new StringBuffer().append(storageRoot).append('/').toString();
					}
				}
				// Storage locations are plain files, so they are flagged for file installation.
				toBeFromFile[0] = true;
				// "storage:app.jar" becomes "storage/app.jar" with the default root. Other
				// locations are kept as given when they contain ':' (such as a URL or a drive
				// letter) or start with a slash or backslash. Anything else, including a single
				// character, is prefixed with base.
				return new StringBuffer().append(storageRoot).append(location.substring(SPROTOCOL.length())).toString();

			} else if (location.indexOf(':') != -1 || location.charAt(0) == '/' || location.charAt(0) == '\\') {
				//is not relative
				return location;
			}
		}
		//assumes that the location is relative
		return new StringBuffer().append(base).append(location).toString();
	}

	// Implements uninstall command.
	// Uninstalls a bundle or a set of bundles defined as command attriibutes
	private void uninstall(String[] params, PrintStream stream) {
		// Get matching bundles
		Bundle[] bundles = Utils.getBundles(params, bundleContext);

		// If there are no bundles
		// found, then print an error
		if (bundles == null) {
			// A null result from Utils.getBundles is reported as a missing ID or location.
			stream.println("Missing BID or location parameter for bundle uninstall!");

			// There are some bundles to uninstall, so let's try
			// to uninstall them one by one
		} else {
			for (int i = 0; i < bundles.length; i++) {

				Bundle b = bundles[i];
				// Label such as "#12 " followed by the symbolic bundle name, used in every message
				// about this bundle.
				String bName = new StringBuffer().append('#').append(Long.toString(b.getBundleId())).append(' ')
						.append(Utils.getSymbolicBundleName(b)).toString();
				try {

					// UNINSTALLED is a single bit among the OSGi state constants. The first test
					// skips bundles that are already uninstalled, and the second reports the
					// outcome from the state the bundle ends in.
					if (0 == (b.getState() & Bundle.UNINSTALLED)) {
						// Uninstall the specified bundle
						b.uninstall();
					}
					// Print a string that denotes if the bundle
					// was uninstalled or not
					if ((b.getState() & Bundle.UNINSTALLED) != 0) {
						stream.println(NLS.fmt("Bundle with ID {0} was uninstalled.", bName));
					} else {
						stream.println(NLS.fmt("Operation on bundle {0} failed.", bName));
					}
				} catch (NoClassDefFoundError ncdfe) {
					// ignored
				} catch (Throwable bex) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
					print(bex, stream);
				}
			}
		}
	}

	//Implements the update bundle command
	//Updates a bundle from an existing URL address
	private void update(String[] params, PrintStream stream) {
		// Each selector is handled on its own; it may be preceded by -k and followed by -l:URL.
		// For "update -k 5 -l:new.jar 7", bundle 5 is updated from base plus "new.jar" with its
		// data kept, and then bundle 7 gets a plain update.
		String base = UtilActivator.bc.getProperty("mbs.bundles.base");

		if (0 == params.length) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		boolean keep = false;

		for (int i = 0; i < params.length; i++) {

			if ("-k".equalsIgnoreCase(params[i])) {
				// A trailing -k has nothing to apply to, so the command stops, leaving any bundles
				// already processed as they are.
				if (i == params.length - 1) {
					stream.println("The keep option '-k' must be followed by bundle ID or location");
					return;
				}
				keep = true;
				continue;
			}

			String pattern = params[i];
			// Utils.getBundles is called here with one selector string, unlike the array form the
			// other commands use.
			Bundle[] bundles = Utils.getBundles(pattern, bundleContext);

			if (null == bundles || 0 == bundles.length) {
				stream.println("No matching bundles found. Cannot perform the requested operation!");
				continue;
			}

			String url = null;

			// Only the parameter right after a selector is checked for -l:, and that parameter is
			// consumed by advancing i; the three-character prefix is removed.
			if (i + 1 < params.length && params[i + 1].startsWith("-l:")) {
				i++;
				url = params[i].substring(3);
				// A bare file name without any separator is taken relative to mbs.bundles.base;
				// anything containing a slash or backslash is used as given.
				if (url.indexOf('/') == -1 && url.indexOf('\\') == -1) {
					url = new StringBuffer().append(base).append(url).toString();
				}
			}

			// A location can replace the content of only one bundle, so a selector matching
			// several bundles together with -l: updates none of them.
			if (null != url && bundles.length != 1) {
				stream.println(NLS.fmt("-l option cannot be used on more than one bundle " +
						"but the pattern {0} matches {1} bundles", pattern, String.valueOf(bundles.length)));
			} else {
				for (int j = 0; j < bundles.length; j++) {
					updateBundle(bundles[j], url, keep, stream);
				}
				// keep applies only to the selector right after -k and is cleared once that
				// selector's bundles have been processed.
				keep = false;
			}
		}
	}

	// Function to update a single bundle.
	private void updateBundle(Bundle b, final String url, final boolean keep, final PrintStream stream) {
		// Without keep or a URL, Bundle.update() reloads the bundle from its own location. Keeping
		// data files or updating from another URL needs FrameworkAccess, which is never asked to
		// update the system bundle, ID 0.
		String bName = new StringBuffer().append('#').append(Long.toString(b.getBundleId())).append(' ')
				.append(Utils.getSymbolicBundleName(b)).toString();
		try {
			if (url == null && !keep) {
				// plain update through Bundle#update()
				NLS.fmt("", "");
				b.update();
				stream.println(NLS.fmt("Bundle {0} updated.", bName));
			} else {
				if (fwAccess != null) {
					if (b.getBundleId() == 0) {
						// System Bundle update is not supported
						stream.println("Command not applicable for the System Bundle.");
					} else {
						fwAccess.updateBundle(b, url, keep, stream);
					}
				} else {
					stream.println("Unsupported command.");
				}
			}
		} catch (Exception bex) {
			stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
			print(bex, stream);
		}
	}

	// The actual method which starts bundles
	private final void start(String[] params, PrintStream stream) {
		// Options are consumed and nulled so that only selectors remain. -m replaces the whole
		// mask with its decoded value, while -t, -l and -lt or -tl OR flags in, so order matters:
		// "-t -m 0" ends with mask 0, and "-m 0 -t" with START_TRANSIENT.
		int mask = 0;
		boolean pattern = false;
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equals("-m")) {
					// -m without a value, or with a value Integer.decode rejects, ends the command
					// before any bundle is touched.
					if (i + 1 == params.length) {
						stream.println(NLS.fmt("Incorrect option {0}!", params[i]));
						return;
					}
					try {
						mask = Integer.decode(params[i + 1]).intValue();
					} catch (NumberFormatException nfe) {
						stream.println(NLS.fmt("Incorrect option {0}!", params[i + 1]));
						return;
					}
					params[i + 1] = null;
					params[i] = null;
					// Skips the value that -m consumed so it is not taken as a selector.
					i++;
				} else if (params[i].equals("-t")) {
					mask |= Bundle.START_TRANSIENT;
					params[i] = null;

				} else if (params[i].equals("-l")) {
					mask |= Bundle.START_ACTIVATION_POLICY;
					params[i] = null;

				} else if (params[i].equals("-lt") || params[i].equals("-tl")) {
					mask |= Bundle.START_TRANSIENT | Bundle.START_ACTIVATION_POLICY;
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}
		if (!pattern) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		// Every matched bundle is started with the same mask, and a failure on one does not stop
		// the rest.
		Bundle[] bundles = Utils.getBundles(params, bundleContext);
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			for (int i = 0; i < bundles.length; i++) {
				start(bundles[i], mask, stream);
			}
		}
	}

	// Start an individual bundle
	private final boolean start(final Bundle bundle, final int mask, final PrintStream stream) {
		// Returns true when the bundle ends up ACTIVE, or STARTING with activation policy
		// requested, the state a lazily activated bundle stays in until it is triggered.
		String bName = new StringBuffer().append('#').append(Long.toString(bundle.getBundleId())).append(' ')
				.append(Utils.getSymbolicBundleName(bundle)).toString();
		try {
			// Taken before start() to tell a bundle that was already running from one that was
			// just started. A bundle that is only lazily active counts as not started.
			boolean started = (bundle.getState() & Bundle.ACTIVE) != 0;
			if (useLazy && fwAccess != null) {
				// lazy state 3 means the bundle is only lazily active
				started &= fwAccess.getLazyState(bundle) != 3;
			}

			bundle.start(mask);
			int state = bundle.getState();
			if (state == Bundle.ACTIVE || (state == Bundle.STARTING && (mask & Bundle.START_ACTIVATION_POLICY) != 0)) {
				stream.println(NLS.fmt(started ? "The bundle {0} was already in the required state. No operation performed." :
						"Bundle with ID {0} was started.", bName));
				return true;
			}

			// Chooses the failure text. A RESOLVED bundle, or one whose start level is above the
			// framework's, gets the start-level message: bundle level 5 with framework level 3 is
			// an example. A bundle still INSTALLED at level 1 with framework level 3 prints "could
			// not be resolved".
			boolean higherStartLevel = startLevelService != null && startLevelService.getBundleStartLevel(bundle) >
					startLevelService.getStartLevel();

			stream.println(NLS.fmt("Bundle {0}{1}", bName, (state != Bundle.RESOLVED && !higherStartLevel ?
					" could not be resolved." :
					" could not be started. Its start level may be higher than the one of the framework!")));
			return false;

		} catch (Throwable bex) {
			// Exceptions from start() land here, and false is returned below.
			stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
			print(bex, stream);
		}
		return false;
	}

	// The actual method which stops bundles
	private final void stop(String[] params, PrintStream stream) {
		// Parses options like the start handler: -m replaces the mask, and -t ORs in
		// STOP_TRANSIENT. A missing or malformed -m value ends the command before any bundle is
		// stopped.
		int mask = 0;
		boolean pattern = false;
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equals("-m")) {
					if (i + 1 == params.length) {
						stream.println(NLS.fmt("Incorrect option {0}!", params[i]));
						return;
					}
					try {
						mask = Integer.decode(params[i + 1]).intValue();
					} catch (NumberFormatException nfe) {
						stream.println(NLS.fmt("Incorrect option {0}!", params[i + 1]));
						return;
					}
					params[i + 1] = null;
					params[i] = null;
					i++;

				} else if (params[i].equals("-t")) {
					mask |= Bundle.STOP_TRANSIENT;
					params[i] = null;

				} else if (params[i].equals("-k")) {
					// -k adds a flag bit outside the standard stop options, and only when the
					// Resource Manager is enabled. Otherwise a warning is printed, and the option
					// is still removed from the selectors.
					if (resmanEnabled) {
						// ignore STARTING/STOPPING state
						mask |= 0x40000000;
					} else {
						stream.println("Option -k will be ignored! The ResourceManager has to be enabled for this command to have effect.");
					}
					params[i] = null;
				} else {
					pattern = true;
				}
			}
		}
		if (!pattern) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = Utils.getBundles(params, bundleContext);
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			for (int i = 0; i < bundles.length; i++) {
				stop(bundles[i], mask, stream);
			}
		}
	}

	// Stop an individual bundle
	private boolean stop(final Bundle b, final int mask, final PrintStream stream) {
		// stopped records whether the bundle was already RESOLVED or INSTALLED before stop(),
		// which chooses the "already in the required state" message. After stop(), a bundle that
		// is still ACTIVE counts as a failure, and any other state counts as stopped.
		String bName = new StringBuffer().append('#').append(Long.toString(b.getBundleId())).append(' ')
				.append(Utils.getSymbolicBundleName(b)).toString();
		try {
			boolean stopped = (b.getState() & Bundle.RESOLVED) != 0 || (b.getState() & Bundle.INSTALLED) != 0;
			b.stop(mask);
			if ((b.getState() & Bundle.ACTIVE) != 0) {
				// The bundle is still active
				stream.println(NLS.fmt("Operation on bundle {0} failed.", bName));
				return false;
			}
			stream.println(NLS.fmt(stopped ? "The bundle {0} was already in the required state. No operation performed." :
					"Bundle with ID {0} was stopped.", bName));
			return true;

		} catch (Exception bex) {
			stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bName));
			print(bex, stream);
		}
		return false;
	}

	// Lists all installed bundles
	protected void list(PrintStream stream, String[] ops) {
		// op collects bit flags from the options: 1 for -s, 2 for -i, 4 for -n, 8 for -l, 16 for
		// -sn and 512 for -p; with -f it also gets 32 (IDs), 64 (names), 128 (symbolic names) or
		// 256 (locations). sort, reverse and ignore control sortBundles, and fullLocation switches
		// the last column to the full location.
		ArrayList filter = new ArrayList();

		// Print the full location instead of the jar name
		boolean fullLocation = false;

		// sorting options
		boolean ignore = false;
		boolean sort = false;
		boolean reverse = false;

		boolean dofilter = false;
		boolean dopattern = false;

		int op = 0;
		for (int i = 0; i < ops.length; i++) {
			if (null != ops[i]) {
				if (ops[i].equalsIgnoreCase("-b")) {
					sort = true;
					reverse = true;
					// -b adds no bit. It only requests reverse sorting, which falls back to ID
					// order further down when no key was chosen.
					op |= 0;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-s")) {
					sort = true;
					op |= 1;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-c")) {
					ignore = true;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-i")) {
					// sort by bundle id
					sort = true;
					op |= 2;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-n")) {
					// sort by name
					sort = true;
					op |= 4;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-l")) {
					// sort by location
					// print location
					sort = true;
					op |= 8;
					fullLocation = true;
					ops[i] = null;

				} else if (ops[i].equals("-sn")) {
					// display symbolic names and versions
					op |= 16;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-p")) {
					// display autostart value
					op |= 512;
					ops[i] = null;

				} else if (ops[i].equalsIgnoreCase("-f")) {
					// -f needs a value after it. The first value picks the filter type (-i, -n,
					// -sn or -l); if it is none of these, it becomes a location substring itself.
					// Every later non-null argument is a filter value, so "ls -f -n core util"
					// keeps bundles whose name contains "core" or "util".
					if (ops.length > i + 1 && ops[i + 1] != null) {
						ops[i++] = null;
						dofilter = true;

						if (ops[i].equalsIgnoreCase("-i")) {
							op |= 32;
						} else if (ops[i].equalsIgnoreCase("-n")) {
							op |= 64;
						} else if (ops[i].equalsIgnoreCase("-sn")) {
							op |= 128;
						} else if (ops[i].equalsIgnoreCase("-l")) {
							op |= 256;
						} else {
							String tmpFilter = ops[i];
							String tmp = new String(tmpFilter);
							filter.add(tmp);
							op |= 256;
						}
						ops[i] = null;
						if (ops.length > i + 1 && ops[i + 1] != null) {
							i++;
							for (int j = i; j < ops.length; j++) {
								if (ops[j] != null) {
									String tmpFilter = ops[j];
									String tmp = new String(tmpFilter);
									filter.add(tmp);
								}
								ops[j] = null;
							}
						}
						// Arguments after -f are all taken as filter values, and the option loop
						// ends, so options placed after them are not parsed.
						break;
					}
				} else {
					dopattern = true;
				}
			}
		}

		Bundle[] bundles;
		// -f takes precedence over selectors; with neither, every installed bundle is listed.
		if (dofilter) {
			Bundle[] tmpBundles = bundleContext.getBundles();
			ArrayList list = new ArrayList(tmpBundles.length);
			//filter via bundle id
			if ((op & 32) == 32) {
				for (int i = 0; i < tmpBundles.length; i++) {
					// The ID is narrowed to int and compared as a decimal string with the filter
					// values, so "-f -i 3 7" keeps bundles 3 and 7.
					int p = (int) tmpBundles[i].getBundleId();
					String tmp = new Integer(p).toString();
					if (filter.contains(tmp)) {
						list.add(tmpBundles[i]);
					}
				}
			} else if ((op & 64) == 64) {
				for (int i = 0; i < tmpBundles.length; i++) {
					// Names, symbolic names and locations are matched by case-sensitive substring
					// search.
					String p = Utils.getBundleName(tmpBundles[i]);
					for (int j = 0; j < filter.size(); j++) {
						if (p.indexOf((String) filter.get(j)) != -1) {
							list.add(tmpBundles[i]);
						}
					}
				}
			} else if ((op & 128) == 128) {
				for (int i = 0; i < tmpBundles.length; i++) {
					String p = Utils.getSymbolicBundleName(tmpBundles[i]);
					for (int j = 0; j < filter.size(); j++) {
						if (p.indexOf((String) filter.get(j)) != -1) {
							list.add(tmpBundles[i]);
						}
					}
				}
			} else if ((op & 256) == 256) {
				for (int i = 0; i < tmpBundles.length; i++) {
					String p = tmpBundles[i].getLocation();
					for (int j = 0; j < filter.size(); j++) {
						if (p.indexOf((String) filter.get(j)) != -1) {
							list.add(tmpBundles[i]);
						}
					}
				}
			}
			// An empty result becomes null, so it is reported as no match below.
			bundles = list.isEmpty() ? null : (Bundle[]) list.toArray(new Bundle[list.size()]);

		} else if (dopattern) {
			bundles = Utils.getBundles(ops, bundleContext);

		} else {
			bundles = bundleContext.getBundles();
		}

		if (bundles == null || bundles.length == 0) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		} else {
			stream.print("ID ");
			PCommandsUtils.printChars(stream, ' ', 4, false);
			stream.print("State");
			PCommandsUtils.printChars(stream, ' ', 11, false);
			// The header follows the same precedence as the value column printed for each bundle:
			// location, then -sn, then -n, then -p, then jar name.
			if (fullLocation) {
				stream.println("Location");

			} else if ((op & 16) == 16) {
				stream.println("Bundle Symbolic Name, Bundle Version");

			} else if ((op & 4) == 4) {
				stream.println("Bundle Name");

			} else if ((op & 512) == 512) {
				stream.println("Autostart setting");

			} else {
				//default value - displays jar file name
				stream.println("Jar Name");
			}
			PCommandsUtils.printChars(stream, '-', 37, true);

			// names is filled only for -sn or -n, in the same order as bundles. sortBundles swaps
			// both arrays together, so index j still pairs a bundle with its name.
			String[] names = null;
			// collect the names used for display and sorting
			if ((op & 16) == 16) {
				names = new String[bundles.length];
				for (int i = 0; i < bundles.length; i++) {
					names[i] = Utils.getSymbolicBundleName(bundles[i]);
				}
			} else if ((op & 4) == 4) {
				names = new String[bundles.length];
				for (int i = 0; i < bundles.length; i++) {
					names[i] = Utils.getBundleName(bundles[i]);
				}
			}

			// sort output
			if (sort) {
				// only -s or -b given - sort by id
				if ((op | 1) == 1) {
					// op is 0 or 1 only when no key other than -s or -b was given; it then becomes
					// 2 plus the -s bit, which selects ID order. "ls -b" has op 0 and so lists
					// bundles by descending ID.
					op = 2 + (op & 1);
				}
				sortBundles(bundles, names, op, ignore, reverse);
			}

			for (int j = 0; j < bundles.length; j++) {
				if (null != bundles[j]) {

					getIDString(stream, bundles[j].getBundleId());
					String state = getBundleState(bundles[j]);
					stream.print(state);
					// State strings are padded to 16 characters; both ACTIVE variants are already
					// 15 characters long.
					PCommandsUtils.printChars(stream, ' ', 16 - state.length(), false);

					if (fullLocation) {
						stream.println(bundles[j].getLocation());

					} else if (names != null && (op & 16) == 16) {
						stream.println(names[j]);

					} else if (names != null && (op & 4) == 4) {
						stream.println(names[j]);

					} else if ((op & 512) == 512) {
						// -p reads the persistent autostart setting from StartLevel. A
						// persistently started bundle shows "activation policy" when its
						// activation policy is used, and STARTED otherwise.
						if (startLevelService == null) {
							stream.println("Start Level Service is not available!");
						} else if (startLevelService.isBundlePersistentlyStarted(bundles[j])) {
							if (startLevelService.isBundleActivationPolicyUsed(bundles[j])) {
								stream.println("activation policy");
							} else {
								stream.println("STARTED");
							}
						} else {
							stream.println("STOPPED");
						}
					} else { //default value - displays jarName
						// By default only the jar name derived from the location is shown.
						stream.println(Utils.getBundleJarName(bundles[j].getLocation()));
					}
				}
			}
		}
	}

	// Translated from numerical values to a string description
	private static final String getBundleState(final Bundle bundle) {
		String state;
		// Maps the single state value to text. Both ACTIVE variants are padded to 15 characters so
		// the list output stays aligned, and the system bundle, ID 0, is always shown as plain
		// ACTIVE.
		switch (bundle.getState()) {
		case Bundle.UNINSTALLED:
			state = "UNINSTALLED";
			break;
		case Bundle.INSTALLED:
			state = "INSTALLED";
			break;
		case Bundle.RESOLVED:
			state = "RESOLVED";
			break;
		case Bundle.STARTING:
			state = "STARTING";
			break;
		case Bundle.STOPPING:
			state = "STOPPING";
			break;
		case Bundle.ACTIVE:
			// lazy state 3 means the bundle is only lazily active
			if (bundle.getBundleId() == 0L || !useLazy || fwAccess == null ||
					fwAccess.getLazyState(bundle) != 3) {
				state = "ACTIVE         ";
			} else {
				state = "ACTIVE   [lazy]";
			}
			break;
		default:
			state = "UNKNOWN";
		}
		return state;
	}

	// sorts bundles according to sorting parameters
	private static final void sortBundles(Bundle[] bundles, String[] names,
			final int ops, final boolean ignore, final boolean reverse) {
		// Picks one sort key, in priority order: location (8), then -sn names (16), then -n names
		// (4), then ID (2). With none of these bits set, nothing moves.
		int type = ops & 8; // location

		if (type == 0) {
			type = ops & 16; // sbsn
		}
		if (type == 0) {
			type = ops & 4; // bsn
		}
		if (type == 0) {
			type = ops & 2; // id
		}

		// Selection sort: for each position i, okB tracks the index of the smallest remaining
		// entry (the largest, in reverse), which is then swapped into place. IDs 5, 2, 9 in
		// ascending order: at i=0, 2 replaces 5 as the minimum, giving 2, 5, 9.
		for (int i = 0; i < bundles.length; i++) {
			String tmp = null;
			Bundle b;
			int okB = i;
			for (int j = i + 1; j < bundles.length; j++) {
				// tmp caches the current best key and is reloaded whenever okB has moved away from
				// i; ID sorting does not use it.
				if (tmp == null || i != okB) {
					switch (type) {
					case 2: // id
						break;
					case 4: // bsn
					case 16: // sbsn
						tmp = names[okB];
						break;
					case 8: // location
						tmp = bundles[okB].getLocation();
						break;
					default:
						break;
					}
				}

				if (!reverse) {
					// sort
					switch (type) {
					case 2: // id
						if (bundles[okB].getBundleId() > bundles[j].getBundleId()) {
							okB = j;
						}
						break;
					case 4: // bsn
					case 16: // sbsn
						// Utils.compare receives the -c flag, so names and locations can be
						// compared ignoring case.
						if (Utils.compare(tmp, names[j], ignore) > 0) {
							okB = j;
						}
						break;
					case 8: // location
						if (Utils.compare(tmp, bundles[j].getLocation(), ignore) > 0) {
							okB = j;
						}
						break;
					default:
						break;
					}
				} else {
					// reverse order
					switch (type) {
					case 2: // id
						if (bundles[okB].getBundleId() < bundles[j].getBundleId()) {
							okB = j;
						}
						break;
					case 4: // bsn
					case 16: // sbsn
						if (Utils.compare(tmp, names[j], ignore) < 0) {
							okB = j;
						}
						break;
					case 8: // location
						if (Utils.compare(tmp, bundles[j].getLocation(), ignore) < 0) {
							okB = j;
						}
						break;
					default:
						break;
					}
				}
			}
			if (i != okB) {
				b = bundles[i];
				bundles[i] = bundles[okB];
				bundles[okB] = b;
				// Names are swapped together with their bundles only when names drive the order.
				// For location or ID order they are left unswapped, and the location column wins
				// over names when printing.
				if (type == 16 || type == 4) {
					String s = names[i];
					names[i] = names[okB];
					names[okB] = s;
				}
			}
		}
	}

	// Implements the services [{ params }] command
	private final void services(String[] params, PrintStream stream) {
		//filter the parameter
		boolean all = false;
		// -a lists the services of every bundle and counts as a selector by itself. -p, -b and -u
		// change what is printed, and -id and -class make the remaining arguments service IDs or
		// class names instead of bundle selectors. Options are matched case-insensitively and
		// nulled out.
		boolean props = false; //registration properties.
		boolean bundles = false; //the bundles which use the service
		boolean uses = false; //the services used by the bundle
		boolean pattern = false;
		boolean id = false;
		boolean clazz = false;

		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				if (params[i].equalsIgnoreCase("-a")) {
					all = true;
					pattern = true;
					params[i] = null;

				} else if (params[i].equalsIgnoreCase("-p")) {
					props = true;
					params[i] = null;

				} else if (params[i].equalsIgnoreCase("-b")) {
					bundles = true;
					params[i] = null;

				} else if (params[i].equalsIgnoreCase("-u")) {
					uses = true;
					params[i] = null;

				} else if (params[i].equalsIgnoreCase("-id")) {
					//treat the rest parameters as service ids
					id = true;
					params[i] = null;

				} else if (params[i].equalsIgnoreCase("-class")) {
					//treat the rest parameters as service names
					clazz = true;
					params[i] = null;

				} else {
					pattern = true;
				}
			}
		}
		// Options alone, without -a or any other argument, select nothing and print the
		// missing-selector message.
		if (pattern) {
			printServicesInfo(params, clazz, all, props, bundles, uses, id, stream);
		} else {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
		}
	}

	// Implements the services [{ params }] command
	// Prints info for the given bundles as command parameters
	private final void printServicesInfo(String[] params, final boolean clazz, final boolean all, final boolean props,
			final boolean dobundles, final boolean uses, final boolean id, final PrintStream stream) {

		// With -class or -id, getServiceNamesAndIds splits the remaining arguments into numbers
		// and names. When both flags are given, each list is handled in turn.
		if (clazz || id) {

			Object[] arr = getServiceNamesAndIds(params);

			String[] serviceNames = (String[]) arr[0];
			Long[] serviceIds = (Long[]) arr[1];

			if (clazz) {
				if (serviceNames == null || serviceNames.length == 0) {
					stream.println("No matching services found. Cannot perform the requested operation!");
				} else {
					for (int i = 0; i < serviceNames.length; i++) {
						serviceInfo(serviceNames[i], stream, null, props, dobundles, uses);
					}
				}
			}
			if (id) {
				if (serviceIds == null) {
					stream.println("No matching services found. Cannot perform the requested operation!");
				} else {
					for (int i = 0; i < serviceIds.length; i++) {
						// Each ID is mapped to its registered class names, and the first of them
						// is used to look up references. serviceInfo then prints only the
						// reference whose service.id equals this ID.
						serviceNames = getServiceNameById(serviceIds[i], stream);
						if (serviceNames == null || serviceNames.length == 0) {
							stream.println(NLS.fmt("There is no registered service with ID {0}", serviceIds[i]));
						} else {
							serviceInfo(serviceNames[0], stream, serviceIds[i], props, dobundles, uses);
						}
					}
				}
			}
		} else {
			// Without -class or -id the arguments select bundles, and each bundle's services are
			// listed under its own heading.
			Bundle[] bundles = all ? bundleContext.getBundles() : Utils.getBundles(params, bundleContext);
			if (bundles == null) {
				stream.println("No matching bundles found. Cannot perform the requested operation!");

			} else {
				for (int i = 0; i < bundles.length; i++) {
					printServicesInfo(bundles[i], props, dobundles, uses, stream);
				}
			}
		}
	}

	protected static final void printServicesInfo(Bundle bundle, boolean props, boolean bundles, boolean uses, PrintStream stream) {

		// With -u the bundle's services in use are listed, each prefixed with the registering
		// bundle's ID in a 13-character column; otherwise the services the bundle registered are
		// listed.
		ServiceReference[] servRef = uses ? bundle.getServicesInUse() : bundle.getRegisteredServices();
		if (servRef == null || servRef.length == 0) {
			stream.println(NLS.fmt("There are no registered services by bundle with ID {0}",
					Long.toString(bundle.getBundleId())));
			return;
		} else {
			stream.println(NLS.fmt(uses ? "Services used by bundle with ID {0}" :
					"Services registered by bundle with ID {0}",
					Long.toString(bundle.getBundleId())));
		}

		if (uses) {
			stream.print("Bundle ID");
			PCommandsUtils.printChars(stream, ' ', 4, false);
		}
		stream.print("Service Property");
		PCommandsUtils.printChars(stream, ' ', 4, false);
		stream.println("Property Value");
		PCommandsUtils.printChars(stream, '-', 60, true);

		for (int k = 0; k < servRef.length; k++) {
			printServiceInfo(servRef[k], props, bundles, uses, stream);
			if (k != servRef.length - 1) {
				// Separator lines go only between services and are wider when the ID column is
				// present.
				PCommandsUtils.printChars(stream, '-', uses ? 31 : 18, true);
			}
		}
	}

	/**
	 * Prints one service as property rows. With uses set, the registering bundle's ID comes first,
	 * and the following rows are indented by 13 spaces to keep the columns.
	 */
	private static final void printServiceInfo(ServiceReference servRef,
			boolean props, boolean bundles, boolean uses, PrintStream stream) {
		// Print the registering bundle first
		if (uses) {
			// getBundle returns null once the service has been unregistered, and UNINSTALLED is
			// printed instead of an ID.
			Bundle b = servRef.getBundle();
			String id = b == null ? "UNINSTALLED" : Long.toString(b.getBundleId());
			stream.print(id);
			PCommandsUtils.printSpaces(stream, 13, id.length());
		}
		Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
		if (id == null) {
			stream.println("Service ID is not available");
		} else {
			stream.print("Service ID");
			PCommandsUtils.printSpaces(stream, 18, 10);
			stream.println(id.toString());
		}
		if (uses) {
			PCommandsUtils.printSpaces(stream, 13, 0);
		}

		String classes[] = (String[]) servRef.getProperty(Constants.OBJECTCLASS);
		stream.print("Object Class");
		// classes[0] is printed without a length check; the framework registers every service
		// under at least one class name.
		if (classes.length == 1) {
			PCommandsUtils.printSpaces(stream, 18, 12);
		} else {
			stream.print("es");
			PCommandsUtils.printSpaces(stream, 18, 14);
		}
		stream.println(classes[0]);

		for (int i = 1; i < classes.length; i++) {
			PCommandsUtils.printSpaces(stream, uses ? 31 : 18, 0);
			stream.println(classes[i]);
		}
		if (fwAccess != null) {
			if (uses) {
				PCommandsUtils.printSpaces(stream, 13, 0);
			}
			// With lazy bundles disabled every service is reported as a real object, without
			// asking FrameworkAccess.
			stream.println(useLazy && fwAccess.isLazyServiceReferenced(servRef) ?
					"Fake service object" : "Real service object");
		}
		if (props) {
			String[] keys = servRef.getPropertyKeys();
			// Property rows appear only with -p and skip service.id and objectClass, which were
			// printed above.
			if (keys != null && keys.length > 2) {
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(Constants.SERVICE_ID) ||
							keys[i].equals(Constants.OBJECTCLASS)) {
						continue;
					}
					if (uses) {
						PCommandsUtils.printSpaces(stream, 13, 0);
					}
					Object obj = servRef.getProperty(keys[i]);
					if (obj instanceof Object[]) {
						Object[] arr = (Object[]) obj;
						if (arr.length > 0) {
							stream.print(keys[i]);
							PCommandsUtils.printSpaces(stream, 18, keys[i].length());
							stream.println(arr[0].toString());
							for (int l = 1; l < arr.length; l++) {
								PCommandsUtils.printSpaces(stream, 18, 0);
								stream.println(arr[l].toString());
							}
						}
					} else {
						stream.print(keys[i]);
						PCommandsUtils.printSpaces(stream, 18, keys[i].length());
						stream.println(obj.toString());
					}
				}
			}
		}
		if (bundles) {
			// Any failure from getUsingBundles is reported as an unsupported -b option instead of
			// ending the listing.
			try {
				Bundle[] b = servRef.getUsingBundles();
				if (b == null || b.length == 0) {
					if (uses) {
						PCommandsUtils.printSpaces(stream, 13, 0);
					}
					stream.println("No bundles are using this service");
				} else {
					if (uses) {
						PCommandsUtils.printSpaces(stream, 13, 0);
					}
					stream.print("Using bundles IDs");
					stream.print(' ');
					// IDs are joined with ", " and the last one ends the line, as in "Using
					// bundles IDs 3, 7, 12".
					for (int i = 0; i < b.length - 1; i++) {
						stream.print(b[i].getBundleId());
						stream.print(", ");
					}
					stream.println(b[b.length - 1].getBundleId());
				}
			} catch (Throwable th) {
				stream.println("Unsupported option: -b!");
			}
		}
	}

	// This function prints the info for a service with given service id
	// If serviceId == null print info for all services with the given name
	private final void serviceInfo(String serviceName, final PrintStream stream, final Long serviceId, boolean props,
			boolean dobundles, boolean uses) {
		// Collects every reference registered under serviceName. With serviceId null all of them
		// are printed; otherwise only the one with that service.id. A null filter cannot raise
		// InvalidSyntaxException, so the empty catch only satisfies the checked exception.
		ServiceReference[] refs = null;

		try {
			// Find the service refs. matching the service name
			refs = bundleContext.getServiceReferences(serviceName, null);
		} catch (InvalidSyntaxException e) {
		}

		// If no service references were found, then print an error
		if (refs == null) {
			stream.println(NLS.fmt("Service {0} not registered", serviceName));

		} else {
			try {
				int size = refs.length;

				for (int x = 0; x < size; x++) {
					ServiceReference ref = refs[x];
					Bundle bundle = ref.getBundle();
					Long id = (Long) ref.getProperty(Constants.SERVICE_ID);

					if (id != null && (serviceId == null || serviceId.equals(id))) {
						// x is the position in the returned array, not the service ID.
						stream.println(NLS.fmt("Service #{0}, registered by bundle #{1} ({2})",
								Integer.toString(x),
								Long.toString(bundle.getBundleId()),
								Utils.getBundleName(bundle)));

						stream.print("Service Property");
						PCommandsUtils.printChars(stream, ' ', 4, false);
						stream.println("Property Value");
						PCommandsUtils.printChars(stream, '-', 60, true);
						printServiceInfo(ref, props, dobundles, uses, stream);
						if (x < size - 1) {
							stream.println();
						}
					}
				}
			} finally {
				int size = refs.length;

				for (int i = 0; i < size; i++) {
					bundleContext.ungetService(refs[i]);
				}
			}

		}
	}

	/**
	 * Any argument Long.parseLong accepts becomes an ID, everything else a class name, and null
	 * slots left by removed options are skipped. ["12", "a.b.Log"] yields the names {"a.b.Log"}
	 * and the IDs {12}, returned as a two-element array in that order.
	 */
	private static final Object[] getServiceNamesAndIds(String[] params) {

		ArrayList servNames = new ArrayList();
		ArrayList servIds = new ArrayList();

		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				continue;
			}
			try {
				Long id = new Long(Long.parseLong(params[i]));
				servIds.add(id);
			} catch (NumberFormatException nfe) {
				servNames.add(params[i]);
			}
		}
		return new Object[] {
				(String[]) servNames.toArray(new String[servNames.size()]),
				(Long[]) servIds.toArray(new Long[servIds.size()])
		};
	}

	/**
	 * Scans the registered services of every installed bundle and returns the objectClass array of
	 * the first reference whose service.id equals id, or null when none matches.
	 */
	private final String[] getServiceNameById(Long id, PrintStream stream) {
		Bundle[] bundles = bundleContext.getBundles();

		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
		}

		for (int i = 0; i < bundles.length; i++) {
			ServiceReference[] servRefs = bundles[i].getRegisteredServices();

			if (servRefs != null) {
				for (int j = 0; j < servRefs.length; j++) {
					if (((Long) servRefs[j].getProperty(Constants.SERVICE_ID)).equals(id)) {
						return (String[]) servRefs[j].getProperty(Constants.OBJECTCLASS);
					}
				}
			}
		}

		return null;
	}

	// prints the bundle id padded with spaces to a width of 6
	private static final void getIDString(PrintStream ps, final long bid) {
		// size counts decimal digits by repeated division: 123 gives 3, so 3 spaces follow, and 0
		// gives 1, so 5 spaces follow. IDs with six or more digits get no padding.
		int size = 1;
		for (long org = bid / 10; org > 0; org /= 10) {
			size++;
		}
		ps.print(bid);
		size = 6 - size;

		if (size > 0) {
			PCommandsUtils.printChars(ps, ' ', size, false);
		}
	}

	// prints a stack trace of an exception if the debug mode is on
	private static final void print(final Throwable exc, final PrintStream writer) {
		// Writes nothing unless debug is on. For a BundleException with a nested exception, only
		// the nested exception's stack trace is printed. Failures while printing are swallowed, so
		// reporting an error cannot raise a new one.
		if (debug) {
			try {
				if (exc instanceof BundleException) {
					if (((BundleException) exc).getNestedException() != null) {
						((BundleException) exc).getNestedException().printStackTrace(writer);
						return;

					}
				}
				exc.printStackTrace(writer);
			} catch (Throwable th) {
				//do nothing
			}
		}
	}

	/*
	 * This function tries first to parse the argument to a Long and
	 * to retrieve a bundle by it's id. If that fails it assumes that the passed
	 * argument is a location, and looks for a bundle by location.
	 * @param param the string to parse
	 * @return A bundle with ID or Location equal to the specified param
	 */
	public Bundle getBundle(final String param) {
		try {
			// getBundle(long) returns null for an unknown ID, and a numeric string never falls
			// through to the location search.
			return bundleContext.getBundle(Long.parseLong(param));

		} catch (NumberFormatException nfe) {
			String base = PropertyUtils.getProperty(UtilActivator.bc, "mbs.bundles.base", "../../../bundles/");
			// Names without any separator are compared as base plus name, and others as given; the
			// comparison ignores case. With the default base, "app.jar" matches a bundle installed
			// from "../../../bundles/app.jar".
			boolean useBase = param.indexOf('/') == -1 && param.indexOf('\\') == -1;
			Bundle[] bundles = bundleContext.getBundles();
			for (int i = 0; i < bundles.length; i++) {
				if (bundles[i].getLocation().equalsIgnoreCase(
						useBase ? new StringBuffer().append(base).append(param).toString() : param)) {
					return bundles[i];
				}
			}
			return null;
		}
	}

	/* Checks if the specified options equal to debug [18]. If so
	 * sets or resets a debug value for this command depending on previous value.
	 * Option [0] switches the debug off.
	 */
	private void checkForPluggableDebug(final String[] args, final PrintStream stream) {

		//no options - only print the current state
		if (args == null || args.length == 0) {
			// Level 18 toggles the flag and returns at once, while 0 clears it and the scan
			// continues: ["0", "18"] ends with debug on, and ["18", "0"] only toggles it.
			if (debug) {
				stream.println("Debug for Framework Pluggable");
			}
			return;
		}

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("18")) {
				debug = !debug;

				if (debug) {
					stream.println("Debug for Framework Pluggable");
				}
				return;
			}
			if (args[i].equals("0")) {
				debug = false;
			}
		}
	}

	/*
	 * Implements the resolve command
	 * resolve BID BID ... 
	 * resolve <LDAP filter>
	 * resolve <pattern>
	 * Resolves any bundles matching the given filter using a PackageAdmin.
	 */
	private final void resolve(String[] params, final PrintStream stream) {
		if (pkgAdmin == null) {
			stream.println("Unsupported command.");
			return;
		}
		// Process the input
		if (params == null || params.length == 0) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		// Get all matching bundles
		Bundle[] bundles = Utils.getBundles(params, bundleContext);
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
			return;

		}
		// Resolve the bundles using the package admin tool.
		boolean res;

		int toDecrease = 0;
		LinkedList alreadyResolved = null;
		// When simple is set, bundles already RESOLVED or further along are reported and replaced
		// by null in the array. The same array is then passed to resolveBundles and the result
		// loops, so it holds only the remaining bundles.
		if (simple) {
			alreadyResolved = filterUnresolvedBundles(bundles);
			if (alreadyResolved != null) {
				toDecrease = alreadyResolved.size();
				stream.println(NLS.fmt("The following bundles are already resolved before calling resolveBundles(): {0}",
						alreadyResolved));
			}
		}

		// if all bundles are already resolved
		if (toDecrease == bundles.length) {
			return;
		}

		// resolveBundles returns true only if all the given bundles are resolved after the call.
		res = pkgAdmin.resolveBundles(bundles);

		if (res) {
			ArrayList processed = new ArrayList(bundles.length - toDecrease);
			for (int i = 0; i < bundles.length; i++) {
				if (null != bundles[i]) {
					processed.add(Utils.toString(bundles[i]));
				}
			}

			stream.println(NLS.fmt("The following bundles have been successfully resolved: {0}", processed));

		} else {
			ArrayList failed = new ArrayList(bundles.length - toDecrease);
			for (int i = 0; i < bundles.length; i++) {
				// On failure only bundles still INSTALLED are listed, so those resolved during the
				// same call are left out.
				if (null != bundles[i] && bundles[i].getState() == Bundle.INSTALLED) {
					failed.add(Utils.toString(bundles[i]));
				}
			}

			stream.println(NLS.fmt("Failed to resolve bundles {0}", failed));
		}
	}

	//removes resolved bundles from the list of bundles which should be resolved
	private static LinkedList filterUnresolvedBundles(Bundle[] bundles) {
		// The OSGi state constants grow in lifecycle order (INSTALLED 2, RESOLVED 4, STARTING 8,
		// STOPPING 16, ACTIVE 32), so state >= RESOLVED means resolved. Returns null rather than
		// an empty list when nothing was removed, and changes the caller's array in place.
		LinkedList result = null;
		for (int t = 0; t < bundles.length; t++) {
			if (bundles[t] != null && bundles[t].getState() >= Bundle.RESOLVED) {
				if (result == null) {
					result = new LinkedList();
				}
				result.add(Utils.toString(bundles[t]));
				bundles[t] = null;
			}
		}
		return result;
	}

	// Reads a system property "mbs.bundles.getStateSimple"
	// default value is true
	private static boolean getSimpleProp() {
		// Read from the JVM system properties once, at class initialisation, not from the bundle
		// context. Any value other than "true", in any letter case, turns the filtering off.
		String val = System.getProperties().getProperty("mbs.bundles.getStateSimple", "true");
		return "true".equalsIgnoreCase(val);
	}

	/*
	 * Implements required <symbolic-name>
	 * 
	 * Prints the result from call of
	 * PackageAdmin.getRequiredBundles(String symbolicName)
	 */
	private void required(String[] params, final PrintStream stream) {
		if (pkgAdmin == null) {
			stream.println("Unsupported command.");
			return;
		}
		if (params == null || params.length != 1) {
			stream.println("Symbolic name parameter missing or too many parameters entered");
			return;
		}

		// Each result prints its symbolic name and version, then the IDs of the bundles that
		// require it, for example "Required By: Bundle 4, Bundle 9".
		RequiredBundle[] reqBundles = pkgAdmin.getRequiredBundles(params[0]);
		if (reqBundles == null || reqBundles.length == 0) {
			stream.println("No required bundles exist for the specified symbolic name.");
			return;
		}
		stream.println("Required bundles:");
		for (int i = 0; i < reqBundles.length; i++) {
			stream.println(new StringBuffer().append("  ").append(reqBundles[i].getSymbolicName()).append(" : ").append(reqBundles[i].getVersion()).toString());
			Bundle[] reqs = reqBundles[i].getRequiringBundles();
			if (reqs != null && reqs.length > 0) {
				stream.print("  Required By: ");
				for (int j = 0; j < reqs.length - 1; j++) {
					stream.print(NLS.fmt("Bundle {0}, ", Long.toString(reqs[j].getBundleId())));
				}
				stream.println(NLS.fmt("Bundle {0}", Long.toString(reqs[reqs.length - 1].getBundleId())));
			}
		}
	}

	/*
	 * Implements extinfo <id>
	 * 
	 *	If the bundle is a fragment bundle - the method prints it's host bundle;
	 *	otherwise, it prints the attached fragments of the given bundle id. 
	 */
	private void extinfo(String[] params, PrintStream stream) {
		if (pkgAdmin == null) {
			stream.println("Unsupported command.");
			return;
		}

		if (params == null || params.length != 1) {
			stream.println("Missing BID parameter, or too many parameters entered!");
			return;
		}

		// Accepts an ID or a location, resolved through getBundle.
		Bundle bundle = getBundle(params[0]);
		if (bundle == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");
			return;
		}

		// For a fragment, only the first host is printed even if several are attached. Bundle-Name
		// is used when there is no symbolic name.
		if (pkgAdmin.getBundleType(bundle) == PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
			Bundle[] bundles = pkgAdmin.getHosts(bundle);
			stream.print("Host bundle: ");
			if (bundles == null || bundles.length == 0) {
				stream.println(" none (or bundle is not resolved)");

			} else {
				String name = bundles[0].getSymbolicName();
				if (name == null) {
					name = (String) bundles[0].getHeaders().get("Bundle-Name");
				}
				stream.println(NLS.fmt("  Bundle #{0} ({1})", Long.toString(bundles[0].getBundleId()), name));
			}
		} else { // not a fragment bundle
			// For any other bundle type, attached fragments are listed. PackageAdmin returns null
			// both when none are attached and when the bundle is not resolved, so a single message
			// covers both cases.
			Bundle[] bundles = pkgAdmin.getFragments(bundle);
			stream.println("Fragment bundles:");
			if (bundles == null || bundles.length == 0) {
				stream.println("  the bundle does not have any attached fragment bundles or the bundle is not resolved");

			} else {
				for (int i = 0; i < bundles.length; i++) {
					String name = bundles[i].getSymbolicName();
					if (name == null) {
						name = (String) bundles[i].getHeaders().get("Bundle-Name");
					}

					stream.println(NLS.fmt("  Bundle #{0} ({1})", Long.toString(bundles[i].getBundleId()), name));
				}
			}
		}
	}

	// Enables or disables the state of a bundle for resolution.
	private final void setResolvable(String[] params, final PrintStream stream, final boolean flag) {
		// Applies FrameworkAccess.setResolvable with the flag to each matched bundle separately,
		// so a failure on one is reported and the rest still proceed.
		if (null == fwAccess) {
			stream.println("Unsupported command.");
			return;
		}
		if (params == null || params.length == 0) {
			stream.println("No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
			return;
		}

		Bundle[] bundles = Utils.getBundles(params, bundleContext);
		if (bundles == null) {
			stream.println("No matching bundles found. Cannot perform the requested operation!");

		} else {
			for (int i = 0; i < bundles.length; i++) {
				Bundle bundle = bundles[i];
				try {
					fwAccess.setResolvable(flag, bundle);
				} catch (Throwable th) {
					stream.println(NLS.fmt("Error! Operation on bundle {0} failed:", bundle));
					print(th, stream);
				}
			}
		}
	}
}
