package cn.alrovan.pppayment.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析设置资源中的错误信息表：每项为 {result, code, title, message}
 */
public class XmlConfigHandler extends DefaultHandler {
	private ArrayList<String[]> list = new ArrayList<String[]>();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equals("error")) {
			list.add(new String[] { attributes.getValue("result"), attributes.getValue("code"),
					attributes.getValue("title"), attributes.getValue("message") });
		}
	}

	public ArrayList<String[]> getList() {
		return list;
	}
}
