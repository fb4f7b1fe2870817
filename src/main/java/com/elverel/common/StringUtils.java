/*
 * Converts between Java strings and native null-terminated UTF-16 buffers, and binds
 * TabGetLastErrorMessage when the class loads. On loading, the static block first sets a default
 * JNA encoding if none is set. It then registers the library by name, falls back to the framework
 * path on Mac OS X, and rethrows the link error on other systems. The two conversions undo each
 * other for strings with no 0 char; FromTableauString stops at the first 0.
 */
package com.elverel.common;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * Conversions between Java strings and the native library's string form, null-terminated UTF-16
 * code units, and the library's last error message.
 *
 */
public class StringUtils {
	/**
	 * Converts a string to the native form. The units are written as shorts: JNA's chars are
	 * wchar_t, four bytes wide on some systems.
	 *
	 * @param str - The string to convert.
	 * @return - Native memory holding the string's UTF-16 code units and a terminating 0. The
	 *           memory is freed once the returned pointer is no longer reachable.
	 */
	public static Pointer ToTableauString(String str) {
		// Each char takes two bytes, plus two for the terminator, so "Zoë" needs 8 bytes.
		Memory memory = new Memory((str.length() + 1) * 2L);
		for (int i = 0; i < str.length(); i++) {
			// Chars are copied unit by unit, so each surrogate half is written as is and nothing
			// is re-encoded.
			memory.setShort(i * 2L, (short) str.charAt(i));
		}
		memory.setShort(str.length() * 2L, (short) 0);
		return memory;
	}

	/**
	 * Converts a string in the native form back to a Java string.
	 *
	 * @param ptr - The null-terminated UTF-16 code units.
	 * @return - The string.
	 */
	public static String FromTableauString(Pointer ptr) {
		StringBuilder str = new StringBuilder();
		for (long offset = 0; ptr.getShort(offset) != 0; offset += 2) {
			str.append((char) ptr.getShort(offset));
		}
		return str.toString();
	}

	static {
		// A jna.encoding that the user has already set is kept.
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
	}

	/**
	 * @return - The message of the last failed native call.
	 */
	public native static WString TabGetLastErrorMessage();
}
