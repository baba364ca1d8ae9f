package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * Interface for pluggable commands.
 */
public interface PluggableCommands {

	/**
	 * Get method for group name.
	 * @return Return group name.
	 */
	public String getGroupName();
	
	/**
	 * Get method for group help message.
	 * What pluggable commands are supperted.
	 * @return Group description string.
	 */
	public String getGroupHelpMessage();
	
	/**
	 * Executes a particular command with the specified arguments.
	 * @param command - command name.
	 * @param arguments - command arguments
	 */
	public void executeCommand(String command, String[] arguments, PrintStream out);
		
	/**
	 * Returns description of the provided commands. 
	 * If no commands are provided returns null.
	 */  
	public CommandInfo[] getCommandsInfo();
}
