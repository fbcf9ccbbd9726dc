package com.calvodex.sdpod.v3api.interfaces;

/**
 * The host's transaction service: begin, commit and end one transaction.
 */
public interface TxnInterface {

	/**
	 * An open transaction, handed back to commitTxn and endTxn.
	 */
	public interface SDTransaction {
	}

	public SDTransaction beginTxn() throws Exception;

	public void commitTxn(SDTransaction transaction) throws Exception;

	/**
	 * Rolls back what was not committed and releases the transaction.
	 */
	public void endTxn(SDTransaction transaction);
}
