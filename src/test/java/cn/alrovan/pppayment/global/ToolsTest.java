/*
 * Unit tests for the global helpers: sending a request to the stub gateway, per-kind format
 * checks, and error lookup in the bundled settings list.
 */
package cn.alrovan.pppayment.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.alrovan.pppayment.parser.XmlConfigHandler;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stub.payment.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void sendRequestGivesReplyEmptyOrFailure() throws Exception {
		PaymentServer server = new PaymentServer(PaymentServer.PORT);
		server.start();
		// Points the static gateway address at the stub, and it stays set after the test.
		PayState.address = "http://127.0.0.1:" + PaymentServer.PORT + "/pppay/gateway";
		try {
			assertEquals("000000", new JSONObject(Tools.sendRequest(null, "{'opcode':'561004'}"))
					.getString("tranresult"));
			// An empty result code with a null message makes the stub reply with nothing.
			server.setResult("561004", "", null);
			assertEquals("", Tools.sendRequest(null, "{'opcode':'561004'}"));
		} finally {
			server.stop();
		}
		// With the server stopped, the failure text is returned instead of a reply.
		assertEquals("请求失败!", Tools.sendRequest(null, "{'opcode':'561004'}"));
	}

	@Test
	public void checkFormatPerKind() {
		// Returns 0 for a valid value and -1 otherwise, and kind 0 accepts a lowercase final x.
		assertEquals(0, Tools.checkFormat("11010519491231002x", 0));
		assertEquals(-1, Tools.checkFormat("110105194912310021", 0));
		assertEquals(0, Tools.checkFormat("13812345678", 1));
		assertEquals(-1, Tools.checkFormat("12812345678", 1));
		assertEquals(0, Tools.checkFormat("6222021234567890", 4));
		assertEquals(-1, Tools.checkFormat("622202123456", 4));
	}

	@Test
	public void findErrorMessageInTheSettingsList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		XmlConfigHandler handler = new XmlConfigHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// Parses the bundled settings file with the SAX handler to get the list that
		// findErrorMessage searches.
		reader.parse(new InputSource(Tools.openResource(context, "pp_payment_res.bin")));
		ResponseMessage response = new ResponseMessage();
		// A known code fills all three response fields and returns true, and an unknown code
		// returns false.
		assertTrue(Tools.findErrorMessage(context, "2P2001", handler.getList(), response));
		assertEquals("-2", response.errorCode);
		assertEquals("订单错误", response.errorTitle);
		assertEquals("订单不存在，请重新下单", response.errorMessage);
		assertFalse(Tools.findErrorMessage(context, "999999", handler.getList(), response));
	}
}
