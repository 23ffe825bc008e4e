package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

/** Stand-in for the platform library. */
public class MserviceConfigUtil {
  /** The value of mservice.discovery.&lt;type&gt;.url, or null. */
  public static String getRegisterUrlByType(String type) {
    return SystemProperties.getWithEnv("mservice.discovery." + type + ".url");
  }
}
