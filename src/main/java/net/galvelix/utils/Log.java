/*
 * Writes error lines to standard error with a fixed prefix.
 */
package net.galvelix.utils;

public class Log {
	public static void err(String msg) {
		System.err.println("[galvelix] " + msg);
	}
}
