/*
 * Pairs a public name with a ListValidator value; both fields are mutable.
 */
package com.telvatec.sqbx.utilities;

class NamedEntry extends BaseSettings {
	public String name;
	public ListValidator value;
	
	public NamedEntry(String name, ListValidator value) {
		this.name = name;
		this.value = value;
	}
}
