package com.calvodex.sdpod.v3api.utils.account;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Hooks for an account component. This program has none, so neither call changes anything.
 */
public class AccountAPIUtil {

	private static final AccountAPIUtil INSTANCE = new AccountAPIUtil();

	private AccountAPIUtil() {
	}

	public static AccountAPIUtil getInstance() {
		return INSTANCE;
	}

	public void handleDiffForAccountComponent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// no account component: no account change to handle
	}

	public void setThreadLocalAndRemoveAccountFromBean(APIRequest request, EntityBeanObject bean, Object account) throws Exception {
		// no account component: the bean holds no account to remove
	}
}
