package com.elverel.extract;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.TableauException;
import com.elverel.common.Collation;
import com.elverel.common.Result;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;
import com.elverel.common.Type;

/**
 * The definition for a table to be stored in the data extract.
 *
 */
public class TableDefinition {
	/**
	 * Creates a new table definition.
	 * Close this object when done with it.
	 */
	public TableDefinition() throws TableauException {
		PointerByReference tableDefReturn = new PointerByReference();
		int rc = TabTableDefinitionCreate(tableDefReturn);
		// The handle is assigned only on success. A failed construction leaves no native
		// definition for close() or the finalizer to release.
		if (Result.enumForValue(rc) != Result.SUCCESS) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		this.handle = tableDefReturn.getValue();
	}

	/**
	 * Closes the given table definition.
	 */
	public void close() {
		// Nulling the handle makes close idempotent, so close() followed by finalization calls
		// TabTableDefinitionClose only once.
		if (handle != null) {
			TabTableDefinitionClose(handle);
			handle = null;
		}
	}

	/**
	 * Allow the garbage collector to clean this, if necessary.
	 */
	@Override
	protected void finalize() throws Throwable {
		// This releases the native definition if close() was never called. The same applies to
		// definitions returned by Table.getTableDefinition.
		close();
		super.finalize();
	}

	/**
	 * Gets the default collation for a string in this table definition
	 *
	 * @return - the default collation
	 */
	public Collation getDefaultCollation() throws TableauException {
		IntByReference intReturn = new IntByReference();
		int rc = TabTableDefinitionGetDefaultCollation(handle, intReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// The native int is mapped back to the Collation enum.
		return Collation.enumForValue(intReturn.getValue());
	}

	/**
	 * Sets the default collation for strings in this table definition
	 *
	 * @param collation - the new default collation
	 */
	public void setDefaultCollation(Collation collation) throws TableauException {
		// A null collation throws NullPointerException here, before the native call is made.
		int rc = TabTableDefinitionSetDefaultCollation(handle, collation.getValue());
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Adds a column to the table definition, with the default collation.
	 *
	 * @param name - The column name to be added.
	 * @param type - The type of the column to be added.
	 */
	public void addColumn(String name, Type type) throws TableauException {
		// The name goes through ToTableauString. getColumnName turns it back with
		// FromTableauString.
		int rc = TabTableDefinitionAddColumn(handle, StringUtils.ToTableauString(name), type.getValue());
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Adds a column to the table definition, with the given collation
	 *
	 * @param name - The column name to be added.
	 * @param type - The type of the column to be added.
	 * @param collation - The collation used for the new column
	 */
	public void addColumnWithCollation(String name, Type type, Collation collation) throws TableauException {
		// Both the type and the collation cross as their int values. Null for either throws before
		// the native call.
		int rc = TabTableDefinitionAddColumnWithCollation(handle, StringUtils.ToTableauString(name), type.getValue(), collation.getValue());
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Gets the number of columns in the table definition.
	 *
	 * @return The count of columns.
	 */
	public int getColumnCount() throws TableauException {
		IntByReference intReturn = new IntByReference();
		int rc = TabTableDefinitionGetColumnCount(handle, intReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// Valid column indexes for the getters below run from 0 to this count minus 1. For
		// example, a count of 3 gives indexes 0, 1 and 2.
		return intReturn.getValue();
	}

	/**
	 * Gets the name of a column.
	 *
	 * @param columnIndex - The (0-based) index of the column to return the name of.
	 * @return The column name.
	 */
	public String getColumnName(int columnIndex) throws TableauException {
		PointerByReference tpvReturn = new PointerByReference();
		int rc = TabTableDefinitionGetColumnName(handle, columnIndex, tpvReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// The returned pointer is converted back from the Tableau string form, which mirrors the
		// ToTableauString used when adding a column.
		return StringUtils.FromTableauString(tpvReturn.getValue());
	}

	/**
	 * Gets the type of a column.
	 *
	 * @param columnIndex - The (0-based) index of the column to return the type of.
	 * @return The type of the column.
	 */
	public Type getColumnType(int columnIndex) throws TableauException {
		IntByReference intReturn = new IntByReference();
		int rc = TabTableDefinitionGetColumnType(handle, columnIndex, intReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// The native int is mapped back to the Type enum, as getColumnCollation does for
		// Collation.
		return Type.enumForValue(intReturn.getValue());
	}

	/**
	 * Gets the collation of a column.
	 *
	 * @param columnIndex - The (0-based) index of the column to return the collation of.
	 * @return The collation of the column.
	 */
	public Collation getColumnCollation(int columnIndex) throws TableauException {
		IntByReference intReturn = new IntByReference();
		int rc = TabTableDefinitionGetColumnCollation(handle, columnIndex, intReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		return Collation.enumForValue(intReturn.getValue());
	}

	static {
		// This is the same encoding and library setup as the other classes, and it binds only this
		// class's natives.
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

	private native static int TabTableDefinitionCreate(PointerByReference handle);

	private native static int TabTableDefinitionClose(Pointer handle);

	private native static int TabTableDefinitionGetDefaultCollation(Pointer handle, IntByReference collation);

	private native static int TabTableDefinitionSetDefaultCollation(Pointer handle, int collation);

	private native static int TabTableDefinitionAddColumn(Pointer handle, Pointer columnName, int typeAsInt);

	private native static int TabTableDefinitionAddColumnWithCollation(Pointer handle, Pointer columnName, int typeAsInt, int collationAsInt);

	private native static int TabTableDefinitionGetColumnCount(Pointer handle, IntByReference tpiReturn);

	private native static int TabTableDefinitionGetColumnName(Pointer handle, int tpiColumnIndex, PointerByReference tpvReturn);

	private native static int TabTableDefinitionGetColumnType(Pointer handle, int tpiColumnIndex, IntByReference tpiIntReturn);

	private native static int TabTableDefinitionGetColumnCollation(Pointer handle, int tpiColumnIndex, IntByReference tpiIntReturn);

	public Pointer getHandle() {
		return handle;
	}

	/**
	 * This wraps an existing handle, such as one from Table.getTableDefinition. close() and
	 * finalize() still release it with TabTableDefinitionClose.
	 */
	protected TableDefinition(Pointer handle, Object parent) {
		this.handle = handle;
		this.parent = parent;
	}

	private Pointer handle;
	private Object parent;
}
