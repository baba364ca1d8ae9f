package com.zalnoren.util.ini;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * The <i>SourceMap</i> class enables source code to be associated with an
 * integer ID that is based on an <i>.ini</i> file located in the source code
 * directory. The <i>.ini</i> file follows the standard <i>.ini</i> file
 * conventions except for the naming of the file. An example of the structure of
 * the <i>.ini</i> file can be seen below:
 * <p>
 * 
 * <pre>
 * 
 * [module ocf]
 * id = 00010000
 * 0 = CommManager
 * 
 * [submodule async_client_socket]
 * id = 00030000
 * 0 = AsyncClientSocket
 * 
 * [operations]
 * 264 = 4
 * 131 = 6
 * 1032 = 9
 * 89 = 7
 * 200 = 3
 * 139 = 3
 * 265 = 4
 * 137 = 5
 *  
 * </pre>
 * 
 * <p>
 * The "module" sections in the file above represents various modules that
 * comprise the source code. Each module has a hexadecimal ID assigned to it in
 * the "id" parameter and a set of parameters which are in the form
 * "paramID = paramValue". The following excerpt illustrates how to construct a
 * SourceMap object:
 * <p>
 * 
 * <pre>
 * 
 * java.io.FileInputStream fis = new java.io.FileInputStream(
 *         fileName.ini);
 * SourceMap sm = new SourceMap(sourceName);
 * sm.load(fis);
 * 
 * // create str
 * String str = sm.buildDebugString(moduleID, msgID, param, source);
 *  
 * </pre>
 * 
 * <p>
 * 
 * <pre>
 *  ...
 * public final static int ocf = 0x00010000;
 * public final static int sk = 0x00060000;
 * public final static int cmn = 0x00030000;
 * 
 * public final static int CM = 1;
 * public final static int CL = 2;
 * public final static int DP = 9;
 *  ...
 * sm.buildDebugString(sk &amp; ocf, CM, &quot;bundle id&quot;,
 *         String.valueOf(id));
 * sm.buildDebugString(sk &amp; ocf, CM, &quot;calling deliverActivator&quot;,
 *         &quot;BundleStorage&quot;);
 * sm.buildDebugString(cmn &amp; ocf, CL, &quot;DBRelVersion version =&quot; &amp; version,
 *         &quot;CommDBVersionProducer&quot;);
 *  ...
 *  
 * </pre>
 * 
 */
public class SourceMap {
	/**
	 * Source name
	 */
	String sourceName = null;

	/**
	 * Hash map for ids.
	 */
	HashIntObjNS map = null;
	/**
	 * Maps a message ID from the "operations" section to its start message ID, so an unnamed
	 * message can be shown as the end of that start message.
	 */
	HashIntObjNS starts = null;

	/**
	 * Constructor for <i>SourceMap</i>
	 * 
	 * @param sourceName
	 *            The name of the source to be associated with an ID
	 */
	public SourceMap(String sourceName) {
		this.sourceName = sourceName;
		map = new HashIntObjNS(10);
		starts = new HashIntObjNS(10);
	}

	/**
	 * Loads the module and message IDs from an <i>.ini</i> stream.
	 * 
	 * @param in
	 *            <code>InputStream</code> for the associated .ini file
	 */
	public void load(java.io.InputStream in) throws java.io.IOException {
		IniFile iniFile = new IniFile();
		iniFile.load(in);

		readIni(iniFile);
	}

	/**
	 * Reads an <i>.ini file</i> based on the file name.
	 * 
	 * @param f
	 *            The file to read data from
	 */
	public void loadFromIniFile(java.io.File f) throws java.io.IOException {
		// A null or missing file loads nothing and throws nothing; repeated loads add to the maps
		// and overwrite equal keys.
		if ((f != null) && f.exists()) {
			IniFile iniFile = new IniFile();

			iniFile.load(f);
			readIni(iniFile);
		}
	}

