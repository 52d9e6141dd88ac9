/*
 * Base of the configuration classes: an in-memory map of sections, entries (by id) and params,
 * loaded and saved by a subclass. One instance may be installed as the process-wide config.
 * Secured params (passwords) are encrypted with AES-GCM on save and decrypted on load; the key
 * comes from the system property flow.encryption.key or FLOW_ENCRYPTION_KEY (Base64, 32 bytes),
 * else the legacy built-in key is used. Plain text without the prefix is read as it is.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses fill and persist the section map; the public accessors are synchronized on the
 * instance.
 */
public abstract class ConfigManager {

	/**
	 * Entry id for a section's unnamed entry: getOption reads main under it, and setConfigSection
	 * falls back to it when params carry no id.
	 */
	public static final String CONFIG_VALUE_NULL = "";
	public static final String CONFIG_PARAM_ID = "id";
	public static final String CONFIG_PARAM_TYPE = "type";

	public static final String CONFIG_SECTION_MAIN = "main";
	public static final String CONFIG_SECTION_SITE = "site";
	public static final String CONFIG_SECTION_TABLE = "table";

	public static final String CONFIG_ID_CDC_SRC = "CDCSRC";
	public static final String CONFIG_ID_CDC_DST = "CDCDST";
	public static final String CONFIG_ID_CDC_METADATA = "CDCMETA";
	public static final String CONFIG_ID_CDC_FILE = "CDCFILE";
	public static final String CONFIG_ID_REM_LOG = "REMLOG";

	public static final String CONFIG_SETTINGS_LIC_CODE = "key";
	public static final String CONFIG_SETTINGS_WEB_PORT = "web_port";
	public static final String CONFIG_SETTINGS_PROC_ID = "proc_id";
	public static final String CONFIG_SETTINGS_SRC_DB_NAME = "src_db_name";
	public static final String CONFIG_SETTINGS_FETCH_SIZE = "fetch_size";
	public static final String CONFIG_SETTINGS_USE_NULL_VALUE = "use_null_value";
	public static final String CONFIG_SETTINGS_XFER_TYPE = "xfer_type";
	public static final String CONFIG_SETTINGS_UTF_PROC = "utf_proc";
	public static final String CONFIG_SETTINGS_SRC_FORMAT = "src_format";
	public static final String CONFIG_SETTINGS_ESCAPE = "escape";
	public static final String CONFIG_SETTINGS_REPLACE_BS = "replace_bs";
	public static final String CONFIG_SETTINGS_REPLACE_VB = "replace_vb";
	public static final String CONFIG_SETTINGS_NEW_COL_POS = "new_col_pos";
	public static final String CONFIG_SETTINGS_DST_TAB_ALLOW = "dst_tab_allow";
	public static final String CONFIG_SETTINGS_DST_KEEP_RESERVED = "dst_keep_reserved";
	public static final String CONFIG_SETTINGS_DST_KEEP_CASE = "dst_keep_case";
	public static final String CONFIG_SETTINGS_DST_NO_PREFIX = "dst_no_prefix";
	public static final String CONFIG_SETTINGS_DST_CASE = "dst_case";
	public static final String CONFIG_SETTINGS_DST_OPT_DB_PREFIX = "dst_opt_db_prefix";
	public static final String CONFIG_SETTINGS_DST_OPT_SCHEMA = "dst_opt_schema";
	public static final String CONFIG_SETTINGS_DST_OPT_NO_DB_PREFIX = "dst_opt_no_db_prefix";
	public static final String CONFIG_SETTINGS_SKIP_DB = "skip_db";

	public static final boolean CONFIG_DEFAULT_DST_KEEP_CASE = true;

	// Marks an encrypted value: prefix + Base64(iv + ciphertext with tag)
	static final String ENC_PREFIX = "ENC:";
	/**
	 * The property is consulted first, and the environment only when the property is unset; a
	 * property set to blank still hides the environment and leads to the legacy key.
	 */
	static final String KEY_PROPERTY = "flow.encryption.key";
	static final String KEY_ENV = "FLOW_ENCRYPTION_KEY";
	private static final String LEGACY_KEY_SEED = "SingleConnect-XL-config";
	/**
	 * Bytes of GCM nonce stored ahead of the ciphertext; with the 128-bit tag, a stored value
	 * decodes to 12 + plaintext bytes + 16.
	 */
	private static final int IV_LEN = 12;

	/**
	 * Volatile so an install on one thread is seen by readers on others without locking.
	 */
	private static volatile ConfigManager global = null;

	// section -> entry id -> param name -> value
	protected Map<String, Map<String, Map<String,String>>> config = new TreeMap<>();
	/**
	 * When set, entries created afterwards keep their params in insertion order; sections and
	 * existing entries are unaffected.
	 */
	protected boolean noSort = false;

