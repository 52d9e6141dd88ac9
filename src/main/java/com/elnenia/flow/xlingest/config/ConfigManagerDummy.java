/*
 * Placeholder config used while Ingest's config.xml is missing: loading and saving do nothing, and
 * fileExists lets the facade decide when to retry.
 */
package com.elnenia.flow.xlingest.config;

import java.io.File;

public class ConfigManagerDummy extends ConfigManager {
	
	public boolean fileExists(String fileName) {
		File f = new File(fileName);
		return f.exists();
	}

	@Override
	public synchronized void loadConfigFixed() {
		// ignore
	}

	@Override
	public synchronized void saveConfig() {
		// ignore
	}

} // class ConfigManagerDummy
