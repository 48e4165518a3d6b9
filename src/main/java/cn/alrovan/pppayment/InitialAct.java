package cn.alrovan.pppayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import cn.alrovan.pppayment.global.PayConfig;
import cn.alrovan.pppayment.global.PayResult;
import cn.alrovan.pppayment.global.PayState;
import cn.alrovan.pppayment.global.Tools;
import cn.alrovan.pppayment.parser.XmlConfigHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InitialAct extends Activity {

    private Tools tools;
    boolean loading = false;
    private String requestBody;
    private boolean destroyed = false;
    AlertDialog alertDialog;
    Dialog loadingDialog;
    ProgressDialog progressDialog;
    int sign = 1;
    ArrayList configList;
    boolean pendingShow = false;
    PayResult payResult;
    PayConfig payConfig;
    private boolean paused = false;
    Handler resultHandler = new ResultHandler(this);
    Handler statusHandler = new StatusHandler(this);

    private void initializeData() {
        payConfig = new PayConfig();
        payResult = new PayResult();
        configList = new ArrayList();
        payConfig.setImei(tools.getImei(InitialAct.this));
        payConfig.setImsi(tools.getImsi(InitialAct.this));
        payConfig.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        payConfig.setDeviceType(tools.getDeviceType(InitialAct.this));
    }

    private void downloadPlugin(String downloadUrl, String md5) {
        progressDialog.show();
        DownloadThread downloadThread = new DownloadThread(this, downloadUrl,
                md5);
        downloadThread.start();
    }

    private void showLoadingDialog(Context context, final int stype) {
        LoadingKeyListener loadingKeyListener = new LoadingKeyListener(this);
        loadingDialog = new Builder(context).create();
        loadingDialog.setOnKeyListener(loadingKeyListener);
        loadingDialog.setCancelable(false);
        loadingDialog
                .setOnDismissListener(new DialogDismissListener(this));
        loadingDialog.setOnShowListener(new DialogShowListener(this));
        loading = true;
        new LoadingThread(this, stype).start();
    }

    private int loadConfig(InputStream inputStream) {
        InputStream configStream = inputStream;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();

            configStream = new ByteArrayInputStream(
                    tools.decodeStream(InitialAct.this, inputStream, 14656L));
            Document doc = builder.parse(configStream);
            NodeList maps = doc.getElementsByTagName("map");

            for (int i = 0, len = maps.getLength(); i < len; i++) {
                Node node = maps.item(i);
                NodeList childNodes = node.getChildNodes();
                for (int j = 0, size = childNodes.getLength(); j < size; j++) {
                    Node chNode = childNodes.item(j);
                    if (chNode.getNodeType() == Node.ELEMENT_NODE) {
                        String nodeValue = chNode.getAttributes()
                                .getNamedItem("data").getNodeValue();
                        if (chNode.getNodeName().equals("address")) {
                            PayState.address = nodeValue.trim();
                        } else if (chNode.getNodeName().equals("version")) {
                            payConfig.setVersion(nodeValue.trim());
                        } else if (chNode.getNodeName().equals("merchant_id")) {
                            payConfig.setMerchantId(nodeValue.trim());
                            payConfig.setSystemCode(nodeValue.trim());
                        } else if (chNode.getNodeName().equals("submer_id")) {
                            payConfig.setSubMerId(nodeValue.trim());
                        } else if (chNode.getNodeName().equals("system_code")) {
                            if (sign == 2) {
                                if (!nodeValue.equals("")) {
                                    payConfig.setSystemCode(nodeValue.trim());
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -11;
        } catch (SAXException e) {
            e.printStackTrace();
            return -11;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return -11;
        } catch (IOException e) {
            e.printStackTrace();
            return -11;
        } finally {
            try {
                configStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return -11;
            }
        }
        return 0;
    }

    final void showErrorDialog(String paramString1, String paramString2,
                               String paramString3) {
        initAlertDialog();
        alertDialog.setButton("确定",
                new AlertButtonListener(this, paramString1));
        showAlertDialog(paramString2, paramString3);
    }

    void removeFile(String filePath) {
        File pluginFile = new File(filePath);
        if (pluginFile.exists()) {
            pluginFile.delete();
        }
    }

    private void postStatus(String paramString, boolean paramBoolean) {
        this.statusHandler.post(new StatusRunnable(this, paramBoolean,
                paramString));
    }

    boolean verifyUpdate(String hash, PackageInfo info) {
        String signString = getApkSignature(hash);
        String activitySignature;
        if (signString == null) {
            String activityMessage = "您将使用" + payConfig.getVersion() + "版本继续支付！";
            this.showErrorDialog(hash, "无法安装新版本", activityMessage);
            return false;
        }
        activitySignature = getAppSignature();
        if (activitySignature == null) {
            return false;
        }

        if (!signString.equals(activitySignature)) {
            String sn = "新版本安装文件异常，您将使用" + payConfig.getVersion() + "版本继续支付！";
            this.showErrorDialog(hash, "无法安装新版本", sn);
            return false;
        }

        if (!info.packageName.equals(getPackageName())) {
            String sn = "新版本安装文件错误，您将使用" + payConfig.getVersion() + "版本继续支付！";
            this.showErrorDialog(hash, "无法安装新版本", sn);
            return false;
        }

        return true;
    }

    private String getAppSignature() {
        String signatursStr = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatursArray = info.signatures;
            Signature signatures = signatursArray[0];
            signatursStr = signatures.toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return signatursStr;
    }

    final int initialize() {
        int loaderStatus = this.checkLocalStatus();

        if (loaderStatus == 0) {
            loaderStatus = this.queryOrder();
            if (loaderStatus == 0) {
                this.prepareLibrary();
                return 0;
            }
        }
        return loaderStatus;
    }

    // Copies the bundled native library for the device's ABI into the app's
    // files directory when the given file does not exist yet.
    final int extractNativeLibrary(String libraryPath) {
        if (!new File(libraryPath).exists()) {
            String assetPath = "so/armeabi/alrovan_pp_payment";
            if (Build.CPU_ABI.equals("mips")) {
                assetPath = "so/mips/alrovan_pp_payment";
            }
            FileOutputStream outputStream;
            try {
                outputStream = openFileOutput("libpaypalm_pp_payment.so", 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -11;
            }
            InputStream assetStream;
            try {
                assetStream = getAssets().open(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
                return -11;
            }
            try {
                outputStream.write(tools.readBytes(assetStream));
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return -11;
            }
        }
        return 0;
    }

    final void prepareLibrary() {
        if (!payResult.getZip().equals("")) {
            if (tools.checkPlugin(payResult.getZip(), 1) == 0) {
                payConfig.setPluginZip(payResult.getZip());
                int loadStatus = tools.loadPlugin(InitialAct.this, payConfig, payResult);
                if (loadStatus != 0) {
                    payConfig.setPluginZip("");
                } else {
                    if (payResult.getTranResult().equals("2P3002")) {
                        payConfig.setPluginZip("");
                    }
                }
            } else {
                payConfig.setPluginZip("");
            }
        }
    }

    private void startCleanup() {
        new CleanupThread(this).start();
    }

    private String getApkSignature(String filePath) {
        String signatursStr = null;
        try {
            Class clsP;
            Object objP;
            Object objA;
            Signature objS;

            clsP = Class.forName("android.content.pm.PackageParser");
            Constructor ctorP = clsP.getConstructor(String.class);
            objP = ctorP.newInstance(filePath);

            DisplayMetrics dms = new DisplayMetrics();
            dms.setToDefaults();
            Class<?>[] constructorSignature = {
                    File.class, String.class, DisplayMetrics.class, int.class};
            Method mthPar = clsP.getDeclaredMethod("parsePackage", constructorSignature);
            objA = mthPar.invoke(objP, new Object[]{
                    new File(filePath), filePath, dms, PackageManager.GET_SIGNATURES});

            Class<?>[] colCertSig = {
                    objA.getClass(), Integer.TYPE};
            Method mthColCer = clsP.getDeclaredMethod("collectCertificates", colCertSig);
            mthColCer.invoke(objP, new Object[]{
                    objA, PackageManager.GET_SIGNATURES});
            Field fldSign = objA.getClass().getDeclaredField("mSignatures");
            Signature[] as = (Signature[]) fldSign.get(objA);
            objS = as[0];

            signatursStr = objS.toCharsString();
            return signatursStr;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    final int fetchHashInfo() {
        try {
            if (!tools.isNetworkAvailable(this)) {
                return -12;
            }

            PayState.sessionKey = tools.getSessionKey();
            String result = tools.requestHash();
            if (!result.equals("") && !result.equals("请求失败!")) {
                JSONObject jObject = new JSONObject(result);

                payResult.setTranResult(jObject.getString("tranresult"));
                payResult.setResultInfo(jObject.getString("resultinfo"));
                if (payResult.getTranResult().equals("000000")) {
                    payResult.setAlg(jObject.getString("alg"));
                    payResult.setHash(jObject.getString("hash"));
                    payResult.setZip(jObject.getString("zip"));
                    return 0;
                } else {
                    return -2;
                }
            } else {
                return -10;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
    }

    private ArrayList parseXmlList(String content) {
        XmlConfigHandler handler = new XmlConfigHandler();
        XMLReader reader;
        try {
            reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(content)));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return handler.getList();
    }

    final int loadResources() {
        try {
            Context applicationContext;
            InputStream configStream;
            int status = loadConfig(tools.openResource(this, "pp_payment_res.bin"));
            if (status != 0) {
                return status;

            } else {
                configStream = tools.openResource(this, "pp_payment_res.bin");
                applicationContext = this;
            }
            configStream = new ByteArrayInputStream(
                    tools.decodeStream(applicationContext, configStream, 0L));
            InputStreamReader streamReader = new InputStreamReader(configStream,
                    "UTF-8");

            BufferedReader reader = new BufferedReader(streamReader, 10240);
            StringBuffer bfStr = new StringBuffer();
            String strTemp;
            while (true) {
                strTemp = reader.readLine();
                if (strTemp == null) {
                    break;
                }
                bfStr.append(strTemp);
            }

            reader.close();
            streamReader.close();
            configStream.close();
            configList = parseXmlList(bfStr.toString());
            if (configList == null) {
                return -11;
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -11;
        }
    }

    final int registerDevice() {
        JSONObject jObject;
        SharedPreferences devSharedPreferences = getSharedPreferences(
                "app_plugin_PluginSetting", 0);
        String versionCode = devSharedPreferences.getString("version", "");
        if (!versionCode.equals("") && !payConfig.getVersion().equals(versionCode)) {
            Editor devEditor = devSharedPreferences.edit();
            devEditor.clear();
            devEditor.commit();
        }
        String SN = devSharedPreferences.getString("PluginSn", "");
        if (SN.equals("")) {
            payConfig.setOpcode("520004");
            Object[] arrayOfObject1 = new Object[9];
            arrayOfObject1[0] = payConfig.getOpcode();
            arrayOfObject1[1] = payConfig.getVersion();
            arrayOfObject1[2] = payConfig.getImei();
            arrayOfObject1[3] = payConfig.getImsi();
            arrayOfObject1[4] = payConfig.getDeviceName();
            arrayOfObject1[5] = payConfig.getDeviceType();
            arrayOfObject1[6] = payConfig.getMerchantId();
            arrayOfObject1[7] = payConfig.getSystemCode();
            arrayOfObject1[8] = payConfig.getSubMerId();
            this.requestBody = String
                    .format("{'opcode':'%s','version':'%s','imei':'%s','imsi':'%s','devicename':'%s','devicetype':'%s','merchantid':'%s','systemcode':'%s','submerid':'%s'}",
                            arrayOfObject1);

            String result = tools.sendRequest(this, this.requestBody);
            if (result.equals("") || result.equals("请求失败!")) {
                return -10;
            }
            try {
                jObject = new JSONObject(result);
                payResult.setTranResult(jObject.getString("tranresult"));
                payResult.setResultInfo(jObject.getString("resultinfo"));
                if (payResult.getTranResult().equals("000000")) {
                    payResult.setSn(jObject.getString("sn"));
                    payResult.setBankNoList(jObject
                            .getString("banknolist"));
                    payResult.setSmsNumList(jObject
                            .getString("smsnumlist"));
                    Editor devEditor = devSharedPreferences.edit();
                    devEditor.putString("PluginSn",
                            payResult.getSn());
                    devEditor.putString("version",
                            payConfig.getVersion());
                    devEditor.commit();
                    payConfig
                            .setSn(payResult.getSn());
                } else {
                    return -2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return -11;
            }
        } else {
            payConfig.setSn(SN);
        }
        payConfig.setOpcode("530004");
        Object[] arrayOfObject2 = new Object[5];
        arrayOfObject2[0] = payConfig.getOpcode();
        arrayOfObject2[1] = payConfig.getVersion();
        arrayOfObject2[2] = payConfig.getImei();
        arrayOfObject2[3] = payConfig.getImsi();
        arrayOfObject2[4] = payConfig.getSn();
        this.requestBody = String.format(
                "{'opcode':'%s','version':'%s','imei':'%s','imsi':'%s','sn':'%s'}", arrayOfObject2);

        String result = tools.sendRequest(this, this.requestBody);
        if (result.equals("") || result.equals("请求失败!")) {
            return -10;
        }
        try {
            jObject = new JSONObject(result);
            payResult.setTranResult(jObject.getString("tranresult"));
            payResult.setResultInfo(jObject.getString("resultinfo"));
            if (payResult.getTranResult().equals("000000")) {
                payResult.setLevel(jObject.getString("level"));
                payResult.setBankNoList(jObject.getString(
                        "banknolist"));
                payResult.setSmsNumList(jObject.getString(
                        "smsnumlist"));
                return 0;
            } else {
                return -2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
    }
    final int queryOrder() {
        payResult.setOrderNo(PayState.orders);

        payConfig.setOpcode("260004");

        JSONObject request = new JSONObject();
        try {
            request.put("opcode", payConfig.getOpcode());
            request.put("orderno", payResult.getOrderNo());
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
        this.requestBody = request.toString();

        String result = tools.sendRequest(this, this.requestBody);
        if (result.equals("") || result.equals("请求失败!")) {
            return -10;
        }
        try {
            JSONObject jObject = new JSONObject(result);
            payResult.setTranResult(jObject.getString("tranresult"));
            payResult.setResultInfo(jObject.getString("resultinfo"));
            if (payResult.getTranResult().equals("000000")) {
                payResult.setMerName(jObject.getString("mername"));
                payResult.setOrderDesc(jObject.getString("orderdesc"));
                payResult.setTranType(jObject.getString("trantype"));
                payResult.setPayObject(jObject.getString("payobject"));
                payResult.setPayTime(jObject.getString("paytime"));
                payResult.setPayAmt(jObject.getString("payamt"));
                payResult.setCurCode(jObject.getString("curcode"));
                payResult.setUserId(jObject.getString("userid"));
            } else {
                return -3;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
        return 0;
    }

    final void installApk(String paramString) {
        try {
            String cmmandStr = "chmod 644 " + paramString;
            Runtime.getRuntime().exec(cmmandStr);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent installIntent = new Intent("android.intent.action.VIEW");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(
                Uri.parse("file://" + paramString),
                "application/vnd.android.package-archive");

        startActivity(installIntent);
    }

    final int fetchCrl() {
        payConfig.setOpcode("540004");
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = payConfig.getOpcode();
        this.requestBody = String.format("{'opcode':'%s'}",
                arrayOfObject);

        String result = tools.sendRequest(this, this.requestBody);
        if (result.equals("") || result.equals("请求失败!")) {
            return -10;
        }
        try {
            JSONObject jObject = new JSONObject(result);
            payResult.setTranResult(jObject.getString("tranresult"));
            payResult.setResultInfo(jObject.getString("resultinfo"));

            if (payResult.getTranResult().equals("000000")) {
                payResult.setCrl(jObject.getString("crl"));
                return 0;
            }
            return -2;
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
    }

    final int checkLocalStatus() {
        return 0;
    }

    // Returns 10 when the server reports a newer version code than the installed one.
    final int checkUpdate() {
        payConfig.setOpcode("531004");
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = payConfig.getOpcode();
        arrayOfObject[1] = payConfig.getSystemCode();
        this.requestBody = String.format(
                "{'opcode':'%s','systemcode':'%s'}", arrayOfObject);

        String result = tools.sendRequest(this, this.requestBody);
        try {
            JSONObject jObject = new JSONObject(result);
            payResult.setTranResult(jObject.getString("tranresult"));
            payResult.setResultInfo(jObject.getString("resultinfo"));
            if (payResult.getTranResult().equals("000000")) {
                payResult.setVersion(jObject.getString("version"));
                payResult.setVersionCode(jObject.getString("versioncode"));
                payResult.setUpdateUrl(jObject.getString("updateurl"));
            } else {
                return -7;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -7;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int versioncode = packageInfo.versionCode;
        int newVersioncode = Integer.parseInt(payResult.getVersionCode());
        if (newVersioncode > versioncode) {
            return 10;
        } else {
            return 0;
        }
    }

    final void initAlertDialog() {
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = new Builder(this).create();

        this.alertDialog.setCancelable(false);
        this.alertDialog.setCanceledOnTouchOutside(false);
        this.alertDialog.setOnKeyListener(new AlertKeyListener(this));
    }

    final void showAlertDialog(String paramString1, String paramString2) {
        this.alertDialog.setTitle(paramString1);
        this.alertDialog.setMessage(paramString2);
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        this.alertDialog.show();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        if (paramBundle != null) {
            this.destroyed = paramBundle.getBoolean("isDestroy",
                    false);
            return;
        }
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout);
        getWindow().setLayout(-1, -1);
        tools = new Tools();

        Bundle extras = null;
        extras = getIntent().getExtras();
        if (extras != null) {
            PayState.orders = extras.getString("zsht_bundle_orders");
            PayState.phone = extras.getString("zsht_bundle_phone");
            if (getApplication().getPackageName().equals("cn.alrovan.pp")) {
                this.sign = extras.getInt("sign", -1);
            }
        }
        initAlertDialog();
        initializeData();
        int layoutId = Tools.getResourceId(this, "zsht_loading_process_dialog_anim", 2);
        showLoadingDialog(this, layoutId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog!=null&&loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loading = false;
        }
        destroyed = true;
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        startCleanup();
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        switch (paramKeyEvent.getKeyCode()) {
            default:
                break;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        if (paramIntent != null) {
            String str = paramIntent.getAction();
            if (!TextUtils.isEmpty(str)) {
                int i = -2;
                if (str.endsWith("intent.action.result.success"))
                    i = 1;
                setResult(i, paramIntent);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle) {
        super.onRestoreInstanceState(paramBundle);
        loading = paramBundle.getBoolean("isLoading", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            loading = true;
        }
        if ((pendingShow) && loading && (!destroyed)) {
            if ((this.alertDialog != null)
                    && (this.alertDialog.isShowing())) {
                this.alertDialog.dismiss();
            }
            this.pendingShow = false;
            startLoading();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        paramBundle.putBoolean("isDestroy", true);
        loading = true;
        paramBundle.putBoolean("isLoading", loading);
    }

    final void startLoading() {
        loading = true;
        loadingDialog.show();
        new StartLoadingThread(this).start();
    }
}
