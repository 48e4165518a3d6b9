package com.zenranex.sdk;

/**
 * Result codes handed to the init and login listeners.
 */
public class ResultCode {
	public static final int LJ_INIT_SUCCESS = 0;
	public static final int LJ_LOGIN_SUCCESS = 1;
	public static final int LJ_LOGIN_FAIL = 2;
}
