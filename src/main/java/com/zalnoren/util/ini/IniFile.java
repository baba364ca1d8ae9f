package com.zalnoren.util.ini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class IniFile {
    //////////////////////////
    //Variables
    //////////////////////////
    //list of IniSections
    protected Queue sections;
    //latest loaded file
    protected File lastLoadedFile;

	//////////////////////////
    //Public Methods
    //////////////////////////
	/**
	* A constructor for an IniFile. It instantiates a new list of sections.
	*/
	public IniFile () {
		this.sections = new Queue ();
	}

	/**
    * Loads the <CODE>IniFile</CODE> from a file.
    * It will remove any sections already contained in the object, then load
    * them from the specified file. File must exist and be readable, or an
    * <CODE>IOException</CODE> will be thrown.
    * @param iniFile The file to load the <CODE>IniFile</CODE> from.
    * @exception IOException This exception is thrown when the specified file is not
    * readable or does not exist
    * @see #save(File)
    */
	public void load (File iniFile) throws IOException {
		this.lastLoadedFile = iniFile;

		// create a buffered reader to read the file
		FileReader fReader = new FileReader(iniFile);
		BufferedReader reader = new BufferedReader(fReader);
		// now actually read the file
		try {
			load(reader);
		}
		// whatever exception occurs
		catch (Throwable e) {
			// close the reader - otherwise the file handle will be blocked
			// until GC removes it
			closeReaders(reader, fReader);
			// a io exception will be thrown containing the caught exception
			throw new IOException ("Error reading file: " + e);
		}
		closeReaders(reader, fReader);
	}

	private void closeReaders(Reader reader, Reader fReader) {
		try {
			reader.close();
		}
		catch (Throwable t1) {}
		try {
			fReader.close();
		}
		catch (Throwable t2) {}
    }

	/**
	* Loads the IniFile from an InputStream.
    * It will remove any sections already contained in the object, then load them
    * from the specified InputStream. All other operations are the same as
    * this <CODE>load()</CODE> method. The <CODE>lastLoadedFile</CODE> is set to null.
	* @param inputStream InputStream, which has to be readable to load the
	* <CODE>IniFile</CODE> from.
	* @exception IOException This exception is thrown when the specified InputStream is not
	* readable.
	* @see #load(File)
	*/
	public void load (InputStream inputStream) throws IOException {
		this.lastLoadedFile = null;

		// create a buffered reader to read the file from the stream
		InputStreamReader iReader = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(iReader);
		// now actually read the file
		try {
			load(reader);
		}
		// whatever exception occurs
		catch (Throwable e) {
			// close the reader - otherwise the handle will be blocked
			// until GC removes it
			closeReaders(reader, iReader);
			// an IOException will be thrown
			throw new IOException ("Error reading file: " + e);
		}
		closeReaders(reader, iReader);
	}

	private void load (BufferedReader reader) throws Throwable {
		// remove everything currently contained in this object
		sections.removeAll();

		// the current section to add keys to
		IniSection section = null;

		// read linewise
		String line = reader.readLine();
		while (line != null) {
			// trim the line
			line = line.trim();
			//check, if is section
			if (isSection (line)) {
				// for a section make a new one and dd it to the sections
				section = new IniSection (line.substring (1, line.length() - 1));
				addSection (section);
			} else {
				// for all other add a string to the section - if existing
				// (otherwise ignore it)
				if (section != null) {
					section.addString (line);
				}
			}
			// read the next line
			line = reader.readLine();
		}
	}

	/**
	* Determines if a string corresponds to the format of a section
	*/
	private boolean isSection (String string) {
		//now check if is section
		return (string != null &&
		        string.length() > 2 &&
		        string.charAt (0) == '[' &&
		        string.charAt (string.length() - 1) == ']');
	}

	/**
	* Saves the <CODE>IniFile</CODE> to the specified file.
	* @param iniFile The file to write to
	* @exception IOException This exception is thrown when the file specified
	* is not writeable
	* @see #load(File)
	*/
	public void save (File iniFile) throws IOException {
		//now actually write the file
		FileWriter fWriter = new FileWriter(iniFile);
		BufferedWriter writer = new BufferedWriter(fWriter);
		// now actually write the file
		try {
			save(writer);
		}
		// if any exception occurs
		catch (Throwable e) {
			//close the writer
			closeWriters(writer, fWriter);
			throw new IOException ("Error writing file: " + e);
		}
		closeWriters(writer, fWriter);
	}

	/**
	* Saves the IniFile to an OutputStream.
	* @param stream OutputStream to which to save this object.
	* @exception IOException This exception is thrown when a error occurs when writing
	* to the OutputStream.
	* @see #save(File)
	*/
	public void save (OutputStream stream) throws IOException {
		//create writer
		OutputStreamWriter oWriter = new OutputStreamWriter(stream);
		//create buffered writer
		BufferedWriter writer = new BufferedWriter(oWriter);
		// now actually write the file
		try {
			save(writer);
		}
		// if any exception occurs
		catch (Throwable e) {
			//close the writer
			closeWriters(writer, oWriter);
			throw new IOException ("Error writing file: " + e);
		}
		// close the writer
		closeWriters(writer, oWriter);
	}

	private void closeWriters(Writer writer, Writer oWriter) {
		try{
			writer.close();
		}
		catch(Throwable e){}
		try{
			oWriter.close();
		}
		catch(Throwable e){}
	}

	private void save(BufferedWriter writer) throws Throwable {
		// for all sections
		for (int s = 0; s < this.getSectionCount(); s ++) {
			// write the name of the section
			writer.write("[" + getSection(s).getName() + "]");
			writer.newLine();

			// write all keys
			for (int v = 0; v < getSection(s).getKeyCount(); v ++) {
				writer.write(getSection(s).indexToString(v));
				writer.newLine();
			}
			// write a new line to separate between the sections
			writer.newLine();
		}
	}

	//////////////////////////
    // Section-related methods
    //////////////////////////
	/**
	 * Adds the specified section at the end of list of sections.
	 * If the specified object is <code>null</code>, it will not be added.
	 * @param section The <CODE>IniSection</CODE> to be added.
	 */
	public void addSection (IniSection section) {
		//check, if not null
		if (section != null) {
			sections.append(section, true);
		}
	}

	/**
	* Check if the <CODE>IniFile</CODE> contains a <CODE>IniSection</CODE>
	* @param section <CODE>IniSection</CODE> to look for
	*/
	public boolean containsSection (IniSection section) {
		//return the result of the search
		return (this.getSectionIndex(section) != -1);
	}

	/**
	 * Deletes a specified section Object from the <CODE>IniFile</CODE>.
	 * @param section The <CODE>IniSection</CODE> to be deleted.
	 */
	public void deleteSection (IniSection section) {
		// first get the index of the section
		int index = this.sections.indexOf(section);
		//now check if correct index
		if (index != -1) {
			// now remove the section
			this.sections.removeElementAt (index);
		}
	}

	/**
	 * Deleting all existing sections (and thus all existing keys).
	 */
	public void deleteAllSections () {
		// remove all elements
		this.sections.removeAll();
	}

	/**
    * This method deletes the section with the specified name from the
    * IniFile. If the section does not exist, then nothing is done.
    * @param sectionName name of the section to delete.
    */
    public void deleteSection (String sectionName, boolean ignoreCase) {
		int found = -1;
		// local variables for better performance
		int size = this.sections.length;
		//now loop through the sections
		for (int cnt = 0; cnt < size; cnt ++) {
			//get the current section
			String sname = getSection (cnt).getName ();
			//if ingnore case
			if (ignoreCase) {
				//check, if correct section
				if (sname.equalsIgnoreCase(sectionName)) {
					//remeber the index found
					found = cnt;
					//break the loop
					break;
				}
			} else {
				//check, if correct section
				if (sname.equals(sectionName)) {
					//remeber the index found
					found = cnt;
					//break the loop
					break;
				}
			}
		}

		//if correct section -> remove
		if (found != -1) {
			//remove the section
			this.sections.removeElementAt(found);
		}
    }

	/**
	 * Get the section at the specified index position.
	 * @param index Index for the <CODE>IniSection</CODE>.
	 */
	public IniSection getSection (int index) {
        if (index == -1 || index > getSectionCount() - 1) {
            return null;
        }
		return (IniSection) this.sections.elementAt(index);
	}

	/**
	 * Get the section with the specified name.
	 * @param sectionName Name of the <CODE>IniSection</CODE>.
	 */
	public IniSection getSection (String sectionName, boolean ignoreCase) {
		int found = -1;
		int size = this.sections.length;
		IniSection section = null;
		//now loop through all the sections
		for (int cnt = 0; cnt < size; cnt ++) {
			//get the current section
			section = (IniSection) this.sections.elementAt(cnt);
			//if ingnore case
			if (ignoreCase) {
				//check, if correct section
				if (section.getName ().equalsIgnoreCase (sectionName)) {
					//remeber the index found
					found = cnt;
					//break the loop
					break;
				}
			} else {
				//check, if correct section
				if (section.getName ().equals (sectionName)) {
					//remeber the index found
					found = cnt;
					//break the loop
					break;
				}
			}
		}

		//return the section
		return (found != -1 ? section : null);
	}

	/**
	* Returns the number of sections in the <CODE>IniFile</CODE>.
	*/
	public int getSectionCount () {
		return this.sections.length;
	}

	/**
	 * Search for section and return index of section.
	 * @param section The <CODE>IniSection</CODE> object to search for.
	 */
	public int getSectionIndex (IniSection section) {
		return this.sections.indexOf(section);
	}

	/**
	 * Insert a section before the specified index position.
	 * @param section The <CODE>IniSection</CODE> object to be inserted.
	 * @param index Index for the <CODE>IniSection</CODE>.
	 */
	public void insertSection (IniSection section, int index) {
		//check the index
		if (index <= -1 || index >= this.sections.length) {
			//invalid index, add at the end
			addSection(section);
		} else {
			//add at specified position
			this.sections.insertElementAt(section, index);
		}
	}

	/**
	 * Replace an existing section at the specified index position
	 * with a new section.
	 * @param section The <CODE>IniSection</CODE> object that will
	 * replace the existing section.
	 * @param index Index position of the <CODE>IniSection</CODE>.
	 */
	public void setSection (IniSection section, int index) {
		//check the index
		if (index <= -1 || index >= this.sections.length) {
			//invalid index, add at the end
			addSection(section);
		} else {
			//set at specified position
			this.sections.setElementAt(section, index);
		}
	}

	/**
	* Returns a duplicate of this verison of the IniFile. This is for
	* copying purposes. Each call will create a newly created IniFile
	* Object.
	*/
	public synchronized IniFile duplicate () {
		//IniFile to return
		IniFile file = new IniFile();
		//local variable for better performance
		int size = this.sections.length;
		//now add all the sections of the current file to the new one
		for (int cnt = 0; cnt < size; cnt ++) {
			//get the current section
			IniSection section = (IniSection) this.sections.elementAt(cnt);
			//duplicate and add it
			file.addSection(section.duplicate());
		}

		return file;
	}

	public File getLastLoadedFile () {
		return lastLoadedFile;
	}

	///////////////////
	//Misc Methods
	///////////////////
	/**
	* Returns a String that textually represents this object
	*/
	public String toString () {
		StringBuffer buf = new StringBuffer (100);
		buf.append ("IniFile: ").append (super.toString ()).append ('\n');
		int size = getSectionCount ();
		for (int cnt = 0; cnt < size; ++ cnt) {
			buf.append (getSection (cnt).toString ()).append ('\n');
		}
		return buf.toString ();
	}
}
