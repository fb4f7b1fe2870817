package com.elverel.common;

/**
 * The type of a column.
 * Each constant's value, shared with the native library, is its position in this list.
 *
 */
public enum Type {
	INTEGER,
	DOUBLE,
	BOOLEAN,
	DATE,
	DATETIME,
	DURATION,
	CHAR_STRING,
	UNICODE_STRING,
	SPATIAL;

	public int getValue() {
		return ordinal();
	}

	/**
	 * @return - The constant with the given value, or null if there is none.
	 */
	public static Type enumForValue(int value) {
		// Lists column types, each passed to the native library as its enum position, so INTEGER
		// is 0 and SPATIAL is 8.
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
