/*
 * Result handed to login listeners; resultCode starts at -1 and strings empty, and ZenranexSDK
 * sets only resultCode and authorizationCode.
 */
package com.zenranex.sdk;

public class LoginResultBundle {
	public int resultCode;
	public String userId;
	public String userName;
	public String nickName;

	public String authorizationCode = "";

	public String session;
	public String accessToken;

	public LoginResultBundle() {
		resultCode = -1;
		userId = "";
		userName = "";
		nickName = "";

		session = "";
		accessToken = "";
		authorizationCode = "";
	}
}
