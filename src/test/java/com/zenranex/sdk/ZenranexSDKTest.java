/*
 * Tests ZenranexSDK under Robolectric with a real Activity as its context. setUp initializes the
 * SDK and sends every callback value into the shared list got, so the init result comes first and
 * each test reads its own results from index 1 on. The tests drive the SDK through the static
 * Matrix and TalkingDataAppCpa classes and check the Intents the Activity was asked to start.
 * Tests that change a static Matrix setting reset it in finally, so the tests that follow start
 * from the defaults.
 */
package com.zenranex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ZenranexSDKTest {
	private Activity act;
	private ZenranexSDK sdk;
	/**
	 * JUnit 4 makes a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<Object> got = new ArrayList<Object>();

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = new ZenranexSDK();
		InitBundle ib = new InitBundle();
		ib.context = act;
		ib.appId = "a";
		ib.channelId = "c";
		// The init listener appends its result code here, so the test for init expects a list of
		// exactly that one code.
		sdk.init(ib, code -> got.add(code));
	}

	@Test
	public void initReadsGameData() throws Exception {
		// gameData must already be filled when init returns, because nothing runs the looper
		// before this read.
		assertEquals("示例游戏", sdk.gameData.getString("gameName"));
		assertEquals(List.of(ResultCode.LJ_INIT_SUCCESS), got);
	}

	@Test
	public void loginGetsCodeAndFailsOnEmptyAnswer() {
		// Joins result code and authorization code into one string, so a single assertion checks
		// both.
		LoginResultListener l = b -> got.add(b.resultCode + ":" + b.authorizationCode);
		sdk.login(l);
		// getNextStartedActivity removes the Intent it returns, so later reads only see starts
		// made after this one.
		assertEquals(ContainerActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// Matrix builds the code from a random UUID with its dashes removed, which gives 32
		// lowercase hex digits.
		assertTrue(((String) got.get(1)).matches(ResultCode.LJ_LOGIN_SUCCESS + ":[0-9a-f]{32}"));
		sdk.onDestroy(); // the platform answers nothing once destroyed
		sdk.login(l);
		// The expected string ends at the colon, so a failed login carries an empty
		// authorizationCode, not null, which would print as "null".
		assertEquals(ResultCode.LJ_LOGIN_FAIL + ":", got.get(2));
	}

	@Test
	public void buyItemReportsPaidOnlyWhenPaid() {
		BuyBundle bb = new BuyBundle();
		bb.gameId = "g";
		bb.serverId = "s";
		bb.mac = "m";
		bb.productPrice = 12.5;
		bb.productId = "p1";
		BuyItemResultListener l = (ok, order, pid) -> got.add(ok + ":" + order + ":" + pid);
		sdk.buyItem(bb, l);
		Intent i = shadowOf(act).getNextStartedActivity();
		// The extra joins appId, gameId, serverId, mac and channelId with '|' in that order: "a",
		// "g", "s", "m", "c" give "a|g|s|m|c".
		assertEquals("a|g|s|m|c", i.getStringExtra("app_ext_1"));
		// The price is sent as whole cents in text: 12.5 times 100 gives "1250".
		assertEquals("1250", i.getStringExtra("amount"));
		String order = i.getStringExtra("app_order_id");
		assertTrue(order.matches("[0-9a-f]{32}"));
		// While Matrix is unpaid, the listener gets false together with the order id it sent and
		// the product id.
		assertEquals("false:" + order + ":p1", got.get(1));
		// paid is static in Matrix, and finally puts it back to false so later tests see an unpaid
		// answer.
		Matrix.setPaid(true);
		try {
			sdk.buyItem(bb, l);
		} finally {
			Matrix.setPaid(false);
		}
		assertTrue(((String) got.get(2)).startsWith("true:"));
		assertNotEquals(got.get(1), got.get(2));
	}

	@Test
	public void launchAPPCPAReportsOncePerInstall() {
		// The call list is static and lives across tests, so it is cleared before counting.
		TalkingDataAppCpa.getCalls().clear();
		sdk.launchAPPCPA();
		sdk.launchAPPCPA();
		sdk.trackAPPCPA();
		sdk.trackAPPCPA();
		// Each method was called twice, but only one report of each kind may appear, in
		// launch-then-track order.
		assertEquals(List.of("launchAppcpa:YOUR_TALKINGDATA_APP_ID",
				"customizedTrackPoint:YOUR_TALKINGDATA_APP_ID"), TalkingDataAppCpa.getCalls());
	}

	@Test
	public void enterBBSAndShareWeiboStartTheirScreens() {
		sdk.enterBBS();
		Intent bbs = shadowOf(act).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), bbs.getComponent().getClassName());
		// Opening the forum starts ContainerActivity with function_code 8.
		assertEquals(8, bbs.getIntExtra("function_code", 0));

		sdk.shareWeibo("好游戏", 0, "/sdcard/shot.png");
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("好游戏", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// With a null path, the share is plain text and carries no stream extra.
		sdk.shareWeibo("好游戏", 0, null);
		share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void quitWhich1WaitsUntilTheChooserHasLeftTheTop() {
		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo chooser = new ActivityManager.RunningTaskInfo();
		// A task whose top activity is the system chooser makes the chooser look as if it is still
		// in front.
		chooser.topActivity = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(am).setTasks(List.of(chooser));
		Matrix.setQuitWhich(1);
		try {
			sdk.destroy();
		} finally {
			Matrix.setQuitWhich(0);
		}
		// idleFor moves the looper clock on 2 seconds and runs the delayed work that falls due,
		// yet the game must not finish while the chooser is on top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(act.isFinishing());
		ActivityManager.RunningTaskInfo game = new ActivityManager.RunningTaskInfo();
		game.topActivity = act.getComponentName();
		// Once the game's own activity is on top, a check within the next 200 ms of looper time
		// must finish it.
		shadowOf(am).setTasks(List.of(game));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(act.isFinishing());
	}

	@Test
	public void quitWhich2FinishesActivity() {
		Matrix.setQuitWhich(2);
		try {
			sdk.destroy();
		} finally {
			Matrix.setQuitWhich(0);
		}
		// No looper time has passed here, so the answer which=2 finishes the activity inside
		// destroy itself.
		assertTrue(act.isFinishing());
		// Clearing the context and killing the process happen only after delayed work runs;
		// ShadowProcess records the kill instead of ending the JVM.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(sdk.context);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
