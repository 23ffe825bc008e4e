package kd.bos.security;

/** Stand-in for the platform library: the platform's security manager does nothing here. */
public class KDSecurityManager {
  public static void initialize() {
  }
}
