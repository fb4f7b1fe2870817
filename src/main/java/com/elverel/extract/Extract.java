package com.elverel.extract;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.TableauException;
import com.elverel.common.Result;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;

/**
 * A data extract, which consists of a set of 0 or more tables.
 *
 */
public class Extract implements AutoCloseable {
	/**
	 * Creates a data storage area.
	 * Close this object when done with it.
	 *
	 * @param dbFile - The name of the extract to be created.
	 */
	public Extract(String dbFile) throws TableauException {
		// The native call writes the new extract handle into this holder. The handle is read only
		// after the status code shows success.
		PointerByReference extractReturn = new PointerByReference();
		int rc = TabExtractCreate(extractReturn, StringUtils.ToTableauString(dbFile));
		if(Result.enumForValue(rc) != Result.SUCCESS) {
			// The message is fetched straight after the failing call so it describes this failure.
			// No handle is stored, so a failed construction leaves nothing to close.
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		this.handle = extractReturn.getValue();
	}

	/**
	 * Closes a tableau extract.
	 * This will free the underlying resources associated with the extract.
	 * After being called, the extract cannot be used.
	 */
	@Override
	public void close() {
		// Nulling the handle makes close idempotent. A later close() or the finalizer then skips
		// TabExtractClose rather than calling it on the same handle twice.
		if (handle != null) {
			TabExtractClose(handle);
			handle = null;
		}
	}

	/**
	 * Allow the garbage collector to clean this, if necessary.
	 */
	@Override
	protected void finalize() throws Throwable {
		// This is a fallback for callers that never call close(). After an explicit close() the
		// handle is null and this does nothing.
		close();
		super.finalize();
	}

	/**
	 * Adds a table.
	 *
	 * @param name - The name of the table to be added.
	 * @param tableDefinition - The definition of the table.
	 * @return - The opened table.
	 */
	public Table addTable(String name, TableDefinition tableDefinition) throws TableauException{
		PointerByReference tableReturn = new PointerByReference();
		int rc = TabExtractAddTable(handle, StringUtils.ToTableauString(name), tableDefinition.getHandle(), tableReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// The Table keeps this extract as its parent. While the Table is reachable, the extract
		// stays reachable too, so its finalizer cannot close the extract out from under the table.
		return new Table(tableReturn.getValue(), this);
	}

	/**
	 * Opens a table.
	 *
	 * @param name - The name of the table to open.
	 * @return - The table.
	 */
	public Table openTable(String name) throws TableauException {
		PointerByReference tableReturn = new PointerByReference();
		int rc = TabExtractOpenTable(handle, StringUtils.ToTableauString(name), tableReturn);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		return new Table(tableReturn.getValue(), this);
	}

	/**
	 * Checks for a table.
	 *
	 * @param name - The name of the table to check for.
	 * @return - True if the table exists.
	 */
	public boolean hasTable(String name) throws TableauException {
		IntByReference hasTable = new IntByReference();
		int rc = TabExtractHasTable(handle, StringUtils.ToTableauString(name), hasTable);
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
		// The native call reports the answer as an int flag. Any nonzero value counts as true.
		return hasTable.getValue() != 0;
	}

	static {
		// A value the caller has already set is kept. JNA uses this property when it converts Java
		// Strings passed directly to native calls, as setCharString and setSpatial in Row do.
		if (System.getProperty("jna.encoding") == null) {
			System.setProperty("jna.encoding", "UTF8");
		}

		try {
			// This binds the native methods declared in this class. Each class in the package
			// registers its own natives the same way.
			Native.register("TableauExtract");
		} catch (UnsatisfiedLinkError e) {
			if ( System.getProperty("os.name").equals("Mac OS X") ) {
				// On macOS the library may be installed only as a framework, so a failed
				// search-path lookup retries with the framework's absolute path.
				Native.register("/Library/Frameworks/TableauExtract.framework/TableauExtract");
			} else {
				// On other systems the link error is rethrown, so this class fails to initialize.
				throw e;
			}
		}

		ShutdownHook.register();
	}

	private native static int TabExtractCreate(PointerByReference extractReturn, Pointer connectString);

	private native static int TabExtractClose(Pointer extract);

	private native static int TabExtractAddTable(Pointer extract, Pointer name, Pointer tableDefinition, PointerByReference table);

	private native static int TabExtractOpenTable(Pointer extract, Pointer name, PointerByReference table);

	private native static int TabExtractHasTable(Pointer extract, Pointer name, IntByReference hasTable);

	public Pointer getHandle() {
		return handle;
	}

	/**
	 * This wraps a handle that already exists. close() and finalize() still release it like any
	 * other non-null handle.
	 */
	protected Extract(Pointer handle, Object parent) {
		this.handle = handle;
		this.parent = parent;
	}

	private Pointer handle;
	private Object parent;
}
