package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's transactions: one database connection with autocommit off, bound to the thread so
 * that every read and write of the request goes through it. A transaction begun while another is
 * open on the thread joins it: only the outer one commits and ends.
 */
public class TxnInterfaceImpl implements TxnInterface {

	private static final Logger LOGGER = Logger.getLogger(TxnInterfaceImpl.class.getName());

	private static class Transaction implements SDTransaction {
		private final Connection connection;
		private final boolean owner;

		Transaction(Connection connection, boolean owner) {
			this.connection = connection;
			this.owner = owner;
		}
	}

	@Override
	public SDTransaction beginTxn() throws Exception {
		RelationalAPI api = RelationalAPI.getInstance();
		if (api.isTransactionActive()) {
			return new Transaction(null, false);
		}
		Connection connection = api.getConnection();
		connection.setAutoCommit(false);
		api.setTransactionConnection(connection);
		return new Transaction(connection, true);
	}

	@Override
	public void commitTxn(SDTransaction transaction) throws Exception {
		Transaction txn = (Transaction) transaction;
		if (txn.owner) {
			txn.connection.commit();
		}
	}

	@Override
	public void endTxn(SDTransaction transaction) {
		Transaction txn = (Transaction) transaction;
		if (!txn.owner) {
			return;
		}
		try {
			txn.connection.rollback();
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, "Rollback failed", ex);
		} finally {
			RelationalAPI.getInstance().setTransactionConnection(null);
			try {
				txn.connection.close();
			} catch (SQLException ex) {
				LOGGER.log(Level.SEVERE, "Closing the transaction connection failed", ex);
			}
		}
	}
}
