/*
 * Lists the native result codes by enum position, so SUCCESS is 0, and maps an int back to its
 * constant.
 */
package com.elverel.common;

/**
 * The result codes of the native extract library.
 * Each constant's value, shared with the native library, is its position in this list.
 *
 */
public enum Result {
	SUCCESS,
	NULL_ARGUMENT,
	NOT_INITIALIZED,
	TABLE_ALREADY_EXISTS,
	TABLE_NOT_FOUND,
	SCHEMA_MISMATCH,
	OUT_OF_RANGE,
	WRONG_TYPE,
	FILE_ERROR,
	DATABASE_ERROR;

	/**
	 * @return - The constant with the given value, or null if there is none.
	 */
	public static Result enumForValue(int value) {
		// Inserting or reordering a constant changes which code it matches; codes outside 0 to 9
		// give null.
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
