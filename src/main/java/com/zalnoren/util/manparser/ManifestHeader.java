package com.zalnoren.util.manparser;

import java.util.List;
import java.util.ListIterator;

public class ManifestHeader {
	
	/** 
	 * The package clauses of the header; can consist of one clause.
	 * Should never be equal to 'null'. 
	 */
	private List clauses;
	
	/** Holds the header's name.Should never be equal to 'null'. */
	private String name;
	
	/** Used for toString. Should never be 'null'.
	 */
	private String raw;
	
	ManifestHeader(List clauses, String name, String raw) {
		this.clauses = clauses;
		this.name = name;
		this.raw = raw;	
	}
	
	/**
	 * Returns the name of the header.
	 * 
	 * @return the name of the header. Can consist of messy
    	 * characters (like '^&*!') if the source header   
    	 * provided as input was non standard.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the list with the clauses of this header. 
	 * For example suppose we parse 
	 * Manifest-Version: 1.0 <br>
	 * Package:             javax.microedition.io;version=1,javax.io.helper<br>
	 * The <tt>getClauses()</tt> method returns a list with two elements: <br>
	 * 1. javax.microedition.io;version=1<br>
	 * 2. javax.io.helper<br>
	 * 
	 * @return list with all the clauses of this header.
	 * 
	 */
	public List getClauses() {
		return clauses;
	}
	
	/**
	 * Returns the clause corresponding to the clause key <tt>name</tt> or 
	 * <tt>null</tt> if such clause does not exist.
	 * 
	 * @param name the clause key corresponding to the wanted clause
	 * @return the clause corresponding to the clause key <tt>name</tt>.
	 */
	public ManifestClause getClause(String name) {
		for (ListIterator it = clauses.listIterator(); it.hasNext(); ) {
			ManifestClause clause = (ManifestClause)it.next();
			if (clause.getClause().equals(name)) {
				return clause;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the list with the clauses of this header. 
	 * For example suppose we parse 
	 * Manifest-Version: 1.0 <br>
	 * Package:             javax.microedition.io;version=1,javax.io.helper<br>
	 * The <tt>asList()</tt> method returns a list with two elements: <br>
	 * 1. javax.microedition.io;version=1<br>
	 * 2. javax.io.helper<br>
	 * 
	 * @return list with all the clauses of this header.
	 * 
	 */
	public List asList() {
		return clauses;
	}
	
	/**
	 * Returns a representation of this manifest header.<br> 
	 * If this <tt>ManifestHeader</tt> object was parsed from a manifest then 
	 * the method returns the trimmed value of the header with all quotes 
	 * removed; the header name is not included.
	 * 
	 * @return a representation of this manifest header
	 */
	public String toString() {
		return raw;
	}
	
}
