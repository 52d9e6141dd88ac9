/*
 * Turns a driver category and a driver code into a driver instance. Each category has a table of
 * {code, description} rows, reached through driverList by its 1-based DRIVER_* constant. getDriver
 * accepts a code only if it appears in that category's table and has a supplier in
 * IMPLEMENTATIONS, then creates a new instance and sets its name to the code. Every failure, from
 * an unknown category to a missing implementation, ends in null rather than an exception, and
 * getDriverParams passes that on as a null field list.
 */
package com.elnenia.flow.xlingest.main;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.driver.Driver;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Factory class for implementation of Extract, Write, Load, Metadata and Mail drivers
 */
public class Factory {
	/**
	 * Initialization list of database source (extractor) drivers
	 */
    private static String[][] extractList =
            {
                    {"rds.oracle11", "Oracle 11g"},
                    {"rds.oracle11rds", "Oracle 11g RDS"},
                    {"rds.oracle11lm", "Oracle 11g LogMiner"},
                    {"rds.oracle12lm", "Oracle 12c LogMiner"},
                    {"rds.oracle11lmr", "Oracle Remote LogMiner"},
                    {"rds.oracle11lmrm", "Oracle Fast Remote LogMiner"},
                    {"rds.oracle11lmc", "Oracle Continuous LogMiner"},
                    {"rds.oracle11rac", "Oracle 11g RAC"},
                    {"rds.oraclefe", "Oracle full extracts"},
                    {"rds.oraclets", "Oracle with timestamps"},
                    {"rds.ms2005", "Microsoft SQL Server 2005"},
                    {"rds.ms2008", "Microsoft SQL Server 2008+"},
                    {"rds.msrds", "Microsoft SQL Server RDS"},
                    {"rds.msadbct", "Microsoft SQL Server (Change Tracking)"},
                    {"rds.msadbtr", "Microsoft SQL Server (Triggers)"}
            };

	/**
	 * These constants are 1-based: getDriverList and getDriver subtract 1 to index driverList, so
	 * DRIVER_METADATA = 6 selects driverList[5], the metadata list.
	 */
	public static final int DRIVER_EXTRACTOR = 1;
	public static final int DRIVER_WRITER = 2;
	public static final int DRIVER_READER = 3;
	public static final int DRIVER_LOADER = 4;
	public static final int DRIVER_MAILER = 5;
	public static final int DRIVER_METADATA = 6;
	public static final int DRIVER_COMMS = 7;

	/**
	 * Initialization list of database target (loader) drivers
	 */
    private static String[][] loaderList =
            {
                    {"rds.emrfs", "EMR/S3"},
                    {"rds.redemr", "AWS Redshift (EMR)"},
                    {"rds.redshift", "AWS Redshift"},

                    {"rds.redmulti", "AWS Redshift Multiload"},
					{"rds.redmultifast", "AWS Redshift Fast Multiload"},

                    {"rds.s3repo", "S3 Repository"},
                    {"rds.postgres", "Postgres"},
                    {"rds.vertica", "Vertica"}
            };

	/**
	 * Initialization list of writer drivers
	 */
    private static String[][] writerList =
            {
                    {"dir", "Directory"},
                    {"ftp", "Ftp Transfer"},
                    {"s3", "AWS S3"},
                    {"s3iam", "AWS S3 (Access using IAM)"},
                    {"s3kms", "AWS S3 (Access using KMS)"},
                    {"s3kmsiam", "AWS S3 (Access using IAM+KMS)"},
                    {"s3full", "AWS S3 with full data"}
            };

	/**
	 * Initialization list of metadata repository drivers
	 */
    private static String[][] metadataList =
            {
                    {"none", "No metadata database"}
            };

	/**
	 * Initialization list of mailer drivers
	 */
    private static String[][] mailerList =
            {
                    {"tls", "SMTP using TLS"}
            };

	/**
	 * Initialization list of comms drivers
	 */
	private static String[][] commsList =
			{
					{"none", "No Comms Driver"},
					{"comms.sns", "Use Simple Notification Service (SNS)"}
			};

	/**
	 * Driver implementations by driver code
	 */
	private static final Map<String, Supplier<Driver>> IMPLEMENTATIONS = Collections.emptyMap();

	/**
	 * Reference to the lists, combined by constants DRIVER_* above
	 */
    private static String[][][] driverList = {extractList, writerList, writerList, loaderList, mailerList, metadataList, commsList};

	/**
	 * Gets list of drivers of certain type
	 *
	 * @param inx - type of driver to return
	 * @return string array of drivers, [i][0]=id, [i][1]=description
	 */
    public static String[][] getDriverList(int inx) {
        // DRIVER_WRITER and DRIVER_READER both reach writerList; a value outside 1..7 throws
        // ArrayIndexOutOfBoundsException.
        return driverList[inx - 1];
    }

	/**
	 * Exposes which driver codes have an implementation registered.
	 */
	static Set<String> registeredCodes() {
		// A code can be created only if it has an entry here and also a row in its category's
		// list.
		return IMPLEMENTATIONS.keySet();
	}

	/**
	 * Gets details of the parameters required for the driver as dictionary arrays [i][0] for key and [i][1] description
	 *
	 * @param inx       type of driver
	 * @param loadClass name of the driver class
	 * @return
	 * @throws Exception
	 */
	public static String[][] getDriverParams(int inx, String loadClass) throws Exception {
		// Any failure, including a null driver from getDriver, is swallowed and becomes a null
		// result.
		try {
			Driver ext = getDriver(inx, loadClass);
			return ext.getFields();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Gets driver for specified type and class name
	 *
	 * @param inx       type of driver
	 * @param loadClass name of the driver class
	 * @return
	 * @throws Exception
	 */
	public static Driver getDriver(int inx, String loadClass) throws Exception {

		try {
			// Searches only the requested category's table, so "none" under DRIVER_COMMS matches
			// the commsList row, not the metadataList one.
			for (int i = 0; i < driverList[inx - 1].length; i++) {
				if (driverList[inx - 1][i][0].equals(loadClass)) {
					Supplier<Driver> constructor = IMPLEMENTATIONS.get(loadClass);
					// A listed code with no supplier is logged at INFO and yields null instead of
					// failing.
					if (constructor == null) {
						Central.log(LogMessage.LOG_TYPE.INFO, "No implementation for driver " + loadClass);
						return null;
					}
					// Each call gets a new instance from the supplier, named with the requested
					// code.
					Driver d = constructor.get();
					d.setDriverName(loadClass);
					return d;
				}
			}
		} catch (Exception e) {
			// Exceptions from a bad category index or a failing supplier are also swallowed here.
			return null;
		}
		return null;
	}
}
