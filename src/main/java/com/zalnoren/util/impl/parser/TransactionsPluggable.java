/*
 * Adds a "tm" group of console commands that drive a transaction manager: begin, commit, rollback,
 * list and info. One current transaction is kept in a field shared across calls. Begin sets that
 * field, while commit and rollback clear it, so commit, rollback and info need an earlier begin.
 * Listing asks the manager directly and works with or without a current transaction. All output,
 * error messages and stack traces included, goes to the stream the caller passes in.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

public class TransactionsPluggable implements PluggableCommands
{
    private static final String GROUP_NAME = "tm";

    private static final String GROUP_HELP = "Provides basic commands for dealing with transactions";

    private static final String[] BEGIN = {"begin", "b"};

    private static final String[] COMMIT = {"commit", "c"};

    private static final String[] ROLLBACK = {"rollback", "r"};

    private static final String[] LIST = {"list", "ls"};

    private static final String[] INFO = {"info", "i"};

    private static final CommandInfo[] COMMANDS = {new CommandInfo(BEGIN, "Starts a transaction", null),
	    new CommandInfo(COMMIT, "Commits a transaction", null),
	    new CommandInfo(ROLLBACK, "Rolls-back a transaction", null),
	    new CommandInfo(LIST, "Lists all running transactions", null),
	    new CommandInfo(INFO, "Prints information about the current transaction", null)};

    private TransactionManager transactionManager;

    private Transaction transaction;

    /**
     * The argument is cast straight away, so an object that is not a TransactionManager fails here
     * with a ClassCastException.
     */
    public TransactionsPluggable(Object transactionManager)
    {
	this.transactionManager = (TransactionManager) transactionManager;
    }

    public void executeCommand(String command, String[] params, PrintStream writer)
    {
	// Each command matches its long or short alias exactly and case-sensitively. List is tested
	// first, so it runs even when no transaction has been started.
	if (LIST[0].equals(command) || LIST[1].equals(command))
	{
	    list(writer);
	    return;
	}
	if (BEGIN[0].equals(command) || BEGIN[1].equals(command))
	{
	    // A second begin replaces the current transaction without committing or rolling it back.
	    transaction = transactionManager.begin();
	    transaction.setTransactionTimeout(600);
	    writer.println(transaction);
	    return;
	}
	else if (transaction == null)
	{
	    writer.println("No transaction! Start a transaction using the 'begin' command.");
	    return;
	}
	// Only reached when a transaction exists. Because of that, an unknown command prints "No
	// transaction!" rather than "Unknown command!" when no transaction is current.
	if (COMMIT[0].equals(command) || COMMIT[1].equals(command))
	{
	    try
	    {
		transaction.commit();
		writer.println(transaction);
	    }
	    catch (TransactionException e)
	    {
		writer.println("Error committing transaction:");
		e.printStackTrace(writer);
	    }
	    // The field is cleared even when commit throws, so a failed commit cannot be retried or
	    // rolled back through these commands.
	    transaction = null;
	}
	else if (ROLLBACK[0].equals(command) || ROLLBACK[1].equals(command))
	{
	    transaction.rollback();
	    writer.println(transaction);
	    transaction = null;
	}
	else if (INFO[0].equals(command) || INFO[1].equals(command))
	{
	    writer.println(transaction);
	}
	else
	{
	    writer.println("Unknown command!");
	}
    }

    /**
     * Returns information about all available commands.
     * 
     * @return an array of <code>CommandInfo</code> elements
     */
    public final CommandInfo[] getCommandsInfo()
    {
	return COMMANDS;
    }

    /**
     * Returns general help information about this extension's command group.
     * 
     * @return the <code>String</code> containing help information
     */
    public final String getGroupHelpMessage()
    {
	return GROUP_HELP;
    }

    /**
     * Returns the name of this extension's command group.
     * 
     * @return the <code>String</code> containing the group name
     */
    public final String getGroupName()
    {
	return GROUP_NAME;
    }

    private void list(PrintStream writer)
    {
	TransactionContext[] transactions = transactionManager.listTransactions(null);
	// A null result from the manager is handled the same as an empty list and prints nothing.
	for (int i = 0; transactions != null && i < transactions.length; i++)
	{
	    writer.println(transactions[i]);
	}
    }
}
