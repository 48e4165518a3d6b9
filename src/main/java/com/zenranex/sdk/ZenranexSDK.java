/*
 * Binds the base adapter to the Matrix library: each operation puts a function_code and options
 * into a ContainerActivity intent, launches it through Matrix, and turns the JSON string the
 * callback gets into calls on the listeners the base class stores. init must run before the other
 * calls, since it sets context and initBD, which buyItem and the intents use. destroy replaces the
 * base exit dialog with the platform's quit screen, whose result mQuitCallback handles by polling
 * the task list before ending the process.
 */
package com.zenranex.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.qihoopay.sdk.protocols.IDispatcherCallback;

import java.util.List;

import org.json.JSONObject;

public class ZenranexSDK extends BaseZenranexSDK {
	/**
	 * Result of the quit screen: which=1 starts polling every 200 ms for the system chooser to
	 * show and close before exiting, which=2 exits at once, and other values do nothing.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		private boolean mHaveShowedChooser = false;
		// Number of polls that ended without an exit; reset on each which=1 result.
		private int mTestIfTopChooserCount = 0;
		private Handler mHandler = new Handler();
		private Runnable mTestIfTopChooser = new Runnable() {
			public void run() {
				if (canDoRealGameExit()) {
					doRealGameExit();
				} else {
					// Reposts itself on this Handler until the exit condition holds.
					mHandler.postDelayed(mTestIfTopChooser, 200);
				}
			}
		};

		// Exit once the system chooser has been shown and closed again, or
		// when it never appeared after a few polls.
		private boolean canDoRealGameExit() {
			String topActivityName = "";
			// Only the front task is read; its top activity belonging to the "android" package is
			// taken as the chooser being shown.
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am
					.getRunningTasks(1);
			if (tasks != null) {
				ActivityManager.RunningTaskInfo runTask = tasks.get(0);
				if (runTask != null) {
					ComponentName cn = runTask.topActivity;
					if (cn != null) {
						topActivityName = cn.getPackageName();
					}
				}
			}

			boolean isShowingChooser = "android".equals(topActivityName);
			if (isShowingChooser) {
				mHaveShowedChooser = true;
			}

			// Worked trace with no chooser: polls at 0, 200 and 400 ms raise the count to 3, and
			// the poll at 600 ms sees 3 > 2 and exits; once the chooser has been seen, the first
			// poll after it is gone exits.
			if (((mTestIfTopChooserCount > 2) && (!mHaveShowedChooser))
					|| ((mHaveShowedChooser) && (!isShowingChooser))) {
				return true;
			}
			mTestIfTopChooserCount += 1;
			return false;
		}

		private void doRealGameExit() {
			// The activity finishes first; the references are cleared and the process killed 200
			// ms later, and initBD is left as is.
			context.finish();

			mHandler.postDelayed(new Runnable() {
				public void run() {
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

					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 200L);
		}

		public void onFinished(String data) {
			try {
				// A missing "which" key gives -1 and does nothing; unparsable data is caught and
				// printed.
				switch (new JSONObject(data).optInt("which", -1)) {
				case 1:
					mHaveShowedChooser = false;
					this.mTestIfTopChooserCount = 0;
					mHandler.post(mTestIfTopChooser);
					break;
				case 2:
					doRealGameExit();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void buyItem(BuyBundle buyBD, BuyItemResultListener onBuyItemResult) {
		// A null bundle returns before super, so order and the stored listener keep their earlier
		// values.
		if (buyBD == null) {
			return;
		}

		super.buyItem(buyBD, onBuyItemResult);

		// Joins appId, gameId, serverId, mac and channelId with "|"; initBD must have been set by
		// init.
		String ext1 = initBD.appId + "|" + buyBD.gameId + "|" + buyBD.serverId
				+ "|" + buyBD.mac + "|" + initBD.channelId;

		Intent intent = new Intent(context, ContainerActivity.class);
		Bundle paras = new Bundle();
		paras.putBoolean("screen_orientation", false);
		paras.putString("access_token", buyBD.accessToken);
		paras.putString("qihoo_user_id", buyBD.platformUIN);
		// The price becomes a whole number of hundredths, truncated toward zero: 6.0 gives "600",
		// 1.999 gives "199".
		paras.putString("amount",
				String.valueOf((int) (buyBD.productPrice * 100.0D)));
		paras.putString("rate", String.valueOf(1));
		paras.putString("product_name", buyBD.productName);
		paras.putString("product_id", buyBD.productId);
		paras.putString("notify_uri", buyBD.payUrl);
		paras.putString("app_name", "我叫MT");
		paras.putString("app_user_name", buyBD.userName);
		paras.putString("app_user_id", buyBD.userId);
		paras.putString("app_ext_1", ext1);
		paras.putString("app_ext_2", "");
		// The order made by super.buyItem goes out as the app order id and comes back in the
		// listener call.
		paras.putString("app_order_id", order);

		Log.e("xc", "LJ------" + order);

		// Payment uses code 2, against 1 for login, 8 for BBS, 9 for quit and 20 after login.
		paras.putInt("function_code", 2);

		intent.putExtras(paras);
		Matrix.invokeActivity(context, intent, new IDispatcherCallback() {
			public void onFinished(String data) {
				try {
					// error_code 0 reports success and any other code failure; a missing key
					// throws JSONException, so no listener call happens. The order and productId
					// are read from the fields when the callback runs.
					if (new JSONObject(data).getInt("error_code") == 0) {
						if (ZenranexSDK.this.onBuyItemResult != null) {
							ZenranexSDK.this.onBuyItemResult.onBuyItemResult(true, order,
									ZenranexSDK.this.buyBD.productId);
						}
					} else {
						if (ZenranexSDK.this.onBuyItemResult != null) {
							ZenranexSDK.this.onBuyItemResult.onBuyItemResult(false, order,
									ZenranexSDK.this.buyBD.productId);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void destroy() {
		Bundle paras = new Bundle();
		paras.putBoolean("screen_orientation", false);
		paras.putInt("function_code", 9);

		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(paras);
		// Only the quit screen opens here; the process exits later through mQuitCallback.
		Matrix.invokeActivity(context, intent, mQuitCallback);
	}

	@Override
	public void enterBBS() {
		Bundle paras = new Bundle();
		paras.putBoolean("screen_orientation", false);
		paras.putInt("function_code", 8);

		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(paras);
		Matrix.invokeActivity(context, intent, null);
	}

	@Override
	public void init(InitBundle initBD, InitResultListener onInitResult) {
		super.init(initBD, onInitResult);

		// The callback reports LJ_INIT_SUCCESS whatever data it receives.
		Matrix.init(context, false, new IDispatcherCallback() {
			public void onFinished(String data) {
				if (ZenranexSDK.this.onInitResult != null) {
					ZenranexSDK.this.onInitResult
							.onInitResult(ResultCode.LJ_INIT_SUCCESS);
				}
			}
		});
	}

	@Override
	public void login(LoginResultListener onLoginResult) {
		super.login(onLoginResult);

		Intent intent = new Intent(context, ContainerActivity.class);
		// Extras go straight onto the intent here; the "code" response type matches the success
		// path reading data.code.
		intent.putExtra("screen_orientation", false);
		intent.putExtra("login_bg_transparent", true);
		intent.putExtra("response_type", "code");
		intent.putExtra("insdk_version", Matrix.getVersion(context));
		intent.putExtra("function_code", 1);

		Matrix.invokeActivity(context, intent, new IDispatcherCallback() {
			public void onFinished(String data) {
				LoginResultBundle loginBd = new LoginResultBundle();
				// Null or empty data is reported as a failed login with no parsing.
				if ((data == null) || (data.length() == 0)) {
					loginBd.resultCode = ResultCode.LJ_LOGIN_FAIL;

					if (ZenranexSDK.this.onLoginResult != null) {
						ZenranexSDK.this.onLoginResult.onLoginResult(loginBd);
					}

					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(data);

					int errorCode = jsonObject.optInt("error_code");

					if (errorCode == 0) {
						// On success, code 20 is run through Matrix.execute with an empty callback
						// before the listener is told; its result is ignored.
						Bundle paras = new Bundle();
						paras.putBoolean("screen_orientation", false);
						paras.putInt("function_code", 20);

						Intent intent = new Intent(context,
								ContainerActivity.class);
						intent.putExtras(paras);
						Matrix.execute(context, intent,
								new IDispatcherCallback() {
									public void onFinished(String data) {
									}
								});

						// Without a "data" object the next call throws, the empty catch swallows
						// it and the listener is not called.
						JSONObject jDataObject = jsonObject
								.optJSONObject("data");
						String authorizationCode = jDataObject
								.optString("code");

						loginBd.resultCode = ResultCode.LJ_LOGIN_SUCCESS;
						loginBd.authorizationCode = authorizationCode;

						if (ZenranexSDK.this.onLoginResult != null) {
							ZenranexSDK.this.onLoginResult.onLoginResult(loginBd);
						}
					} else {
						loginBd.resultCode = ResultCode.LJ_LOGIN_FAIL;

						if (ZenranexSDK.this.onLoginResult != null) {
							ZenranexSDK.this.onLoginResult.onLoginResult(loginBd);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Releases Matrix with the activity stored by init.
		Matrix.destroy(context);
	}
}
