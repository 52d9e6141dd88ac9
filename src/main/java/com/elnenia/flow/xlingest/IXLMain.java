/*
 * Starts the application: it reads and checks the startup options, applies the XL home, Ingest
 * home and Ingest API port, opens the file logs, resolves the host name and web port, then boots a
 * Spring web application. An ApplicationRunner registered on that application starts the scheduler
 * ThreadPool once the web server is up. The main thread then polls every ten seconds for an exit
 * file and returns when one appears. Static fields share the host name, port and current pool with
 * other code. getPeriod and getSeconds turn interval strings such as "1h 30m" into a period count.
 */
package com.elnenia.flow.xlingest;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.util.AppHome;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.FileLogger;
import com.elnenia.flow.xlingest.config.FlowLogInstaller;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.custlog.XlCustomerLog;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.main.LicenseManager;
import com.elnenia.flow.xlingest.strategy.StrategyConstants;
import com.elnenia.flow.xlingest.thread.ThreadPool;
import com.elnenia.flow.xlingest.web.IngestOnboardClient;
import com.elnenia.flow.xlingest.web.XlWebApplication;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.availability.AvailabilityChangeEvent;
import org.springframework.boot.availability.LivenessState;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class IXLMain {
	
    public static long MSG_DELAY = 300;
    public static long EXPIRY_MSG_DELAY = 200;

    private static int DEFAULT_PORT = Build.defaultPort;
	/**
	 * Set in main from the local host lookup; it becomes "name:port" when the web port differs
	 * from the default.
	 */
	public static String hn = "";
	/**
	 * Resolved in main in this order: the default, then the config web-port setting, then
	 * --server.port.
	 */
	public static int port;
	public static boolean verbose = false;
	public static boolean isHelios = false;
	
	/**
	 * Set once the exit file is seen; while it is true the polling loop in main no longer checks
	 * the file.
	 */
	static boolean exitMessage = false;
	
	/**
	 * Volatile so a pool stored by the scheduler runner thread or by setPool is seen by threads
	 * that call getPool.
	 */
	static volatile ThreadPool threadPool;
	
	static void startCustomerLogging() {
		XlCustomerLog.install();
		CustomerLog.init();
		CustomerLog.registerShutdownHook();
	}
	
	static Integer portOverride(String[] args) {
		return portOption(args, "--server.port");
	}
	
	/** The port Ingest's API listens on (--ingest.api.port), or null when the option is not given. */
	static Integer ingestApiPort(String[] args) {
		return portOption(args, "--ingest.api.port");
	}
	
	/** The last directory a startup option names, made absolute, or null when the option is not given. */
	static Path dirOption(String[] args, String name) {
		// Each later occurrence replaces the earlier one, so "--xl.home a --xl.home b" gives the
		// absolute path of b; a blank value throws even if a later value is valid.
		Path dir = null;
		for (String value : optionValues(args, name)) {
			if (value.trim().isEmpty()) {
				throw new IllegalArgumentException(name + " needs a directory");
			}
			try {
				dir = Paths.get(value).toAbsolutePath().normalize();
			} catch (InvalidPathException ex) {
				throw new IllegalArgumentException(name + " is not a path: '" + value + "'");
			}
		}
		return dir;
	}
	
	/** The last port a startup option names, or null when the option is not given. */
	private static Integer portOption(String[] args, String name) {
		Integer port = null;
		for (String value : optionValues(args, name)) {
			port = parsePort(name, value);
		}
		return port;
	}
	
	/** Every value a startup option names ("--name=value" or "--name value"), left to right. A bare "--name" with no value is an error. */
	private static List<String> optionValues(String[] args, String name) {
		// A bare name takes the next argument and skips it with i++, but that argument must not
		// start with "-", so "--server.port -1" fails with "needs a value" and not with a range
		// error.
		List<String> values = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith(name + "=")) {
				values.add(args[i].substring(name.length() + 1));
			} else if (args[i].equals(name)) {
				if (i + 1 >= args.length || args[i + 1].startsWith("-")) {
					throw new IllegalArgumentException(name + " needs a value");
				}
				values.add(args[i + 1]);
				i++;
			}
		}
		return values;
	}
	
	private static Integer parsePort(String name, String raw) {
		try {
			// Surrounding spaces are trimmed, so " 8080 " gives 8080; "0", "70000" and "abc" all
			// reach the throw below.
			int p = Integer.parseInt(raw.trim());
			if (p >= 1 && p <= 65535) {
				return p;
			}
		} catch (NumberFormatException e) {
			// reported below with the option named
		}
		throw new IllegalArgumentException(name + " must be a port number (1-65535), got '" + raw + "'");
	}
	
	/** Uses the directory as XL's home, creating it. A home XL cannot use is named by the error. */
	static void useHome(Path dir) {
		// Both characters are rejected before anything is created, so a refused home leaves
		// nothing on disk.
		if (dir.toString().indexOf('\'') >= 0) {
			throw new IllegalArgumentException("--xl.home " + dir + " contains a quote ('), which a slice file name cannot");
		}
		if (dir.toString().indexOf(';') >= 0) {
			throw new IllegalArgumentException("--xl.home " + dir + " contains a semicolon (;), which cannot occur in the Derby database URL");
		}
		try {
			// Missing parent directories are created too; an existing directory is accepted, but a
			// path naming an existing file fails and becomes an IllegalArgumentException.
			Files.createDirectories(dir);
		} catch (IOException ex) {
			throw new IllegalArgumentException("--xl.home " + dir + " is not a directory XL can use: " + ex);
		}
		AppHome.set(dir);
	}
	
	/**
	 * The startup options read from the command line.
	 */
	public static final class StartupArgs {
		/**
		 * Each field is null when its option is not given.
		 */
		public final Integer serverPort;
		public final Path home;
		public final Path ingestHome;
		public final Integer ingestApiPort;
		
		StartupArgs(Integer serverPort, Path home, Path ingestHome, Integer ingestApiPort) {
			this.serverPort = serverPort;
			this.home = home;
			this.ingestHome = ingestHome;
			this.ingestApiPort = ingestApiPort;
		}
	}
	
	/** Reads the startup options and applies the XL home, the Ingest home and the Ingest API port. */
	public static StartupArgs applyArgs(String[] args) {
		// All four options are parsed before any is applied, so an invalid option anywhere leaves
		// the home, Ingest home and port unchanged.
		StartupArgs read = new StartupArgs(portOverride(args), dirOption(args, "--xl.home"),
				dirOption(args, "--ingest.home"), ingestApiPort(args));
		if (read.home != null) {
			useHome(read.home);
		}
		// Called even when the Ingest home or port is null.
		ConfigFacade.useIngestHome(read.ingestHome);
		IngestOnboardClient.useIngestPort(read.ingestApiPort);
		return read;
	}

	public static void main(String []args) throws Exception {

	    // "-helios" is matched as a whole argument; the option parsers do not consume it, and it
	    // is passed on to Spring with the rest.
	    for (String arg : args) {
	        if (arg.equals("-helios")) {
	            isHelios = true;
	        }
	    }
	    StartupArgs started;
	    try {
	        // Startup options are applied before the logs open; an invalid one ends the program with exit code 2.
	        started = applyArgs(args);
	    } catch (IllegalArgumentException ex) {
	        System.err.println("Error: " + ex.getMessage());
	        System.exit(2);
	        return;
	    }
		// The loggers are installed before the first Central.log call below.
		FileLogger fl = new FileLogger();
		FileLogger fe = new FileLogger("error");
		Central.setLoggable(fl);
		Central.setErrorLoggable(fe);
		try {
			InetAddress ia = InetAddress.getLocalHost();
			hn = ia.getHostName();
		} catch (UnknownHostException e) {
		    // The host name is taken from the second colon-separated field of the exception
		    // message, trimmed: a message "x: y: z" gives "y"; with fewer than two fields hn stays
		    // empty.
		    String[] msg = e.getMessage().split(":");
			if (msg.length >= 2) {
			    hn = msg[1].trim();
			} else {
			    Central.log(LOG_TYPE.WARNING, "Unable to get machine name");
			}
		}
		Central.log(LOG_TYPE.INFO, "");
		Central.log(LOG_TYPE.INFO, "-----------------------------------------------------");
    	Central.log(LOG_TYPE.INFO, "Running SingleConnect " + Build.product +
    	   " Build " + Build.getInstance().getVersion() +
    	   " (Build " + Build.getInstance().getBuild() + ")" +
    	   (isHelios ? " on Helios" : ""));
    	if (started.home != null) {
    	    Central.log(LOG_TYPE.INFO, "Info(IXM091): XL files are under " + started.home);
    	}
    	if (started.ingestHome != null) {
    	    Central.log(LOG_TYPE.INFO, "Info(IXM092): Ingest's config.xml is read under " + started.ingestHome);
    	}
    	if (started.ingestApiPort != null) {
    	    Central.log(LOG_TYPE.INFO, "Info(IXM093): Ingest's API is on port " + started.ingestApiPort);
    	}
    	ConfigManager.validateConfiguredKey();
    	if (isHelios && System.getenv("FLOW_ENCRYPTION_KEY") == null
    	        && System.getProperty("flow.encryption.key") == null) {
    	    Central.log(LOG_TYPE.WARNING, "Warn(IXM088): -helios is set but FLOW_ENCRYPTION_KEY is not configured; falling back to the legacy hardcoded encryption key. This is unsafe in a cloud deployment.");
    	}
	    // mkdir creates only the last directory of the path, not missing parents.
	    File configDirFile = new File(XlPaths.configDir());
	    if (!configDirFile.exists()) {
	        configDirFile.mkdir();
	    }
	    
	    // Example: a config setting "9090" with --server.port=8081 gives 8081; an empty or
	    // non-numeric setting leaves the default in place.
	    port = DEFAULT_PORT;
		String s = ConfigFacade.getConfig().getLocalSetting(ConfigManager.CONFIG_SETTINGS_WEB_PORT, "");
		try {
			port = Integer.parseInt(s);
		} catch (NumberFormatException e) {}
		// A --server.port option overrides the configured port.
		if (started.serverPort != null) {
			port = started.serverPort;
		}
		
		// With a non-default port the host name reads like "host:8081"; with the default it stays
		// bare.
		if (port != DEFAULT_PORT) {
			hn = hn + ":" + port;
		}
		StrategyConstants.loadFromConfig(ConfigFacade.getLocalConfig());
		LicenseManager.prepareRollbackAtStartup(ConfigFacade.getLocalConfig(),
				System.getenv("FLOW_LICENSE_ROLLBACK"));
		// Customer-facing log, with a shutdown hook.
		startCustomerLogging();
    	SpringApplication app = new SpringApplication(XlWebApplication.class);
    	// Default properties have the lowest precedence in Spring Boot, so a server.port from
    	// another property source passed to run wins over this value.
    	app.setDefaultProperties(Collections.singletonMap("server.port", Integer.toString(port)));
    	// The options were read above; Spring would take "--server.port N" as an empty port.
    	app.setAddCommandLineProperties(false);
    	app.addListeners(new FlowLogInstaller());
    	// Register the scheduler as an ApplicationRunner bean so it runs
    	// after the web server has started.
    	app.addInitializers((ConfigurableApplicationContext context) -> {
    	    // The initializer runs before the context is refreshed, so the bean exists when Spring
    	    // looks up runners; the captured context lets the scheduler publish liveness changes.
    	    GenericApplicationContext gac = (GenericApplicationContext) context;
    	    gac.registerBean("xlScheduler",
    	            ApplicationRunner.class,
    	            () -> (ApplicationArguments args2) -> startScheduler(context));
    	});
    	try {
    	    app.run(args);
    	} catch (RuntimeException ex) {
    	    Central.log(LOG_TYPE.ERROR, "Error(IXM150): Startup failed on port " + port
    	            + ": " + ex);
    	    System.exit(1);
    	}
    	if (verbose) {
    		Central.log(LOG_TYPE.INFO, "Web server started");
    	}
		// The exit file is checked every ten seconds, so a shutdown request can wait up to that
		// long.
		while (true) {
			Thread.sleep(10000);
			if (exitMessage) {
				continue;
			}
			File f = new File(XlPaths.exitFile());
			if (f.exists()) {
				if (exitMessage) {
					continue;
				}
				Central.log(LOG_TYPE.INFO, "Exit file detected");
				exitMessage = true;
				break;
			}
		}
	    Central.log(LOG_TYPE.INFO, "Exiting program");
	    System.exit(0);
	}
	
	/**
	 * Initializes and starts the ingestion scheduler. Called from a Spring
	 * ApplicationRunner, after the embedded web server has started.
	 */
	static void startScheduler(ConfigurableApplicationContext context) {
		// The spool directory exists before the pool loads its data.
		File spool = new File(XlPaths.spool());
		if (!spool.exists()) {
			spool.mkdir();
		}
		ThreadPool pool = new ThreadPool();
		// The pool is published before loadData and start, so getPool returns it while it is
		// loading.
		threadPool = pool;
		pool.loadData();
		// An uncaught error on a scheduler thread is logged and marks the application's liveness as broken.
		pool.setUncaughtExceptionHandler((deadThread, error) -> {
			Central.log(LOG_TYPE.ERROR, "Error(IXM160): Scheduler thread stopped - " + error);
			AvailabilityChangeEvent.publish(context, LivenessState.BROKEN);
		});
		pool.start();
	}
	
	public static ThreadPool getPool() {
		return threadPool;
	}
	
	/** Replaces the scheduler pool. */
	public static void setPool(ThreadPool tp) {
		// The previous pool is not stopped here; only the reference is replaced.
		threadPool = tp;
	}
	
	public static MDTable getMDTable(Object c, String tab) throws Exception {
		
		// A new driver is created on every call.
		SrcDriver sd = SrcDriver.create("0");
		return sd.getMDTable(c, tab);
	}
	
	/**
	 * Counts whole periods since the epoch: for "1h 30m", period is 3600 and offset 1800, so the
	 * count changes at every half past the hour; a period of zero returns -1.
	 */
	public static long getPeriod(String s) {
	    String dateFormat = "yyyy-MM-dd HH:mm:ss";

	    SimpleDateFormat utcSdf = new SimpleDateFormat(dateFormat);
	    utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    
	    SimpleDateFormat localSdf = new SimpleDateFormat(dateFormat);
	    
	    Date dt = new Date();
	    Date dt2 = null;
	    try {
	        // Local wall-clock time is formatted and read back as UTC, so now is the local time
	        // counted as if it were UTC; at 12:45 local that is 45900 seconds into a day, and "1h
	        // 30m" gives (45900 - 1800) / 3600 = 12.
	        dt2 = utcSdf.parse(localSdf.format(dt)); // returned date has been shifted by offset to UTC
	    } catch (ParseException e) {
	        Central.log(LOG_TYPE.ERROR, ErrorCode.CMN230);
	        dt2 = dt;
	    }
	    
	    long now = dt2.getTime() / 1000;
		// Only the first space splits the string; any further spaces reach getSeconds and are
		// logged as unexpected characters.
		int inx = s.indexOf(" ");
		long period = 0;
		long offset = 0;
		if (inx == -1) {
			period = getSeconds(s);
		} else {
			period = getSeconds(s.substring(0,inx));
			offset = getSeconds(s.substring(inx + 1));
		}
		if (period == 0) {
			return -1;
		}
		return (now - offset) / period;
	}
	
	/**
	 * Digits build up until a unit letter adds them: "1h30m" gives 3600 + 1800 = 5400; trailing
	 * digits with no unit are dropped, so "90" gives 0.
	 */
	public static long getSeconds(String s) {
		long seconds = 0;
		long digits = 0;
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				digits *= 10;
				digits += (c - '0');
				continue;
			}
			switch (c) {
			case 's':
				seconds += digits;
				digits = 0;
				break;
			case 'm':
				seconds += digits * 60;
				digits = 0;
				break;
			case 'h':
				seconds += digits * 60 * 60;
				digits = 0;
				break;
			case 'd':
				seconds += digits * 24 * 60 * 60;
				digits = 0;
				break;
			default:
			    // The character is skipped but the pending digits are kept, so "1x2m" reads as 12
			    // minutes, 720 seconds.
			    Central.log(LOG_TYPE.ERROR, ErrorCode.CPT075, "Unexpected character " + c + " in " + s);
				break;
			}
		}
		return seconds;
	}
}
