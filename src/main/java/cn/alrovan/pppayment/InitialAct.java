/*
 * Runs the startup of a payment flow: onCreate reads the order and phone extras into PayState,
 * fills PayConfig with device identity, and starts LoadingThread, which waits for the window and
 * then shows a loading dialog through startLoading. StartLoadingThread runs a chain of blocking
 * steps on a worker thread: reading encoded config resources, device registration, update check,
 * hash and plugin info, CRL, and order query. Each step returns 0 to continue, and the first other
 * value stops the chain. That value goes to ResultHandler on the main looper. It opens
 * UserMessageAct, offers an update for 10, or shows an error dialog. The update path downloads an
 * APK, checks its signer and package name against the installed app, and launches the installer.
 * The loading, paused, pendingShow and destroyed flags coordinate the Activity lifecycle with
 * these threads, and payConfig, payResult and configList carry data between the steps.
 */
package cn.alrovan.pppayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alrovan.pppayment.global.PayConfig;
import cn.alrovan.pppayment.global.PayResult;
import cn.alrovan.pppayment.global.PayState;
import cn.alrovan.pppayment.global.RequestMessage;
import cn.alrovan.pppayment.global.ResponseMessage;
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

    /**
     * Created in onCreate; initializeData and every loading step call through it, so they must run
     * after onCreate has set it.
     */
    private Tools tools;
    /**
     * Set true by DialogShowListener, startLoading, onResume after a pause and
     * onSaveInstanceState, and cleared by DialogDismissListener and onDestroy; onResume needs it
     * true to start a deferred load.
     */
    boolean loading = false;
    /**
     * Holds the text of the most recent server request; each request method overwrites it just
     * before calling tools.sendRequest.
     */
    private String requestBody;
    /**
     * Set by onDestroy or restored from a saved state; ResultHandler and LoadingThread check it so
     * they do no UI work for a destroyed activity.
     */
    private boolean destroyed = false;
    AlertDialog alertDialog;
    Dialog loadingDialog;
    ProgressDialog progressDialog;
    /**
     * Defaults to 1 and is replaced from the "sign" extra (default -1) only for the package name
     * tested in onCreate; loadConfig acts on it only when it equals 2.
     */
    int sign = 1;
    /**
     * Replaced by loadResources with the list from parseXmlList and handed to UserMessageAct as an
     * extra; a null parse result makes loadResources return -11 before it is used.
     */
    ArrayList configList;
    /**
     * Set by LoadingThread when the activity is paused at the moment the loading dialog would be
     * shown; onResume consumes it and starts loading then.
     */
    boolean pendingShow = false;
    PayResult payResult;
    PayConfig payConfig;
    /**
     * Set in onPause; onResume reads it to force loading to true so a deferred start can proceed.
     */
    private boolean paused = false;
    /**
     * Bound to the main looper so worker threads can deliver status codes (as msg.what) and UI
     * runnables to the main thread.
     */
    Handler resultHandler = new ResultHandler(this);
    /**
     * Only carries posted StatusRunnable objects to the main looper; it handles no messages
     * itself.
     */
    Handler statusHandler = new StatusHandler(this);

    /**
     * Resets the config, result and list objects and captures IMEI, IMSI, manufacturer plus model,
     * and device type; it depends on tools, so onCreate calls it after creating Tools.
     */
    private void initializeData() {
        payConfig = new PayConfig();
        payResult = new PayResult();
        configList = new ArrayList();
        payConfig.setImei(tools.getImei(InitialAct.this));
        payConfig.setImsi(tools.getImsi(InitialAct.this));
        payConfig.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        payConfig.setDeviceType(tools.getDeviceType(InitialAct.this));
    }

    /**
     * The caller must create progressDialog first, as the update button in ResultHandler does; the
     * thread derives the target file name from md5.
     */
    private void downloadUpdate(String downloadUrl, String md5) {
        progressDialog.show();
        DownloadThread downloadThread = new DownloadThread(this, downloadUrl,
                md5);
        downloadThread.start();
    }

    /**
     * Builds the loading dialog but does not show it; LoadingThread later inflates layoutId into
     * it and shows it through startLoading. Back is swallowed and the dialog cannot be cancelled,
     * so only code dismisses it.
     */
    private void showLoadingDialog(Context context, final int layoutId) {
        LoadingKeyListener loadingKeyListener = new LoadingKeyListener(this);
        loadingDialog = new Builder(context).create();
        loadingDialog.setOnKeyListener(loadingKeyListener);
        loadingDialog.setCancelable(false);
        loadingDialog
                .setOnDismissListener(new DialogDismissListener(this));
        loadingDialog.setOnShowListener(new DialogShowListener(this));
        loading = true;
        new LoadingThread(this, layoutId).start();
    }

    /**
     * Decodes the stream with tools.decodeStream and a fixed argument, parses the result as DOM
     * XML, and reads the "data" attribute of each element child of every <map> element. Values go
     * into payConfig and PayState.address. It returns 0 on success and -11 on parse or I/O
     * failure, or when closing fails.
     */
    private int loadConfig(InputStream inputStream) {
        InputStream configStream = inputStream;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();

            // Reassigning configStream lets the finally block close whichever stream is current:
            // the raw one if decoding throws, otherwise the decoded byte stream.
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
                        // Elements are applied in document order. merchant_id sets both merchant
                        // id and system code. With merchant_id data "M1" then system_code data
                        // "S9", the system code ends as "S9" when sign is 2 and stays "M1"
                        // otherwise. If system_code comes first, the later merchant_id overwrites
                        // it.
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

    /**
     * Replaces the alert with a one-button dialog. A null path makes the button finish with result
     * -2; any non-null path, including an APK path after a failed update, restarts loading without
     * the update check.
     */
    final void showErrorDialog(String path, String title,
                               String message) {
        initAlertDialog();
        alertDialog.setButton("确定",
                new AlertButtonListener(this, path));
        showAlertDialog(title, message);
    }

    /**
     * Does nothing for a missing file, and the result of delete is not checked.
     */
    void removeFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Called from the worker thread; the view changes run later on the main looper through
     * statusHandler.
     */
    private void postStatus(String text, boolean spinning) {
        this.statusHandler.post(new StatusRunnable(this, spinning,
                text));
    }

    /**
     * Accepts the downloaded archive only if its first signer's char string equals the installed
     * app's first signer and its package name equals this app's package. Each mismatch, and an
     * unreadable archive signature, shows a dialog carrying path so payment continues on the
     * current version. A null app signature returns false with no dialog.
     */
    boolean verifyUpdate(String path, PackageInfo info) {
        String apkSignature = getApkSignature(path);
        String appSignature;
        if (apkSignature == null) {
            String message = "您将使用" + payConfig.getVersion() + "版本继续支付！";
            this.showErrorDialog(path, "无法安装新版本", message);
            return false;
        }
        appSignature = getAppSignature();
        if (appSignature == null) {
            return false;
        }

        if (!apkSignature.equals(appSignature)) {
            String message = "新版本安装文件异常，您将使用" + payConfig.getVersion() + "版本继续支付！";
            this.showErrorDialog(path, "无法安装新版本", message);
            return false;
        }

        if (!info.packageName.equals(getPackageName())) {
            String message = "新版本安装文件错误，您将使用" + payConfig.getVersion() + "版本继续支付！";
            this.showErrorDialog(path, "无法安装新版本", message);
            return false;
        }

        return true;
    }

    /**
     * Reads the first entry of the installed package's GET_SIGNATURES list as a char string;
     * returns null when the package lookup throws NameNotFoundException.
     */
    private String getAppSignature() {
        String signature = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            signature = info.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * checkLocalStatus returns a constant 0, so this in effect runs queryOrder. prepareLibrary
     * runs only after that succeeds, and its outcome does not change the 0 returned.
     */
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
        // The existence test uses libraryPath, while the copy always writes the fixed file name
        // through openFileOutput, so the test skips work only when the caller passes that file's
        // path.
        if (!new File(libraryPath).exists()) {
            String assetPath = "so/armeabi/alrovan_pp_payment";
            // Any ABI string other than exactly "mips" gets the armeabi asset.
            if (Build.CPU_ABI.equals("mips")) {
                assetPath = "so/mips/alrovan_pp_payment";
            }
            FileOutputStream outputStream;
            try {
                outputStream = openFileOutput("libpaypalm_pp_payment.so", MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -11;
            }
            InputStream assetStream;
            try {
                assetStream = getAssets().open(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
                // openFileOutput has already created the file, so it is deleted here; a later call
                // then retries instead of finding a file that exists.
                deleteFile("libpaypalm_pp_payment.so");
                return -11;
            }
            try {
                outputStream.write(tools.readBytes(assetStream));
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Removes the partly written copy for the same reason, so a truncated library is
                // not taken as already extracted.
                deleteFile("libpaypalm_pp_payment.so");
                return -11;
            }
        }
        return 0;
    }

    /**
     * Only when fetchHashInfo stored a non-empty zip. If checkPlugin with mode 1 returns 0, the
     * zip is recorded and tools.loadPlugin runs. The plugin zip is cleared again when loading
     * returns nonzero or tranResult becomes "2P3002", so afterwards it is non-empty only after a
     * successful load without that code.
     */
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

    /**
     * Deleting files on a separate thread keeps onDestroy from blocking on disk work.
     */
    private void startCleanup() {
        new CleanupThread(this).start();
    }

    /**
     * Uses reflection on the platform's PackageParser: the String constructor, parsePackage(File,
     * String, DisplayMetrics, int), then collectCertificates(package, int), then the package's
     * mSignatures field. It returns the first signer as a char string. Any reflective failure,
     * such as a platform without these members, is caught and gives null, which verifyUpdate
     * reports as an install failure.
     */
    private String getApkSignature(String filePath) {
        try {
            Class parserClass = Class.forName("android.content.pm.PackageParser");
            Constructor parserConstructor = parserClass.getConstructor(String.class);
            Object parser = parserConstructor.newInstance(filePath);

            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            Class<?>[] parseParameterTypes = {
                    File.class, String.class, DisplayMetrics.class, int.class};
            Method parseMethod = parserClass.getDeclaredMethod("parsePackage", parseParameterTypes);
            Object parsedPackage = parseMethod.invoke(parser, new Object[]{
                    new File(filePath), filePath, metrics, PackageManager.GET_SIGNATURES});

            Class<?>[] collectParameterTypes = {
                    parsedPackage.getClass(), int.class};
            Method collectMethod = parserClass.getDeclaredMethod("collectCertificates", collectParameterTypes);
            collectMethod.invoke(parser, new Object[]{
                    parsedPackage, PackageManager.GET_SIGNATURES});
            Field signaturesField = parsedPackage.getClass().getDeclaredField("mSignatures");
            Signature[] signatures = (Signature[]) signaturesField.get(parsedPackage);

            return signatures[0].toCharsString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -12 without a request when the network is unavailable. PayState.sessionKey is set
     * before the request so the hash request can use it. An empty result or the failure text gives
     * -10. A "000000" tranresult stores alg, hash and zip and returns 0; other codes give -2;
     * malformed JSON or a missing key gives -11.
     */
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

    /**
     * Parses content with SAX into XmlConfigHandler and returns its list; any exception gives
     * null, which loadResources maps to -11.
     */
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

    /**
     * Opens the same resource twice. The first pass, through loadConfig, fills payConfig and
     * PayState.address, and its nonzero status is returned as is. The second pass decodes with
     * argument 0 and reads the text into configList. Any IOException gives -11.
     */
    final int loadResources() {
        try {
            InputStream configStream;
            int status = loadConfig(tools.openResource(this, "pp_payment_res.bin"));
            if (status != 0) {
                return status;

            } else {
                configStream = tools.openResource(this, "pp_payment_res.bin");
            }
            configStream = new ByteArrayInputStream(
                    tools.decodeStream(this, configStream, 0L));
            InputStreamReader streamReader = new InputStreamReader(configStream,
                    "UTF-8");

            // Reads through a 10240-character buffer.
            BufferedReader reader = new BufferedReader(streamReader, 10240);
            StringBuffer content = new StringBuffer();
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops line terminators, so lines are joined directly: lines "<a>" and
                // "</a>" become "<a></a>".
                content.append(line);
            }

            reader.close();
            streamReader.close();
            configStream.close();
            configList = parseXmlList(content.toString());
            if (configList == null) {
                return -11;
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -11;
        }
    }

    /**
     * Uses the "app_plugin_PluginSetting" preferences. If no serial number is stored, a request
     * with opcode 520004 sends device and merchant fields and stores the returned sn with the
     * current version. After that, a request with opcode 530004 always sends the sn and stores
     * level, bank list and SMS number list. Results are 0, -10 for empty or failure text, -2 for a
     * non-"000000" code, and -11 for bad JSON.
     */
    final int registerDevice() {
        JSONObject jObject;
        SharedPreferences devSharedPreferences = getSharedPreferences(
                "app_plugin_PluginSetting", MODE_PRIVATE);
        String savedVersion = devSharedPreferences.getString("version", "");
        // An empty saved version means nothing has been stored yet. A different stored version,
        // such as "1.0" against config "1.1", clears the file, which removes PluginSn and forces a
        // new registration below.
        if (!savedVersion.equals("") && !payConfig.getVersion().equals(savedVersion)) {
            Editor devEditor = devSharedPreferences.edit();
            devEditor.clear();
            devEditor.commit();
        }
        String sn = devSharedPreferences.getString("PluginSn", "");
        if (sn.equals("")) {
            payConfig.setOpcode("520004");
            // The body is single-quoted JSON-like text built with String.format, and the field
            // values are inserted as they are.
            this.requestBody = String
                    .format("{'opcode':'%s','version':'%s','imei':'%s','imsi':'%s','devicename':'%s','devicetype':'%s','merchantid':'%s','systemcode':'%s','submerid':'%s'}",
                            payConfig.getOpcode(), payConfig.getVersion(), payConfig.getImei(),
                            payConfig.getImsi(), payConfig.getDeviceName(), payConfig.getDeviceType(),
                            payConfig.getMerchantId(), payConfig.getSystemCode(), payConfig.getSubMerId());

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
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the loading thread.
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
            // A stored serial number skips the registration request and goes straight to the
            // second request.
            payConfig.setSn(sn);
        }
        payConfig.setOpcode("530004");
        this.requestBody = String.format(
                "{'opcode':'%s','version':'%s','imei':'%s','imsi':'%s','sn':'%s'}", payConfig.getOpcode(),
                payConfig.getVersion(), payConfig.getImei(), payConfig.getImsi(), payConfig.getSn());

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
    /**
     * Sends opcode 260004 with the order number taken from the intent extra. JSONObject builds the
     * body, so the values are escaped. Success stores merchant name, description, type, pay
     * object, time, amount, currency and user id. A non-"000000" code returns -3, which
     * ResultHandler shows with the server's resultinfo.
     */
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

    final void installApk(String path) {
        try {
            Runtime.getRuntime().exec("chmod 644 " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(
                Uri.parse("file://" + path),
                "application/vnd.android.package-archive");

        startActivity(installIntent);
    }

    /**
     * Sends opcode 540004 and stores the returned crl on "000000"; it uses the same -10, -2 and
     * -11 codes as the other requests.
     */
    final int fetchCrl() {
        payConfig.setOpcode("540004");
        this.requestBody = String.format("{'opcode':'%s'}",
                payConfig.getOpcode());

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

    /**
     * Always 0.
     */
    final int checkLocalStatus() {
        return 0;
    }

    // Returns 10 when the server reports a newer version code than the installed one.
    final int checkUpdate() {
        payConfig.setOpcode("531004");
        this.requestBody = String.format(
                "{'opcode':'%s','systemcode':'%s'}", payConfig.getOpcode(), payConfig.getSystemCode());

        // Unlike the other requests, the result is not checked for empty or failure text. Either
        // one makes new JSONObject throw, so it is reported as -7, like a non-"000000" code.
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

        int versionCode = packageInfo.versionCode;
        // Example: installed versionCode 5 with server "6" returns 10; server "5" or "4" returns
        // 0, and the chain continues.
        int newVersionCode = Integer.parseInt(payResult.getVersionCode());
        if (newVersionCode > versionCode) {
            return 10;
        } else {
            return 0;
        }
    }

    /**
     * Dismisses a visible alert and creates a new one that cannot be cancelled by touch or by the
     * framework; back is handled by AlertKeyListener. Callers set buttons after this call, because
     * each call replaces the instance.
     */
    final void initAlertDialog() {
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = new Builder(this).create();

        this.alertDialog.setCancelable(false);
        this.alertDialog.setCanceledOnTouchOutside(false);
        this.alertDialog.setOnKeyListener(new AlertKeyListener(this));
    }

    /**
     * Dismissing the loading dialog first leaves only the alert on screen, and the dismiss
     * listener sets loading to false.
     */
    final void showAlertDialog(String title, String message) {
        this.alertDialog.setTitle(title);
        this.alertDialog.setMessage(message);
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        this.alertDialog.show();
    }

    /**
     * Left empty, so back on the activity itself does nothing; the dialogs' key listeners decide
     * what back does.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * A non-null saved state means the activity was recreated. It then skips all setup and shows
     * an "order not completed" dialog with a null path, so its button finishes with result -2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.destroyed = savedInstanceState.getBoolean("isDestroy",
                    false);
            showErrorDialog(null, "订单未完成", "请重新支付！");
            return;
        }
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tools = new Tools();

        // The order and phone extras go into static PayState fields that queryOrder and
        // ResultHandler read later.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            PayState.orders = extras.getString("zsht_bundle_orders");
            PayState.phone = extras.getString("zsht_bundle_phone");
            if (getApplication().getPackageName().equals("cn.alrovan.pp")) {
                this.sign = extras.getInt("sign", -1);
            }
        }
        initAlertDialog();
        initializeData();
        // The layout is looked up by name and inflated later by LoadingThread into the loading
        // dialog.
        int layoutId = Tools.getResId(this, "zsht_loading_process_dialog_anim", 2);
        showLoadingDialog(this, layoutId);
    }

    /**
     * destroyed tells pending handler work and LoadingThread to skip UI. The cleanup thread then
     * deletes every .apk in the files directory.
     */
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any non-empty action finishes the activity. An action ending in
     * "intent.action.result.success" sets result 1; any other sets -2, for example
     * "x.intent.action.result.fail".
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                int resultCode = -2;
                if (action.endsWith("intent.action.result.success"))
                    resultCode = 1;
                setResult(resultCode, intent);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * loading defaults to true when the key is missing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loading = savedInstanceState.getBoolean("isLoading", true);
    }

    /**
     * After a pause, loading is forced true so a start deferred by LoadingThread (pendingShow)
     * runs now. Clearing pendingShow first means one resume starts at most one loading thread.
     */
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

    /**
     * Storing isDestroy true makes a recreated onCreate show the incomplete-order dialog instead
     * of running the flow again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isDestroy", true);
        loading = true;
        outState.putBoolean("isLoading", loading);
    }

    /**
     * Runs on the main thread because it shows the dialog, and only after LoadingThread has set
     * the dialog's view; the chain itself runs on the new thread.
     */
    final void startLoading() {
        loading = true;
        loadingDialog.show();
        new StartLoadingThread(this).start();
    }

    // 加载结果：0 进入银行卡页面，10 询问是否更新，负数为错误码
    static class ResultHandler extends Handler {
        private final InitialAct act;

        ResultHandler(InitialAct act) {
            super(Looper.getMainLooper());
            this.act = act;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after onDestroy are ignored.
            if (act.destroyed) {
                return;
            }
            final PayResult r = act.payResult;
            // Status 0 means every step succeeded. Request and response objects are built from
            // payResult and PayState.phone, the loading dialog is closed, and UserMessageAct is
            // opened with configList.
            if (msg.what == 0) {
                RequestMessage request = new RequestMessage();
                request.setUserId(PayState.phone);
                request.setOrderNo(r.getOrderNo());
                request.setPayChannel(r.getPayObject());
                // 从服务端返回的已保存银行卡开始，没有时cardIndex为null
                ResponseMessage response = r.getCard() != null ? r.getCard() : new ResponseMessage();
                response.setOrderInfo(r.getOrderDesc());
                response.setOrderAmount(r.getPayAmt());
                response.setSmsNumList(r.getSmsNumList());
                Intent intent = new Intent(act, UserMessageAct.class);
                intent.putExtra("bundle_check_phone_requestMessage", request);
                intent.putExtra("bundle_check_phone_responseMessage", response);
                intent.putExtra("bundle_myAlrovan_errorMessageList", act.configList);
                act.loadingDialog.dismiss();
                act.startActivity(intent);
            } else if (msg.what == 10) {
                // The positive button creates the progress dialog and then downloads. The file
                // name is the MD5 of the URL bytes, so the same URL always maps to the same file.
                // The negative button's "" path is non-null, so loading continues without the
                // update check.
                final String url = r.getUpdateUrl();
                act.initAlertDialog();
                act.alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "更新",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                act.progressDialog = new ProgressDialog(act);
                                act.progressDialog.setMessage("正在下载新版本，请稍候...");
                                act.progressDialog.setCancelable(false);
                                act.downloadUpdate(url, Tools.digest("MD5", url.getBytes()));
                            }
                        });
                act.alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "暂不更新",
                        new AlertButtonListener(act, ""));
                act.showAlertDialog("发现新版本", "发现新版本" + r.getVersion() + "，是否更新？");
            } else {
                // Titles: -10 and -12 get the network title, and every other code gets the generic
                // one. Messages: -2 and -3 show the server resultinfo, -7 the update-check text,
                // -10 the retry text, -12 the network-settings text, and anything else, such as
                // -11, the parse-failure text. Each uses a null path, so OK finishes with -2.
                boolean network = msg.what == -10 || msg.what == -12;
                act.showErrorDialog(null, network ? "网络异常" : "错误",
                        msg.what == -2 || msg.what == -3 ? r.getResultInfo()
                        : msg.what == -7 ? "检查更新失败，请稍后再试。"
                        : msg.what == -10 ? "网络异常，请稍后再试。"
                        : network ? "网络不可用，请检查网络设置。" : "数据解析失败！");
            }
        }
    }

    static class StatusHandler extends Handler {
        StatusHandler(InitialAct act) {
            super(Looper.getMainLooper());
        }
    }

    // 在加载框中显示进度文字
    static class StatusRunnable implements Runnable {
        private final InitialAct act;
        private final boolean spinning;
        private final String text;

        StatusRunnable(InitialAct act, boolean spinning, String text) {
            this.act = act;
            this.spinning = spinning;
            this.text = text;
        }

        public void run() {
            // Looks up both views in the dialog's inflated layout by id name. When the text view
            // is not found, nothing changes.
            TextView textView = act.loadingDialog.findViewById(Tools.getResId(act, "zsht_loading_text", 1));
            View progress = act.loadingDialog.findViewById(Tools.getResId(act, "zsht_loading_progress", 1));
            if (textView != null) {
                textView.setText(text);
                // INVISIBLE hides the spinner but keeps its space, so the text does not shift.
                progress.setVisibility(spinning ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    // 等待页面窗口就绪后显示加载框并开始加载
    static class LoadingThread extends Thread {
        private final InitialAct act;
        private final int layoutId;

        LoadingThread(InitialAct act, int layoutId) {
            this.act = act;
            this.layoutId = layoutId;
        }

        public void run() {
            View decor = act.getWindow().getDecorView();
            // Polls every 50 ms up to 100 times, about 5 seconds, until the decor view is attached
            // or the activity is destroyed. After the limit it proceeds anyway; an interrupt gives
            // up without showing anything.
            for (int i = 0; i < 100 && !decor.isAttachedToWindow() && !act.destroyed; i++) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            act.resultHandler.post(new Runnable() {
                public void run() {
                    if (act.destroyed) {
                        return;
                    }
                    ((AlertDialog) act.loadingDialog).setView(LayoutInflater.from(act).inflate(layoutId, null));
                    // Showing a dialog while paused is deferred; onResume starts loading when
                    // pendingShow is set.
                    if (act.paused) {
                        act.pendingShow = true;
                    } else {
                        act.startLoading();
                    }
                }
            });
        }
    }

    // 加载：设置资源、设备注册、检查更新、插件信息、CRL、订单查询
    static class StartLoadingThread extends Thread {
        private final InitialAct act;
        /**
         * When true, resource loading, registration and the update check are skipped, and their
         * earlier results in payConfig, payResult and configList are reused. Example: checkUpdate
         * returns 10 and stops the chain, the user declines, and a new thread with true starts at
         * fetchHashInfo.
         */
        private final boolean updateChecked;

        StartLoadingThread(InitialAct act) {
            this(act, false);
        }

        StartLoadingThread(InitialAct act, boolean updateChecked) {
            this.act = act;
            this.updateChecked = updateChecked;
        }

        public void run() {
            int status = 0;
            if (!updateChecked) {
                act.postStatus("正在读取配置...", true);
                status = act.loadResources();
                if (status == 0) {
                    act.postStatus("正在注册设备...", true);
                    status = act.registerDevice();
                }
                if (status == 0) {
                    act.postStatus("正在检查更新...", true);
                    status = act.checkUpdate();
                }
            }
            if (status == 0) {
                act.postStatus("正在获取支付信息...", true);
                status = act.fetchHashInfo();
            }
            if (status == 0) {
                status = act.fetchCrl();
            }
            if (status == 0) {
                act.postStatus("正在查询订单...", true);
                status = act.initialize();
            }
            // The final status becomes msg.what for ResultHandler: 0, 10, or a negative code.
            act.resultHandler.sendEmptyMessage(status);
        }
    }

    // 加载中屏蔽返回键
    static class LoadingKeyListener implements DialogInterface.OnKeyListener {
        LoadingKeyListener(InitialAct act) {
        }

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes back presses; any other key is passed on.
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    static class DialogDismissListener implements DialogInterface.OnDismissListener {
        private final InitialAct act;

        DialogDismissListener(InitialAct act) {
            this.act = act;
        }

        /**
         * Keeps loading in step with the dialog being hidden; dismissals from showAlertDialog and
         * onDestroy also come through here.
         */
        public void onDismiss(DialogInterface dialog) {
            act.loading = false;
        }
    }

    static class DialogShowListener implements DialogInterface.OnShowListener {
        private final InitialAct act;

        DialogShowListener(InitialAct act) {
            this.act = act;
        }

        /**
         * Marks loading as soon as the dialog is actually visible.
         */
        public void onShow(DialogInterface dialog) {
            act.loading = true;
        }
    }

    // path为null时结束页面；否则（更新对话框）以当前版本继续加载
    static class AlertButtonListener implements DialogInterface.OnClickListener {
        private final InitialAct act;
        private final String path;

        AlertButtonListener(InitialAct act, String path) {
            this.act = act;
            this.path = path;
        }

        /**
         * The declined-update "" path and an APK path after an install failure both take the else
         * branch: the loading dialog is shown again and loading restarts past the update check.
         */
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (path == null) {
                act.setResult(-2);
                act.finish();
            } else {
                act.loadingDialog.show();
                new StartLoadingThread(act, true).start();
            }
        }
    }

    // 对话框上按返回键结束页面
    static class AlertKeyListener implements DialogInterface.OnKeyListener {
        private final InitialAct act;

        AlertKeyListener(InitialAct act) {
            this.act = act;
        }

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Finishes only on key-up, but both down and up of back are consumed, so the dialog's
            // default back handling never runs.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                act.setResult(-2);
                act.finish();
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    // 下载新版本安装文件，校验后安装
    static class DownloadThread extends Thread {
        private final InitialAct act;
        private final String url;
        private final String path;

        DownloadThread(InitialAct act, String url, String md5) {
            this.act = act;
            this.url = url;
            // The APK goes in the private files directory, where CleanupThread later removes every
            // .apk.
            this.path = new File(act.getFilesDir(), md5 + ".apk").getPath();
        }

        public void run() {
            try {
                FileOutputStream out = new FileOutputStream(path);
                // A failed download or write is only logged. The archive check below then finds no
                // valid package and shows the download-failed dialog.
                out.write(Tools.fetch(url, null));
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            act.resultHandler.post(new Runnable() {
                public void run() {
                    act.progressDialog.dismiss();
                    // getPackageArchiveInfo returns null for a missing or unparsable file, which
                    // is the download-failed case.
                    PackageInfo info = act.getPackageManager().getPackageArchiveInfo(path, 0);
                    if (info == null) {
                        act.showErrorDialog(path, "无法安装新版本",
                                "新版本下载失败，您将使用" + act.payConfig.getVersion() + "版本继续支付！");
                    } else if (act.verifyUpdate(path, info)) {
                        act.installApk(path);
                    }
                }
            });
        }
    }

    // 删除下载的安装文件
    static class CleanupThread extends Thread {
        private final InitialAct act;

        CleanupThread(InitialAct act) {
            this.act = act;
        }

        public void run() {
            File[] files = act.getFilesDir().listFiles();
            // listFiles returns null when the directory cannot be listed, which the loop condition
            // guards against. Every file ending in .apk is removed, not only the last download.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(".apk")) {
                    act.removeFile(files[i].getPath());
                }
            }
        }
    }
}
