package com.telvatec.sqbx.utilities;

/**
 * Simple container object used to store related groups of strings
 */
public class StringPair {
	/**
	 * Final fields, so a pair never changes once built.
	 */
	public final String first, second;
	
	public StringPair(String field1, String field2) {
		first = field1;
		second = field2;
	}
}
