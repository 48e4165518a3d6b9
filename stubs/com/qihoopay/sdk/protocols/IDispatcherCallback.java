// Stand-in for the platform SDK's callback interface, not the real one.
package com.qihoopay.sdk.protocols;

public interface IDispatcherCallback {
	void onFinished(String data);
}