	private final boolean installAsGlobal;
	/**
	 * Change marker raised by setParam and a successful removeParam; never decreases.
	 */
	private long timestamp = 0;

	protected ConfigManager() {
		this(false);
	}

	/**
	 * A global-installing instance installs itself here and again after each loadConfig(true).
	 */
	protected ConfigManager(boolean installAsGlobal) {
		this.installAsGlobal = installAsGlobal;
		if (installAsGlobal) setConfig(this);
	}

	public static ConfigManager getConfig() {
		return global;
	}

	public static void setConfig(ConfigManager cm) {
		global = cm;
	}

	// A main-section setting of the global config read as a yes/no flag
	public static boolean getOption(String name, boolean def) {
		// Reads the global once so a concurrent setConfig cannot swap it between the null check
		// and the lookup.
		ConfigManager cm = global;
		String value = (cm == null) ? null : cm.getParam(CONFIG_SECTION_MAIN, CONFIG_VALUE_NULL, name);
		if (value == null || value.isBlank()) return def;
		// A blank value falls back to def; any other value is judged by ConfigOptions.
		return ConfigOptions.isEnabledSetting(value.trim());
	}

	/**
	 * Fills the map that loadConfig has just emptied; it runs while loadConfig holds the instance
	 * lock.
	 */
	public abstract void loadConfigFixed();

	public abstract void saveConfig();

	public void loadConfig() {
		loadConfig(true);
	}

	// Loads into a fresh map; the old map stays when the load fails.
	public synchronized void loadConfig(boolean install) {
		Map<String, Map<String, Map<String,String>>> old = config;
		// The subclass loads into an empty map, so entries from the previous load do not linger.
		config = new TreeMap<>();
		try {
			loadConfigFixed();
		} catch (RuntimeException ex) {
			// Only RuntimeException can escape loadConfigFixed, so restoring here covers every
			// failed load; any timestamp raised by setParam during the load stays raised.
			config = old;
			throw ex;
		}
		if (install && installAsGlobal) setConfig(this);
	}

	/**
	 * The default applies only to null, so an empty stored value is returned as is.
	 */
	public synchronized String getParamDeafult(String section, String id, String name, String def) {
		String value = getParam(section, id, name);
		return (value == null) ? def : value;
	}

	public synchronized String getParam(String section, String id, String name) {
		Map<String,String> params = getConfigSection(section, id);
		return (params == null) ? null : params.get(name);
	}

	public synchronized void setParam(String section, String id, String name, String value) {
		Map<String, Map<String,String>> entries = config.computeIfAbsent(section, k -> new TreeMap<>());
		Map<String,String> params = entries.get(id);
		if (params == null) {
			params = noSort ? new LinkedHashMap<>() : new TreeMap<>();
			// A new entry carries its own id as the id param; an empty id gets none.
			if (id != null && !id.isEmpty()) params.put(CONFIG_PARAM_ID, id);
			entries.put(id, params);
		}
		params.put(name, value);
		// Raised on every set, even when the value is unchanged.
		setTimestamp();
	}

	public synchronized void removeParam(String section, String id, String name) {
		Map<String,String> params = getConfigSection(section, id);
		// The timestamp moves only when a param was actually present and removed.
		if (params != null && params.remove(name) != null) setTimestamp();
	}

	public synchronized Map<String, Map<String,String>> getConfigSection(String section) {
		// Returns the stored map itself, so changes through it reach config directly.
		return config.get(section);
	}

	public synchronized Map<String,String> getConfigSection(String section, String id) {
		Map<String, Map<String,String>> entries = config.get(section);
		return (entries == null) ? null : entries.get(id);
	}

	/**
	 * Replaces the whole entry with the given map object and, unlike setParam, leaves the
	 * timestamp as it was.
	 */
	public synchronized void setConfigSection(String section, Map<String,String> params) {
		String id = params.get(CONFIG_PARAM_ID);
		config.computeIfAbsent(section, k -> new TreeMap<>()).put((id == null) ? CONFIG_VALUE_NULL : id, params);
	}

	public synchronized void setTimestamp() {
		// Example: stored 1000 and clock 1000 gives 1001, so every change gets a strictly larger
		// value even within one millisecond or if the clock steps back.
		timestamp = Math.max(System.currentTimeMillis(), timestamp + 1);
	}

	public synchronized long getTimestamp() {
		return timestamp;
	}

	static boolean isSecured(String name) {
		// Suffix checks are case-sensitive, while "password" matches in any case: "src_pwd" and
		// "DB_Password" are secured, "SRC_PWD" is not.
		return name != null && (name.endsWith("pwd") || name.endsWith("pwd2") || name.toLowerCase().contains("password"));
	}

