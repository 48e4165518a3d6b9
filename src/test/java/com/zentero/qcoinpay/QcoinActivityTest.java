/*
 * Tests QcoinActivity against a local WalletServer, or against a fixed reply from
 * HttpCreaterTest.serve for a broken order. open points the static PayRequester.baseUrl at the
 * server, launches the activity with token and seckey extras, and runs the looper until the pay
 * types are listed or a ConfirmDialog shows in the mask. click presses a button, then waits for
 * the loading dialog to leave. The After method stops the server that the no-argument open
 * started.
 */
package com.zentero.qcoinpay;

import static com.zentero.framework.HttpCreaterTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.zentero.framework.HttpCreaterTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.wallet.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class QcoinActivityTest {

    /**
     * A 32-character key: WalletServer signs the order with it, and the activity gets the same key
     * through the seckey extra.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    WalletServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    QcoinActivity open(String baseUrl) throws Exception {
        // baseUrl is static, so every open sets it again rather than relying on the value from an
        // earlier test.
        PayRequester.baseUrl = baseUrl;
        Intent intent = new Intent().putExtra("token", "tk").putExtra("seckey", KEY);
        QcoinActivity a = Robolectric.buildActivity(QcoinActivity.class, intent).setup().get();
        // The list counts as loaded once it has more than two children; a failed load shows a
        // ConfirmDialog in the mask instead.
        await(() -> a.layout.payTypeView.getChildCount() > 2 || dialog(a) != null);
        return a;
    }

    QcoinActivity open() throws Exception {
        server = new WalletServer();
        server.addOrder("tk", KEY, "金币", 10);
        return open(server.baseUrl());
    }

    static ConfirmDialog dialog(QcoinActivity a) {
        // Gives null unless the mask is showing with a ConfirmDialog as its first child; the tests
        // use null to mean "no dialog".
        return a.layout.mask.isShown() && a.layout.mask.getChildAt(0) instanceof ConfirmDialog ? (ConfirmDialog) a.layout.mask.getChildAt(0) : null;
    }

    static void click(QcoinActivity a, Button b) throws Exception {
        b.performClick();
        // The request is done once the mask hides or holds something other than a LoadingDialog,
        // such as an error dialog.
        await(() -> !a.layout.mask.isShown() || !(a.layout.mask.getChildAt(0) instanceof LoadingDialog));
    }

    @Test
    public void listsPayTypesOfSignedOrder() throws Exception {
        QcoinActivity a = open();
        assertNull(dialog(a));
        // Child 3 is the Q-coin pay button and child 4 the bank button, which must be disabled.
        Button qcoin = (Button) a.layout.payTypeView.getChildAt(3), bank = (Button) a.layout.payTypeView.getChildAt(4);
        assertEquals("Q币支付", qcoin.getText().toString());
        assertTrue(qcoin.isEnabled());
        assertFalse(bank.isEnabled());
    }

    @Test
    public void wrongSignShowsErrorAndFails() throws Exception {
        // The sign "bad" cannot match a signature made with KEY, so the activity shows a signature
        // error; confirming it finishes with RESULT_FAILED.
        QcoinActivity a = open(HttpCreaterTest.serve("{\"code\":0,\"order\":{\"order_id\":\"1\",\"sign\":\"bad\"},\"pay_types\":[]}"));
        assertEquals("订单签名错误", dialog(a).messageView.getText().toString());
        dialog(a).confirmButton.performClick();
        assertTrue(a.isFinishing());
        assertEquals(ResultConfigs.RESULT_FAILED, shadowOf(a).getResultCode());
    }

    @Test
    public void payNeedsPaypwdThenUnpaidErrorThenResult() throws Exception {
        QcoinActivity a = open();
        // Choosing Q-coin hides the pay-type list and shows the Q-coin view.
        a.layout.payTypeView.getChildAt(3).performClick();
        assertTrue(a.qcoinView.getRootLayout().isShown());
        assertFalse(a.layout.payTypeView.isShown());
        a.qcoinView.coinsEdit.setText("10");
        Button pay = (Button) a.qcoinView.payForm.getChildAt(2);
        // The first pay attempt opens the pay-password form, because this wallet has no password
        // set yet.
        click(a, pay);
        assertTrue(a.qcoinView.pwdForm.isShown());
        a.qcoinView.payEdit.setText("123456");
        // Child 5 of the password form is its submit button; after it succeeds the pay form comes
        // back.
        click(a, (Button) a.qcoinView.pwdForm.getChildAt(5));
        assertTrue(a.qcoinView.payForm.isShown());
        // The server has not marked the order paid yet, so the answer is an error dialog, and
        // confirming it leaves the activity open for another try.
        click(a, pay);
        assertEquals("订单未支付", dialog(a).messageView.getText().toString());
        dialog(a).confirmButton.performClick();
        assertFalse(a.isFinishing());
        // Once order Q1000 is marked paid, the next attempt shows the result board with that order
        // number.
        server.setPaid("Q1000");
        click(a, pay);
        assertTrue(a.layout.resultBoard.rootView.isShown());
        assertEquals("订单号：Q1000", a.layout.resultBoard.descView.getText().toString());
    }

    @Test
    public void backOnFirstLevelAsksToExit() throws Exception {
        QcoinActivity a = open();
        a.layout.payTypeView.getChildAt(3).performClick();
        // The first back press leaves the Q-coin view for the pay-type list without a dialog; only
        // a back press on that first level asks whether to give up the payment.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.layout.payTypeView.isShown());
        assertNull(dialog(a));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确定要放弃本次支付吗？", dialog(a).messageView.getText().toString());
        dialog(a).confirmButton.performClick();
        assertTrue(a.isFinishing());
    }
}
