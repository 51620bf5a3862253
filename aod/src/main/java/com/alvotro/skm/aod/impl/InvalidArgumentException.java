/*
 * Checked exception that carries only the message given by the caller.
 */
package com.alvotro.skm.aod.impl;

public class InvalidArgumentException extends Exception {

	public InvalidArgumentException(String message) {
		super(message);
	}
}
