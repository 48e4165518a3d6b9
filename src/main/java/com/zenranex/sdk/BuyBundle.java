package com.zenranex.sdk;

/**
 * Purchase passed to buyItem. The string fields default to "" and the price to 0.
 */
public class BuyBundle {
	public String gameId;
	public String serverId;
	public String mac;
	public String accessToken;
	public String platformUIN;
	public double productPrice;
	public String productName;
	public String productId;
	public String payUrl;
	public String userName;
	public String userId;
	public BuyBundle(){
		gameId = "";
		serverId = "";
		mac = "";
		accessToken = "";
		platformUIN = "";
		productPrice = 0;
		productName = "";
		productId = "";
		payUrl = "";
		userName = "";
		userId = "";
	}
}
