/*
 * Tests the command parser through a console, covering help, groups and the prompt, aliases kept
 * on disk, scripts and startup scripts, and system properties. It also covers grep pipes,
 * background commands, runtime commands, and command groups registered by other bundles as
 * PluggableCommands services. Each test builds its own console. The shared @After stops that
 * console if its framework still runs, and clears every system property the tests set, since
 * properties outlive the framework.
 */
package com.zalnoren.util.impl.parser;

import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.util.Console;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

public class ParserServiceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Console c;

  /**
   * runtimeCommands ends with "exit", which already stops the framework, so stop is called only
   * while the framework is ACTIVE.
   */
  @After
  public void stop() throws Exception {
    if (c != null && c.fw.getState() == Bundle.ACTIVE) {
      c.stop();
    }
    for (String p : new String[] {"mbs.parser.aliases.store", "mbs.exec.base", "mbs.parser.startup",
        "mbs.parser.startup.newthread", "mbs.parser.startup.onfwstart", "mbs.storage.empty", "startup.ran",
        "mbs.putil.disableDefaultTPT", "alias.ran"}) {
      System.clearProperty(p);
    }
  }

  /** A group of another bundle; its command "wait" blocks until the latch opens. */
  static class Commands implements PluggableCommands {
    /**
     * The name printed in output. The name used on the command line can come from a "group"
     * service property instead, as commandsOfOtherBundles shows.
     */
    final String group;
    final CountDownLatch latch = new CountDownLatch(1);

    Commands(String group) {
      this.group = group;
    }

    public String getGroupName() {
      return group;
    }

    public String getGroupHelpMessage() {
      return "Test commands";
    }

    public void executeCommand(String command, String[] args, PrintStream out) {
      if (command.equals("wait")) {
        try {
          latch.await();
        } catch (InterruptedException e) {
        }
      }
      // Arguments are joined with commas, so an argument holding a space shows as one item, as in
      // "a b,c".
      out.println(group + " did " + command + " " + String.join(",", args));
    }

    public CommandInfo[] getCommandsInfo() {
      return new CommandInfo[] {new CommandInfo(new String[] {"echo"}, "Echoes", null),
        new CommandInfo(new String[] {"wait"}, "Waits", null)};
    }
  }

  @Test
  public void helpGroupsAndPrompt() throws Exception {
    c = new Console();
    contains(c.type("help -d"), "Parameters", "NAME=VALUE     Sets the value to the specified property");
    contains(c.type("help -s"), "Shortcut", "meminfo        mi");
    contains(c.type("help fw"), "Commands supported by fw group", "install        Installs bundles");
    // cd switches the current group and the prompt shows it; commands without a group prefix then
    // go to fw.
    assertEquals("fw>$", c.type("cd fw"));
    contains(c.type("ls"), "0     ACTIVE          System Bundle", "fw>$");
    contains(c.type("cmdlist"), "Commands list for fw", "  install");
    // "?" after a command prints its help instead of running it.
    contains(c.type("start ?"), "Starts bundles", "Parameters     ID { ID}");
    assertEquals("system>$", c.type("cd .."));
    // "fw/" is a short form of cd fw.
    assertEquals("fw>$", c.type("fw/"));
    // cd with no argument returns to the system group.
    assertEquals("system>$", c.type("cd"));
    contains(c.type("groups"), "fw                  Holds the base Framework administration commands");
    contains(c.type("fw.start ?"), "Starts bundles");
    contains(c.type("fw.ls"), "0     ACTIVE          System Bundle", "system>$");
  }

  @Test
  public void unknownCommandsAndGroups() throws Exception {
    c = new Console();
    // The whole line, arguments included, is echoed in the error.
    assertEquals("No such command: foo 1!\nsystem>$", c.type("foo 1"));
    contains(c.type("bar.x"), "The specified group could not be found: bar");
    // start belongs to fw, not to the current system group, so its help is not found.
    contains(c.type("start ?"), "The command cannot be found!");
    contains(c.type("cd nogroup"), "Incorrect group name: nogroup");
    contains(c.type("cd a b"), "Incorrect parameters count!");
  }

  @Test
  public void aliasesAreKeptInTheDataFile() throws Exception {
    // Set before the console starts so that aliases are written to aliases.dat in the bundle's
    // data area.
    System.setProperty("mbs.parser.aliases.store", "true");
    c = new Console();
    contains(c.type("alias l=fw.ls"), "Setting alias: l = fw.ls");
    // Quotes keep the whole definition as one argument; the non-ASCII name and value check that
    // the file is written as UTF-8.
    c.type("alias \"é=set alias.ran=ü\"");
    contains(c.type("l"), "0     ACTIVE          System Bundle");
    contains(c.type("alias \"two words=set two.words.ran=\""), "Setting alias: two words = set two.words.ran=");
    // An alias name may contain a space; the empty value after = prints as nothing before the
    // final dot.
    contains(c.type("two words"), "Setting system property two.words.ran with value .");
    contains(c.type("alias"), "l                fw.ls");
    contains(c.type("alias l"), "Alias: l = fw.ls");
    // Removed before the stop, so only l and é are expected in the file.
    contains(c.type("alias -d \"two words\""), "Removing alias two words.");
    // Looked up before stop, while the bundle context is still valid.
    File data = c.bc.getDataFile("aliases.dat");
    c.stop();
    contains(new String(Files.readAllBytes(data.toPath()), "UTF8"), "l=fw.ls\n", "é=set alias.ran=ü\n");

    // The aliases still work here, so this console keeps the storage written by the first one.
    c = new Console(false);
    contains(c.type("l"), "0     ACTIVE          System Bundle");
    contains(c.type("é"), "Setting system property alias.ran with value ü.");
    String out = c.type("alias -d l") + c.type("l");
    contains(out, "Removing alias l.", "No such command: l!");
  }

  @Test
  public void scriptsRunAndType() throws Exception {
    File script = tmp.newFile("s.txt");
    FileWriter w = new FileWriter(script);
    // Holds a full-line comment, a trailing comment, an empty line and a background command (&),
    // followed by one more set that must still run.
    w.write("# a comment\nset script.a=1 # the rest is a comment\n\nfw.ls&\nset script.b=2\n");
    w.close();
    System.setProperty("mbs.exec.base", tmp.getRoot().getPath() + "/");
    c = new Console();
    c.type("exec " + script.getPath());
    assertEquals("1", System.getProperty("script.a"));
    assertEquals("2", System.getProperty("script.b"));
    System.clearProperty("script.a");
    // A bare name is resolved against mbs.exec.base, set with a trailing slash before the console
    // started.
    c.type("exec s.txt");
    assertEquals("1", System.getProperty("script.a"));
    // Waits for the background fw.ls from both runs to finish before reading more output.
    awaitBackground();
    // type prints the script as text, comments included, without running it.
    contains(c.type("type s.txt"), "# a comment\nset script.a=1 # the rest is a comment\n\nfw.ls&\n");
    contains(c.type("exec missing.txt"), "Could not execute the script.", "missing.txt");
    contains(c.type("type missing.txt"), "Could not type the script.");
    contains(c.type("exec"), "No script locations are specified!");
  }

  @Test
  public void startupScripts() throws Exception {
    File script = tmp.newFile("startup.txt");
    Files.write(script.toPath(), "set startup.ran=yes\n".getBytes());
    // Names a script run when the console starts; without other options it has finished by the
    // time the constructor returns.
    System.setProperty("mbs.parser.startup", script.getPath());
    c = new Console();
    assertEquals("yes", System.getProperty("startup.ran"));
    c.stop();

    System.clearProperty("startup.ran");
    // With newthread the script runs on another thread, so the check has to poll.
    System.setProperty("mbs.parser.startup.newthread", "true");
    c = new Console();
    assertStartupRan();
    c.stop();

    System.clearProperty("startup.ran");
    System.clearProperty("mbs.parser.startup.newthread");
    System.setProperty("mbs.parser.startup.onfwstart", "true");
    c = new Console();
    // The sleep gives a run time to show up; onfwstart runs the script only on a clean storage, so
    // nothing was set.
    Thread.sleep(300);
    assertNull("only on a clean storage", System.getProperty("startup.ran"));
    c.stop();
    // Marking the storage as empty lets the onfwstart script run.
    System.setProperty("mbs.storage.empty", "true");
    c = new Console();
    assertStartupRan();
    c.stop();

    // with no thread pool of its own and none to track, "newthread" runs the script in place
    System.clearProperty("startup.ran");
    System.setProperty("mbs.putil.disableDefaultTPT", "true");
    System.setProperty("mbs.parser.startup.newthread", "true");
    c = new Console();
    assertStartupRan();
    c.stop();
    System.clearProperty("startup.ran");
    System.clearProperty("mbs.parser.startup.onfwstart");
    // onfwstart is cleared while newthread and disableDefaultTPT stay set, so the script runs in
    // place and the value is there right after the constructor; @After stops this console.
    c = new Console();
    assertEquals("yes", System.getProperty("startup.ran"));
  }

  static void assertStartupRan() throws InterruptedException {
    // Polls up to 100 times at 50 ms, about five seconds in all.
    for (int i = 0; i < 100 && System.getProperty("startup.ran") == null; i++) {
      Thread.sleep(50);
    }
    assertEquals("yes", System.getProperty("startup.ran"));
  }

  @Test
  public void setProperties() throws Exception {
    c = new Console();
    contains(c.type("set test.Prop=v1"), "Setting system property test.Prop with value v1.");
    contains(c.type("set test.Prop"), "  test.Prop = v1");
    contains(c.type("set"), "test.Prop", "java.version");
    // -s matches names by prefix, case-sensitively unless -i is added.
    contains(c.type("set -s test."), "test.Prop");
    assertFalse(c.type("set -s TEST.").contains("test.Prop"));
    contains(c.type("set -s -i TEST."), "test.Prop");
    // -e matches a suffix and -c matches any substring.
    contains(c.type("set -e .Prop"), "test.Prop");
    contains(c.type("set -c st.Pr"), "test.Prop");
    contains(c.type("set -r test.Prop"), "The property with name test.Prop was removed.");
    contains(c.type("set test.Prop"), "The property test.Prop could not be found!");
    // The property was already removed, so a second removal reports it as not found.
    contains(c.type("set -r test.Prop"), "The specified property cannot be found!");
    contains(c.type("set -r"), "Incorrect parameters count!");
    File props = tmp.newFile("p.properties");
    Files.write(props.toPath(), "from.file=3\n".getBytes());
    contains(c.type("set -f " + props.getPath()), "Setting system property from.file with value 3.");
    // The bundle context falls back to system properties, so the value loaded from the file is
    // visible through it.
    assertEquals("3", c.bc.getProperty("from.file"));
    contains(c.type("set -f nofile.properties"), "File nofile.properties could not be found!");
    System.clearProperty("from.file");
  }

  @Test
  public void grepAndBackground() throws Exception {
    c = new Console();
    // grep keeps the matching lines and the prompt; without -i it is case-sensitive, so "system"
    // misses "System Bundle".
    assertEquals("0     ACTIVE          System Bundle\nsystem>$", c.type("fw.ls | grep -i system"));
    assertEquals("system>$", c.type("fw.ls | grep system"));
    assertEquals("system>$", c.type("fw.ls | grep nothing"));
    Commands cmds = new Commands("t");
    c.bc.registerService(PluggableCommands.class.getName(), cmds, null);
    // & returns the prompt at once while wait blocks on the latch in the background.
    contains(c.type("t.wait 1&"), "system>$");
    contains(c.type("system.bg"), "Current background commands:", "1. wait");
    cmds.latch.countDown();
    // Opening the latch lets the command finish; the poll then waits until the background list is
    // empty.
    awaitBackground();
  }

  void awaitBackground() throws InterruptedException {
    // Polls up to 100 times at 50 ms, about five seconds.
    for (int i = 0; i < 100 && !c.type("system.bg").contains("There are no background commands."); i++) {
      Thread.sleep(50);
    }
    contains(c.type("system.bg"), "There are no background commands.");
  }

  @Test
  public void runtimeCommands() throws Exception {
    c = new Console();
    // The interval must lie between 2 and 10.
    contains(c.type("mi 1"), "Incorrect parameter value : 1!", "The value must be between 2 and 10.");
    contains(c.type("mi x"), "Illegal argument passed : x");
    contains(c.type("mi"), "No memory thread is running at the moment.");
    // mi 2 starts the memory thread; a bare mi then stops it, and a second bare mi finds it
    // already stopped.
    c.type("mi 2");
    Thread.sleep(300);
    contains(c.type("mi"), "system>$");
    contains(c.type("mi"), "Memory thread has already been stopped.");
    // The thread also starts when its output is piped through grep, and the bare mi below stops it
    // again.
    contains(c.type("mi 2 | grep nothing"), "system>$");
    contains(c.type("mi"), "system>$");
    contains(c.type("gc"), "Used memory is: ");

    // -b adds a bundle listener, and -d shows its events in detail, as the INSTALLED line with
    // location below shows.
    contains(c.type("listen -b -d"), "Adding Bundle Listener ...");
    File jar = Console.jar(tmp.getRoot(), "listened.bundle");
    c.type("fw.install " + jar.toURI());
    contains(c.await("BundleEvent"), "BundleEvent INSTALLED: bundle #1 listened.bundle 0.0.0, location " + jar.toURI());
    // The same -b again removes the listener, so -b toggles it.
    contains(c.type("listen -b"), "Removing Bundle Listener ...");
    // With the listener gone, the uninstall prints no event.
    assertFalse(c.type("fw.uninstall 1").contains("BundleEvent"));

    // The first dump switches output to System.out and System.err, and the second switches it
    // back.
    contains(c.type("dump"), "Sets the current output to the System.out and System.err.");
    contains(c.type("dump"), "Returns the standard system output.");
    contains(c.type("lst"), "Registered TimerListeners:", "periodical, period 1200000 ms");
    contains(c.type("rstp"), "The idle threads of the Thread Pool Manager are reset.");
    contains(c.type("pi"), "Framework System Properties:", "Bundles:", "0     ACTIVE          System Bundle",
        "The operation is complete.");
    File pi = new File(tmp.getRoot(), "pi.txt");
    contains(c.type("pi -f " + pi.getPath()), "The operation is complete.");
    contains(new String(Files.readAllBytes(pi.toPath())), "JVM System Properties:", "Registered Services:");
    // exit stops the framework, so once waitForStop returns the framework is RESOLVED.
    contains(c.type("exit"), "Exit.");
    c.fw.waitForStop(10000);
    assertEquals(Bundle.RESOLVED, c.fw.getState());
  }

  @Test
  public void commandsOfOtherBundles() throws Exception {
    c = new Console();
    Hashtable props = new Hashtable();
    // The "group" property overrides getGroupName and is typed in lower case ("named"), while the
    // output still shows x, the object's own name.
    props.put("group", "Named");
    ServiceRegistration named = c.bc.registerService(PluggableCommands.class.getName(), new Commands("x"), props);
    ServiceRegistration plain = c.bc.registerService(PluggableCommands.class.getName(), new Commands("plain"), null);
    contains(c.type("named.echo a b"), "x did echo a,b");
    contains(c.type("plain.echo"), "plain did echo");
    assertEquals("plain>$", c.type("cd plain"));
    // Quotes make "a b" one argument, and the extra space between arguments is dropped.
    contains(c.type("echo \"a b\"  c"), "plain did echo a b,c");
    contains(c.type("groups"), "named               Test commands", "plain               Test commands");

    // getInstance gives a separate parser with its own current group and output; cd on it leaves c
    // in plain, as "plain>$" below shows.
    ParserService other = c.parser.getInstance();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    other.setOutputStream(new PrintStream(out, true));
    other.parseCommand("cd named");
    other.parseCommand("listen -b");
    // The other parser prints its own prompt, "named>$", around the listener message.
    assertEquals("named>$Adding Bundle Listener ...\nnamed>$", out.toString());
    assertEquals("plain>$", c.type(""));
    // After release, the bundle listener it added prints nothing when a bundle is installed.
    other.release();
    out.reset();
    c.bc.installBundle(Console.jar(tmp.getRoot(), "after.release").toURI().toString());
    assertEquals("", out.toString());

    named.unregister();
    plain.unregister();
    contains(c.type("named.echo"), "The specified group could not be found: named");
    // c is still in group plain, which is no longer registered.
    contains(c.type("echo"), "Current group is not available!");
    assertFalse(c.type("groups").contains("plain"));
  }
}
