/*
 * Base adapter that keeps the game activity, the init and buy bundles and the result listeners,
 * which subclasses fill in and call back. init must run first: it takes the activity from the
 * InitBundle and decrypts an asset config into gameData, and later calls such as buyItem,
 * shareWeibo, showExitDialog and the APPCPA methods use that stored activity. buyItem only records
 * its bundle and listener and makes a fresh order id, and most lifecycle and platform hooks here
 * do nothing. destroy shows a confirm dialog whose OK button finishes the activity, drops the
 * stored references and kills the process.
 */
package com.zenranex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

public class BaseZenranexSDK {
	protected Activity context;
	protected BuyItemResultListener onBuyItemResult;
	protected LoginResultListener onLoginResult;
	protected InitResultListener onInitResult;
	protected SwitchAccountListener onSwitchAccountResult;
	protected JSONObject gameData;
	/**
	 * Positive-button handler for the exit dialog; it finishes the activity while context is still
	 * set, then clears the shared fields and ends the process.
	 */
	private DialogInterface.OnClickListener exitListener;
	protected String order;

	protected BuyBundle buyBD;
	protected InitBundle initBD;

	public BaseZenranexSDK() {
		onLoginResult = null;
		onBuyItemResult = null;
		onInitResult = null;
		onSwitchAccountResult = null;
		gameData = null;
		exitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.finish();

				if (initBD != null) {
					initBD = null;
				}

				if (buyBD != null) {
					buyBD = null;
				}

				if (onInitResult != null) {
					onInitResult = null;
				}

				if (onLoginResult != null) {
					onLoginResult = null;
				}

				if (onBuyItemResult != null) {
					onBuyItemResult = null;
				}

				if (onSwitchAccountResult != null) {
					onSwitchAccountResult = null;
				}

				context = null;

				// Ends the app's own process right after finishing, so nothing keeps running after
				// the user confirms.
				android.os.Process.killProcess(android.os.Process.myPid());

			}
		};
		order = null;
		buyBD = null;
		initBD = null;
	}

	/**
	 * Subclasses call this first and then read order, which is new on every call.
	 */
	public void buyItem(BuyBundle buyBD, BuyItemResultListener onBuyItemResult) {
		this.onBuyItemResult = onBuyItemResult;
		this.buyBD = buyBD;
		order = UUID.randomUUID().toString();
		// Dropping the four hyphens turns the 36-character UUID into 32 hex characters.
		order = order.replace("-", "");
	}

	public void destroy() {
		showExitDialog(exitListener);
	}

	public void enterBBS() {
		return;
	}

	public void enterPlatform() {
		return;
	}

	/**
	 * A null bundle returns early and leaves context, the listeners and gameData unset.
	 */
	public void init(InitBundle initBD, InitResultListener onInitResult) {
		if (initBD == null) {
			return;
		}

		context = initBD.context;
		this.onInitResult = onInitResult;
		this.initBD = initBD;

		try {
			DesEncrypt desEncrypt = new DesEncrypt();
			// The whole asset is read into one buffer, decrypted with DesEncrypt and parsed as
			// GB2312 text; a missing asset, a failed decrypt or bad JSON is only printed, and
			// gameData stays null.
			InputStream is = context.getAssets().open("gamedata.cfg");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			gameData = new JSONObject(new String(desEncrypt.getDesCode(buffer),
					"GB2312"));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Reports the launch at most once per install: once the "reg" flag is stored in the private
	 * "zenranexAPPCPA" preferences, later calls return early; init must have set context.
	 */
	public void launchAPPCPA() {
		try {
			SharedPreferences pref = context.getSharedPreferences(
					"zenranexAPPCPA", Context.MODE_PRIVATE);
			if (pref == null) {
				return;
			}

			String reported = pref.getString("reg", null);
			if (reported != null) {
				return;
			}

			TalkingDataAppCpa.launchAppcpa(context,
					"YOUR_TALKINGDATA_APP_ID");

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("reg", "1");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void login(LoginResultListener onLoginResult) {
		this.onLoginResult = onLoginResult;
	}

	public void onDestroy() {
		return;
	}

	public void onPause() {
		return;
	}

	public void onResume() {
		return;
	}

	public void onStart() {
		return;
	}

	public void onStop() {
		return;
	}

	public void reLogin(LoginResultListener onLoginResult) {
		this.onLoginResult = onLoginResult;
	}

	public void sendStaticsToSdk(Bundle bundle){
		return;
	}

	public void setOnSwitchAccountListener(
			SwitchAccountListener onSwitchAccountResult) {
		this.onSwitchAccountResult = onSwitchAccountResult;
	}

	/**
	 * Passes the activity stored by init to WeiboHandler together with the share content.
	 */
	public void shareWeibo(String contentText, int imgId, String imgPath) {
		WeiboHandler.getInstance(contentText, imgId, imgPath, context).post();
	}

	/**
	 * With a null listener no OK button is added, so the dialog can only be dismissed with Cancel,
	 * whose handler does nothing else.
	 */
	protected void showExitDialog(DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.q_title);
		builder.setMessage(R.string.q_msg);
		if (listener != null) {
			builder.setPositiveButton(R.string.ok, listener);
		}
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		Dialog dialog = builder.create();
		// Neither the back key nor a tap outside can close the dialog; only a button can.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Same once-only pattern as launchAPPCPA, but under the "pay" key and sending a custom track
	 * point; the two flags are independent.
	 */
	public void trackAPPCPA() {
		try {
			SharedPreferences pref = context.getSharedPreferences(
					"zenranexAPPCPA", Context.MODE_PRIVATE);
			if (pref == null) {
				return;
			}

			String reported = pref.getString("pay", null);
			if (reported != null) {
				return;
			}

			TalkingDataAppCpa.customizedTrackPoint(context,
					"YOUR_TALKINGDATA_APP_ID");

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pay", "1");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
