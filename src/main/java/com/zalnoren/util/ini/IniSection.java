package com.zalnoren.util.ini;

public class IniSection {
    /////////////////////////////
    //Static variables
    /////////////////////////////
    public static final String KEY_COMMENT_STRING = "//";
    public static final String COMMENT_STRING = "##";
    ////////////////////////////
    //Variables
    ////////////////////////////
    //name of section
    protected String sectionName;
    //keys, including comments
    protected Queue keys;
    //values associated with keys (comments have empty values)
    protected Queue values;

    ////////////////////////////
    //Methods
    ////////////////////////////
	/**
	* A constructor to make a <CODE>IniSection</CODE> with a name specified.
	* It simply initializes the variables.
	* @param sectionName A string containing the name for the <CODE>IniSection</CODE>.
	*/
	public IniSection(String sectionName) {
		this.sectionName = sectionName;
		keys = new Queue();
		values = new Queue();
	}
    
    ////////////////////////////
    //Key/Value related methods
    ////////////////////////////
	/**
	* Adds a key and its corresponding value to the end of the <CODE>IniSection</CODE>.
	* @param key A String containing the key name.
	* @param newValue A String containing the value for the key.
	*/
	public void addKey (String key, String newValue) {
		this.keys.append(key, true);
		this.values.append(newValue, true);
	}

	/**
	* Returns true of the section contains the specified key.
	* @param key A String containing the key that is being searched.
	*/
	public boolean containsKey(String key) {
		return this.keys.indexOf(key) != -1;
	}

