// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a query that cannot be turned into SQL (unknown table or column, bad comparator).
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

	public QueryConstructionException(String message) {
		super(message);
	}
}
