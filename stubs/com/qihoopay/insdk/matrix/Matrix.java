// Stand-in for the platform SDK's Matrix, not the real one. invokeActivity starts
// ContainerActivity and answers by function_code: login (1) with a new authorization code,
// pay (2) unpaid unless setPaid(true), quit (9) with the setQuitWhich value. Before init or
// after destroy every answer is empty.
package com.qihoopay.insdk.matrix;

import android.content.Context;
import android.content.Intent;

import com.qihoopay.sdk.protocols.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
	private static boolean inited;
	private static boolean paid;
	private static int quitWhich;

	public static void setPaid(boolean p) {
		paid = p;
	}

	public static void setQuitWhich(int which) {
		quitWhich = which;
	}

	public static void init(Context context, boolean landscape, IDispatcherCallback callback) {
		inited = true;
		callback.onFinished("{\"error_code\":0}");
	}

	public static String getVersion(Context context) {
		return "1.0";
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		execute(context, intent, callback);
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		if (callback == null) {
			return;
		}
		String answer = "";
		if (inited) {
			switch (intent.getIntExtra("function_code", 0)) {
			case 1:
				answer = "{\"error_code\":0,\"data\":{\"code\":\""
						+ UUID.randomUUID().toString().replace("-", "") + "\"}}";
				break;
			case 2:
				answer = paid ? "{\"error_code\":0}" : "{\"error_code\":1,\"error_msg\":\"未支付\"}";
				break;
			case 9:
				answer = "{\"which\":" + quitWhich + "}";
				break;
			default:
				answer = "{\"error_code\":0}";
			}
		}
		callback.onFinished(answer);
	}

	public static void destroy(Context context) {
		inited = false;
	}
}
