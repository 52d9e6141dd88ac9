/*
 * Stand-in for an OData service of the kind SapOdataExtractorBase reads (not a real one): a
 * loopback HTTP server with basic auth that serves one service whose entity set holds the rows of
 * a CSV file given at start. It computes everything from those rows: the catalog (JSON d.results
 * with Title, ServiceUrl, MetadataUrl), $metadata (EDMX; all properties Edm.String unless the CSV
 * header says name:Edm.Type, the first column is the key), <set>/$count with $filter, and Atom
 * feed pages with $filter, $skip/$top and, past the Prefer odata.maxpagesize, a $skiptoken next
 * link. $filter understands eq, ne, gt, ge, lt, le, and, or, parentheses, 'text' and numbers.
 *
 * Usage: ODataStub <csv file> <service> <entity set> <user> <password> [port]   (port default 8000)
 */
package com.elnenia.flow.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ODataStub {

	static final String CATALOG = "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";

	final String service;
	final String entitySet;
	final String auth;
	final List<String> names = new ArrayList<>();
	final List<String> types = new ArrayList<>();
	final List<List<String>> rows = new ArrayList<>();
	int port;

	public ODataStub(Path csv, String service, String entitySet, String user, String password) throws IOException {
		this.service = service;
		this.entitySet = entitySet;
		this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
		for (String h : splitCsv(lines.get(0))) {
			int c = h.indexOf(':');
			names.add(c < 0 ? h : h.substring(0, c));
			types.add(c < 0 ? "Edm.String" : h.substring(c + 1));
		}
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isBlank()) rows.add(splitCsv(line));
		}
	}

	public static void main(String[] args) throws Exception {
		ODataStub stub = new ODataStub(Path.of(args[0]), args[1], args[2], args[3], args[4]);
		stub.start(args.length > 5 ? Integer.parseInt(args[5]) : 8000);
		System.out.println("OData stand-in serving " + args[1] + "/" + args[2] + " (" + stub.rows.size() + " rows) on 127.0.0.1:" + stub.port);
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.port = server.getAddress().getPort();
		server.createContext("/sap/opu/odata/", this::handle);
		server.start();
		return server;
	}

	// A CSV line: comma separated, "quoted" fields with "" for a quote; an empty field is null.
	static List<String> splitCsv(String line) {
		List<String> out = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false, wasQuoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { sb.append('"'); i++; }
				else if (c == '"') quoted = false;
				else sb.append(c);
			} else if (c == '"') {
				quoted = wasQuoted = true;
			} else if (c == ',') {
				out.add(sb.length() == 0 && !wasQuoted ? null : sb.toString());
				sb.setLength(0);
				wasQuoted = false;
			} else {
				sb.append(c);
			}
		}
		out.add(sb.length() == 0 && !wasQuoted ? null : sb.toString());
		return out;
	}

	String serviceUrl() {
		return "http://127.0.0.1:" + port + "/sap/opu/odata/sap/" + service;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, "text/plain", "Unauthorized");
				return;
			}
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String base = "/sap/opu/odata/sap/" + service + "/";
			// Whatever $filter or $format the request carries, the catalog always answers in JSON
			// with this one service, whereas a real OData catalog service filters its collection.
			if (path.equals(CATALOG)) {
				reply(ex, 200, "application/json", "{\"d\":{\"results\":[{\"ID\":\"" + service + "_0001\",\"Title\":\"" + service
						+ "\",\"TechnicalServiceName\":\"" + service + "\",\"ServiceUrl\":\"" + serviceUrl()
						+ "\",\"MetadataUrl\":\"" + serviceUrl() + "/$metadata\"}]}}");
			} else if (path.equals(base + "$metadata")) {
				reply(ex, 200, "application/xml", metadata());
			} else if (path.equals(base + entitySet + "/$count")) {
				reply(ex, 200, "text/plain", "" + rows.stream().filter(filter(query.get("$filter"))).count());
			} else if (path.equals(base + entitySet)) {
				// The feed is always Atom XML. $format, $orderby and $inlinecount are ignored,
				// whereas an OData V2 service returns JSON for $format=json, sorts by $orderby and
				// adds the total for $inlinecount=allpages.
				reply(ex, 200, "application/atom+xml", feed(query, ex.getRequestHeaders().getFirst("Prefer")));
			} else {
				reply(ex, 404, "text/plain", "Not found: " + path);
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null) return map;
		for (String p : raw.split("&")) {
			int eq = p.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
			map.put(k, eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return map;
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String metadata() {
		String ns = service;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns:sap=\"http://www.sap.com/Protocols/SAPData\">"
				+ "<edmx:DataServices m:DataServiceVersion=\"2.0\"><Schema Namespace=\"" + ns + "\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
				+ "<EntityType Name=\"" + entitySet + "Type\"><Key><PropertyRef Name=\"" + names.get(0) + "\"/></Key>");
		for (int i = 0; i < names.size(); i++) {
			sb.append("<Property Name=\"").append(names.get(i)).append("\" Type=\"").append(types.get(i)).append('"')
					.append(i == 0 ? " Nullable=\"false\"" : "").append(types.get(i).equals("Edm.String") ? " MaxLength=\"255\"" : "")
					.append(" sap:label=\"").append(names.get(i)).append("\"/>");
		}
		sb.append("</EntityType><EntityContainer Name=\"").append(ns).append("_Entities\" m:IsDefaultEntityContainer=\"true\">")
				.append("<EntitySet Name=\"").append(entitySet).append("\" EntityType=\"").append(ns).append('.').append(entitySet)
				.append("Type\"/></EntityContainer></Schema></edmx:DataServices></edmx:Edmx>");
		return sb.toString();
	}

	protected String feed(Map<String, String> query, String prefer) {
		List<List<String>> match = new ArrayList<>(rows.stream().filter(filter(query.get("$filter"))).toList());
		int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
		// $skiptoken here is a plain row offset added to $skip, not an opaque token as a real
		// service may issue.
		int token = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
		Matcher m = Pattern.compile("maxpagesize=(\\d+)").matcher(prefer == null ? "" : prefer);
		int page = m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
		int from = Math.min(match.size(), skip + token);
		int end = (int) Math.min(Math.min(match.size(), (long) skip + top), (long) from + page);
		List<String> select = query.containsKey("$select") ? List.of(query.get("$select").split(",")) : names;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
				+ " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><title type=\"text\">" + entitySet + "</title>");
		for (List<String> row : match.subList(from, end)) {
			sb.append("<entry><content type=\"application/xml\"><m:properties>");
			for (int i = 0; i < names.size(); i++) {
				if (!select.contains(names.get(i))) continue;
				String v = i < row.size() ? row.get(i) : null;
				sb.append("<d:").append(names.get(i)).append(v == null ? " m:null=\"true\"/>" : ">" + xml(v) + "</d:" + names.get(i) + ">");
			}
			sb.append("</m:properties></content></entry>");
		}
		if (end < Math.min(match.size(), (long) skip + top)) {
			StringBuilder next = new StringBuilder(entitySet + "?$skiptoken=" + (end - skip));
			for (Map.Entry<String, String> q : query.entrySet()) {
				if (!q.getKey().equals("$skiptoken")) next.append('&').append(q.getKey()).append('=')
						.append(java.net.URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
			}
			sb.append("<link rel=\"next\" href=\"").append(xml(next.toString())).append("\"/>");
		}
		return sb.append("</feed>").toString();
	}

	// ---- $filter ----

	Predicate<List<String>> filter(String text) {
		if (text == null || text.isBlank()) return r -> true;
		Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|[^\\s()]+)").matcher(text);
		List<String> tokens = new ArrayList<>();
		while (m.find()) tokens.add(m.group(1));
		int[] pos = { 0 };
		Predicate<List<String>> p = or(tokens, pos);
		if (pos[0] != tokens.size()) throw new IllegalArgumentException("Bad $filter: " + text);
		return p;
	}

	Predicate<List<String>> or(List<String> t, int[] pos) {
		Predicate<List<String>> p = and(t, pos);
		while (pos[0] < t.size() && t.get(pos[0]).equals("or")) {
			pos[0]++;
			p = p.or(and(t, pos));
		}
		return p;
	}

	Predicate<List<String>> and(List<String> t, int[] pos) {
		Predicate<List<String>> p = term(t, pos);
		while (pos[0] < t.size() && t.get(pos[0]).equals("and")) {
			pos[0]++;
			p = p.and(term(t, pos));
		}
		return p;
	}

	Predicate<List<String>> term(List<String> t, int[] pos) {
		if (t.get(pos[0]).equals("(")) {
			pos[0]++;
			Predicate<List<String>> p = or(t, pos);
			pos[0]++; // )
			return p;
		}
		int col = names.indexOf(t.get(pos[0]));
		if (col < 0) throw new IllegalArgumentException("Unknown property " + t.get(pos[0]));
		String op = t.get(pos[0] + 1);
		String lit = t.get(pos[0] + 2);
		pos[0] += 3;
		boolean text = lit.startsWith("'");
		String value = text ? lit.substring(1, lit.length() - 1).replace("''", "'") : lit;
		return row -> {
			String v = col < row.size() ? row.get(col) : null;
			if (v == null || value.equals("null")) return op.equals("eq") == (v == null && value.equals("null"));
			// A literal without quotes is parsed by BigDecimal. OData V2 typed literals such as
			// 10L, 1.5M or datetime'...' therefore throw and give a 400, where a real service
			// accepts them.
			int c = text ? v.compareTo(value) : new BigDecimal(v).compareTo(new BigDecimal(value));
			switch (op) {
				case "eq": return c == 0;
				case "ne": return c != 0;
				case "gt": return c > 0;
				case "ge": return c >= 0;
				case "lt": return c < 0;
				case "le": return c <= 0;
				default: throw new IllegalArgumentException("Unknown operator " + op);
			}
		};
	}
}
