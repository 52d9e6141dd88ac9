/*
 * Reads and writes a config file in a three-level XML layout: a Config root, one xxxList element
 * per section, and xxx elements holding Param name/value pairs. loadConfigFixed parses each
 * section element into a map, decrypting values, and hands it to setConfigSection before stamping
 * the time. saveConfig walks the inherited config map in the same shape, encrypting and then
 * escaping each value.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.xlingest.util.AtomicFile;
import com.elnenia.flow.xlingest.util.SecureXml;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigManagerXml extends ConfigManager {

	protected String fileName;

	public ConfigManagerXml(String file) {
		// Public callers always pass installAsGlobal true; only package code such as ConfigFacade
		// can opt out.
		this(file, true);
	}

	// internal use only, use with care
	ConfigManagerXml(String file, boolean installAsGlobal) {
		super(installAsGlobal);
		fileName = file;
	}

	@Override
	public synchronized void loadConfigFixed() {
		File file = new File(fileName);
		Document doc;
		try {
			// Parse failures, including a missing or empty file, are rethrown wrapped with the
			// original as cause, which is how callers detect FileNotFoundException.
			doc = SecureXml.newDocumentBuilder().parse(file);
		} catch (Exception ex) {
			// XML builder complains about empty file (including spaces)
			throw new XLIngestException(ex.getMessage(), ex);
		}
		doc.getDocumentElement().normalize();

		NodeList nl1 = doc.getChildNodes();
		// The first document child is taken as the root element; its children are the section
		// lists.
		Node n1 = nl1.item(0);
		nl1 = n1.getChildNodes();

		for (int s1=0; s1 < nl1.getLength(); s1++) {
			n1 = nl1.item(s1);
			if ((n1.getNodeType() == Node.ELEMENT_NODE) && (n1.getNodeName().endsWith("List"))) {
				String section = n1.getNodeName();
				// chop off the "List" suffix in the section name - eg connectionList, etc.
				section = section.substring(0, section.length()-4);
				NodeList nl2 = n1.getChildNodes();
				for (int s2=0; s2 < nl2.getLength(); s2++) {
					Node n2 = nl2.item(s2);
					if ((n2.getNodeType() == Node.ELEMENT_NODE) && (n2.getNodeName().equals(section))) {
						NodeList nl3 = n2.getChildNodes();
						// TreeMap sorts params by name; noSort keeps the file's order.
						Map<String,String> map = (noSort) ? new LinkedHashMap<>() : new TreeMap<>();
						String id = null;
						for (int s3=0; s3 < nl3.getLength(); s3++) {
							Node n3 = nl3.item(s3);
							if ((n3.getNodeType() == Node.ELEMENT_NODE) && (n3.getNodeName().equals("Param"))) {
								String name = n3.getAttributes().getNamedItem("name").getNodeValue();
								String value = n3.getAttributes().getNamedItem("value").getNodeValue();
								// password (or secured param) is stored encrypted - decrypt it
								map.put(name, decrypt(name, value));
								if (name.equals(CONFIG_PARAM_ID)) {
									id = value;
								}
							}
						}
						if (id == null) id = CONFIG_VALUE_NULL;
						// Each section element is handed over as its own map of params.
						setConfigSection(section, map);
					}
				}
			}
		}

		// Reached only after a full parse, so a failed load never updates the timestamp.
		setTimestamp();
	}

	@Override
	public synchronized void saveConfig() {
		try {
			final String prologue = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

			// Writes the layout loadConfigFixed reads: one List element per section, one element
			// per entry, one Param per setting.
			AtomicFile.writeText(new File(fileName), out -> {
				out.println(prologue);
				out.println();
				out.println("<Config>");
				Iterator<String> itList = config.keySet().iterator();
				while (itList.hasNext()) {
					String key1 = itList.next();
					out.println("\t<" + key1 + "List>");
					Iterator<String> itSec = config.get(key1).keySet().iterator();
					while (itSec.hasNext()) {
						String key2 = itSec.next();
						out.println("\t\t<" + key1 + ">");
						Iterator<String> itParam = config.get(key1).get(key2).keySet().iterator();
						while (itParam.hasNext()) {
							String key3 = itParam.next();
							// Values are encrypted before escaping, so the parser unescapes back
							// to the encrypted text that decrypt receives.
							String value = config.get(key1).get(key2).get(key3);
							// password (or secured param) is stored encrypted
							out.println("\t\t\t<Param name=\"" + key3 + "\" value=\"" + escapeXml(encrypt(key3, value)) + "\"/>");
						}
						out.println("\t\t</" + key1 + ">");
					}
					out.println("\t</" + key1 + "List>");
				}
				out.println("</Config>");
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			// Write failures surface as the same exception type as load failures.
			throw new XLIngestException(ex.getMessage(), ex);
		}
	}

	public static String escapeXml(String s) {
		if (s == null) return "";
		// Ampersand goes first, or the & in entities added after it would be escaped again;
		// example a<b&c becomes a&lt;b&amp;c. Null becomes an empty string.
		return s	.replaceAll("&", "&amp;")
					.replaceAll(">", "&gt;")
					.replaceAll("<", "&lt;")
					.replaceAll("\"", "&quot;")
					.replaceAll("'", "&apos;");
	}

} // class ConfigManagerXml
