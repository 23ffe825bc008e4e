package kd.bos.util;

/**
 * Stand-in for the platform library: a system property, else the environment variable of the same
 * name, else the default.
 */
public class SystemProperties {
  public static String getWithEnv(String key) {
    return getWithEnv(key, null);
  }

  public static String getWithEnv(String key, String defaultValue) {
    String value = System.getProperty(key);
    if (value == null) {
      value = System.getenv(key);
    }
    return value == null ? defaultValue : value;
  }
}
