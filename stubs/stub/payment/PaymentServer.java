/*
 * Stand-in for the bank-card payment server of cn.alrovan.pppayment, NOT the real one.
 * Listens on 127.0.0.1 only; answers every opcode of InitialAct, UserMessageAct and Tools
 * from what it stores (devices and their SN, orders given by the run, cards, SMS codes).
 * A billing stand-in: the payment (390004) answers unpaid unless setPaid was called.
 * Opcodes: 520004 register, 530004 login, 531004 update, 540004 CRL, 550004 plugin hash, 260004 order,
 * 250004 saved card, 270004 card check, 281004 add card, 150004/160004 send/check SMS code,
 * 190004 second verify, 140004 bind, 561004 account state, 390004 pay. GET serves the plugin/update files.
 */
package stub.payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class PaymentServer {
	public static final int PORT = 18604;	// the port in pp_payment_res.bin's address
	public static final String PLUGIN = "pp_plugin.zip", UPDATE = "pp_update.apk";
	private static final String BANKS = "622202,621700,622848";
	public String smsNumList = "95516,1065*88";	// SMS senders given to the client
	public boolean verbose;	// print each request and reply (the README's start sets it)
	private final HttpServer server;
	private final Map<String, String> devices = new HashMap<>();	// sn -> imei
	private final Map<String, String[]> orders = new HashMap<>();	// orderno -> {desc, amount}
	private final Set<String> paid = new HashSet<>();
	private final Map<String, String> codes = new HashMap<>();	// userid -> SMS code
	private final Map<String, String[]> results = new HashMap<>();	// opcode -> {code, info}
	private final Map<String, JSONObject> cards = new LinkedHashMap<>();	// cardindex -> card
	private final Map<String, byte[]> files = new HashMap<>();
	private String lastOrder, lastCode;
	private int versionCode = 1;

	public PaymentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		byte[] emptyZip = new byte[22];
		emptyZip[0] = 'P'; emptyZip[1] = 'K'; emptyZip[2] = 5; emptyZip[3] = 6;
		files.put(PLUGIN, emptyZip);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public synchronized void addOrder(String orderNo, String desc, String amount) {
		orders.put(orderNo, new String[] { desc, amount });
	}

	public synchronized void setPaid(String orderNo, boolean isPaid) {
		if (isPaid) paid.add(orderNo); else paid.remove(orderNo);
	}

	/** Answer opcode with this tranresult/resultinfo from now on; code "" gives an empty reply, null clears. */
	public synchronized void setResult(String opcode, String code, String info) {
		if (code == null) results.remove(opcode); else results.put(opcode, new String[] { code, info });
	}

	/** Offer the update apk with this version code (the app has 1). */
	public synchronized void setUpdate(int code, byte[] apk) {
		versionCode = code;
		files.put(UPDATE, apk);
	}

	/** The last SMS code sent to userId (as the SMS would carry it). */
	public synchronized String getAuthCode(String userId) { return codes.get(userId); }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		synchronized (this) {
			String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
			out = ex.getRequestMethod().equals("GET") ? files.get(path.substring(path.lastIndexOf('/') + 1))
					: answer(body).getBytes(StandardCharsets.UTF_8);
			if (verbose) System.out.println("payment stand-in: " + ex.getRequestMethod() + " " + path + " " + body
					+ " -> " + (out == null ? 404 : new String(out, StandardCharsets.UTF_8)));
		}
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
		if (out != null) ex.getResponseBody().write(out);
		ex.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private JSONObject card(String field, String value) throws Exception {
		JSONObject found = null;
		for (JSONObject c : cards.values()) if (c.getString(field).equals(value)) found = c;
		return found;
	}

	private String answer(String body) {
		try {
			JSONObject q = new JSONObject(body), r = new JSONObject();
			String op = q.optString("opcode"), code = "000000", info = "成功";
			String[] forced = results.get(op);
			if (forced != null) {
				return forced[0].isEmpty() ? "" : r.put("tranresult", forced[0]).put("resultinfo", forced[1]).toString();
			}
			JSONObject c;
			switch (op) {
			case "520004":
				String sn = String.format("PPSN%06d", devices.size() + 1);
				devices.put(sn, q.optString("imei"));
				r.put("sn", sn).put("banknolist", BANKS).put("smsnumlist", smsNumList);
				break;
			case "530004":
				if (!devices.containsKey(q.optString("sn"))) { code = "2P1002"; info = "设备未注册"; break; }
				r.put("level", "1").put("banknolist", BANKS).put("smsnumlist", smsNumList);
				break;
			case "531004":
				r.put("version", "1." + (versionCode - 1)).put("versioncode", String.valueOf(versionCode))
						.put("updateurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + UPDATE);
				break;
			case "540004":	// none revoked
				r.put("crl", "");
				break;
			case "550004":
				r.put("alg", "MD5").put("zip", PLUGIN).put("hash", hex(MessageDigest.getInstance("MD5").digest(files.get(PLUGIN))));
				break;
			case "260004":
				String no = q.optString("orderno");
				String[] o = orders.get(no);
				if (o == null) { code = "2P2001"; info = "订单不存在"; break; }
				if (paid.contains(no)) { code = "2P2002"; info = "订单已支付"; break; }
				lastOrder = no;
				r.put("mername", "游戏商户").put("orderdesc", o[0]).put("trantype", "01").put("payobject", "1")
						.put("paytime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
						.put("payamt", o[1]).put("curcode", "CNY").put("userid", "");
				break;
			case "250004":
				c = null;
				for (JSONObject k : cards.values()) if (k.getBoolean("bound") && k.getString("userid").equals(q.optString("userid"))) c = k;
				if (c == null) { code = "2P3002"; info = "无已保存的银行卡"; break; }
				copy(c, r, "cardindex", "cardnum", "cardstatus", "id", "accname", "bankname");
				break;
			case "270004":
				c = card("cardnum", q.optString("cardnum"));
				r.put("cardstatus", c == null ? "1" : c.getString("cardstatus")).put("bankname", bankName(q.optString("cardnum")));
				break;
			case "281004":
				c = new JSONObject();
				copy(q, c, "userid", "cardnum", "id", "accname", "cardtype");
				c.put("cardindex", "C" + (cards.size() + 1)).put("bankname", bankName(q.getString("cardnum")))
						.put("banktype", "01").put("cardstatus", "1").put("bound", false);
				cards.put(c.getString("cardindex"), c);
				copy(c, r, "cardindex", "bankname", "banktype", "cardtype");
				r.put("needbind", "1");
				break;
			case "150004":
				lastCode = String.format("%06d", new Random().nextInt(1000000));
				codes.put(q.optString("userid"), lastCode);
				r.put("smsverifyflag", "1").put("secondverifyflag", "0").put("secondauthflag", "0")
						.put("verifytype", "1").put("paymethod", "1").put("date", "");
				break;
			case "160004":
				if (!q.optString("authcode").equals(codes.get(q.optString("userid")))) { code = "2P5010"; info = "短信验证码错误"; }
				break;
			case "190004":
				if (q.optString("reqflag").equals("2") && !q.optString("authcode").equals(lastCode)) {
					code = "2P5025"; info = "短信验证码错误"; r.put("verifyresultflag", "1");
				} else r.put("secondreqflag", "1");
				break;
			case "140004":
				c = card("cardnum", q.optString("cardnum"));
				if (c == null) { code = "2P4001"; info = "银行卡不存在"; break; }
				if (!q.optString("authcode").equals(lastCode)) { code = "2P5010"; info = "短信验证码错误"; break; }
				c.put("bound", true);
				copy(c, r, "cardindex", "bankname", "banktype");
				break;
			case "561004":
				break;
			case "390004":
				if (!cards.containsKey(q.optString("cardindex"))) { code = "2P4001"; info = "银行卡不存在"; }
				else if (!paid.contains(lastOrder)) { code = "2P3901"; info = "支付未完成"; }
				else info = "支付成功";
				break;
			default:
				code = "2P0001"; info = "未知请求";
			}
			return r.put("tranresult", code).put("resultinfo", info).toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static void copy(JSONObject from, JSONObject to, String... keys) throws Exception {
		for (String k : keys) to.put(k, from.getString(k));
	}

	private static String bankName(String cardNum) {
		return cardNum.startsWith("622202") ? "工商银行" : cardNum.startsWith("621700") ? "建设银行"
				: cardNum.startsWith("622848") ? "农业银行" : "银联卡";
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
