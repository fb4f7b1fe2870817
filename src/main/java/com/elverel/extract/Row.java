package com.elverel.extract;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.TableauException;
import com.elverel.common.Result;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;

/**
 * A row of data in a table.
 *
 */
public class Row {
	/**
	 * Creates a new row for a given table definition.
	 * Close this object when done with it.
	 *
	 * @param rowDef - The definition of the table the row is for.
	 */
	public Row(TableDefinition rowDef) throws TableauException {
		PointerByReference rowReturn = new PointerByReference();
		// The row is built from the table definition, so it should be used with a table created
		// from that same definition.
		int rc = TabRowCreate(rowReturn, rowDef.getHandle());
		if (Result.enumForValue(rc) != Result.SUCCESS) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// The handle is stored only after success, so a failed constructor leaves nothing for
		// close() or the finalizer to release.
		this.handle = rowReturn.getValue();
	}

	/**
	 * Closes the given row.
	 */
	public void close() {
		// Nulling the handle makes repeated close() calls, and the finalizer after an explicit
		// close, into no-ops.
		if (handle != null) {
			TabRowClose(handle);
			handle = null;
		}
	}

	/**
	 * Allow the garbage collector to clean this, if necessary.
	 */
	@Override
	protected void finalize() throws Throwable {
		// This releases the native row if the caller never closed it.
		close();
		super.finalize();
	}

	/**
	 * Sets the column as null.
	 *
	 * @param columnIndex - The column number (0-based).
	 */
	public void setNull(int columnIndex) throws TableauException {
		// No index or state checks happen in Java. Every setter hands the arguments straight to
		// the native call and turns any nonzero status into a TableauException.
		int rc = TabRowSetNull(handle, columnIndex);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param value - The value to be stored.
	 */
	public void setInteger(int columnIndex, int value) throws TableauException {
		int rc = TabRowSetInteger(handle, columnIndex, value);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 * 
	 * @param columnIndex - The column number (0-based).
	 * @param value - The value to be stored.
	 */
	public void setLongInteger(int columnIndex, long value) throws TableauException {
		// This passes a Java long, which JNA maps to a native 64-bit integer.
		int rc = TabRowSetLongInteger(handle, columnIndex, value);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param value - The value to be stored.
	 */
	public void setDouble(int columnIndex, double value) throws TableauException {
		int rc = TabRowSetDouble(handle, columnIndex, value);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param value - The value to be stored.
	 */
	public void setBoolean(int columnIndex, boolean value) throws TableauException {
		// JNA converts the Java boolean for the native call. No conversion happens here.
		int rc = TabRowSetBoolean(handle, columnIndex, value);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param value - The value to be stored.
	 */
	public void setString(int columnIndex, String value) throws TableauException {
		// The value goes through ToTableauString and is passed as a Pointer. setCharString below
		// passes a Java String instead.
		int rc = TabRowSetString(handle, columnIndex, StringUtils.ToTableauString(value));
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}
	
	/**
	 * Sets the column value without converting the string to tableau format.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param value - The value to be stored.
	 */
	public void setCharString(int columnIndex, String value) throws TableauException {
		// The Java String is passed as-is, so JNA converts it to native characters using
		// jna.encoding. By default that is UTF8, as set in the static block.
		int rc = TabRowSetCharString(handle, columnIndex, value);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param year - The year.
	 * @param month - The month.
	 * @param day - The day of the month.
	 */
	public void setDate(int columnIndex, int year, int month, int day) throws TableauException {
		// Year, month and day are passed unchanged. Java does not check that they form a real
		// date.
		int rc = TabRowSetDate(handle, columnIndex, year, month, day);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param year - The year.
	 * @param month - The month.
	 * @param day - The day of the month.
	 * @param hour - The hour.
	 * @param min - The minute.
	 * @param sec - The second.
	 * @param frac - The fractional part of the second.
	 */
	public void setDateTime(int columnIndex, int year, int month, int day, int hour, int min, int sec, int
	 frac) throws TableauException {
		// All eight date-time parts go to the native call unchanged, with no range checks here.
		int rc = TabRowSetDateTime(handle, columnIndex, year, month, day, hour, min, sec, frac);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column to store a duration value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param isNegative - Specifies negative durations
	 * @param days - The number of days in the duration.
	 * @param hours - The hours portion of the time.
	 * @param minutes - The minutes portion of the time.
	 * @param seconds - The seconds portion of the time.
	 */
	public void setDuration(int columnIndex, int isNegative, int days, int hours, int minutes, int seconds) throws TableauException {
		// isNegative is an int, not a boolean, and it is passed unchanged. Per the doc,
		// setDuration(0, 1, 2, 3, 0, 0) means a negative duration of 2 days 3 hours.
		int rc = TabRowSetDuration(handle, columnIndex, isNegative, days, hours, minutes, seconds);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Sets the column value.
	 *
	 * @param columnIndex - The column number (0-based).
	 * @param wkb - The spatial value, passed as a string.
	 */
	public void setSpatial(int columnIndex, String wkb) throws TableauException {
		// Like setCharString, this passes a Java String, so JNA converts it using jna.encoding.
		int rc = TabRowSetSpatial(handle, columnIndex, wkb);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	static {
		if (System.getProperty("jna.encoding") == null) {
			System.setProperty("jna.encoding", "UTF8");
		}

		try {
			Native.register("TableauExtract");
		} catch (UnsatisfiedLinkError e) {
			if ( System.getProperty("os.name").equals("Mac OS X") ) {
				Native.register("/Library/Frameworks/TableauExtract.framework/TableauExtract");
			} else {
				throw e;
			}
		}

		ShutdownHook.register();
	}

	private native static int TabRowCreate(PointerByReference rowReturn, Pointer tableDef);

	private native static int TabRowClose(Pointer row);

	private native static int TabRowSetNull(Pointer row, int columnIndex);

	private native static int TabRowSetInteger(Pointer row, int columnIndex, int value);

	private native static int TabRowSetLongInteger(Pointer row, int columnIndex, long value);

	private native static int TabRowSetDouble(Pointer row, int columnIndex, double value);

	private native static int TabRowSetBoolean(Pointer row, int columnIndex, boolean value);

	private native static int TabRowSetString(Pointer row, int columnIndex, Pointer value);
	
	private native static int TabRowSetCharString(Pointer row, int columnIndex, String value);

	private native static int TabRowSetDate(Pointer row, int columnIndex, int year, int month, int day);

	private native static int TabRowSetDateTime(Pointer row, int columnIndex, int year, int month, int day, int hour, int min, int sec, int frac);
	
	private native static int TabRowSetDuration(Pointer row, int columnIndex, int isNegative, int days, int hours, int mins, int secs);

	private native static int TabRowSetSpatial(Pointer row, int columnIndex, String wkb);

	public Pointer getHandle() {
		return handle;
	}

	/**
	 * This wraps a handle that already exists. close() and finalize() release it with TabRowClose
	 * like any other non-null handle.
	 */
	protected Row(Pointer handle, Object parent) {
		this.handle = handle;
		this.parent = parent;
	}

	private Pointer handle;
	private Object parent;
}
