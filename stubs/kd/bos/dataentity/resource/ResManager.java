package kd.bos.dataentity.resource;

/** Stand-in for the platform library: returns the text as given, untranslated. */
public class ResManager {
  public static String loadKDString(String text, String key, String module) {
    return text;
  }
}
