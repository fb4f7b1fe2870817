/*
 * Maps collations to and from the int values the native library uses, which are their enum
 * positions.
 */
package com.elverel.common;

/**
 * The collation of a string column.
 * Each constant's value, shared with the native library, is its position in this list.
 *
 */
public enum Collation {
	BINARY,
	EN_US,
	EN_US_CI;

	public int getValue() {
		return ordinal();
	}

	/**
	 * @return - The constant with the given value, or null if there is none.
	 */
	public static Collation enumForValue(int value) {
		// Any value outside 0 to 2, such as -1 or 3, gives null.
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
