/*
 * XML parsers that refuse DOCTYPE declarations and external entities; a new, namespace-unaware
 * instance per call, as with the JDK defaults.
 */
package com.elnenia.flow.xlingest.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SecureXml {

	/**
	 * With this parser feature set, any document that contains a DOCTYPE fails to parse. That also
	 * rules out entities defined inside the document.
	 */
	private static final String NO_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";

	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser does not know a feature, so
		// creation fails rather than going on without it.
		f.setFeature(NO_DOCTYPE, true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setXIncludeAware(false);
		// XInclude processing is off and entity references are left unexpanded.
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	public static SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setFeature(NO_DOCTYPE, true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// SAXParserFactory has no setExpandEntityReferences, so external general and parameter
		// entities are switched off by feature names instead.
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return f.newSAXParser();
	}

}
