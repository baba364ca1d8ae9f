package com.zalnoren.util.impl.parser;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

/**
 * Aliases manager
 */
public class AliasesManager {
  
  /** Bundle context */
  private BundleContext bc = UtilActivator.bc;
  /** Log */
  private Log log = UtilActivator.log;
  
  /** Containes all aliases */
  private Hashtable aliases = new Hashtable(10); // key = alias, value = command
  
  public AliasesManager() {
    loadProperties();
  }
  
  /**
   * Removes propery
   * @param key - The key of the property to remove
   */
  public void removeProperty (String key) {
    aliases.remove(key);
  }
  
  /**
   * Returns alias value
   * @param alias - The unique name of the alias
   * @return the value of the alias or null if there is no such alias
   */
  public String getAlias (String alias) {
    return (String) aliases.get (alias);
  }
  
  /**
   * Sets alias
   * @param name - The unique name of the alias
   * @param value - What value set to the alias
   * @return String - the new value of the alias
   */
  public String setAlias (String name, String value) {
    int length = value.length();
    //  Remove quotes around the value
    if (length > 0 && value.charAt(0) == '"') {
      value = value.substring(1);
      // Decrementing keeps length matching the shortened string, so the closing-quote check below
      // looks at its real last character. For "\"ls -l\"" this yields ls -l; a lone "\"" becomes
      // the empty string.
      length --;
    }
    if (length > 0 && value.charAt(length - 1) == '"') {
      value = value.substring(0, length - 1);
    }
    
    aliases.put (name, value);
    return value;
  }
  
  /**
   * Prints the current list of aliases and their values
   * @param output := Stream for printing
   */
  public void printProperties (PrintStream output) {
    // Hashtable methods lock the table itself, so holding the same lock keeps other calls from
    // changing it while the keys are enumerated.
    synchronized (aliases) {
      if (aliases.isEmpty()) {      
        output.println ("Aliases List is empty.");
      } else {
        output.println ("      Alias            Command");
        PCommandsUtils.printChars(output, '-', 37, true);
        
        Enumeration elements = aliases.keys();
        String temp;
        int off = 0;
        
        while (elements.hasMoreElements()) {
          temp = elements.nextElement().toString();
          output.print (temp);
          off = PCommandsUtils.printSpaces(output, 17, temp.length());
          PCommandsUtils.fillColumn(output, 17, aliases.get(temp).toString(), off);
        }
      }
    }
  }
  
  /**
   * Clears all properties
   */
  public void clearAllProperties () {
    aliases.clear();
  }
  
  
  
  /**
   * Initializes the properties table from the stored aliases file
   */
  private void loadProperties() {
    // When storing is turned off, the table starts empty and no file is read.
    if(!UtilActivator.getBoolean("mbs.parser.aliases.store")) {
      return;
    }
    
    try {
      File f = bc.getDataFile("aliases.dat");
      // A missing file is not an error; the table simply stays empty.
      if(!f.exists()) {
        return;
      }
  
      InputStream is = new FileInputStream(f);
      try {
        load(is);
      } finally {
        is.close();
      }
    } catch(Exception exc) {
      log.error("[Aliases Manager] Cannot load the aliases.", exc);
    }
  }
  
  /**
   * Saves the properties to a file
   */
  public void saveAliases() {
    if(!UtilActivator.getBoolean("mbs.parser.aliases.store")) {
      return;
    }

    try {
      File f = bc.getDataFile("aliases.dat");
      // The file is rewritten from scratch on every save.
      OutputStream os = new FileOutputStream(f);
      try {
        save(os);
      } finally {
        os.close();
      }
    } catch(Exception exc) {
      log.error("[Aliases Manager] Cannot save the aliases.", exc);
    }
    
  }

  /**
   * Saves the properties to a stream
   * 
   * @param out the stream to write the content
   * @throws IOException thrown by Stream in case of failure
   */
  public void save(OutputStream out) throws IOException {
    for(Enumeration e = aliases.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      // Each entry is written as key=value with a closing newline in UTF-8, the format load()
      // reads back. A key holding '=' or a value holding '\n' will not read back as the same
      // entry.
      out.write(key.getBytes("UTF8"));
      out.write('=');
      String val = (String) aliases.get(key);
      out.write(val.getBytes("UTF8"));
      out.write('\n');
    }
  }
  
  /**
   * Loads the properties from a stream
   * 
   * @param in the stream to read
   * @throws IOException thrown by Stream in case of failure
   */
  public void load(InputStream in) throws IOException {
    StringBuffer buf = new StringBuffer();
    String key = null;
    Reader reader = new InputStreamReader(in, "UTF8");
    
    int c;
    while((c = reader.read()) != -1) {
      // Only the first '=' of an entry splits it, so later '=' characters stay in the value.
      if(c == '=' && key == null) {
        key = buf.toString();
        buf.setLength(0);
      } else if(c == '\n' && key != null) {
        aliases.put(key, buf.toString());
        buf.setLength(0);
        key = null;
      } else {
        buf.append((char) c);
      }
    }
  }
  
}
