/*
 * Stand-in for outside code that this repository does not hold: the type and size of a column.
 */
package com.zoho.mickey.ds;

public class Meta {

	private final String type;
	private final int size;

	private Meta(String type, int size) {
		this.type = type;
		this.size = size;
	}

	public static Meta of(String type, int size) {
		return new Meta(type, size);
	}
}
