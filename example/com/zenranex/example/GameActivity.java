package com.zenranex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenranex.sdk.BuyBundle;
import com.zenranex.sdk.BuyItemResultListener;
import com.zenranex.sdk.InitBundle;
import com.zenranex.sdk.InitResultListener;
import com.zenranex.sdk.LoginResultBundle;
import com.zenranex.sdk.LoginResultListener;
import com.zenranex.sdk.ZenranexSDK;

/**
 * Example game screen: runs each ZenranexSDK call once and prints, and shows, what the listeners
 * receive.
 */
public class GameActivity extends Activity {
	private ZenranexSDK sdk = new ZenranexSDK();
	private TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("示例游戏");
		log = new TextView(this);
		log.setTextSize(18);
		setContentView(log);

		InitBundle initBD = new InitBundle();
		initBD.appId = "1001";
		initBD.channelId = "360";
		initBD.context = this;
		sdk.init(initBD, new InitResultListener() {
			public void onInitResult(int resultCode) {
				show("init: " + resultCode);
			}
		});

		sdk.login(new LoginResultListener() {
			public void onLoginResult(LoginResultBundle bundle) {
				show("login: " + bundle.resultCode + " code=" + bundle.authorizationCode);
			}
		});

		BuyBundle buyBD = new BuyBundle();
		buyBD.gameId = "1001";
		buyBD.serverId = "1";
		buyBD.productId = "gem60";
		buyBD.productName = "60钻石";
		buyBD.productPrice = 6.0;
		buyBD.userName = "玩家一";
		buyBD.userId = "u1";
		sdk.buyItem(buyBD, new BuyItemResultListener() {
			public void onBuyItemResult(boolean success, String order, String productId) {
				show("buyItem: " + success + " order=" + order + " product=" + productId);
			}
		});

		sdk.enterBBS();
		show("enterBBS");
		sdk.shareWeibo("我在玩示例游戏", 0, null);
		show("shareWeibo");
		sdk.launchAPPCPA();
		sdk.trackAPPCPA();
		show("launchAPPCPA, trackAPPCPA");
		show("destroy");
		sdk.destroy();
	}

	@Override
	protected void onDestroy() {
		sdk.onDestroy();
		super.onDestroy();
	}

	private void show(String line) {
		System.out.println(line);
		log.append(line + "\n");
	}
}
