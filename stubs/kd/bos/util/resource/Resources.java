package kd.bos.util.resource;

/** Stand-in for the platform library: returns the text as given, untranslated. */
public class Resources {
  public static String getString(String text, String key, String module) {
    return text;
  }
}
