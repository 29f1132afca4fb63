/*
 * Stand-in for outside code that this repository does not hold: a unique key or index of a table,
 * known by its name.
 */
package com.zoho.database.model;

public class Index {

	private final String name;

	public Index(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}
}
