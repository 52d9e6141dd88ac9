/*
 * Supplies this program's fixed name, product, prefix and port defaults, plus build and version
 * strings held in one lazily created shared instance. getInstance is synchronized, so the first
 * caller creates the instance and reads the manifest, and every later caller gets that same
 * object.
 */
package com.elnenia.flow.xlingest;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Build {

  public static String prog = "ingest-xl";
  public static String product = "XLIngest";
  public static String licencePrefix = "X25";
  public static int defaultPort = 8084;

  private String build = "#build#";
  private String version = "#version#";

  private static Build instance = null;

  private Build() {
    // Package.getImplementationVersion returns null when no manifest entry provides it, and that
    // replaces the placeholder.
    version = this.getClass().getPackage().getImplementationVersion();
  }

  public static synchronized Build getInstance() {
    if (instance == null) {
      instance = new Build();
      try (InputStream in = instance.getClass().getResourceAsStream("/META-INF/MANIFEST.MF")) {
        Manifest manifest = new Manifest(in);
        Attributes attr = manifest.getMainAttributes();
        String b = attr.getValue("Implementation-Build");
        if (b != null) {
          // When the manifest has no Implementation-Build entry, build keeps its placeholder
          // value.
          instance.build = normalizeBuild(b);
        }
      } catch (IOException ex) {
        Central.log(LogMessage.LOG_TYPE.ERROR, "Impossible to read build version : " + ex.getMessage());
      }
    }
    return instance;
  }

  // Strips a trailing "-dirty" marker from the build identifier.
  static String normalizeBuild(String build) {
    if ((build != null) && build.endsWith("-dirty")) {
      // Only a trailing marker is removed: "abc123-dirty" becomes "abc123".
      return build.substring(0, build.length() - "-dirty".length());
    }
    return build;
  }

  public String getBuild() {
    return build;
  }

  public String getVersion() {
    return version;
  }
}
