package kd.bos.config.client.util;

import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/** Stand-in for the platform library: config type and config paths, rooted at configUrl. */
public class ConfigUtils {
  public static String getConfigUrlType() {
    return SystemProperties.getWithEnv("configUrl.type", "zookeeper");
  }

  public static boolean isKCommonConfigServiceEnable() {
    return "true".equals(SystemProperties.getWithEnv("enableKConfigService"));
  }

  public static String getCommonPropertyPath(String clusterName) {
    return getAppPropertyPath(clusterName, "common");
  }

  public static String getAppPropertyPath(String clusterName, String appName) {
    return getAppPath(clusterName, appName) + "/prop";
  }

  public static String getAppServicePath(String clusterName, String appName) {
    return getAppPath(clusterName, appName) + "/service";
  }

  private static String getAppPath(String clusterName, String appName) {
    return ZKFactory.getZkRootPath(SystemProperties.getWithEnv("configUrl")) + clusterName
        + "/config/" + appName;
  }
}
