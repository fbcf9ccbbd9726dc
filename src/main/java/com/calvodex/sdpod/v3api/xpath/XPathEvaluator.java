package com.calvodex.sdpod.v3api.xpath;

/**
 * The XPath evaluator that ApiInterface offers by default (getDefaultXPathEvaluator).
 */
public class XPathEvaluator {

	public XPathEvaluator() {
	}
}
