// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: the common type of queries.
package com.adventnet.ds.query;

public interface Query {
}
