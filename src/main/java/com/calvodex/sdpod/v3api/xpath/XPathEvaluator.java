package com.calvodex.sdpod.v3api.xpath;

import java.io.StringReader;

import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * Evaluates an XPath expression on an XML text (the default evaluator of ApiInterface).
 */
public class XPathEvaluator {

	public XPathEvaluator() {
	}

	public String evaluate(String expression, String xml) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, new InputSource(new StringReader(xml)));
	}
}
