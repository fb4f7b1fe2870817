/*
 * Bridges Java to the native extract library's process-wide setup and teardown: initialize and
 * cleanup each call one native function and turn any non-zero return code into a TableauException
 * carrying the library's last error message. Loading the class binds those native methods through
 * JNA and registers the shared shutdown hook, so the first call triggers all of it.
 */
package com.elverel.extract;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.elverel.TableauException;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;

/**
 * Initialization and cleanup of the extract API.
 *
 */
public class ExtractAPI {
	/**
	 * Initializes the extract API.
	 * When the extract API is no longer needed, call cleanup.
	 */
	public static void initialize() throws TableauException {
		int rc = TabExtractAPIInitialize();
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	/**
	 * Cleans up the extract API.
	 */
	public static void cleanup() throws TableauException {
		int rc = TabExtractAPICleanup();
		if (rc != 0) {
			throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
		}
	}

	static {
		// Keeps any encoding the caller already set and falls back to UTF8 only when none is
		// given.
		if (System.getProperty("jna.encoding") == null) {
			System.setProperty("jna.encoding", "UTF8");
		}

		try {
			Native.register("TableauExtract");
		} catch (UnsatisfiedLinkError e) {
			// Only on macOS is the framework's fixed install path tried; elsewhere the link error
			// is rethrown and class loading fails.
			if ( System.getProperty("os.name").equals("Mac OS X") ) {
				Native.register("/Library/Frameworks/TableauExtract.framework/TableauExtract");
			} else {
				throw e;
			}
		}

		ShutdownHook.register();
	}

	private native static int TabExtractAPIInitialize();

	private native static int TabExtractAPICleanup();

	public Pointer getHandle() {
		return handle;
	}

	protected ExtractAPI(Pointer handle, Object parent) {
		this.handle = handle;
		this.parent = parent;
	}

	private Pointer handle;
	private Object parent;
}
