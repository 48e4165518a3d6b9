package com.zenranex.sdk;

public interface InitResultListener {
	void onInitResult(int resultCode);
}
