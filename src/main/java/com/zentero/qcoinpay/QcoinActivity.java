/*
 * Runs a payment screen: onCreate requests the order with a token and timestamp MD5 signature,
 * GetOrderCallback checks the order's own signature and hands it to the layout, and the user then
 * opens the second-level pay view, pays and sees a result board. A pay reply with code 2 shows the
 * pay-password form, whose submission goes through initPaypwd with AES-encrypted fields. Each
 * request runs on an HttpLoadThread kept in threads so that onDestroy can cancel it. Replies reach
 * static nested callbacks that share errorOf, and dialogs are created lazily and shown through the
 * shared layout.
 */
package com.zentero.qcoinpay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zentero.framework.HttpCreater;
import com.zentero.framework.HttpLoadThread;
import com.zentero.framework.HttpLoaderCallback;
import com.zentero.framework.HttpRequestMode;
import com.zentero.framework.LogUtil;
import com.zentero.framework.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QcoinActivity extends Activity implements PayViewListener {

    /**
     * Same object as this, assigned in onCreate; dialogs and requests take it as their context.
     */
    Activity activity;

    private Intent intent;

    /**
     * Token and secret key from the launching intent; the key is appended to every MD5 signature
     * and supplies the AES key and IV in initPaypwd.
     */
    PayParams payParams;

    ActivityLayout layout;

    /**
     * 图片缓存
     */
    private ImageCacheHolder cacheHolder;

    String message;

    /**
     * 控件
     */
    private LoadingDialog loadingDialog;

    private ConfirmDialog errorDialog;

    private ListView listView;

    private ConfirmDialog exitDialog;

    /**
     * Latest pay view created by showQcoinView; the password and pay callbacks and the back key
     * act on it.
     */
    QcoinPayView qcoinView;

    /**
     * Single error dialog reused by showError; its listeners are replaced on every call.
     */
    private ConfirmDialog confirmDialog;

    /**
     * 线程管理
     */
    private ArrayList threads;

    /**
     * 获取订单请求回调
     */
    private HttpLoaderCallback orderCallback = new GetOrderCallback(this);

    /**
     * 按键名排序拼接参数后，校验订单签名
     */
    boolean checkSign(HashMap map) {

        // Example: {ts=5, amount=10, sign=x} sorts to amount, sign, ts and is joined as
        // amount=10&ts=5, then the secret key is appended before hashing; the sign value is only
        // kept for the comparison.
        List list = new ArrayList(map.entrySet());

        // String.compareTo orders by character code, so uppercase keys sort before lowercase ones;
        // the digests match only if the signer joined the keys in this same order.
        Collections.sort(list, new EntryKeyComparator(this));

        StringBuilder builder = new StringBuilder();

        String orderSign = "";

        for (Object item : list) {

            Map.Entry entry = (Map.Entry) item;

            if ("sign".equals(entry.getKey())) {

                orderSign = (String) entry.getValue();

                continue;

            }

            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");

        }

        // Removes the separator after the last pair; when sign is the only entry the builder stays
        // empty and only the key is hashed.
        if (builder.toString().endsWith("&")) {

            builder.deleteCharAt(builder.length() - 1);

        }

        builder.append(payParams.secKey);

        String sign = MD5.getMD5(builder.toString());

        LogUtil.d(QcoinActivity.class.getSimpleName(), "sign=" + sign + "order.sign=" + orderSign);

        return sign.equals(orderSign);

    }

    static boolean isQcoinPayType(String payType) {

        // True for any non-empty type that contains the code, not only for an exact match.
        return !TextUtils.isEmpty(payType) && payType.contains("MOBILE_QCOIN");

    }

    /**
     * Show loading dialog
     */
    private void showLoading() {

        // One loading dialog per activity, built on first use and reused afterwards.
        if (loadingDialog == null) {

            loadingDialog = new LoadingDialog(activity);

        }

        layout.showDialog(loadingDialog, true);

    }

    /**
     * 显示退出提示框
     */
    @Override
    public final void showExitDialog() {

        // Built once: cancel and close only dismiss it, while confirm finishes the activity.
        if (exitDialog == null) {

            exitDialog = new ConfirmDialog(activity, "img_error.png", ResourceUtil.getString(StringRes.confirm),
                    ResourceUtil.getString(StringRes.cancel));

            exitDialog.setMessage(ResourceUtil.getString(StringRes.dialog_exit));

            DialogDismissListener listener = new DialogDismissListener(this);

            exitDialog.setOnCancelListener(listener);

            exitDialog.setOnCloseListener(listener);

            exitDialog.setOnConfirmListener(new ExitConfirmListener(this));

        }

        layout.showDialog(exitDialog, false);

    }

    /**
     * 初始化密码
     */
    @Override
    public final void initPaypwd(String loginpass, String paypass, String question, String answer) {

        // 先隐藏软键盘
        ActivityHelper.hideKeyboard(activity);

        // 显示loading状态
        showLoading();

        // 定义请求参数
        LinkedHashMap params = new LinkedHashMap();

        // Millisecond timestamp as text; the same value goes into both the signature and the
        // parameters.
        String ts = System.currentTimeMillis() + "";

        String loginpwd = "";

        String paypwd = "";

        String answerpwd = "";

        try {

            // secKey is split into a 16-character AES key and an IV made from the rest; CBC needs
            // a 16-byte IV, so a 32-character key gives characters 0–15 as key and 16–31 as IV. A
            // key shorter than 16 characters makes substring throw, and the catch below absorbs
            // it.
            String key = payParams.secKey.substring(0, 16);

            String iv = payParams.secKey.substring(16, payParams.secKey.length());

            AesCipher cipher = new AesCipher(key, iv, "AES/CBC/PKCS5Padding");

            loginpwd = HexEncoder.encode(cipher.encrypt(Utf8Encoder.toBytes(loginpass)));

            // The pay password and the answer get the same literal prefix before encryption; the
            // login password does not.
            paypwd = HexEncoder.encode(cipher.encrypt(Utf8Encoder.toBytes("demo_salt" + paypass)));

            answerpwd = HexEncoder.encode(cipher.encrypt(Utf8Encoder.toBytes("demo_salt" + answer)));

        } catch (Exception e) {

            // After a failure the request is still signed and sent with the field values set
            // before the exception.
            LogUtil.e(QcoinActivity.class.getSimpleName(), "Exception", e);

        }

        // 签名是对其他字段参数的内容进行签名
        String signValue = "answer=" + answerpwd + "&loginpwd=" + loginpwd + "&paypwd=" + paypwd + "&question=" + question
                + "&token=" + payParams.token + "&ts=" + ts;

        // The keys appear in alphabetical order, without sign and with secKey appended, which is
        // the same rule checkSign applies to incoming orders.
        signValue = MD5.getMD5(signValue + payParams.secKey);

        // LinkedHashMap keeps the parameters in this insertion order.
        params.put("answer", answerpwd);

        params.put("loginpwd", loginpwd);

        params.put("paypwd", paypwd);

        params.put("question", question);

        params.put("token", payParams.token);

        params.put("ts", ts);

        params.put("sign", signValue);

        HttpCreater creater = new HttpCreater();

        HttpLoadThread thread = creater.create(activity, HttpRequestMode.POST,
                PayRequester.baseUrl + "/securePay/initQidPaypwd", params, null,
                new InitPaypwdCallback(this));

        // Tracked so onDestroy can cancel the request if it is still running.
        threads.add(thread);

        thread.start();

    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        LogUtil.e(QcoinActivity.class.getSimpleName(), "finalize");

    }

    /**
     * The one-argument form finishes the activity with RESULT_FAILED once the user confirms.
     */
    public final void showError(String msg) {

        showError(msg, true);

    }

    public final void showError(String msg, boolean finish) {

        if (confirmDialog == null) {

            confirmDialog = new ConfirmDialog(activity, "img_error.png", ResourceUtil.getString(StringRes.confirm), "");

        }

        confirmDialog.setMessage(msg);

        confirmDialog.setTitle(ResourceUtil.getString(StringRes.app_title));

        // A new listener on each call, so the finish flag of the latest error decides what the
        // buttons do.
        ErrorDialogListener errorDialogListener = new ErrorDialogListener(this, finish);

        confirmDialog.setOnConfirmListener(errorDialogListener);

        confirmDialog.setOnCloseListener(errorDialogListener);

        layout.showDialog(confirmDialog, true);

    }

    /**
     * 点击一级菜单进入二级界面
     *
     * @param name 支付方式的业务代码
     */
    @Override
    public final void showQcoinView(String name, String url, View view) {

        // Only this pay-type code is handled; any other name leaves the screen unchanged.
        if ("MOBILE_QCOIN".equals(name)) {

            //初始化支付界面
            qcoinView = new QcoinPayView(activity, url, this);

            qcoinView.getRootLayout().setLayoutParams(new FrameLayout.LayoutParams(

                    ViewGroup.LayoutParams.MATCH_PARENT,

                    ViewGroup.LayoutParams.MATCH_PARENT

            ));

            RelativeLayout relativeLayout = qcoinView.getRootLayout();

            // Keeps one second-level view in rootView: the first is added, and a later different
            // one replaces the earlier.
            if (layout.secondLevelView == null) {

                layout.rootView.addView(relativeLayout);

                layout.secondLevelView = relativeLayout;

            } else if (relativeLayout != layout.secondLevelView) {

                layout.rootView.removeView(layout.secondLevelView);

                layout.rootView.addView(relativeLayout);

                layout.secondLevelView = relativeLayout;

            }

            //隐藏一级支付界面
            layout.payTypeView.setVisibility(View.INVISIBLE);

            //显示二级支付界面
            layout.secondLevelView.setVisibility(View.VISIBLE);

            view.setEnabled(true);

        }

    }

    /**
     * 开始支付
     */
    @Override
    public final void startQcoinPay(View v, String name, String coins) {

        // Unlike showQcoinView, this does not re-enable the tapped view; PayCallback does that
        // when the reply arrives.
        if ("MOBILE_QCOIN".equals(name)) {

            // 先隐藏软键盘
            ActivityHelper.hideKeyboard(activity);

            // 初始化请求异步回调类
            PayRequester requester = new PayRequester(activity, new PayCallback(this, v));

            // 显示loading状态
            showLoading();

            // 发起请求
            HttpLoadThread thread = requester.requestPay(coins, payParams.token, payParams.secKey);

            threads.add(thread);

            thread.start();

        }

    }

    @Override
    public final void onViewClosed(String name) {

        // 先隐藏软键盘
        ActivityHelper.hideKeyboard(activity);

        // Acts only when the pay view closes: the second-level view is hidden and the pay types
        // are shown again.
        if (name.equals(QcoinPayView.class.getName())) {

            if (layout.secondLevelView != null) {

                layout.secondLevelView.setVisibility(View.GONE);

                layout.payTypeView.setVisibility(View.VISIBLE);

            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Needs layout.currentPayItem to be set; the pay view is reset before it is told about the
        // new configuration.
        if ("MOBILE_QCOIN".equals(layout.currentPayItem.payCode)) {

            layout.currentPayItem.payView.reset();

            layout.currentPayItem.payView.onConfigurationChanged(newConfig);

        }

    }

    void showResult(String orderId) {

        if (layout.resultBoard == null) {

            layout.resultBoard = new ResultBoard(layout.activity);

        }

        // rootView is emptied before the board is added, which detaches the pay-type and
        // second-level views; because payTypeView is then no longer shown, the back key reaches
        // the result-board check in onKeyDown.
        ResultBoard resultBoard = layout.resultBoard;

        //设置标题
        resultBoard.titleView.setText(ResourceUtil.getString(StringRes.result_msg_title));

        //支付结果说明
        resultBoard.statusView.setVisibility(View.GONE);

        //设置描述
        resultBoard.descView.setText(ResourceUtil.getString(StringRes.result_msg_order) + orderId);

        //清除布局
        layout.rootView.removeAllViews();

        //填充订单结果说明面板
        layout.rootView.addView(layout.resultBoard.rootView);

    }

    /******************************** 生命周期控制 ***********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get Activity
        activity = this;

        // Get intent
        intent = this.getIntent();

        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 获取屏幕像素信息
        ScreenUtil.initMetrics(activity);

        ScreenUtil.initScale(activity);

        LogUtil.d(QcoinActivity.class.getSimpleName(), "Resolution: " + ScreenUtil.getWidth(activity) + "*" + ScreenUtil.getHeight(activity));

        // 初始化资源路径
        String basefolder = intent.getExtras().getString("basefolder_load");

        // A folder without a trailing separator gets one, e.g. res becomes res/ on Android; an
        // empty or missing value keeps the existing ResourcePaths.baseFolder.
        if (!TextUtils.isEmpty(basefolder)) {

            if (!basefolder.endsWith(File.separator)) {

                basefolder += File.separator;

            }

            ResourcePaths.baseFolder = basefolder;

        }

        LogUtil.d(QcoinActivity.class.getSimpleName(), "onCreate() --> res dir = " + ResourcePaths.baseFolder);

        // 获取用户登录信息
        payParams = new PayParams(intent.getStringExtra("token"), intent.getStringExtra("seckey"));

        // 初始化ImageCache
        cacheHolder = ImageCacheHolder.init(activity);

        // 设置背景色
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFF0F0F0));

        // 初始化线程集合
        threads = new ArrayList();

        // 初始化界面
        layout = new ActivityLayout(activity, payParams, this);

        // Comes after requestWindowFeature, which Android accepts only before content is added.
        activity.setContentView(layout.rootView);

        // 获取订单
        LinkedHashMap params = new LinkedHashMap();

        String ts = System.currentTimeMillis() + "";

        // Keys token and ts in alphabetical order followed by the secret key, e.g.
        // token=abc&ts=123 and then secKey, the same scheme as initPaypwd.
        String sign = MD5.getMD5("token=" + payParams.token + "&ts=" + ts + payParams.secKey);

        params.put("token", payParams.token);

        params.put("ts", ts);

        params.put("sign", sign);

        HttpCreater creater = new HttpCreater();

        // orderCallback checks the reply and fills the layout on the handler's thread.
        HttpLoadThread thread = creater.create(activity, HttpRequestMode.POST,
                PayRequester.baseUrl + "/securePay/getOrder", params, null,
                orderCallback);

        threads.add(thread);

        thread.start();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        LogUtil.d(QcoinActivity.class.getSimpleName(), "onDestroyControl");

        // cancel is called only on threads still running; the list is cleared either way.
        for (Iterator iterator = threads.iterator(); iterator.hasNext(); ) {

            HttpLoadThread t = (HttpLoadThread) iterator.next();

            LogUtil.d(QcoinActivity.class.getSimpleName(), "task" + t.getId() + "   alive = " + t.isAlive());

            if (t.isAlive()) {

                t.cancel();

            }

        }

        threads.clear();

        // 清空数据
        if (ImageCacheHolder.imageCache.memoryCache != null) {

            // The cached bitmaps are evicted and the static holder fields are cleared, so a later
            // ImageCacheHolder.init starts from nothing.
            ImageCacheHolder.imageCache.memoryCache.evictAll();

            LogUtil.d("ImageCache", "Memory cache cleared");

        }

        //置空全局变量
        ImageCacheHolder.appContext = null;

        ImageCacheHolder.instance = null;

        ImageCacheHolder.imageCache = null;

        //开空间gc
        Runtime.getRuntime().gc();

        LogUtil.e(QcoinActivity.class.getSimpleName(), "attempt to gc");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        LogUtil.d(QcoinActivity.class.getSimpleName(), "Key Down!, keyCode = " + keyCode);

        // The back-key checks run in order, and the first match consumes the key: loading and the
        // error confirm dialog swallow it, the pay view steps back, other dialogs close, and the
        // pay-type screen asks to exit. In any other case the key reaches the default handling,
        // which finishes the activity.
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // 拦截loading退出
            if (loadingDialog != null && loadingDialog.isShown()) {

                // Back is ignored while a request is loading; the response callbacks dismiss this
                // dialog.
                return true;

            }

            // 拦截二级退出
            if (qcoinView != null && qcoinView.getRootLayout() != null && qcoinView.getRootLayout().isShown()) {

                qcoinView.goBack();

                return true;

            }

            // 拦截错误提示框
            if (confirmDialog != null && confirmDialog.isShown()) {

                // The error dialog can only be left through its own buttons, which choose between
                // finishing and dismissing.
                return true;

            }

            // 拦截错误提示框
            if (errorDialog != null && errorDialog.isShown()) {

                layout.dismissDialog();

                return true;

            }

            if (listView != null && listView.isShown()) {

                layout.dismissDialog();

                return true;

            }

            // 拦截退出提示框
            if (exitDialog != null && exitDialog.isShown()) {

                layout.dismissDialog();

                return true;

            }

            // 一级界面退出时弹出提示框
            if (layout != null && layout.payTypeView != null && layout.payTypeView.isShown()) {

                showExitDialog();

                return true;

            }

            // 退出提示订单结果面板
            if (layout != null) {

                boolean done = layout.resultBoard != null && layout.resultBoard.rootView.isShown();

                if (done) {

                    // Leaving from the result board reports RESULT_SUCCESS before the default back
                    // handling finishes the activity.
                    activity.setResult(ResultConfigs.RESULT_SUCCESS);

                }

            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * 应答的错误信息，成功时为null
     */
    static String errorOf(JSONObject json) {

        // A null object means no usable reply, either because the request failed or because the
        // text was not JSON.
        if (json == null) {

            return "网络连接失败，请稍后重试";

        }

        // Success only when code is 0. A missing code reads as -1, and a missing msg gives an
        // empty string rather than null, so any non-zero code is still an error;
        // {"code":3,"msg":"x"} yields x.
        return json.optInt("code", -1) == 0 ? null : json.optString("msg");

    }

    /**
     * 获取订单回调：校验签名后显示支付方式
     */
    static final class GetOrderCallback implements HttpLoaderCallback {

        final QcoinActivity activity;

        GetOrderCallback(QcoinActivity activity) {

            this.activity = activity;

        }

        @Override
        public void callback(int state, JSONObject json) {

            String error = errorOf(json);

            if (error != null) {

                activity.showError(error);

                return;

            }

            // Reached only with code 0, where the reply is expected to hold an order object.
            JSONObject order = json.optJSONObject("order");

            HashMap map = new HashMap();

            for (Iterator it = order.keys(); it.hasNext(); ) {

                String key = (String) it.next();

                // optString turns each value into text, e.g. 10 becomes "10", which is the form
                // checkSign joins.
                map.put(key, order.optString(key));

            }

            if (!activity.checkSign(map)) {

                activity.showError("订单签名错误");

                return;

            }

            // The order map and the pay types reach the layout only after the signature matches.
            activity.layout.showOrder(map, json.optJSONArray("pay_types"));

        }

    }

    /**
     * 按键名排序
     */
    static final class EntryKeyComparator implements Comparator {

        EntryKeyComparator(QcoinActivity activity) {
        }

        @Override
        public int compare(Object a, Object b) {

            // Keys come from JSONObject.keys, so for maps built in GetOrderCallback the String
            // casts hold.
            return ((String) ((Map.Entry) a).getKey()).compareTo((String) ((Map.Entry) b).getKey());

        }

    }

    /**
     * 设置支付密码回调：成功后回到支付表单
     */
    static final class InitPaypwdCallback implements HttpLoaderCallback {

        final QcoinActivity activity;

        InitPaypwdCallback(QcoinActivity activity) {

            this.activity = activity;

        }

        @Override
        public void callback(int state, JSONObject json) {

            // The loading dialog is dismissed whatever the outcome.
            activity.layout.dismissDialog();

            String error = errorOf(json);

            if (error == null) {

                activity.qcoinView.reset();

            } else {

                // Errors here keep the activity open.
                activity.showError(error, false);

            }

        }

    }

    /**
     * 支付回调：成功显示结果面板；钱包未设置支付密码（code 2）时显示设置表单
     */
    static final class PayCallback implements HttpLoaderCallback {

        final QcoinActivity activity;

        final View view;

        PayCallback(QcoinActivity activity, View view) {

            this.activity = activity;
            this.view = view;

        }

        @Override
        public void callback(int state, JSONObject json) {

            // Loading is dismissed and the tapped view re-enabled before branching, so every
            // outcome leaves the view usable again.
            activity.layout.dismissDialog();

            view.setEnabled(true);

            String error = errorOf(json);

            if (error == null) {

                activity.showResult(json.optString("order_id"));

            } else if (json != null && json.optInt("code") == 2) {

                // errorOf has already returned non-null here, so a null json means a network
                // failure and falls to the last branch.
                activity.qcoinView.showPaypwdForm();

            } else {

                activity.showError(error, false);

            }

        }

    }

    /**
     * 关闭对话框
     */
    static final class DialogDismissListener implements View.OnClickListener {

        final QcoinActivity activity;

        DialogDismissListener(QcoinActivity activity) {

            this.activity = activity;

        }

        @Override
        public void onClick(View v) {

            activity.layout.dismissDialog();

        }

    }

    /**
     * 放弃支付，关闭界面
     */
    static final class ExitConfirmListener implements View.OnClickListener {

        final QcoinActivity activity;

        ExitConfirmListener(QcoinActivity activity) {

            this.activity = activity;

        }

        @Override
        public void onClick(View v) {

            // Finishes without calling setResult, so the caller gets whatever result was set
            // earlier, or Activity's default RESULT_CANCELED.
            activity.finish();

        }

    }

    /**
     * 错误提示框：finish时以支付失败结束界面，否则关闭提示框
     */
    static final class ErrorDialogListener implements View.OnClickListener {

        final QcoinActivity activity;

        final boolean finish;

        ErrorDialogListener(QcoinActivity activity, boolean finish) {

            this.activity = activity;
            this.finish = finish;

        }

        @Override
        public void onClick(View v) {

            if (finish) {

                // RESULT_FAILED is set before finish so that the caller receives it.
                activity.setResult(ResultConfigs.RESULT_FAILED);

                activity.finish();

            } else {

                activity.layout.dismissDialog();

            }

        }

    }

}
