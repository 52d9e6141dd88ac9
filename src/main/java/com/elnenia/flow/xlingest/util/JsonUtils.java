/*
 * JSON helpers over Jackson: reading text into HashMaps and Lists, writing maps and objects back,
 * typed reads from parsed maps, local ISO dates and whole-file text.
 */
package com.elnenia.flow.xlingest.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method shares the one default-configured ObjectMapper below. Nested JSON objects come back
 * from Jackson as LinkedHashMap, which still passes the HashMap casts here because it extends
 * HashMap.
 */
public class JsonUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	// Text for inside a JSON string; callers add the quotes
	public static String escape(String s) {
		if (s == null) return "";
		try {
			// The string is written as a JSON string literal and its surrounding quotes are cut
			// off. For example, a"b becomes "a\"b" and then a\"b. A null input or a write failure
			// gives the empty string.
			String q = mapper.writeValueAsString(s);
			return q.substring(1, q.length() - 1);
		} catch (IOException ex) {
			return "";
		}
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String,Object> getHashMap(Object o) {
		// This is an unchecked cast: a null stays null, and any non-map value throws
		// ClassCastException.
		return (HashMap<String,Object>) o;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> getList(Map<String,Object> map, String key) {
		// Gives null for a null map or a missing key; a present value that is not a List throws
		// ClassCastException here.
		return (map == null) ? null : (List<Object>) map.get(key);
	}

	@SuppressWarnings("unchecked")
	public static List<HashMap<String,Object>> getHMList(Map<String,Object> map, String key) {
		// Only the outer List is checked by the cast; the element type is not checked until an
		// element is used as a HashMap.
		return (map == null) ? null : (List<HashMap<String,Object>>) map.get(key);
	}

	public static Long getLong(Map<String,Object> map, String key) {
		Object o = (map == null) ? null : map.get(key);
		// Any Number is truncated to a long, so 2.9 gives 2. A string such as "5", a missing key
		// or a null map gives null.
		return (o instanceof Number) ? Long.valueOf(((Number) o).longValue()) : null;
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String,Object> getMapFromJson(String s) {
		try {
			// Any parse exception gives null, so a caller cannot tell malformed text from the JSON
			// literal null, which also reads as null.
			return mapper.readValue(s, HashMap.class);
		} catch (Exception ex) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String,Object> getMapFromObject(Object o) {
		try {
			// Jackson converts the value through its tree model, so bean properties become map
			// keys; a value that cannot form a JSON object gives null.
			return mapper.convertValue(o, HashMap.class);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Object> getListFromJson(String s) {
		try {
			// Like getMapFromJson, but for a top-level JSON array; any failure gives null.
			return mapper.readValue(s, List.class);
		} catch (Exception ex) {
			return null;
		}
	}

	public static String getJsonFromMap(Map<String,?> map) {
		// Both map writers delegate here, so keys are written in the map's own iteration order.
		return getJsonFromObject(map);
	}

	// The given map's own key order is kept
	public static String getJsonFromTMap(Map<String,?> map) {
		return getJsonFromObject(map);
	}

	public static String getJsonFromObject(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (IOException ex) {
			return null;
		}
	}

	public static String getISODateString(long epochMs) {
		// A new SimpleDateFormat is made on each call, so no instance is shared between threads;
		// that class is not thread-safe. The date is formatted in the JVM's default time zone.
		return new SimpleDateFormat(Constants.ISO_DATE_FORMAT).format(new Date(epochMs));
	}

	public static String getStringFromFile(String fileName) throws IOException {
		try {
			// The whole file is decoded as UTF-8.
			return Files.readString(new File(fileName).toPath(), StandardCharsets.UTF_8);
		} catch (NoSuchFileException ex) {
			// The NIO NoSuchFileException is rethrown as FileNotFoundException carrying the file
			// name, so callers that catch the older type still see a missing file.
			throw new java.io.FileNotFoundException(fileName);
		}
	}

	public static void putStringToFile(String fileName, String s) throws IOException {
		AtomicFile.writeText(new File(fileName), out -> out.println(s));
	}

}
