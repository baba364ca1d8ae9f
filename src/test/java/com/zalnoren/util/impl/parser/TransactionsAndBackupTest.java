/*
 * Drives the tm and backup shell commands through the test Console, which is opened before each
 * test and stopped after it, and checks the text each command prints. The transaction test begins
 * transactions from two parser instances, commits them, rolls them back and lets one time out,
 * while the numbering runs on from #1 to #4. The backup test registers a provider from a built
 * bundle and backs up all or chosen bundles to files in the temporary folder. It then uninstalls
 * both bundles and restores from the full backup.
 */
package com.zalnoren.util.impl.parser;

import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class TransactionsAndBackupTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Console c;

  @Before
  public void start() throws Exception {
    c = new Console();
  }

  @After
  public void stop() throws Exception {
    c.stop();
  }

  @Test
  public void transactions() throws Exception {
    contains(c.type("tm.commit"), "No transaction! Start a transaction using the 'begin' command.");
    contains(c.type("tm.begin"), "Transaction #1, ACTIVE, ");
    contains(c.type("tm.info"), "Transaction #1, ACTIVE, ");
    // A second parser from the same service, with its output thrown away, begins transaction #2,
    // so tm.ls must list both transactions.
    com.zalnoren.util.parser.ParserService other = c.parser.getInstance();
    other.setOutputStream(new PrintStream(new ByteArrayOutputStream(), true));
    other.parseCommand("tm.begin");
    contains(c.type("tm.ls"), "Transaction #1, ACTIVE", "Transaction #2, ACTIVE");
    // The commit ends #2, which the other parser began, and leaves #1 active.
    contains(c.type("tm.commit"), "Transaction #2, COMMITTED");
    contains(c.type("tm.ls"), "Transaction #1, ACTIVE");
    TransactionManager tm = (TransactionManager) c.service(TransactionManager.class.getName());
    ((Transaction) tm.listTransactions(null)[0]).rollback();
    assertEquals("system>$", c.type("tm.ls"));

    c.type("tm.b");
    ((Transaction) tm.listTransactions(null)[0]).setTransactionTimeout(0);
    Thread.sleep(20);
    contains(c.type("tm.c"), "Error committing transaction:", "Transaction #3 has timed out and is rolled back");
    c.type("tm.begin");
    contains(c.type("tm.rollback"), "Transaction #4, ROLLEDBACK");
    contains(c.type("tm.rollback"), "No transaction!");
    // tm.x, with no transaction open, gets the same answer.
    contains(c.type("tm.x"), "No transaction!");
  }

  @Test
  public void backupAndRestore() throws Exception {
    contains(c.type("backup.ls"), "No backup services found!");
    Bundle provider = c.bundle(tmp.getRoot(), "provider");
    // An anonymous provider that overrides nothing, registered from the built bundle, makes
    // backup.ls list one service owned by bundle ID 1.
    provider.getBundleContext().registerService(BackupProvider.class.getName(), new BackupProvider() {
    }, null);
    contains(c.type("backup.ls"), "Registered backup services:", "1. ", " by bundle provider 0.0.0, ID 1");

    // This bundle is only installed, never started, yet the full backup still reports a status for
    // it.
    Bundle other = c.bc.installBundle(Console.jar(tmp.getRoot(), "other").toURI().toString());
    File all = new File(tmp.getRoot(), "all.bk");
    contains(c.type("backup.bk -f " + all), "Status for provider 0.0.0: OK", "Status for other 0.0.0: OK");
    File some = new File(tmp.getRoot(), "some.bk");
    // The -b list holds id 1 twice, a non-number and an unknown id. The count of "Status for"
    // below proves the repeated 1 is backed up once and the bad ids add no status.
    String partial = c.type("backup.bk -b 1 1 x 9 -f " + some);
    contains(partial, "Incorrect bundle id - x!", "Incorrect bundle id - 9!", "Status for provider 0.0.0: OK");
    assertEquals(partial, 1, partial.split("Status for").length - 1);

    provider.uninstall();
    other.uninstall();
    // With other.jar deleted, restoring that bundle fails, while provider is reinstalled and
    // active again at its old location.
    new File(tmp.getRoot(), "other.jar").delete();
    contains(c.type("backup.rs -f " + all), "Status for provider 0.0.0: OK", "Status for other 0.0.0: FAILED");
    assertEquals(Bundle.ACTIVE, c.bc.getBundle(provider.getLocation()).getState());
    assertNull(c.bc.getBundle(other.getLocation()));
    // lb and lr print the status of the last backup and restore; one failed bundle makes the whole
    // restore FAILED.
    contains(c.type("backup.lb"), "LAST BACKUP STATUS: OK", "Status for provider 0.0.0: OK");
    contains(c.type("backup.lr"), "LAST RESTORE STATUS: FAILED", "Status for other 0.0.0: FAILED\n    cause: ");
    // Error paths: a missing file, an unknown option and no parameters at all.
    contains(c.type("backup.rs -f " + new File(tmp.getRoot(), "missing.bk")), "Cannot create input stream to file ");
    contains(c.type("backup.rs -x y"), "Incorrect parameters format");
    contains(c.type("backup.rs"), "Incorrect parameters count!");
  }
}
