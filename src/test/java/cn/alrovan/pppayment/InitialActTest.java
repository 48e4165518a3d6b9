/*
 * Robolectric tests for the startup activity, each run against a local stub payment server that
 * knows order PP001. They drive the flow through its dialogs: a known order opens the card form,
 * and an update offer can be declined or fail and then continue. Errors or a recreated page end
 * the activity with result -2. Result intents delivered later set result 1 or -2.
 */
package cn.alrovan.pppayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.alrovan.pppayment.global.Tools;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.payment.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class InitialActTest {
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test on a fixed port, stopped in tearDown so the next test can bind
        // the port again.
        server = new PaymentServer(PaymentServer.PORT);
        server.start();
        server.addOrder("PP001", "钻石100颗", "6.00");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Checks the condition, fails if 10 s have passed, idles the main looper so posted work
        // runs, then sleeps 20 ms before the next round.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<InitialAct> start(String order) {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(InitialAct.class,
                new Intent(RuntimeEnvironment.getApplication(), InitialAct.class)
                        .putExtra("zsht_bundle_orders", order)
                        .putExtra("zsht_bundle_phone", "13812345678")).setup();
    }

    private String errorShown(InitialAct act) throws Exception {
        // Used for any alertDialog, not only errors, and returns its message as soon as it is
        // showing.
        waitFor(() -> act.alertDialog.isShowing());
        return shadowOf(act.alertDialog).getMessage().toString();
    }

    @Test
    public void knownOrderEndsOnCardFormWithTheOrder() throws Exception {
        InitialAct act = start("PP001").get();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(UserMessageAct.class.getName(), next.getComponent().getClassName());
        // Startup stores a serial from the server in shared preferences.
        assertEquals("PPSN000001", act.getSharedPreferences("app_plugin_PluginSetting", 0).getString("PluginSn", ""));
        UserMessageAct form = Robolectric.buildActivity(UserMessageAct.class, next).setup().get();
        TextView info = form.findViewById(Tools.getResId(form, "zsht_tv_pay_orderInfo", 1));
        TextView amount = form.findViewById(Tools.getResId(form, "zsht_tv_pay_orderAmt", 1));
        assertEquals("钻石100颗", info.getText().toString());
        assertTrue(amount.getText().toString().contains("6.00"));
    }

    private static String cardFormStarted(InitialAct act) throws Exception {
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void updateOfferIsDeclinedOrEndsInCantInstallThenGoesOn() throws Exception {
        // Offers an update whose bytes are not an installable package, so accepting it has to
        // fail.
        server.setUpdate(2, "not a package".getBytes());
        InitialAct declined = start("PP001").get();
        assertEquals("发现新版本1.1，是否更新？", errorShown(declined));
        declined.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(UserMessageAct.class.getName(), cardFormStarted(declined));

        InitialAct updated = start("PP001").get();
        errorShown(updated);
        updated.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The offer dialog may still be showing, so the wait also checks the title to be sure the
        // failure dialog has replaced it.
        waitFor(() -> updated.alertDialog.isShowing()
                && "无法安装新版本".equals(shadowOf(updated.alertDialog).getTitle().toString()));
        assertEquals("新版本下载失败，您将使用1.0版本继续支付！", errorShown(updated));
        updated.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(UserMessageAct.class.getName(), cardFormStarted(updated));
    }

    @Test
    public void rejectedOrderShowsResultInfoAndEndsWithFailure() throws Exception {
        InitialAct act = start("PP404").get();
        assertEquals("订单不存在", errorShown(act));
        act.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(-2, shadowOf(act).getResultCode());
    }

    @Test
    public void recreatedPageAsksToPayAgainAndEndsWithFailure() throws Exception {
        ActivityController<InitialAct> controller = start("PP001");
        // Recreating the page leads to the pay-again message instead of the card form.
        controller.recreate();
        InitialAct act = controller.get();
        assertEquals("请重新支付！", errorShown(act));
        act.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(-2, shadowOf(act).getResultCode());
    }

    @Test
    public void unreachableServerShowsNetworkMessage() throws Exception {
        // With the server down, the startup request cannot connect.
        server.stop();
        assertEquals("网络异常，请稍后再试。", errorShown(start("PP001").get()));
    }

    @Test
    public void resultIntentsSetTheResult() throws Exception {
        // Stopping the server and waiting for the network dialog ensures startup has ended before
        // the intents arrive, so only they set the result.
        server.stop();
        ActivityController<InitialAct> controller = start("PP001");
        errorShown(controller.get());
        // newIntent delivers to the running activity: success gives 1 and failure gives -2.
        controller.newIntent(new Intent(Tools.ACTION_SUCCESS));
        assertEquals(1, shadowOf(controller.get()).getResultCode());
        controller.newIntent(new Intent(Tools.ACTION_FAIL));
        assertEquals(-2, shadowOf(controller.get()).getResultCode());
    }
}
