package com.zenranex.sdk;

public interface BuyItemResultListener {
	void onBuyItemResult(boolean success, String order, String productId);
}
