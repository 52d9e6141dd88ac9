/*
 * Parses an OData service metadata XML response into lookup tables and keeps the raw response
 * bytes. The constructor buffers the whole stream, then load builds a DOM and processTree walks it
 * depth-first. The walk fills three maps keyed by "schema.table": column attributes, entity-set
 * names and primary-key columns. Schema, entity type and column seen most recently are held in
 * fields while walking, so elements must appear in document order (Schema before EntityType,
 * EntityType before its Property and Key). getLabel and getColProperty read the parsed maps, and
 * writeMetadataIntoFile writes the buffered raw XML to the spool directory.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.SecureXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SapMetadata {

  /**
   * Maps "schema.entityType" to its properties in document order, each holding attribute names
   * (converted by getName) to values. It stays null when parsing in the constructor fails.
   */
  HashMap<String, LinkedHashMap<String, HashMap<String, String>>> metadata = null;
  HashMap<String, String> entityContainer = new HashMap<String, String>();
  /**
   * Maps "schema.entityType" to the Name attributes of the Key element's child elements, in
   * document order.
   */
  HashMap<String, List<String>> pkMap = new HashMap<String, List<String>>();
  /**
   * table, column and schema are cursors set by processTree as it descends; they carry context
   * from a parent element to its children.
   */
  String table;
  String column;
  String schema;
  /**
   * Holds the full raw response so it can be parsed and later written out unchanged by
   * writeMetadataIntoFile.
   */
  ByteArrayOutputStream targetStream = new ByteArrayOutputStream();

  public static void main(String[] unused) throws Exception {
    String file = "C:/Users/user/Downloads/MetadataResponse.xml";
    InputStream is = new FileInputStream(file);
    SapMetadata sm = new SapMetadata(is);
    String label = sm.getLabel("ZWTY_EXCHANGE_DETAILS1_CDS.Zwty_Exchange_details1Type",
        "MessageId");
    Central.log(LogMessage.LOG_TYPE.INFO, "label=" + label);
    Central.log(LogMessage.LOG_TYPE.INFO, "Done");
  }

  /**
   * Copies the stream fully before parsing so the bytes stay available after the caller's stream
   * is used up. Any failure is logged, not thrown, so a caller can get an object whose lookups all
   * return null or empty maps.
   */
  public SapMetadata(InputStream is) {
    try {
      IOUtils.copy(is, targetStream);
      load(new ByteArrayInputStream(targetStream.toByteArray()));
    } catch (Exception ex) {
      // log and continue
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SME060
          .format("failed to parse SAP metadata response: " + ex.getMessage()));
    }
  }

  public void load(InputStream is) throws Exception {
    Document doc = null;
    try {
      DocumentBuilder dBuilder = SecureXml.newDocumentBuilder();
      doc = dBuilder.parse(is);
    } catch (Exception ex) {
      throw new Exception(ex.getMessage(), ex);
    }
    // Merges adjacent text nodes. The walk starts from the document's first child and puts a fresh
    // metadata map in place before recursing.
    doc.getDocumentElement().normalize();
    NodeList childNodes = doc.getChildNodes();
    Node root = childNodes.item(0);
    metadata = new HashMap<String, LinkedHashMap<String, HashMap<String, String>>>();
    processTree(root, 0);
  }

  /**
   * Handles each element child, then always recurses into it, so nested Schema, EntityType,
   * Property and Key elements are reached at any depth.
   */
  public void processTree(Node node, int level) {
    NodeList nodeList = node.getChildNodes();
    for (int index = 0; index < nodeList.getLength(); index++) {
      Node child = nodeList.item(index);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals("EntityType")) {
          NamedNodeMap attributes = child.getAttributes();
          this.table = attributes.getNamedItem("Name").getNodeValue();
          metadata.put(this.schema + "." + this.table,
              new LinkedHashMap<String, HashMap<String, String>>());
        } else if (child.getNodeName().equals("Property")
            && node.getNodeName().equals("EntityType")) {
          NamedNodeMap attributes = child.getAttributes();
          this.column = attributes.getNamedItem("Name").getNodeValue();
          // Only a Property directly inside an EntityType is recorded, under the "schema.table"
          // entry that EntityType created.
          metadata.get(this.schema + "." + this.table).put(this.column,
              new HashMap<String, String>());
          for (int j = 0; j < attributes.getLength(); j++) {
            Node attribute = attributes.item(j);

            // Every attribute, including Name, is stored under its getName form, so "sap:label"
            // becomes "Label", which is the key getLabel and getColProperty read.
            metadata.get(this.schema + "." + this.table).get(this.column).put(
                getName(attribute.getNodeName()),
                attribute.getNodeValue());
          }
        } else if (child.getNodeName().equals("Schema")) {
          NamedNodeMap attributes = child.getAttributes();
          // Later EntityType keys use this namespace; an entity type met before any Schema gets
          // the prefix "null.".
          this.schema = attributes.getNamedItem("Namespace").getNodeValue();
        } else if (child.getNodeName().equals("EntitySet")) {
          NamedNodeMap attributes = child.getAttributes();
          String entityType = attributes.getNamedItem("EntityType").getNodeValue();
          String entityName = attributes.getNamedItem("Name").getNodeValue();
          // Maps the EntitySet's EntityType attribute to its set Name; a repeated entity type
          // keeps the last set name.
          this.entityContainer.put(entityType, entityName);
        } else if (child.getNodeName().equals("Key")) {
          NodeList propertyList = child.getChildNodes();
          List<String> pkList = new ArrayList<String>();
          for (int i = 0; i < propertyList.getLength(); i++) {
            if (propertyList.item(i) instanceof Element) {
              Element keyProp = (Element) propertyList.item(i);
              pkList.add(keyProp.getAttribute("Name"));
            }
          }
          // Replaces any earlier key list for the same table.
          this.pkMap.put(this.schema + "." + this.table, pkList);
        }
        processTree(child, level + 1);
      }
    }

  }

  /**
   * Returns the column's "Label" attribute, or null if the table or column is unknown. If metadata
   * is null because parsing failed, the exception is caught and null is returned.
   */
  public String getLabel(String tab, String col) {
    try {
      HashMap<String, HashMap<String, String>> tabMap = metadata.get(tab);
      if (tabMap == null) {
        return null;
      }
      HashMap<String, String> colMap = tabMap.get(col);
      if (colMap == null) {
        return null;
      }
      return colMap.get("Label");
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns the column's stored attributes with Label renamed to "desc" and Name renamed to "id".
   * Each missing value is replaced by "Unknown". An unknown table or column, or any exception, is
   * logged and yields an empty map.
   */
  public HashMap<String, String> getColProperty(String tab, String col) {
    try {
      HashMap<String, HashMap<String, String>> tabMap = metadata.get(tab);
      HashMap<String, String> colMap = null;
      if (tabMap == null) {
        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SAM141,
            "Entry for " + tab + "." + col + " not found");
        colMap = new HashMap<String, String>();
        return colMap;
      }
      colMap = tabMap.get(col);
      if (colMap == null) {
        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SAM147,
            "Entry for " + tab + "." + col + " not found");
        colMap = new HashMap<String, String>();
        return colMap;
      }
      String label = "Unknown";
      if (colMap.get("Label") != null) {
        // Escapes double quotes, so the label Say "hi" becomes Say \"hi\".
        label = colMap.get("Label").replace("\"", "\\\"");
      }
      String name = colMap.get("Name");
      if (name == null) {
        name = "Unknown";
      }

      // These edits change a copy, not the map stored in metadata itself.
      colMap = new HashMap<String, String>(colMap);
      colMap.remove("Label");
      colMap.remove("Name");
      colMap.put("desc", label);
      colMap.put("id", name);
      return colMap;

    } catch (Exception ex) {
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SAM160, "for " + tab + "." + col + " - "
          + ex);
      HashMap<String, String> colMap = new HashMap<String, String>();
      return colMap;
    }

  }

  // Turns an attribute name such as "sap:display-format" into space-separated title case
  public String getName(String name) {
    // Example: "sap:display-format" loses its prefix, index 0 becomes 'D', the '-' becomes a space
    // and the following 'f' is upper-cased, giving "Display Format".
    if (name.startsWith("sap:")) {
      name = name.substring(4);
    }
    StringBuilder sb = new StringBuilder(name);
    for (int i = 0; i < sb.length(); i++) {
      if (i == 0) {
        sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
      } else if (sb.charAt(i) == '-') {
        sb.setCharAt(i, ' ');
      } else if (sb.charAt(i - 1) == ' ') {
        sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
      } else if (Character.isUpperCase(sb.charAt(i))) {
        // Splits camel case: for "maxLength" a space is put before 'L' and i skips past it, giving
        // "Max Length".
        sb.insert(i, ' ');
        i++;
      }
    }
    return sb.toString();
  }

  /**
   * The file name is schema.table with the first "Z" and every "_CDS" removed. For schema "S" and
   * table "ZSALES_CDS", the file is S.SALES.xml in the spool directory. The buffered bytes are
   * decoded as UTF-8 before writing.
   */
  public void writeMetadataIntoFile(MDTable mdTable) throws IOException {
    String text = IOUtils.toString(new ByteArrayInputStream(targetStream.toByteArray()),
        StandardCharsets.UTF_8.name());
    Writer FW = new OutputStreamWriter(new FileOutputStream(XlPaths.spool() + File.separator +
        mdTable.schema + "."
        + mdTable.table.replaceFirst("Z", "").replace("_CDS", "") + ".xml"),
        StandardCharsets.UTF_8);
    FW.write(text);
    FW.close();

  }
}