	// Encrypts a secured param for storage; a failure stores it empty (CMG318), never plain.
	public String encrypt(String name, String value) {
		// An already-prefixed value is returned untouched, so saving a loaded encrypted value does
		// not encrypt it twice.
		if (value == null || value.isEmpty() || !isSecured(name) || value.startsWith(ENC_PREFIX)) return value;
		try {
			byte[] iv = new byte[IV_LEN];
			// A fresh random IV on each call makes repeated saves of the same secret produce
			// different text.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, currentKey(), new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return ENC_PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LEN + enc.length).put(iv).put(enc).array());
		} catch (GeneralSecurityException | RuntimeException ex) {
			Central.log(ErrorCode.CMG318, "param " + name);
			return "";
		}
	}

	// Decrypts a stored value; plain text is returned as it is, an unreadable secret as empty.
	public String decrypt(String name, String value) {
		// Text without the prefix is taken as plaintext and returned unchanged.
		if (value == null || !value.startsWith(ENC_PREFIX)) return value;
		byte[] data;
		try {
			data = Base64.getDecoder().decode(value.substring(ENC_PREFIX.length()));
		} catch (IllegalArgumentException ex) {
			data = null;
		}
		// Bad Base64, or data no longer than the IV, cannot hold a tag, so it is logged as CMG337
		// and read as empty.
		if (data == null || data.length <= IV_LEN) {
			Central.log(ErrorCode.CMG337, "param " + name);
			return "";
		}
		boolean configured = configuredKey() != null;
		try {
			return decryptWith(currentKey(), data);
		} catch (AEADBadTagException ex) {
			// With no configured key, the legacy key was the one just tried, so there is nothing
			// left to try and the value is read as empty.
			if (!configured) {
				Central.log(ErrorCode.CMG340, "param " + name);
				return "";
			}
		} catch (GeneralSecurityException | RuntimeException ex) {
			// Any failure other than a tag mismatch does not lead to the legacy retry.
			Central.log(ErrorCode.CMG336, "param " + name);
			return "";
		}
		// The configured key does not match: try the legacy key the value may predate.
		try {
			// Runs only after a tag mismatch under a configured key.
			return decryptWith(legacyKey(), data);
		} catch (AEADBadTagException ex) {
			Central.log(ErrorCode.CMG341, "param " + name);
		} catch (GeneralSecurityException | RuntimeException ex) {
			Central.log(ErrorCode.CMG338, "param " + name);
		}
		return "";
	}

	private static String decryptWith(SecretKeySpec key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read from the first 12 bytes; doFinal checks the tag over the rest and throws
		// AEADBadTagException for a wrong key or altered data.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LEN));
		return new String(cipher.doFinal(data, IV_LEN, data.length - IV_LEN), StandardCharsets.UTF_8);
	}

	// Fails startup when a configured key is unusable; names the source, never the value.
	public static void validateConfiguredKey() {
		// The source is decided the same way as configuredKeyText: the property when set,
		// otherwise the environment.
		String source = System.getProperty(KEY_PROPERTY) != null ? "system property " + KEY_PROPERTY : "environment variable " + KEY_ENV;
		try {
			configuredKey();
		} catch (IllegalArgumentException ex) {
			// Covers both bad Base64 and a wrong length; when no key is configured, configuredKey
			// returns null and validation passes.
			throw new XLIngestException("The encryption key from " + source + " is not a Base64 AES-256 key (32 bytes)");
		}
	}

	private static String configuredKeyText() {
		String key = System.getProperty(KEY_PROPERTY);
		return (key != null) ? key : System.getenv(KEY_ENV);
	}

	private static SecretKeySpec configuredKey() {
		String text = configuredKeyText();
		if (text == null || text.isBlank()) return null;
		// Surrounding whitespace is trimmed, but the basic decoder still rejects whitespace or
		// URL-safe characters inside the text.
		byte[] key = Base64.getDecoder().decode(text.trim());
		// Only 32 bytes, an AES-256 key, are accepted.
		if (key.length != 32) throw new IllegalArgumentException("key length " + key.length);
		return new SecretKeySpec(key, "AES");
	}

	private static SecretKeySpec legacyKey() {
		try {
			// The SHA-256 digest is 32 bytes, an AES-256 key, and it is the same on every run.
			return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(LEGACY_KEY_SEED.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static SecretKeySpec currentKey() {
		// The key is read again on each call, so a changed property or environment applies from
		// the next encrypt or decrypt.
		SecretKeySpec key = configuredKey();
		return (key != null) ? key : legacyKey();
	}

} // class ConfigManager
