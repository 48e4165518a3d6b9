package com.zenranex.sdk;

public interface LoginResultListener {
	void onLoginResult(LoginResultBundle bundle);
}