	/**
	 * Returns the name of the source.
	 * 
	 * @return A string value representing the name of the source
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Returns the name of a module based on an ID.
	 * 
	 * @param moduleID
	 *            The ID corresponding to a module
	 * 
	 */
	public String getModuleName(int moduleID) {
		// Module IDs are stored negated in the shared map, so this looks up -moduleID, not
		// moduleID.
		return (String) map.get(-moduleID);
	}

	/**
	 * Returns the name of an operation based on an ID.
	 * 
	 * @param msgID
	 *            The ID corresponding to an operation
	 * 
	 */
	public String getMsgValue(int msgID) {
		// Message names from all module sections share one map, so a later section overwrites an
		// equal message ID.
		String res = (String) map.get(msgID);
		if (res == null) {
			// With "264 = 4" under operations and no name for 264, this gives "END OF " plus the
			// name of 4, or "END OF null" if 4 has no name either; any exception in the lookup
			// leaves res null.
			try {
				int startID = ((Integer) starts.get(msgID)).intValue();
				res = "END OF " + (String) map.get(startID);
			} catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Slices used below: index 0 is "[", 1..2 is "] ", 3..4 is ": ".
	 */
	final private static char chars[] = { '[', ']', ' ', ':', ' ' };

	/**
	 * Builds a string of the form "prefix[module] msg: message", using the
	 * numeric IDs where no name is known.
	 */
	public String buildDebugString(int moduleID, int msgID, String message, String prefix) {

		StringBuffer sBuf = new StringBuffer(175);

		// Module 0x10000 named "ocf", msg 1 named "CommManager", message "x", prefix "P" gives
		// "P[ocf] CommManager: x".
		sBuf.append(prefix).append(chars, 0, 1);

		String module = getModuleName(moduleID);
		sBuf.append((module != null) ? module : String.valueOf(moduleID));

		sBuf.append(chars, 1, 2);

		// A msgID of 0 means no message part; the output is then "P[ocf] : x".
		if (msgID != 0) {
			String msg = getMsgValue(msgID);
			sBuf.append((msg != null) ? msg : String.valueOf(msgID));
		}

		if (message != null) {
			sBuf.append(chars, 3, 2).append(message);
		}

		return sBuf.toString();
	}

	/**
	 * Fills the module/message map from the module sections and the start
	 * map from the "operations" section.
	 */
	private void readIni(IniFile iniFile) throws java.io.IOException {
		int sectionCount = iniFile.getSectionCount();
		for (int i = 0; i < sectionCount; i++) {
			IniSection section = iniFile.getSection(i);
			String sectionName = section.getName();
			String moduleName = null;

			if (sectionName.startsWith("module ")) {
				// Strips the 7 characters of "module "; the "submodule " prefix below is 10
				// characters.
				moduleName = sectionName.substring(7);
			} else if (sectionName.startsWith("submodule ")) {
				moduleName = sectionName.substring(10);
			}

			if (moduleName != null) {

				String _moduleID = section.getValue("id");

				if (_moduleID != null) {
					int moduleID;

					try {
						// The id is hexadecimal, so "00010000" is 65536; an unparseable id skips
						// the whole section, its names included.
						moduleID = Integer.parseInt(_moduleID, 16);
					} catch (NumberFormatException e) {
						continue;
					}

					// module IDs are stored negated to keep them apart from message IDs
					map.put(-moduleID, moduleName);

					int keyCount = section.getKeyCount();
					for (int j = 0; j < keyCount; j++) {
						String _keyName = section.getKey(j);
						String keyValue = section.getValue(j);
						try {
							// Key names are decimal; the "id" key and any other non-numeric key
							// fail here and are skipped.
							int keyName = Integer.parseInt(_keyName);

							map.put(keyName, keyValue);
						} catch (NumberFormatException e) {
							continue;
						}

					}
				}
			} else if (section.getName().equals("operations")) {

				int keyCount = section.getKeyCount();
				for (int j = 0; j < keyCount; j++) {
					String _keyName = section.getKey(j);
					String keyValue = section.getValue(j);

					try {
						int msgID = Integer.parseInt(_keyName);
						// A non-numeric start value also throws NumberFormatException, so that
						// entry is skipped.
						starts.put(msgID, new Integer(keyValue));
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
		}
	}

}
