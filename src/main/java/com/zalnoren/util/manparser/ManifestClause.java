package com.zalnoren.util.manparser;

import java.util.List;
import java.util.ListIterator;

public class ManifestClause {

	/** Holder for the clause name. Should not be 'null'. */
	private String clause;
	
	/** Holder for the clause's parameters. May be 'null'. */
	private StringPair[] parameters;
	
	/** Holder for the clause's directives. May be 'null'. */
	private StringPair[] directives;
	
	/** Used for toString. May be 'null'. Supposed to be 'null' only for the non 
	 * standard header classes.
	 */
	private String raw;
	
	ManifestClause(String clause, StringPair[] parameters, StringPair[] directives, String raw) {
		this.clause = clause;
		this.parameters = parameters;
		this.directives = directives;
		this.raw = raw;
	}
	
	ManifestClause(String clause, List paramKeys, List paramValues, List dirKeys, List dirValues, String raw) {
		this.clause = clause;
		
		this.parameters = new StringPair[paramKeys.size()];
		this.directives = new StringPair[dirKeys.size()];
		
		ListIterator it1 = paramKeys.listIterator();
		ListIterator it2 = paramValues.listIterator();
		
		int index = 0;
		while(it1.hasNext()) {
			parameters[index++] = new StringPair((String)it1.next(), (String)it2.next());
		}
		
		it1 = dirKeys.listIterator();
		it2 = dirValues.listIterator();
			
		index = 0;
		while(it1.hasNext()) {
			directives[index++] = new StringPair((String)it1.next(), (String)it2.next());
		}
		
		this.raw = raw;
	}
	
	public String getClause() {
		return clause;
	}
	
	public StringPair[] getAttributes() {
		return parameters;
	}
	
	public StringPair[] getDirectives() {
		return directives;
	}
	
	/**
	 * Returns the attribute corresponding to the key <tt>name</tt> or 
	 * <tt>null</tt> if such does not exist.
	 * 
	 * @param name the key corresponding to the wanted attribute
	 * @return the attribute corresponding to the key <tt>name</tt>.
	 */
	public String getAttribute(String name) {
		for(int i = 0; i < parameters.length; i++) {
			if(parameters[i].key.equals(name)) {
				return parameters[i].value;
			}
		}
		return null;
	}
	
	/**
	 * Returns the directive corresponding to the key <tt>name</tt> or 
	 * <tt>null</tt> if such does not exist.
	 * 
	 * @param name the key corresponding to the wanted directive
	 * @return the directive corresponding to the key <tt>name</tt>.
	 */
	public String getDirective(String name) {
		for(int i = 0; i < directives.length; i++) {
			if(directives[i].key.equals(name)) {
				return directives[i].value;
			}
		}
		return null;
	}
	
	public boolean hasAttribute(String name) {
		for(int i = 0; i < parameters.length; i++) {
			if(parameters[i].key.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasDirective(String name) {
		for(int i = 0; i < directives.length; i++) {
			if(directives[i].key.equals(name)) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Returns the number of parameters and directives. 
	 * 
	 * @return the number of parameters and directives
	 * in this clause.
	 * 
	 */
	public int size() {
		return parameters.length + directives.length;
	}
	
	public int attributeCount() {
		return parameters.length;
	}
	
	public int directiveCount() {
		return directives.length;
	}
	
	/**
	 * Returns a representation of this manifest clause.<br> 
	 * If this <tt>ManifestClause</tt> object was parsed from a header then the 
	 * method returns the trimmed clause text as it was parsed. Otherwise the 
	 * method returns an empty string.
	 * 
	 * @return a representation of this manifest clause
	 */
	public String toString() {
		return (raw == null) ? "" : raw;
	}
	
}
