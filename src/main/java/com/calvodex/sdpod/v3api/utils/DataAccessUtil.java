package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/**
 * Data access of the API layer: reads DataObjects, writes their changes and deletes rows, in the
 * thread's transaction when one is open.
 */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private final Persistence persistence = new Persistence();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/** An empty DataObject to fill with new rows. */
	public DataObject constructDataObject() {
		return new DataObject();
	}

	/** The rows of one table meeting the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return persistence.get(tableName, criteria);
	}

	/** The rows of each table the query selects columns of (all its tables when it selects none). */
	public DataObject get(SelectQuery query) throws DataAccessException {
		return persistence.get(query);
	}

	/** Writes the new, changed and removed rows of the DataObject. */
	public DataObject add(DataObject dobj) throws DataAccessException {
		return persistence.add(dobj);
	}

	public DataObject update(DataObject dobj) throws DataAccessException {
		return persistence.update(dobj);
	}

	/** Deletes the rows of the criteria's table that meet it; returns how many. */
	public int delete(Criteria criteria) throws DataAccessException {
		return persistence.delete(criteria);
	}
}
