package com.telvatec.sqbx.utilities;

public class NamedItem {
	private String key, name, description;
	private int minLevel, maxLevel;
	private int level;

	public String getName() {
		return name;
	}
	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getMinLevel() {
		return minLevel;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public int getMaxLevel() {
		return maxLevel;
	}
	public int getLevel() {
		return level;
	}
	@Override
	public boolean equals(Object item) {
		if (item instanceof NamedItem) {
			// if we're checking against an instance of NamedItem, then
			// test both the key and the name.
			NamedItem other = (NamedItem) item;
			if (!other.getKey().toLowerCase().equals(this.key.toLowerCase())
					&& !other.getName().toLowerCase().equals(this.name.toLowerCase())) {
				return false;
			}
		} else if (item instanceof String) {
			// a string provides just the key, test against that and the name
			String str = ((String) item).toLowerCase();
			if (!str.equals(this.key.toLowerCase()) && !str.equals(this.name.toLowerCase())) {
				return false;
			}
		} else {
			// if we're trying to match against an unknown object, return false
			return false;
		}
		return true;
	}
	public String getKey() { return this.key; }
	@Override
	public String toString() {
		return this.name;
	}
}
