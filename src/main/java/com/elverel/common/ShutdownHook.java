/*
 * Installs at most one JVM shutdown thread, which calls ExtractAPI.cleanup and ignores its
 * TableauException.
 */
package com.elverel.common;

import com.elverel.TableauException;
import com.elverel.extract.ExtractAPI;

/**
 * Cleans up the extract API when the JVM exits, so that extracts left open are still written.
 *
 */
public class ShutdownHook {
	/**
	 * Adds the shutdown hook. Only the first call adds it; later calls do nothing.
	 */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		// The flag is set under the class lock before the hook is added, so concurrent callers add
		// only one hook.
		registered = true;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				ExtractAPI.cleanup();
			} catch (TableauException e) {
				// The API may already be cleaned up, or never initialized; there is nothing left to do.
			}
		}));
	}

	private static boolean registered;
}
