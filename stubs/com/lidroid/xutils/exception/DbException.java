/*
 * Stand-in for the xUtils library's DbException (xUtils is not on Maven Central): only what this
 * project calls, written from its callers.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	public DbException(Throwable cause) {
		super(cause);
	}
}
