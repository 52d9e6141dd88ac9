/*
 * Checks the XML config manager's save and load cycle, password encryption on disk, how failed
 * loads are reported, the facade's fallback when the Ingest config is absent, and handling of the
 * key set through a system property. Each test uses its own temporary directory. The key property
 * is JVM-wide, so it is cleared after every test to keep one test's key out of the next.
 */
package com.elnenia.flow.xlingest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.common.util.AppHome;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearKey() {
		System.clearProperty(ConfigManager.KEY_PROPERTY);
	}

	static String key(int seed) {
		// A 32-byte Base64 key whose first byte is the seed, so key(1) and key(2) are two distinct
		// keys.
		byte[] k = new byte[32];
		k[0] = (byte) seed;
		return Base64.getEncoder().encodeToString(k);
	}

	@Test
	void savedFileLoadsBackWithPasswordEncryptedOnDisk() throws Exception {
		String file = dir.resolve("c.xml").toString();
		// The global config is cleared first, so the final assertion can show that this load did
		// not install itself.
		ConfigManager.setConfig(null);
		ConfigManagerXml cm = new ConfigManagerXml(file, false);
		cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, "", "web_port", "9000");
		// The password holds XML special characters, so it must survive escaping as well as
		// encryption.
		cm.setParam(ConfigManager.CONFIG_SECTION_SITE, "CDCSRC", "pwd", "s3cret&<x>");
		cm.setParam(ConfigManager.CONFIG_SECTION_TABLE, "db:s.t", "select", "Y");
		cm.saveConfig();
		String text = Files.readString(Path.of(file));
		assertFalse(text.contains("s3cret"));
		assertTrue(text.contains("value=\"ENC:"));

		ConfigManagerXml back = new ConfigManagerXml(file, false);
		back.loadConfig();
		assertEquals("9000", back.getParam(ConfigManager.CONFIG_SECTION_MAIN, "", "web_port"));
		assertEquals("s3cret&<x>", back.getParam(ConfigManager.CONFIG_SECTION_SITE, "CDCSRC", "pwd"));
		// The id parameter comes back from the section key it was stored under.
		assertEquals("CDCSRC", back.getParam(ConfigManager.CONFIG_SECTION_SITE, "CDCSRC", "id"));
		assertEquals("Y", back.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, "db:s.t").get("select"));
		assertTrue(back.getTimestamp() > 0);
		assertNull(ConfigManager.getConfig(), "a load without installAsGlobal is never installed");
	}

	@Test
	void handWrittenPlainPasswordIsReadAsIs() throws Exception {
		Path file = dir.resolve("c.xml");
		// A value without the ENC: prefix is taken as plain text.
		Files.writeString(file, "<Config><siteList><site><Param name=\"id\" value=\"CDCDST\"/><Param name=\"pwd\" value=\"plain\"/></site></siteList></Config>");
		ConfigManagerXml cm = new ConfigManagerXml(file.toString(), false);
		cm.loadConfig();
		assertEquals("plain", cm.getParam(ConfigManager.CONFIG_SECTION_SITE, "CDCDST", "pwd"));
	}

	@Test
	void failedLoadsKeepTheOldMapAndTellMissingFromBroken() throws Exception {
		Path file = dir.resolve("c.xml");
		ConfigManagerXml cm = new ConfigManagerXml(file.toString(), false);
		// A missing file and a malformed file both throw XLIngestException; only the cause tells
		// them apart.
		XLIngestException missing = assertThrows(XLIngestException.class, cm::loadConfig);
		assertInstanceOf(FileNotFoundException.class, missing.getCause());

		Files.writeString(file, "<Config><mainList><main><Param name=\"a\" value=\"1\"/></main></mainList></Config>");
		cm.loadConfig();
		Files.writeString(file, "<Config><mainList>");
		XLIngestException broken = assertThrows(XLIngestException.class, cm::loadConfig);
		assertFalse(broken.getCause() instanceof FileNotFoundException);
		// The failed parse left the map from the last good load in place.
		assertEquals("1", cm.getParam(ConfigManager.CONFIG_SECTION_MAIN, "", "a"));
	}

	@Test
	void facadeStartsWithPlaceholderWhenIngestConfigIsMissing() throws Exception {
		AppHome.set(dir.resolve("xl"));
		Files.createDirectories(dir.resolve("xl/config"));
		// The Ingest home points at a directory with no config, so the facade falls back to
		// ConfigManagerDummy.
		ConfigFacade.useIngestHome(dir.resolve("ingest"));
		ConfigFacade.getConfig();
		assertInstanceOf(ConfigManagerDummy.class, ConfigFacade.getIngestConfig());
		// the local settings were created with their defaults
		assertTrue(Files.readString(dir.resolve("xl/config/ingestxl.xml")).contains("src_sessions"));
	}

	@Test
	void wrongKeyNeverGivesBackCiphertext() throws Exception {
		System.setProperty(ConfigManager.KEY_PROPERTY, key(1));
		ConfigManagerXml cm = new ConfigManagerXml(dir.resolve("c.xml").toString(), false);
		String stored = cm.encrypt("pwd", "secret");
		assertEquals("secret", cm.decrypt("pwd", stored));
		System.setProperty(ConfigManager.KEY_PROPERTY, key(2));
		// Under a different key, or with a value after ENC: that cannot be read, decrypt returns
		// an empty string rather than the stored text.
		assertEquals("", cm.decrypt("pwd", stored));
		assertEquals("", cm.decrypt("pwd", "ENC:%%%"));
		// a value written under the legacy key still reads after a key is configured
		System.clearProperty(ConfigManager.KEY_PROPERTY);
		// Encrypted while no key property is set.
		String legacy = cm.encrypt("xpwd", "old");
		System.setProperty(ConfigManager.KEY_PROPERTY, key(2));
		assertEquals("old", cm.decrypt("xpwd", legacy));
		// encrypt leaves the host parameter as given.
		assertEquals("visible", cm.encrypt("host", "visible"));
	}

	@Test
	void unusableConfiguredKeyFailsStartupNamingItsSource() {
		// This value is not a usable key, and validation must say so without echoing it.
		System.setProperty(ConfigManager.KEY_PROPERTY, "c2hvcnQ=");
		XLIngestException ex = assertThrows(XLIngestException.class, ConfigManager::validateConfiguredKey);
		assertTrue(ex.getMessage().contains("flow.encryption.key") && !ex.getMessage().contains("c2hvcnQ="));
	}
}
