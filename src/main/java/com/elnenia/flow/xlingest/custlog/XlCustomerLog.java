/*
 * Adapts the shared customer-log runtime to this program and registers one eager singleton with
 * CustomerLog. Section and setting lookups go through ConfigFacade.customerLogConfig() on every
 * call, and both return null while no such configuration exists. Runtime errors are sent to
 * Central.log at ERROR level. Program name and version come from Build, and JDBC drivers are
 * loaded through JdbcDriverLoader.
 */
package com.elnenia.flow.xlingest.custlog;

import com.elnenia.flow.common.custlog.ConfigBackedRuntime;
import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.CustomerLogRuntime;
import com.elnenia.flow.common.custlog.DestinationConnection;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.Build;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JdbcDriverLoader;

import java.util.Map;

/**
 * ingest-xl's {@link CustomerLogRuntime}, built on {@link ConfigBackedRuntime}
 * and reading its configuration through {@link ConfigFacade#customerLogConfig()}.
 *
 * <p>Identity comes from {@link Build}; the JDBC driver loader is
 * {@link JdbcDriverLoader}.
 */
public final class XlCustomerLog extends ConfigBackedRuntime {

	/**
	 * Built when the class loads, so runtime() and install() always hand out this one instance.
	 */
	private static final XlCustomerLog INSTANCE = new XlCustomerLog();

	private XlCustomerLog() {
		// The base class receives the runtime name, the two lookup functions below, and a sink
		// that sends each error line to the central log.
		super("xl-ingest",
			XlCustomerLog::readSection,
			XlCustomerLog::readSetting,
			line -> Central.log(LogMessage.LOG_TYPE.ERROR, line));
	}

	/** Register the runtime. */
	public static void install() {
		// Until this runs, CustomerLog does not have this runtime installed.
		CustomerLog.installRuntime(INSTANCE);
	}

	/**
	 * The singleton runtime.
	 */
	static CustomerLogRuntime runtime() {
		return INSTANCE;
	}

	@Override
	public String programName() {
		return Build.product;
	}

	@Override
	public String programVersion() {
		Build build = Build.getInstance();
		// Version and build number are joined with a literal "b", so version "2.1" and build "7"
		// give "2.1b7".
		return build.getVersion() + "b" + build.getBuild();
	}

	@Override
	public DestinationConnection.DriverLoader driverLoader() {
		// The loader is a method reference, so driver loading is left to JdbcDriverLoader.load
		// each time the loader is called.
		return JdbcDriverLoader::load;
	}

	/**
	 * Read the site section with the given id, or null when there is no
	 * customer-log configuration.
	 */
	private static Map<String, String> readSection(String id) {
		// The configuration is fetched on every call and not kept, so a configuration loaded later
		// is picked up.
		ConfigManager cm = ConfigFacade.customerLogConfig();
		return cm == null
			? null
			: cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, id);
	}

	/**
	 * Read a setting from the main section, or null when there is no
	 * customer-log configuration.
	 */
	private static String readSetting(String key) {
		ConfigManager cm = ConfigFacade.customerLogConfig();
		// A null default means a missing key comes back as null, the same as when there is no
		// configuration at all.
		return cm == null
			? null
			: cm.getParamDeafult(
				ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL,
				key,
				null);
	}
}
