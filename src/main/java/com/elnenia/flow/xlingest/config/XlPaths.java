/*
 * Builds every runtime file and directory path of the ingest program by passing a fixed relative
 * path to AppHome.resolve. Each call resolves again, so the results follow whatever base AppHome
 * uses at that moment. Nothing is cached, and the class cannot be instantiated.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.common.util.AppHome;

/**
 * Single source of truth for ingest-xl runtime file locations.
 *
 * <p>Every relative path resolves against {@link AppHome#resolve(String)}.
 *
 * <p>Callers should obtain paths via this class instead of hardcoding them
 * inline — that way, changing the on-disk layout only requires editing one file.
 */
public final class XlPaths {

	/**
	 * The private constructor stops instantiation, because every member is static.
	 */
	private XlPaths() {}

	/** Installation root. */
	public static String root() {
		return AppHome.resolve(".");
	}

	/** Config directory: {@code <root>/config}. */
	public static String configDir() {
		return AppHome.resolve("./config");
	}

	/** Main ingest configuration file. */
	public static String settings() {
		return AppHome.resolve("./config/ingestxl.xml");
	}

	/** Run-results JSON file. */
	public static String results() {
		// Written without the "./" prefix used by settings(), yet it still sits in the config
		// directory next to the settings file.
		return AppHome.resolve("config/ingestxl.json");
	}

	/** Metrics file. */
	public static String metrics() {
		return AppHome.resolve("config/xl-metrics.dat");
	}

	/** Spool directory. */
	public static String spool() {
		return AppHome.resolve("./spool");
	}

	/** Log directory. */
	public static String log() {
		return AppHome.resolve("./log");
	}

	/** Exit file. */
	public static String exitFile() {
		// This returns only the location; the path is only resolved and nothing on disk is checked
		// here.
		return AppHome.resolve("exit");
	}

	/** Database directory. */
	public static String database() {
		return AppHome.resolve("db");
	}
}
