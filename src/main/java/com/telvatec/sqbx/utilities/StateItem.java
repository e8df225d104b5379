package com.telvatec.sqbx.utilities;

/**
 * A spinner entry: the name it shows and the number it stands for.
 */
public class StateItem {
	private String name;
	public int value;

	public StateItem(String name, int value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
