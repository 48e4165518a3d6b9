package cn.alrovan.pppayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alrovan.pppayment.global.RequestMessage;
import cn.alrovan.pppayment.global.ResponseMessage;
import cn.alrovan.pppayment.global.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户银行卡信息录入界面
 * 
 */
public class UserMessageAct extends Activity implements OnClickListener {
	/**
	 * Message codes handled by ResultHandler: WAITING_CODE shows the code layout and builds the
	 * SMS query, RESULT_VIEW_GOBACK shows the result dialog, NOTICE_FOCUS shows a validation
	 * notice and moves focus, and MSG_SHOW_PAY_RESULT shows the payment confirmation.
	 */
	private static final int WAITING_CODE = 110002;
	private static final int RESULT_VIEW_GOBACK = 110003;
	private final static int NOTICE_FOCUS = 110004;
	public final static int MSG_SHOW_PAY_RESULT = 110018;
	
	/** 页面布局 */
	EditText cardNumberEdit;	// 银行卡号
	EditText phoneEdit;		// 手机号
	EditText idNumberEdit;	// 身份证号
	EditText realNameEdit;	// 持卡人姓名
	EditText authCodeEdit;	// 短信验证码
	Button confirmButton;	// 确认按钮
	Button authCodeButton;	// 获取短信验证码按钮
	private TextView agreementView;	// 快捷支付协议
	private TextView backView;		// 页面返回按钮
	RelativeLayout authCodeLayout;	// 发送短信验证码布局
	private LinearLayout agreementLayout;	// 快捷支付协议布局
	private CheckBox agreementCheckBox;	// 快捷支付协议勾选框
	Dialog dialog;
	
	/** 填写信息 */
	String cardNumber = "";	// 银行卡号
	String phoneNumber = "";	// 手机号
	String idNumber = "";	//身份证号
	String realName = "";	// 真实姓名
	private String authCodeInput = "";	// 短信验证码
	String dialogTitle = "";
	String dialogMessage = "";
	/**
	 * Set by onActivityResult when the returned extras carry no authcode flag, and cleared by
	 * onInputChanged on any edit. While it is true, a confirm click shows dialogTitle and
	 * dialogMessage again instead of starting VerifyThread.
	 */
	boolean resultDialogShown = false;	// 是否已显示错误弹框,避免出错后重复验证
	/**
	 * True when fillSavedInfo loaded a saved card. validateInput then checks only the code,
	 * VerifyThread skips checkBankCard, and prepareResultDisplay skips binding and takes the card
	 * number and name from responseMessage.
	 */
	boolean cardPrefilled = false;	// 银行卡信息是否预填充
	/**
	 * Once true, the next confirm goes through verifyAuthCode instead of the card checks, and
	 * validateInput reads and checks the code field.
	 */
	private boolean authCodeRequired = false;	// 是否需要输入短信验证码
	/**
	 * True after a code request succeeds or after certain second-verification errors. While it is
	 * true, any edit in a watched field resets the whole code state in onInputChanged.
	 */
	boolean authPending = false;	// 是否需要重新获取短信验证码
	private boolean isDestroyed = false;	// 页面是否已被销毁

	/**
	 * View ids are resolved by name at runtime and compared with v.getId() in onClick.
	 */
	private int getAuthCodeId, confirmId, backId, agreementId;

	private VerifyThread verifyThread;	// 检验线程
	private SmsObserver smsObserver;	// 拦截器：拦截验证短信
	/**
	 * A single instance, so removeCallbacks in startCountdown can cancel a running countdown
	 * before it starts another.
	 */
	Runnable countdownRunnable = new CountdownRunnable(this);	// 获取验证码倒计时
	/**
	 * ResultHandler binds to the main looper, so worker threads can hand UI work to it.
	 */
	Handler handler = new ResultHandler(this);	// 消息处理器
	
	/**
	 * Both are built by buildSmsQuery and used by SmsObserver.onChange as the selection for the
	 * inbox query.
	 */
	String[] selectionArgs;	// 搜索拦截短信
	String selectionClause;	// 短信拦截条件

