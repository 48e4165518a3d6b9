// Stand-in for the analytics SDK, not the real one: it records each report as
// "launchAppcpa:<appId>" or "customizedTrackPoint:<appId>".
package com.tendcloud.appcpa;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TalkingDataAppCpa {
	private static final List<String> calls = new ArrayList<String>();

	public static List<String> getCalls() {
		return calls;
	}

	public static void launchAppcpa(Context context, String appId) {
		calls.add("launchAppcpa:" + appId);
	}

	public static void customizedTrackPoint(Context context, String appId) {
		calls.add("customizedTrackPoint:" + appId);
	}
}
