/*
 * Holds a public, mutable key string paired with a ListFormatter value.
 */
package com.telvatec.sqbx.utilities;

class KeyedValue extends BaseSettings {
	public KeyedValue(String key, ListFormatter value) {
		this.key = key;
		this.value = value;
	}
	public String key;
	public ListFormatter value;

}