	/**
	 * Deletes a specified key-/valuepair from the <CODE>IniSection</CODE>.
	 * @param index Index identifying the key.
	 */
	public void deleteKey (int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return;
        }
		//remove key and value at index
		this.keys.removeElementAt (index);
		this.values.removeElementAt (index);
	}

	/**
	 * Deletes a specified key-/valuepair from the <CODE>IniSection</CODE>.
	 * @param key A String containing the key name.
	 */
	public void deleteKey (String key) {
		//get the index for the key
		int index = this.keys.indexOf(key);

		//if correct index remove the value
		if (index != -1) {
			//remove key and value at index
			this.keys.removeElementAt (index);
			this.values.removeElementAt (index);
		}
	}

	/**
	 * Get the index position of a key.
	 * @param key The key name.
	 */
	public int getKeyIndex(String key) {
      	return this.keys.indexOf(key);
	}

	/**
	 * Get the key on a specified index.
	 * @param index The key index.
	 */
	public String getKey(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return null;
        }
		return (String) this.keys.elementAt(index);
	}

	/**
	* Returns the number of keys (incl. comments) within this section as an int.
	*/
	public int getKeyCount () {
		return this.keys.length;
	}

	/**
	* Returns the value associated with a key in the section as a String object.
	* @param key The key for which the value is looked up.
	*/
	public String getValue (String key) {
		//get the index of the key
		int index = this.keys.indexOf(key);

		//do not search anymore, if no index found
		if (index == -1) {
			return null;
		}

		//now return the associated value
		return (String) this.values.elementAt(index);
	}

	/**
	* Returns the value at the specified index as a String object.
	* @param index An int with the index of the key for which the value is looked up.
	*/
	public String getValue (int index) {
		if (index == -1 || index > getKeyCount() - 1) {
            return null;
        }
		//now return the associated value
		return (String) this.values.elementAt(index);
	}

	/**
	* Returns the name of the <CODE>IniSection</CODE> as a String.
	*/
	public String getName () {
		return sectionName;
	}

	/**
	 * Inserts a key-/valuepair at a specified index position.
	 * @param index Index where the key-/valuepair will be located.
	 * @param key The name of the key.
	 * @param value The value for the key.
	 */
	public void insertKey (int index, String key, String value) {
		//insert key
		this.keys.insertElementAt(key, index);
		//insert value
		this.values.insertElementAt(value, index);
	}

	/**
	* This method sets a new name for the <CODE>IniSection</CODE>.
	* @param newName A String containing the name you wish to name the section.
	*/
	public void setName (String newName) {
		this.sectionName = newName;
	}

	/**
	* This method sets the associated value for a key within a section.
	* @param key A String containing the name of the key.
	* @param newValue A String containing the new value you wish to instate
	* for this key.
	*/
	public void setValue (String key, String newValue) {
		//check, if no key pair existing, add
		if (keys.indexOf (key) == -1) {
			this.addKey(key, newValue);
		} else {
			//set the value
			this.values.setElementAt(newValue, keys.indexOf(key));
		}
	}

    /////////////////////////////
    //Methods for commented keys
    /////////////////////////////
	/**
	* This method comments out a key by prefixing it with the key comment string.
	* @param key This is a String containing the name of the key to comment out.
	*/
	public void commentKey (String key) {
        int index = getKeyIndex(key);
		if (index == -1) {
		    return;
		}
        if (!isCommentedKey(index)) {
    		keys.setElementAt(KEY_COMMENT_STRING + (String) keys.elementAt(index), index);
        }
	}

    public void commentKey (int index) {
		if (index == -1) {
		    return;
		}
        if (!isCommentedKey(index)) {
    		keys.setElementAt(KEY_COMMENT_STRING + (String) keys.elementAt(index), index);
        }
	}

    public void uncommentKey (String key) {
        int index = getKeyIndex(KEY_COMMENT_STRING + key);
		if (index == -1) {
		    return;
		}
        if (isCommentedKey(index)) {
            String key2 = (String) keys.elementAt(index);
            key2 = key2.substring(KEY_COMMENT_STRING.length()).intern();
            keys.setElementAt(key2.trim(), index);
        }
	}

    public void uncommentKey (int index) {
		if (index == -1) {
            return;
        }
        if (isCommentedKey(index)) {
            String key2 = (String) keys.elementAt(index);
            key2 = key2.substring(KEY_COMMENT_STRING.length()).intern();
            keys.setElementAt(key2.trim(), index);
        }
	}

    public void removeCommentedKeys() {
        //iterate through keys
        int size = keys.length;
        for (int i = size - 1; i >= 0; i--) {
            if (((String)keys.elementAt(i)).startsWith(KEY_COMMENT_STRING)) {
								deleteKey(i);
            }
        }
    }

    public boolean isCommentedKey(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return false;
        }
        return ((String)keys.elementAt(index)).startsWith(KEY_COMMENT_STRING);
    }

    public boolean isCommentedKey(String key) {
        int index = getKeyIndex(key);
		if (index == -1) {
		    return false;
		}
        return ((String)keys.elementAt(index)).startsWith(KEY_COMMENT_STRING);
    }

    ///////////////////////////
    //Methods for comment lines
    ///////////////////////////
    public void addComment(String comment) {
		String s = comment;
        if (s == null || !s.startsWith(COMMENT_STRING)) {
            s = COMMENT_STRING + s;
        }
		this.addKey(s, "");
    }

    public void insertComment(int index, String commentLine) {
		String s = commentLine;
        if (s == null || !s.startsWith(COMMENT_STRING)) {
            s = COMMENT_STRING + s;
        }
        insertKey(index, s, "");
	}

    public void removeComments() {
        //iterate through keys
        int size = this.keys.length;
        for (int i = size - 1; i >= 0; i--) {
            if (((String)this.keys.elementAt(i)).startsWith(COMMENT_STRING)) {
								deleteKey(i);
            }
        }
    }

    public boolean isComment(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return false;
        }
        return ((String)this.keys.elementAt(index)).startsWith(COMMENT_STRING);
    }

	/**
	* This method returns the String, which, when written to an output
	* stream, will produce the same string when passed as the argument to the
	* parsing method (see <CODE>addString()</CODE>). The String returned can be
	* in one of the following formats:
	* <p>1) If the entry at the given index is a comment, then the value returned
	* is simply the comment line.
	* <p>2) Otherwise this method returns a String with this form: "key_name = associated value"
	* <p>This method will return null if the specified index is not valid for this section.
	* @param index The index of the key (or comment line) that will be converted
	* to a String
	*/
  public String indexToString (int index) {
		//make sure valid index
  	if (index == -1 || index > getKeyCount() - 1) {
        return null;
    }
	  //get the key
    String key = (String) keys.elementAt(index);
	  //now check, if this key is associated with a value
    if (key != null) {
        if (!key.startsWith(COMMENT_STRING)) {
			key = key + " = " + values.elementAt(index);
	    }
		}
	  return key;
	}

  /**
	* This method simply parses a string of the following format and adds it (if
	* it is in the correct format) as a key to the section: "key=value"
	* <p>Lines starting with the comment string are added as comments.
	* It does nothing if the String is null or the String contains no
	* equals sign.
	*/
  public void addString (String line) {
    if (line == null || line == "") {
      return;
    }
    //firt check if a comment
    if (line.startsWith(COMMENT_STRING)) {
        addComment(line);
    } else {
			//obtain the position of the equals sign
			int equalsIndex = line.indexOf('=');
			//lines without an equals sign are ignored
			if (equalsIndex != -1) {
				// the end of the key string
				String keyString;
				//  if there is a whitespace before equals sign, do not include it
				if (equalsIndex > 0 && line.charAt(equalsIndex - 1) == ' ') {
					//use the trim and intern methods to clean up the String and save memory
					keyString = line.substring(0, equalsIndex-1).trim().intern ();
				} else {
					//use the trim and intern methods to clean up the String and save memory
					keyString = line.substring(0, equalsIndex).trim().intern ();
				}
				// the start of the value string
				String valueString;
				if(equalsIndex + 2 < line.length() && line.charAt(equalsIndex + 1) == ' ') {
					// there is a whitespace after equals sign, do not include it
					//using trim and intern again
					valueString = line.substring(equalsIndex + 2,
				                                 line.length()).trim().intern ();
				} else {
					//using trim and intern again
					valueString = line.substring(equalsIndex + 1,
				                                 line.length()).trim().intern ();
				}
				//now add the key value pair
				addKey(keyString, valueString);
			}
    }
  }
	/**
	* Returns a duplicate of this version of the section. This is for
	* copying purposes. Each call will create a newly created IniSection
	* Object.
	*/
	public synchronized IniSection duplicate() {
		//section to return
		IniSection section = new IniSection(this.sectionName);
		section.keys = (Queue)this.keys.clone();
		section.values = (Queue)this. values.clone();
		return section;
	}

	/**
	* Returns a String that textually represents this IniSection. This means the
	* section name is returned and then one "key=value" pair per line.
	*/
	public String toString () {
		StringBuffer buf = new StringBuffer ();
		buf.append ('[').append (getName ()).append (']').append ('\n');
		int size = getKeyCount ();
		for (int cnt = 0; cnt < size; ++ cnt) {
			buf.append (getKey (cnt)).append ('=').append (getValue (cnt)).append ('\n');
		}
		return buf.toString ();
	}

}
