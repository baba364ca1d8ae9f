package com.zalnoren.util.pcommands;

/**
 * Class that describes the parameters and the functionality of a command.
 * 
 */
public class CommandInfo {
  private String[] names;// Array of names.
  private String description; // Command description.
  private String[] params; // Parameters of the command.

  /**
   * Class constructor.
   * 
   * @param names
   *          Array of names.
   * @param description
   *          Command description.
   * @param params
   *          Parameters of the command.
   */
  public CommandInfo(String[] names, String description, String[] params) {
    this.names = names;
    this.description = description;
    this.params = params;
  }

  /**
   * Get method for command name.
   * 
   * @return Array with command names.
   */
  public String[] getNames() {
    return names;
  }

  /**
   * Get method for the description of a command.
   * 
   * @return String with the command description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Get method for the command parameters.
   * 
   * @return String array with the parameter name,default value and description.
   */
  public String[] getParams() {
    return params;
  }
}
