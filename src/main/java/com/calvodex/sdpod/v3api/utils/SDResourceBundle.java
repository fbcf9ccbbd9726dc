package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/**
 * Localized texts, from the registered ApiInterface (the key itself when none is registered).
 */
public class SDResourceBundle {

	private SDResourceBundle() {
	}

	public static String getI18nMsg(String key) {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
		return api != null ? api.getI18nMsg(key) : key;
	}

	public static String getI18nMsg(String key, Object[] attributes) {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
		return api != null ? api.getI18nMsg(key, attributes) : key;
	}
}
