// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: a failure to read or write the database.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
