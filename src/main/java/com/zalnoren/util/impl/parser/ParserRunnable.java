/*
 * Executes one pluggable command on a pool thread for a background command line, switching into
 * the command provider's resource context for the call and back to the parser bundle's context
 * afterwards. Any throwable is printed to the command's writer, and the outer finally block
 * flushes the writer and calls removeRunnable even when the command fails.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * Runs one command of a "command&" line on the thread pool; system.bg lists
 * it until it is done.
 */
class ParserRunnable implements Runnable {
	private final PluggableCommands commands;
	private final String command;
	private final String[] params;
	private final PrintStream writer;
	private final String commandLine;
	private final ParserServiceImpl parser;

	ParserRunnable(PluggableCommands commands, String command, String[] params, PrintStream writer,
			String commandLine, ParserServiceImpl parser) {
		this.commands = commands;
		this.command = command;
		this.params = params;
		this.writer = writer;
		this.commandLine = commandLine;
		this.parser = parser;
	}

	public void run() {
		try {
			// ctx is non-null only when a resource manager exists and the switch returned a
			// context, and only then is the bundle context restored.
			String ctx = UtilActivator.resourceManager != null ? UtilActivator.resourceManager.switchToObjectContext(commands) : null;
			try {
				commands.executeCommand(command, params, writer);
			} finally {
				if (ctx != null) {
					UtilActivator.resourceManager.switchToBundleContext(parser.bundle);
				}
			}
		} catch (Throwable exc) {
			ParserServiceImpl.print(exc, writer);
		} finally {
			writer.flush();
			parser.removeRunnable(this);
		}
	}

	public String toString() {
		return commandLine;
	}
}
