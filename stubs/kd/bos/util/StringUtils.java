package kd.bos.util;

/** Stand-in for the platform library. */
public class StringUtils {
  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isNotEmpty(String value) {
    return !isEmpty(value);
  }
}
