package kd.bos.encrypt;

/**
 * Stand-in for the platform library. The platform's cipher is not written here: the value is
 * returned as given, so passwords are given in plain text.
 */
public class Encrypters {
  public static String decode(String value) {
    return value;
  }
}
