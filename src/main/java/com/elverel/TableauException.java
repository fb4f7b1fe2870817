/*
 * Carries a failed native call's raw int code and message, and maps the code to a Result only when
 * asked, so an unknown code still builds an exception.
 */
package com.elverel;

import com.elverel.common.Result;

/**
 * A failed call into the extract library, with its result code and the library's message.
 *
 */
public class TableauException extends Exception {
	public TableauException(int resultCode, String message) {
		super(message);
		this.resultCode = resultCode;
	}

	/**
	 * Gets the result code of the failed call.
	 *
	 * @return - The result code, or null if the library returned an unknown code.
	 */
	public Result getResultCode() {
		return Result.enumForValue(resultCode);
	}

	private final int resultCode;
}
