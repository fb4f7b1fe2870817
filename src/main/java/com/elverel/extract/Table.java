package com.elverel.extract;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.TableauException;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;

/**
 * A table in a tableau data extract.
 *
 */
public class Table {
	/**
	 * Inserts the given row into the table.
	 *
	 * @param row - The row to be inserted.
	 */
	public void insert(Row row) throws TableauException {
		// If the row has been closed, row.getHandle() returns null, and that null is what gets
		// passed here.
		int rc = TabTableInsert(this.handle, row.getHandle());
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Gets the table definition for a given table.
	 *
	 * @return - The tableDefinition for the input table.
	 */
	public TableDefinition getTableDefinition() throws TableauException {
		PointerByReference tableDefReturn = new PointerByReference();
		int rc = TabTableGetTableDefinition(handle, tableDefReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// This wraps the returned handle in a TableDefinition. Closing that object, or letting it
		// be collected, releases this handle through TabTableDefinitionClose. Passing this as
		// parent keeps the table reachable while the definition is.
		return new TableDefinition(tableDefReturn.getValue(), this);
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

	private native static int TabTableInsert(Pointer table, Pointer row);

	private native static int TabTableGetTableDefinition(Pointer table, PointerByReference tableDefinition);

	public Pointer getHandle() {
		return handle;
	}

	/**
	 * Table has no close or finalize. The parent, usually the owning Extract, stays reachable for
	 * as long as this table is.
	 */
	protected Table(Pointer handle, Object parent) {
		this.handle = handle;
		this.parent = parent;
	}

	private Pointer handle;
	private Object parent;
}
