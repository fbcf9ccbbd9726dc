package com.calvodex.sdpod.v3api.interfaces;

/**
 * Holds the host program's ApiInterface and TxnInterface implementations; the start registers
 * them. getApiInterfaceImpl() returns null until one is registered.
 */
public class ApiInterfaceUtil {

	private static ApiInterface apiInterfaceImpl = null;
	private static TxnInterface txnInterfaceImpl = null;

	public static void register(ApiInterface apiInterface, TxnInterface txnInterface) {
		apiInterfaceImpl = apiInterface;
		txnInterfaceImpl = txnInterface;
	}

	public static ApiInterface getApiInterfaceImpl() {
		return apiInterfaceImpl;
	}

	public static TxnInterface getTxnInterfaceImpl() {
		return txnInterfaceImpl;
	}
}