	/** SDK参数 */
	ProgressDialog progressDialog;	// 进度条框
	RequestMessage requestMessage;	// 请求参数
	ResponseMessage responseMessage;	// 返回参数
	ArrayList errorMessageList;	// 服务端错误信息
	Tools tools;	// 工具API

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Tools.getResId(this, "zsht_user_message", 2));	// 加载页面布局
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// The starting intent must carry all three serializable extras; initViews uses
		// responseMessage right away.
		Bundle data = getIntent().getExtras();
		requestMessage = (RequestMessage) data
				.getSerializable("bundle_check_phone_requestMessage");
		responseMessage = (ResponseMessage) data
				.getSerializable("bundle_check_phone_responseMessage");
		errorMessageList = (ArrayList) data
				.getSerializable("bundle_myAlrovan_errorMessageList");

		// initViews runs before bindListeners, so the setText calls in fillSavedInfo happen before
		// any watcher exists and do not trigger the reset in onInputChanged.
		initViews();
		bindListeners();
		// The code button starts disabled. It becomes clickable only when PhoneTextWatcher sees a
		// valid phone or a countdown ends with a valid phone in the field.
		authCodeButton.setClickable(false);
		authCodeButton.setTextColor(Color.GRAY);

		// onSaveInstanceState always stores isDestroy as true, so any restore from a bundle saved
		// by this activity shows the incomplete-order dialog.
		if (savedInstanceState != null) {
			isDestroyed = savedInstanceState.getBoolean("isDestroy", false);
			if (isDestroyed) {
				tools.showMessageDialog(this, dialog, "订单未完成", "请重新支付！", true);
			}
		}
	}

	/**
	 * 页面初始化
	 */
	private void initViews() {
		authCodeLayout = findViewById(Tools.getResId(this,
				"zsht_authcodeLayout", 1));
		agreementLayout = findViewById(Tools.getResId(this,
				"zsht_layout_agreement", 1));
		getAuthCodeId = Tools.getResId(this, "zsht_bt_user_message_getAuthCode", 1);
		confirmId = Tools.getResId(this, "zsht_bt_user_message_confirm", 1);
		cardNumberEdit = findViewById(Tools.getResId(this,
				"zsht_ed_user_message_bankcard_card_number", 1));
		phoneEdit = findViewById(Tools.getResId(this,
				"zsht_ed_user_message_phone_number", 1));
		idNumberEdit = findViewById(Tools.getResId(this,
				"zsht_ed_user_message_IDnumber", 1));
		realNameEdit = findViewById(Tools.getResId(this,
				"zsht_ed_user_message_realName", 1));
		authCodeEdit = findViewById(Tools.getResId(this,
				"zsht_ed_user_message_authCode", 1));
		confirmButton = findViewById(confirmId);
		authCodeButton = findViewById(getAuthCodeId);
		// The code layout stays hidden until a WAITING_CODE message shows it.
		authCodeLayout.setVisibility(View.GONE);

		TextView orderInfoView = findViewById(Tools.getResId(this,
				"zsht_tv_pay_orderInfo", 1));
		TextView orderAmountView = findViewById(Tools.getResId(this,
				"zsht_tv_pay_orderAmt", 1));
		agreementId = Tools.getResId(this, "zsht_tv_bankcard_agreement", 1);
		agreementView = findViewById(agreementId);
		backId = Tools.getResId(this, "zsht_tv_user_message_back", 1);
		backView = findViewById(backId);
		agreementCheckBox = findViewById(Tools.getResId(this,
				"zsht_cb_bankcard_agreement", 1));

		// Created before fillSavedInfo and before any listener can call checkFormat on it.
		tools = new Tools();
		
		// 填充订单信息
		orderInfoView.setText(responseMessage.getOrderInfo());
		orderAmountView.setText("金额: " + responseMessage.getOrderAmount() + " 元");
		
		// The progress dialog cannot be dismissed by the user during a network step. Its dismiss
		// listener re-enables the confirm button, so each path that dismisses it also restores
		// confirm.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(new ProgressDismissListener(this));

		fillSavedInfo();	// 填充已有用户信息
	}

	/**
	 * 绑定事件监听
	 */
	private void bindListeners() {
		agreementView.setOnClickListener(this);
		backView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		authCodeButton.setOnClickListener(this);
		phoneEdit.addTextChangedListener(new PhoneTextWatcher(this));
		cardNumberEdit.addTextChangedListener(new CardNumberTextWatcher(this));
		idNumberEdit.addTextChangedListener(new IdNumberTextWatcher(this));
		realNameEdit.addTextChangedListener(new RealNameTextWatcher(this));
	}

	/**
	 * 校验结果提示后焦点指定方法
	 * 
	 * @param focus
	 *            焦点编号
	 */
	private void focusField(int focus) {
		// Focus codes are 1 card, 2 ID, 3 name and 4 phone. validateInput also sends 5 for the
		// code and 10 for the agreement, which fall to default and move no focus.
		switch (focus) {
		case 1:
			cardNumberEdit.requestFocus();
			break;
		case 2:
			idNumberEdit.requestFocus();
			break;
		case 3:
			realNameEdit.requestFocus();
			break;
		case 4:
			phoneEdit.requestFocus();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取短信验证码按钮倒计时
	 */
	final void startCountdown() {
		// Fixes the button's current size before its text changes, so switching between a count
		// and "获取" does not resize it.
		int width = authCodeButton.getWidth(), height = authCodeButton.getHeight();
		authCodeButton.setWidth(width);
		authCodeButton.setHeight(height);
		// The button text holds the countdown value, and CountdownRunnable parses it each second.
		// Starting at "60", the button shows 59 down to 1, and on the tick after "1" the count
		// reaches 0 and "获取" is restored, sixty seconds after this call.
		authCodeButton.setText("60");
		
		// 开始倒计时
		if (Integer.parseInt(authCodeButton.getText().toString()) > 0) {
			authCodeButton.setClickable(false);
			authCodeButton.setTextColor(Color.GRAY);
			// Removing any pending tick first keeps a single countdown chain running when a code
			// is requested again before the last countdown ends.
			handler.removeCallbacks(countdownRunnable);
			handler.postDelayed(countdownRunnable, 1000);
		} else {
			// 验证手机号格式正确时设为可点击
			if (tools.checkFormat(phoneEdit.getText().toString(), 1) == 0) {
				authCodeButton.setClickable(true);
				authCodeButton.setTextColor(Color.BLACK);
			}
			authCodeButton.setText("获取");
		}
	}

	/**
	 * 输入校验结果通知方法
	 * 
	 * @param focus
	 *            焦点编号
	 * @param title
	 *            弹框标题
	 * @param msgText
	 *            错误信息
	 * @param msgBundle
	 *            消息参数集合
	 * @param message
	 *            消息
	 */
	final void sendFocusMessage(Bundle msgBundle, Message message,
			String title, String msgText, int focus) {
		// The caller passes a Message already marked NOTICE_FOCUS. The handler dismisses the
		// progress dialog, shows title and text, then focuses the field given by focus.
		msgBundle.putString("title", title);
		msgBundle.putString("text", msgText);
		msgBundle.putInt("requestFocus", focus);
		message.setData(msgBundle);
		handler.sendMessage(message);
	}

	/**
	 * 用户输入校验方法
	 * 
	 * @return 校验结果
	 */
	final boolean validateInput() {
		// Runs on VerifyThread. Each false return first queues exactly one NOTICE_FOCUS message,
		// which also dismisses the progress dialog.
		Message userMessages = handler.obtainMessage();
		Bundle dataBundle = new Bundle();
		userMessages.what = NOTICE_FOCUS;

		// The code is read only when it is required; otherwise authCodeInput keeps its previous
		// value, which is "" at first.
		if (authCodeRequired) {
			authCodeInput = authCodeEdit.getText().toString();
		}
		
		// With a prefilled card the other fields are not read or checked; only the code is checked
		// here and by the length check below.
		if(cardPrefilled) {
			if (authCodeRequired && authCodeInput.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "短信验证码不能为空",
						"请输入短信验证码！", 5);
				return false;
			}
		} else {
			cardNumber = cardNumberEdit.getText().toString();
			phoneNumber = phoneEdit.getText().toString();
			idNumber = idNumberEdit.getText().toString();
			realName = realNameEdit.getText().toString();
			
			// The first failing check decides the message and focus. The order is: everything
			// empty, then each empty field (card, ID, name, phone, code), then the formats in the
			// same order, then the agreement box.
			if (cardNumber.equals("") && phoneNumber.equals("")
					&& idNumber.equals("") && realName.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "输入项不能为空",
						"请完成输入！", 1);
				return false;
			} else if (cardNumber.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "银行卡号不能为空",
						"请输入银行卡号！", 1);
				return false;
			} else if (idNumber.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "身份证号不能为空",
						"请输入开户身份证号！", 2);
				return false;
			} else if (realName.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "姓名不能为空",
						"请输入开户姓名！", 3);
				return false;
			} else if (phoneNumber.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "手机号不能为空",
						"请输入手机号码！", 4);
				return false;
			} else if (authCodeRequired && authCodeInput.equals("")) {
				sendFocusMessage(dataBundle, userMessages, "短信验证码不能为空",
						"请输入短信验证码！", 5);
				return false;
			} else if (tools.checkFormat(cardNumber, 4) != 0) {
				sendFocusMessage(dataBundle, userMessages, "银行卡号错误",
						"银行卡号错误,请重新输入", 1);
				return false;
			} else {
				// idNumber is non-empty here because of the earlier checks. A non-digit last
				// character becomes a lowercase "x", so "…123X" becomes "…123x". checkBankCard
				// later sends this normalized value.
				String lastChar = idNumber.substring(idNumber.length() - 1, idNumber.length());
				if (lastChar.matches("[^0-9]")) {
					idNumber = idNumber
							.substring(0, idNumber.length() - 1) + "x";
				}

				if (tools.checkFormat(idNumber, 0) != 0) {
					sendFocusMessage(dataBundle, userMessages, "身份证号错误",
							"身份证号错误,请重新输入", 2);
					return false;
				} else if (realName.length() < 2) {
					sendFocusMessage(dataBundle, userMessages, "姓名错误",
							"姓名长度应为2-4个汉字", 3);
					return false;
				} else {
					boolean isRealname = true;
					// Every character must lie in 0x4E00 to 0x9FFE of the CJK Unified Ideographs
					// block. For example, "张三" passes, while "张 三" fails on the space and a Latin
					// letter also fails.
					for (int i = 0, l = realName.length(); i < l; i++) {
						char c = realName.charAt(i);
						if (!((c >= 0x4e00) && (c < 0x9fff))) {
							isRealname = false;
							break;
						}
					}
					if (!isRealname) {
						sendFocusMessage(dataBundle, userMessages, "姓名错误",
								"您输入的银行卡持卡人姓名有误，请重新输入！", 3);
						return false;
					} else if (tools.checkFormat(phoneNumber, 1) != 0) {
						sendFocusMessage(dataBundle, userMessages, "无效手机号码",
								"手机号码不正确，请检查！", 4);
						return false;
					} else if (!agreementCheckBox.isChecked()) {
						sendFocusMessage(dataBundle, userMessages,
								"请勾选《银行卡支付协议》", "勾选“我已阅读并同意《银行卡支付协议》”才能继续支付", 10);
						return false;
					}
				}
			}
		}

		// Applies to both the prefilled and the manual path. A required code must be 4 or 6
		// characters long, the same lengths extractAuthCode matches, so a 5-digit entry is
		// rejected.
		if (authCodeRequired && authCodeInput.length() != 4
				&& authCodeInput.length() != 6) {
			sendFocusMessage(dataBundle, userMessages, "短信验证码不正确",
					"短信验证码应为4位数字！", 5);
			return false;
		}

		return true;
	}

	/**
	 * 获取历史填充的已经支付过的银行卡信息
	 */
	private void fillSavedInfo() {
		// The phone field is filled from the user id. onClick later masks that id with
		// substring(0,3) and substring(8,11), so it needs at least eleven characters.
		if (requestMessage.getUserId() != null
				&& !requestMessage.getUserId().equals("")) {
			phoneEdit.setText(requestMessage.getUserId());
			phoneNumber = phoneEdit.getText().toString();
			phoneEdit.setSelection(phoneNumber.length());
		}
		
		// A saved card needs a card index and card status "1"; the status is read only after the
		// index is known to be non-null.
		if (responseMessage.getCardIndex() != null
				&& responseMessage.getCardStatus().equals("1")) {
			cardNumberEdit.setText(responseMessage.getCardNumber());
			idNumberEdit.setText(responseMessage.getIdNumber());
			realNameEdit.setText(responseMessage.getAccountName());

			cardPrefilled = true;
			cardNumber = cardNumberEdit.getText().toString();
			idNumber = idNumberEdit.getText().toString();
			realName = realNameEdit.getText().toString();
			cardNumberEdit.setSelection(cardNumber.length());
			idNumberEdit.setSelection(idNumberEdit.length());
			realNameEdit.setSelection(realNameEdit.length());
			// Focus moves to the code field. The agreement row is hidden because validateInput
			// checks the box only for cards typed in by hand.
			authCodeEdit.requestFocus();
			agreementLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 结果显示弹框
	 * 
	 * @param result
	 *            验证结果
	 * @param hideAuth
	 *            是否隐藏短信验证码布局
	 */
	final void showResultDialog(int result, boolean hideAuth) {
		// Result codes: 0 means the request path succeeded, and only card status "5" changes the
		// text. -1 is a server non-success code looked up in errorMessageList. -10 is an empty or
		// failed response, -11 a JSON parse failure, and anything else gets a generic text.
		// retCode stays "-1" unless a branch sets it.
		dialogTitle = "错误";
		dialogMessage = responseMessage.getResultInfo();
		String retCode = "-1";
		if (hideAuth) {
			authCodeLayout.setVisibility(View.GONE);
		}

		if (result == 0) {
			if (responseMessage.getCardStatus().equals("5")) {
				dialogTitle = "此卡已冻结";
				dialogMessage = "添加银行卡已成功，但银行卡" + responseMessage.getCardNumber()
						+ " 已冻结，请使用其他银行卡支付！";
				retCode = "0";
			}
		} else if (result == -1) {
			boolean found = tools.findErrorMessage(this, responseMessage.getTranResult(),
					errorMessageList, responseMessage);
			if (found) {
				dialogTitle = responseMessage.errorTitle;
				dialogMessage = responseMessage.errorMessage;
				if (dialogMessage == null || dialogMessage.equals("")) {
					dialogMessage = responseMessage.getResultInfo();
				}
				// The matched entry's code goes to DialogButtonListener, which ends the payment
				// only for "-2".
				retCode = responseMessage.errorCode;
			} else {
				dialogMessage = responseMessage.getResultInfo();
				dialogTitle = "错误";
				retCode = "-1";
			}
		} else if (result == -10) {
			dialogTitle = "网络异常";
			dialogMessage = "网络异常，请稍后再试。";
		} else if (result == -11) {
			dialogTitle = "错误";
			dialogMessage = "数据解析失败！";
		} else {
			dialogTitle = "错误";
			dialogMessage = "请重新支付！";
		}

		// The dialog cannot be cancelled, and its key listener swallows the back key, so only the
		// button closes it.
		AlertDialog.Builder errorInfoBuilder = new AlertDialog.Builder(this);
		errorInfoBuilder
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setNeutralButton("确定", new DialogButtonListener(this, retCode, dialogMessage))
				.setOnKeyListener(new DialogKeyListener(this))
				.setCancelable(false);
		showAlertDialog(errorInfoBuilder);
	}

	/**
	 * 关闭已有弹框并显示新弹框
	 * 
	 * @param builder
	 *            弹框构造器
	 */
	private void showAlertDialog(AlertDialog.Builder builder) {
		// The field dialog tracks at most one alert. The old one is dismissed before the new one
		// is created, and dismissing the progress dialog re-enables confirm through its dismiss
		// listener.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = builder.create();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		dialog.show();
	}

	/**
	 * 关闭已有弹框并显示进度条
	 */
	private void showProgress() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		progressDialog.show();
	}

	/**
	 * 注册短信监听
	 */
	private void registerSmsObserver() {
		// Unregistering first leaves one observer even when WAITING_CODE arrives twice. Clearing
		// the field stops an old code from being sent with a new request.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		authCodeEdit.setText("");

		// registerSmsObserver runs only from the WAITING_CODE branch on the main looper, so this
		// Handler delivers onChange on the main thread. That lets onChange set the EditText text.
		smsObserver = new SmsObserver(this, new Handler());
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsObserver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only resultCode 2 is handled. When the returned authcode flag is false, the code flow is
		// reset, and the returned title and message are kept so the next confirm shows them again
		// instead of verifying.
		if (data != null) {
			switch (resultCode) {
			case 2:
				Bundle resultBundle = data.getExtras();
				boolean authAction = resultBundle
						.getBoolean("authcode", false);
				if (!authAction) {
					resultDialogShown = true;
					authCodeRequired = false;
					authPending = false;
					authCodeEdit.setText("");
					authCodeLayout.setVisibility(View.GONE);
					dialogTitle = resultBundle.getString("title");
					dialogMessage = resultBundle.getString("message");
				}
				focusField(resultBundle.getInt("back"));
				break;
			}
		}
	}

	/**
	 * Runs on VerifyThread after the card steps. If both the SMS and second-verification flags are
	 * "0", no code is needed and the flow goes straight to the account check. Otherwise the code
	 * layout and countdown are posted. For verify type "2" with second-verification flag "1", a
	 * reqflag "1" request with an empty code is also sent right away.
	 */
	final void requestVerifyCode() {
		int result = tools.requestAuthCode(this, requestMessage, responseMessage);

		if (result == 0) {
			authPending = true;
			if (responseMessage.getSmsVerifyFlag().equals("0")
					&& responseMessage.getSecondVerifyFlag().equals("0")) {
				prepareResultDisplay();
			} else {
				authCodeRequired = true;
				handler.post(new ShowCountdownRunnable(this));
				if (responseMessage.getVerifyType().equals("2")
						&& responseMessage.getSecondVerifyFlag().equals("1")) {
					requestMessage.setAuthCode("");
					result = requestSecondVerify("1");
					if (result == 0) {
						authCodeRequired = true;
						authPending = true;
						// This sends a second WAITING_CODE after ShowCountdownRunnable's;
						// registerSmsObserver unregisters the first observer, so only one stays
						// registered.
						handler.sendEmptyMessage(WAITING_CODE);
					} else {
						onVerifyResult(result);
					}
				}
			}
		} else {
			sendResultMessage(result, false);
		}
	}

	/**
	 * Called on second-verification failure. It sets the retry flag and drops the code
	 * requirement. Codes 2P5028 and 2P5025 show the result with the code layout hidden, and
	 * authPending makes the next edit reset the form. Other codes call run on the same
	 * VerifyThread object directly, so the whole sequence repeats on the current worker thread
	 * with authCodeRequired false.
	 */
	private void onVerifyResult(int result) {
		authCodeRequired = false;
		requestMessage.setRetryFlag("1");
		if (responseMessage.getTranResult().equals("2P5028")) {
			authPending = true;
			sendResultMessage(result, true);
		} else if (responseMessage.getTranResult().equals("2P5025")) {
			authPending = true;
			sendResultMessage(result, true);
		} else {
			authPending = false;
			verifyThread.run();
		}
	}

	/**
	 * Copies the typed code into the request. The server checks it through tools.checkAuthCode
	 * unless the SMS flag is "0". For verify type "2", reqflag "2" carries the code when both the
	 * second-verification and second-auth flags are "1"; otherwise reqflag "1" goes out with an
	 * empty code. A failure queues the result dialog and returns false.
	 */
	final boolean verifyAuthCode() {
		requestMessage.setAuthCode(authCodeInput);
		if (!responseMessage.getSmsVerifyFlag().equals("0")) {
			int result = tools.checkAuthCode(this, requestMessage, responseMessage);
			if (result != 0) {
				sendResultMessage(result, false);
				return false;
			}
		}
		
		if (responseMessage.getVerifyType().equals("2")) {
			int result;
			if (responseMessage.getSecondVerifyFlag().equals("1")
					&& responseMessage.getSecondAuthFlag().equals("1")) {
				result = requestSecondVerify("2");
			} else {
				requestMessage.setAuthCode("");
				result = requestSecondVerify("1");
			}

			if (result != 0) {
				sendResultMessage(result, false);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The request body is built with String.format, and the values are inserted as they are. An
	 * empty response or "请求失败!" gives -10. A parsed "000000" gives 0 and stores secondreqflag. Any
	 * other code gives -1, and 2P5025 also stores verifyresultflag. A JSONException, which
	 * org.json also throws when getString finds no such key, gives -11.
	 */
	private int requestSecondVerify(String reqFlag) {
		int result = 0;
		requestMessage.setReqFlag(reqFlag);
		requestMessage.setOpcode("190004");
		String sendPost = String
				.format("{'opcode':'%s','reqflag':'%s','authcode':'%s'}",
						requestMessage.getOpcode(),
						requestMessage.getReqFlag(),
						requestMessage.getAuthCode());
		String response = tools.sendRequest(UserMessageAct.this, sendPost);
		if (!response.equals("") && !response.equals("请求失败!")) {
			try {
				JSONObject jObject = new JSONObject(response);
				responseMessage.setTranResult(jObject.getString("tranresult"));
				responseMessage.setResultInfo(jObject.getString("resultinfo"));
				if (responseMessage.getTranResult().equals("000000")) {
					responseMessage.setSecondReqFlag(jObject
							.getString("secondreqflag"));
				} else if (responseMessage.getTranResult().equals(
						"2P5025")) {
					responseMessage
							.setVerifyResultFlag(jObject
									.getString("verifyresultflag"));
					result = -1;
				} else {
					result = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -11;
			}
		} else {
			result = -10;
		}
		
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == agreementId) {
			Intent intent = new Intent();
			intent.setClass(this, BankcardAgreement.class);
			startActivityForResult(intent, 0);
		} else if (v.getId() == backId) {
			tools.showExitDialog(UserMessageAct.this, dialog, true, -2);
		} else if (v.getId() == getAuthCodeId) {
			// The button is disabled at once so one tap sends one request; the countdown or the
			// phone watcher re-enables it. A user id of "12345678901" is shown as "123****901".
			authCodeButton.setClickable(false);
			progressDialog.setMessage("正在发送短信验证码到"
					+ requestMessage.getUserId().substring(0, 3) + "****"
					+ requestMessage.getUserId().substring(8, 11) + ",请稍后...");
			showProgress();

			// Code autofill stops while the new code is requested; the WAITING_CODE that follows a
			// successful request registers a fresh observer.
			if(smsObserver != null) {
				getContentResolver().unregisterContentObserver(smsObserver);
			}
			new SendAuthCodeThread(this).start();
		} else if (v.getId() == confirmId) {
			// Confirm stays disabled until the progress dialog is dismissed.
			confirmButton.setClickable(false);
			progressDialog.setMessage("正在进行信息校验，请稍后...");
			showProgress();
			
			// Shows the stored result again without any network call. Dismissing the progress
			// dialog at once also re-enables confirm.
			if (resultDialogShown) {
				tools.showMessageDialog(UserMessageAct.this, dialog, dialogTitle,
						dialogMessage, false);
				progressDialog.dismiss();
			} else {
				// A new thread for each click. The field is kept so onVerifyResult can run the
				// same sequence again.
				verifyThread = new VerifyThread(this);
				verifyThread.start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// The back key shows the exit dialog and is consumed here, so the activity never
			// finishes directly from back.
			tools.showExitDialog(UserMessageAct.this, dialog, true, -2);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!authCodeEdit.getText().equals("")) {
			// Puts the cursor after any code already in the field, for example one filled by
			// SmsObserver.
			authCodeEdit.setSelection(authCodeEdit.getText().length());	
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isDestroy", true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Code autofill stops while the activity is not visible. It starts again only when a later
		// WAITING_CODE runs.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
	}

	/**
	 * 查询账户状态，通知跳转到支付确认页面
	 */
	final void prepareResultDisplay() {
		// Runs on a worker thread. It checks the account, binds the card when it was typed in and
		// the server asked for binding, then masks the name and card number and queues
		// MSG_SHOW_PAY_RESULT.
		int result = checkAccountState();
		if(result == 0) {
			if (!cardPrefilled && responseMessage.getNeedBind().equals("1")) {
				result = bindBankCard();
				if (result != 0) {
					sendResultMessage(result, false);
					return;
				}
				// Setting needBind to "0" stops a repeated pass from binding the same card again.
				responseMessage.setNeedBind("0");
			}
			
			if (cardPrefilled) {
				cardNumber = responseMessage.getCardNumber();
				realName = responseMessage.getAccountName();
			}

			// Every character but the last becomes '*', so "张三丰" shows as "**丰". The name must be
			// non-empty, which validation or the saved card supplies.
			StringBuffer realNameBuffer = new StringBuffer();
			int l = realName.length();
			for (int i = 0; i < l - 1; i++) {
				realNameBuffer.append("*");
			}
			realNameBuffer.append(realName.substring(l - 1, l));
			String maskedName = realNameBuffer.toString();

			// The card shows as the bank name plus the last four digits: a bank name "某银行" and a
			// number ending 1234 give "某银行 (**1234)", and a null bank name gives " (**1234)". The
			// number must have at least four characters.
			int cardLength = cardNumber.length();
			String payCard = "";
			if (responseMessage.getBankName() != null) {
				payCard = responseMessage.getBankName();
			}
			payCard = payCard
					+ " (**"
					+ cardNumber.substring(cardLength - 4,
							cardLength) + ")";

			// Fills the fields that confirmCardPayment sends; the card password and cvn2 are sent
			// empty.
			requestMessage.setCardIndex(responseMessage.getCardIndex());
			requestMessage.setCardPassword("");
			requestMessage.setCvn2("");
			requestMessage.setPayMethod(responseMessage.getPayMethod());
			requestMessage.setDate(responseMessage.getDate());

			Bundle dataBundle = new Bundle();
			Message message = handler.obtainMessage();
			dataBundle.putString("show_pay_card", payCard);
			dataBundle.putString("show_cardholder_name", maskedName);
			message.setData(dataBundle);
			message.what = MSG_SHOW_PAY_RESULT;
			handler.sendMessage(message);
		} else {
			sendResultMessage(result, false);
		}
	}

	/**
	 * 添加银行卡
	 */
	private int addBankCard() {
		int result = 0;
		requestMessage.setOpcode("281004");
		String sendPost = String
				.format("{'opcode':'%s','userid':'%s','banktype':'%s','cardtype':'%s','cardnum':'%s','id':'%s','accname':'%s'}",
						requestMessage.getOpcode(), requestMessage.getUserId(),
						requestMessage.getBankType(),
						requestMessage.getCardType(),
						requestMessage.getCardNum(),
						requestMessage.getIdNumber(),
						requestMessage.getAccName());
		String response = tools.sendRequest(UserMessageAct.this, sendPost);
		if (!response.equals("") && !response.equals("请求失败!")) {
			try {
				JSONObject cardResult = new JSONObject(response);
				responseMessage.setTranResult(cardResult.getString("tranresult"));
				responseMessage.setResultInfo(cardResult.getString("resultinfo"));
				if (responseMessage.getTranResult().equals("000000")) {
					responseMessage.setCardIndex(cardResult.getString("cardindex"));
					responseMessage.setBankName(cardResult.getString("bankname"));
					responseMessage.setNeedBind(cardResult.getString("needbind"));
					responseMessage.setBankType(cardResult.getString("banktype"));
					responseMessage.setCardType(cardResult.getString("cardtype"));
				} else {
					result = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -11;
			}
		} else {
			result = -10;
		}
		
		return result;
	}
	
	/**
	 * 绑定银行卡
	 */
	private int bindBankCard() {
		int result = 0;
		requestMessage.setOpcode("140004");
		String sendPost = String
				.format("{'opcode':'%s','banktype':'%s','cardtype':'%s','cardnum':'%s','id':'%s','accname':'%s','authcode':'%s'}",
						requestMessage.getOpcode(),
						requestMessage.getBankType(),
						requestMessage.getCardType(),
						requestMessage.getCardNum(),
						requestMessage.getIdNumber(),
						requestMessage.getAccName(),
						requestMessage.getAuthCode());
		String response = tools.sendRequest(UserMessageAct.this, sendPost);
		if (!response.equals("") && !response.equals("请求失败!")) {
			try {
				JSONObject jObject = new JSONObject(response);
				responseMessage.setTranResult(jObject.getString("tranresult"));
				responseMessage.setResultInfo(jObject.getString("resultinfo"));
				if (responseMessage.getTranResult().equals("000000")) {
					responseMessage.setCardIndex(jObject.getString("cardindex"));
					responseMessage.setBankName(jObject.getString("bankname"));
					responseMessage.setBankType(jObject.getString("banktype"));
				} else {
					result = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -11;
			}
		} else {
			result = -10;
		}
		
		return result;
	}
	
	/**
	 * Opcode 561004 with no other fields; it returns 0 only for tranresult "000000".
	 */
	private int checkAccountState() {
		int result = 0;
		requestMessage.setOpcode("561004");
		String sendPost = String.format("{'opcode':'%s'}", requestMessage.getOpcode());
		String response = tools.sendRequest(UserMessageAct.this, sendPost);
		if (!response.equals("") && !response.equals("请求失败!")) {
			try {
				JSONObject jObject = new JSONObject(response);
				responseMessage.setTranResult(jObject.getString("tranresult"));
				responseMessage.setResultInfo(jObject.getString("resultinfo"));
				if (!responseMessage.getTranResult().equals("000000")) {
					result = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -11;
			}
		} else {
			result = -10;
		}
		
		return result;
	}

	/**
	 * 信息校验
	 * 
	 * @return 校验结果
	 */
	final boolean checkBankCard() {
		int result = tools.checkCard(UserMessageAct.this, requestMessage, responseMessage);	// 验卡
		if (result != 0) {
			sendResultMessage(result, false);
			return false;
		}

		requestMessage.setCardNum(cardNumber);
		requestMessage.setIdNumber(idNumber);
		requestMessage.setAccName(realName);
		requestMessage.setBankType("");
		requestMessage.setCardType("0");
		requestMessage.setAuthCode("");
		result = addBankCard();	// 添加银行卡
		if(result != 0) {
			sendResultMessage(result, false);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Sends the card index, date and pay method that prepareResultDisplay copied into the request.
	 * It is called from the thread started by the confirm-payment button, and a 0 result finishes
	 * the payment on the main thread.
	 */
	final int confirmCardPayment() {
		int result = 0;
		requestMessage.setOpcode("390004");
		String sendPost = String
				.format("{'opcode':'%s','cardindex':'%s','cvn2':'%s','date':'%s','paymethod':'%s','paychannel':'%s'}",
						requestMessage.getOpcode(),
						requestMessage.getCardIndex(),
						requestMessage.getCvn2(),
						requestMessage.getDate(),
						requestMessage.getPayMethod(),
						requestMessage.getPayChannel());
		String response = tools.sendRequest(UserMessageAct.this, sendPost);
		if (!response.equals("") && !response.equals("请求失败!")) {
			try {
				JSONObject jObject = new JSONObject(response);
				responseMessage.setTranResult(jObject.getString("tranresult"));
				responseMessage.setResultInfo(jObject.getString("resultinfo"));
				if (!responseMessage.getTranResult().equals("000000")) {
					result = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -11;
			}
		} else {
			result = -10;
		}
		
		return result;
	}

	/**
	 * 处理器发送信息方法
	 * 
	 * @param result
	 *            结果编号
	 * @param hideAuth
	 *            是否隐藏短信验证码布局
	 */
	private void sendResultMessage(int result, boolean hideAuth) {
		Bundle dataBundle = new Bundle();
		Message message = handler.obtainMessage();

		dataBundle.putInt("iResult", result);
		dataBundle.putBoolean("hideAuth", hideAuth);
		message.setData(dataBundle);
		message.what = RESULT_VIEW_GOBACK;
		handler.sendMessage(message);
	}

	/**
	 * 内容变化监听中的输入框内容处理方法
	 * 
	 * @param editText
	 *            编辑框
	 * @param s
	 *            现在内容
	 * @param value
	 *            原有内容
	 */
	final void onInputChanged(EditText editText, Editable s, String value) {
		resultDialogShown = false;	// 重置校验参数
		if (cardPrefilled && s.length() != value.length() || authPending) {
			if (s.length() > 0) {
				if (cardPrefilled) {
					// These setText calls re-enter onInputChanged. With cardPrefilled still true,
					// the nested call sees a length change and an empty field, so it clears the
					// flags without clearing again; later calls then skip the block.
					cardNumberEdit.setText("");
					idNumberEdit.setText("");
					realNameEdit.setText("");
				}
				authCodeEdit.setText("");
			}
			cardPrefilled = false;
			authCodeRequired = false;
			authPending = false;
			agreementLayout.setVisibility(View.VISIBLE);
			authCodeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 搜索拦截短信设置
	 * 
	 * @param builder
	 *            查询条件
	 * @param args
	 *            查询参数
	 */
	private void appendSmsQuery(StringBuffer builder, StringBuffer args) {
		// Closes the address group opened by buildSmsQuery, then requires a body containing "支付"
		// or "验证码" and a message type of 1, the provider's received type. The arguments start with
		// a comma because they follow the address arguments.
		builder.append(")" +
				" and ((body like ?) or (body like ?))" +
				" and (type=?)");
		args.append(",%支付%");
		args.append(",%验证码%");
		args.append(",1");
	}
	
	/**
	 * 设置搜索拦截短信数据库条件
	 * 
	 * @param addresses
	 *            以逗号分隔的短信发送号码
	 */
	private void buildSmsQuery(String addresses) {
		// With "12345,106*789" the clause becomes " ((address=?) or (address like ? and address
		// like ?)) and ((body like ?) or (body like ?)) and (type=?)" with arguments 12345, 106%,
		// %789, %支付%, %验证码% and 1. That is six placeholders and six arguments.
		String[] address = addresses.split(",");
		List<String> simpleAddresses = new ArrayList<String>();
		List<String> wildcardAddresses = new ArrayList<String>();
		for (String addr : address) {
			if (addr.indexOf("*") == -1) {
				simpleAddresses.add(addr);
			} else {
				wildcardAddresses.add(addr);
			}
		}

		StringBuffer queryBuilder = new StringBuffer();
		StringBuffer argBuilder = new StringBuffer();
		queryBuilder.append(" (");
		for (int i = 0, l = simpleAddresses.size(); i < l; i++) {
			queryBuilder.append("(address=?)");
			argBuilder.append(simpleAddresses.get(i));
			if (i != simpleAddresses.size() - 1) {
				queryBuilder.append(" or ");
				argBuilder.append(",");
			} else {
				if (wildcardAddresses.size() == 0) {
					appendSmsQuery(queryBuilder, argBuilder);
				}
			}
		}

		for (int j = 0, m = wildcardAddresses.size(); j < m; j++) {
			// " (" is two characters long, so a wildcard that comes first with no plain addresses
			// gets no leading " or ".
			if (queryBuilder.length() > 2) {
				queryBuilder.append(" or ");
				argBuilder.append(",");
			}
			queryBuilder.append("(address like ? and address like ?)");
			// Only the first '*' splits the entry; the rest of the entry, including any further
			// '*', stays in the suffix pattern.
			String[] wildcards = wildcardAddresses.get(j).split("\\*", 2);
			argBuilder.append(wildcards[0] + "%");
			argBuilder.append(",");
			argBuilder.append("%" + wildcards[1]);
			if (j == wildcardAddresses.size() - 1) {
				appendSmsQuery(queryBuilder, argBuilder);
			}
		}
		selectionClause = queryBuilder.toString();
		// Arguments are joined with commas and split again, so that comma split is what separates
		// them.
		selectionArgs = argBuilder.toString().split(",");
		
		registerSmsObserver();
	}

	/**
	 * 从短信内容中提取验证码
	 * 
	 * @param text
	 *            短信内容
	 * @return 验证码，未找到时为空字符串
	 */
	final String extractAuthCode(String text) {
		// find returns the leftmost match, and at each position six digits are tried before four.
		// For example, "订单7788 验证码123456" yields "7788", "12345" yields "1234", and text without
		// four digits in a row yields "".
		Pattern authCodePattern = Pattern.compile("\\d{6}|\\d{4}");
		Matcher matcher = authCodePattern.matcher(text);
		String code = "";
		if (matcher.find()) {
			code = matcher.group(0);
		}
		return code;
	}

	/**
	 * 消息处理器
	 */
	static final class ResultHandler extends Handler {
		private final UserMessageAct act;

		ResultHandler(UserMessageAct act) {
			super(Looper.getMainLooper());
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case NOTICE_FOCUS:
				// Dismissing the progress dialog first also re-enables confirm through its dismiss
				// listener.
				act.progressDialog.dismiss();
				act.tools.showMessageDialog(act, act.dialog, data.getString("title"),
						data.getString("text"), false);
				act.focusField(data.getInt("requestFocus"));
				break;
			case RESULT_VIEW_GOBACK:
				act.showResultDialog(data.getInt("iResult"), data.getBoolean("hideAuth"));
				break;
			case WAITING_CODE:
				act.progressDialog.dismiss();
				act.authCodeLayout.setVisibility(View.VISIBLE);
				// The server's list of comma-separated sender numbers becomes the SMS query, and a
				// new observer is registered.
				act.buildSmsQuery(act.responseMessage.getSmsNumList());
				break;
			case MSG_SHOW_PAY_RESULT:
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("确认支付")
						.setMessage(act.responseMessage.getOrderInfo() + "\n金额: "
								+ act.responseMessage.getOrderAmount() + " 元\n银行卡: "
								+ data.getString("show_pay_card") + "\n持卡人: "
								+ data.getString("show_cardholder_name"))
						.setPositiveButton("确认支付", (d, which) -> {
							act.progressDialog.setMessage("正在支付，请稍后...");
							act.showProgress();
							new Thread(() -> {
								int result = act.confirmCardPayment();
								if (result == 0) {
									post(() -> Tools.finishPayment(act, true));
								} else {
									act.sendResultMessage(result, false);
								}
							}).start();
						})
						.setNegativeButton("取消", null)
						.setCancelable(false);
				act.showAlertDialog(builder);
				break;
			}
		}
	}

	/**
	 * 获取验证码倒计时，每秒减一，到0时恢复按钮
	 */
	static final class CountdownRunnable implements Runnable {
		private final UserMessageAct act;

		CountdownRunnable(UserMessageAct act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Scheduled only after startCountdown writes a number, so the text can be parsed here.
			int count = Integer.parseInt(act.authCodeButton.getText().toString()) - 1;
			if (count > 0) {
				act.authCodeButton.setText(String.valueOf(count));
				act.handler.postDelayed(this, 1000);
			} else {
				// Re-enabled only for a valid phone; otherwise it stays gray until
				// PhoneTextWatcher sees one.
				if (act.tools.checkFormat(act.phoneEdit.getText().toString(), 1) == 0) {
					act.authCodeButton.setClickable(true);
					act.authCodeButton.setTextColor(Color.BLACK);
				}
				act.authCodeButton.setText("获取");
			}
		}
	}

	/**
	 * 显示短信验证码布局并开始倒计时
	 */
	static final class ShowCountdownRunnable implements Runnable {
		private final UserMessageAct act;

		ShowCountdownRunnable(UserMessageAct act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Worker threads post this because startCountdown touches views. The queued
			// WAITING_CODE is handled after this runnable returns.
			act.handler.sendEmptyMessage(WAITING_CODE);
			act.startCountdown();
		}
	}

	/**
	 * 进度条关闭后恢复确认按钮
	 */
	static final class ProgressDismissListener implements DialogInterface.OnDismissListener {
		private final UserMessageAct act;

		ProgressDismissListener(UserMessageAct act) {
			this.act = act;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Confirm is disabled while a step runs and comes back with each dismissal of the
			// progress dialog.
			act.confirmButton.setClickable(true);
		}
	}

	/**
	 * 输入框内容变化监听
	 */
	static class InputWatcher implements TextWatcher {
		final UserMessageAct act;
		private final EditText editText;
		private String value = "";

		InputWatcher(UserMessageAct act, EditText editText) {
			this.act = act;
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Records the text before each change so onInputChanged can compare the old and new
			// lengths.
			value = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			act.onInputChanged(editText, s, value);
		}
	}

	static final class PhoneTextWatcher extends InputWatcher {
		PhoneTextWatcher(UserMessageAct act) {
			super(act, act.phoneEdit);
		}

		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			// After the reset logic, the code button is enabled exactly when the phone passes
			// format check 1.
			boolean valid = act.tools.checkFormat(s.toString(), 1) == 0;
			act.authCodeButton.setClickable(valid);
			act.authCodeButton.setTextColor(valid ? Color.BLACK : Color.GRAY);
		}
	}

	static final class CardNumberTextWatcher extends InputWatcher {
		CardNumberTextWatcher(UserMessageAct act) {
			super(act, act.cardNumberEdit);
		}
	}

	static final class IdNumberTextWatcher extends InputWatcher {
		IdNumberTextWatcher(UserMessageAct act) {
			super(act, act.idNumberEdit);
		}
	}

	static final class RealNameTextWatcher extends InputWatcher {
		RealNameTextWatcher(UserMessageAct act) {
			super(act, act.realNameEdit);
		}
	}

	/**
	 * 检验线程：校验输入、验卡并获取短信验证码；已输入验证码时校验验证码并显示支付信息
	 */
	static final class VerifyThread extends Thread {
		private final UserMessageAct act;

		VerifyThread(UserMessageAct act) {
			this.act = act;
		}

		@Override
		public void run() {
			// An invalid input stops here, and its notice is already queued. A required code is
			// checked before the payment details are prepared; otherwise a prefilled card, or a
			// card that passes checkBankCard, goes on to the code request.
			if (!act.validateInput()) {
				return;
			}
			if (act.authCodeRequired) {
				if (act.verifyAuthCode()) {
					act.prepareResultDisplay();
				}
			} else if (act.cardPrefilled || act.checkBankCard()) {
				act.requestVerifyCode();
			}
		}
	}

	/**
	 * 重新获取短信验证码线程
	 */
	static final class SendAuthCodeThread extends Thread {
		private final UserMessageAct act;

		SendAuthCodeThread(UserMessageAct act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Requests a new code without changing any flags. On success the code layout and
			// countdown are posted to the main thread.
			int result = act.tools.requestAuthCode(act, act.requestMessage, act.responseMessage);
			if (result == 0) {
				act.handler.post(new ShowCountdownRunnable(act));
			} else {
				act.sendResultMessage(result, false);
			}
		}
	}

	/**
	 * 短信拦截器：读取最新的验证短信并填入验证码
	 */
	static final class SmsObserver extends ContentObserver {
		private final UserMessageAct act;

		SmsObserver(UserMessageAct act, Handler handler) {
			super(handler);
			this.act = act;
		}

		@Override
		public void onChange(boolean selfChange) {
			Cursor cursor = act.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, act.selectionClause, act.selectionArgs, "date desc");
			if (cursor == null) {
				return;
			}
			if (cursor.moveToFirst()) {
				String code = act.extractAuthCode(cursor.getString(0));
				if (!code.equals("")) {
					act.authCodeEdit.setText(code);
					act.authCodeEdit.setSelection(code.length());
				}
			}
			cursor.close();
		}
	}

	/**
	 * 结果弹框按钮
	 */
	static final class DialogButtonListener implements DialogInterface.OnClickListener {
		private final UserMessageAct act;
		/**
		 * Decides in onClick whether closing the dialog ends the payment.
		 */
		private final String retCode;

		DialogButtonListener(UserMessageAct act, String retCode, String message) {
			this.act = act;
			this.retCode = retCode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The error list's code -2 (as for the exit dialog) ends the payment with failure; a
			// frozen card ("0") and the other codes keep the form.
			if (retCode.equals("-2")) {
				Tools.finishPayment(act, false);
			}
		}
	}

	/**
	 * 结果弹框不响应返回键
	 */
	static final class DialogKeyListener implements DialogInterface.OnKeyListener {
		DialogKeyListener(UserMessageAct act) {
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true for the back key consumes it, so the dialog stays open; all other
			// keys pass through.
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	}
}
