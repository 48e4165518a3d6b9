/*
 * Robolectric tests for the bank card form, each reached through the startup activity against the
 * stub payment server. setUp fills a valid card, ID number and name and ticks the agreement, so
 * each test changes only what it checks. The tests cover paying with a new card and an SMS code,
 * the validation and server error dialogs, the agreement link, and a bound card being filled in on
 * the next visit.
 */
package cn.alrovan.pppayment;

import static cn.alrovan.pppayment.InitialActTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import cn.alrovan.pppayment.global.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.payment.PaymentServer;
import stub.sms.SmsStore;

@RunWith(RobolectricTestRunner.class)
public class UserMessageActTest {
	private PaymentServer server;
	private UserMessageAct act;

	@Before
	public void setUp() throws Exception {
		server = new PaymentServer(PaymentServer.PORT);
		server.start();
		server.addOrder("PP001", "钻石100颗", "6.00");
		// The form is opened only after the order exists, since startup looks the order up.
		act = openForm();
		act.cardNumberEdit.setText("6222021234567890");
		act.idNumberEdit.setText("11010519491231002X");
		act.realNameEdit.setText("张三");
		((CheckBox) act.findViewById(Tools.getResId(act, "zsht_cb_bankcard_agreement", 1)))
				.setChecked(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts InitialAct for PP001 and the phone, and opens the card form that it hands on to. */
	private static UserMessageAct openForm() throws Exception {
		InitialAct init = Robolectric.buildActivity(InitialAct.class,
				new Intent(RuntimeEnvironment.getApplication(), InitialAct.class)
						.putExtra("zsht_bundle_orders", "PP001")
						.putExtra("zsht_bundle_phone", "13812345678")).setup().get();
		waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(UserMessageAct.class,
				shadowOf(init).getNextStartedActivity()).setup().get();
	}

	/** Clicks confirm and gives the title and message of the dialog that follows. */
	private String confirm() throws Exception {
		act.confirmButton.performClick();
		// The progress dialog hides once the reply is handled, and the latest alert dialog then
		// holds the result, returned as "title:message".
		waitFor(() -> !act.progressDialog.isShowing());
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return shown.getTitle() + ":" + shown.getMessage();
	}

	private void sms(String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		// The date orders the messages, so a higher value counts as newer.
		values.put("date", date);
		act.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	private void press(int button) {
		((AlertDialog) act.dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newCardPaysWithTheSmsCode() throws Exception {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		// A new card needs a code first, and the code layout appears once the server has sent one.
		act.confirmButton.performClick();
		waitFor(() -> act.authCodeLayout.getVisibility() == View.VISIBLE);
		// The code the server issued for this phone, which tells it apart from the other messages.
		String code = server.getAuthCode("13812345678");
		// A wildcard sender (1065*88) with a 4-digit code, then the plain sender with the real
		// code; a newer SMS from another sender is not read.
		sms("1065088", "您的验证码为1234", 1);
		waitFor(() -> act.authCodeEdit.getText().toString().equals("1234"));
		sms("95516", "您本次支付的验证码为" + code + "，请勿泄露", 2);
		sms("10086", "验证码654321", 3);
		waitFor(() -> act.authCodeEdit.getText().toString().equals(code));

		// The summary shows only the last four card digits and the holder's last character.
		assertEquals("确认支付:钻石100颗\n金额: 6.00 元\n银行卡: 工商银行 (**7890)\n持卡人: *三", confirm());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !act.progressDialog.isShowing());
		// The server has not yet marked the order paid, so confirming leaves the payment
		// unfinished.
		assertEquals("支付未完成", shadowOf(act.dialog).getTitle().toString());

		// Once the order is paid, a second confirm ends the form and sends the success action.
		server.setPaid("PP001", true);
		confirm();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> act.isFinishing());
		assertEquals(Tools.ACTION_SUCCESS, shadowOf(act).getNextStartedActivity().getAction());
	}

	@Test
	public void formErrorsShowTheirDialogs() throws Exception {
		// The same digits with a wrong final character, which the format check rejects.
		act.idNumberEdit.setText("110105194912310021");
		assertEquals("身份证号错误:身份证号错误,请重新输入", confirm());
		act.idNumberEdit.setText("11010519491231002X");
		// A Latin name is rejected for the card holder.
		act.realNameEdit.setText("Zhang");
		assertEquals("姓名错误:您输入的银行卡持卡人姓名有误，请重新输入！", confirm());
		act.realNameEdit.setText("张三");
		((CheckBox) act.findViewById(Tools.getResId(act, "zsht_cb_bankcard_agreement", 1)))
				.setChecked(false);
		// Only the title is compared.
		assertEquals("请勾选《银行卡支付协议》", confirm().split(":")[0]);
		((CheckBox) act.findViewById(Tools.getResId(act, "zsht_cb_bankcard_agreement", 1)))
				.setChecked(true);

		// A card error keeps the form; an order error ends the payment with failure.
		server.setResult("270004", "2P4001", "银行卡不存在");
		assertEquals("银行卡错误:银行卡不存在，请重新添加", confirm());
		// The neutral button closes the error dialog, and for a card error the form stays open.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(act.isFinishing());
		// The same opcode now returns an order error, which ends the form with the fail action.
		server.setResult("270004", "2P2002", "订单已支付");
		confirm();
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Tools.ACTION_FAIL, shadowOf(act).getNextStartedActivity().getAction());

		act.cardNumberEdit.setText("");
		act.idNumberEdit.setText("");
		act.realNameEdit.setText("");
		act.phoneEdit.setText("");
		// With all four fields empty, one combined message is shown.
		assertEquals("输入项不能为空:请完成输入！", confirm());
	}

	@Test
	public void agreementLinkOpensTheAgreement() {
		act.findViewById(Tools.getResId(act, "zsht_tv_bankcard_agreement", 1)).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(BankcardAgreement.class.getName(), next.getComponent().getClassName());
		BankcardAgreement page = Robolectric.buildActivity(BankcardAgreement.class, next).setup().get();
		assertEquals("银行卡支付协议", page.getTitle().toString());
		// innerText of the content view collects all the text shown on the page.
		assertTrue(shadowOf((View) page.findViewById(android.R.id.content)).innerText()
				.startsWith("用户使用银行卡支付服务，即表示同意本协议。"));
	}

	@Test
	public void boundCardIsFilledInNextTimeWithoutAddingIt() throws Exception {
		act.confirmButton.performClick();
		waitFor(() -> act.authCodeLayout.getVisibility() == View.VISIBLE);
		// Entering the issued code lets the card be bound on confirm.
		act.authCodeEdit.setText(server.getAuthCode("13812345678"));
		assertEquals("确认支付", confirm().split(":")[0]);	// the card is bound

		// After binding, the add-card opcode is set to fail, so the second visit passes only if it
		// does not add the card again.
		server.setResult("281004", "2P9999", "不应再添加银行卡");
		UserMessageAct next = openForm();
		assertEquals("6222021234567890", next.cardNumberEdit.getText().toString());
		assertEquals("张三", next.realNameEdit.getText().toString());
		next.confirmButton.performClick();
		waitFor(() -> !next.progressDialog.isShowing());
		// The bound card still goes through the SMS code step.
		assertEquals(View.VISIBLE, next.authCodeLayout.getVisibility());
	}
}
