package kd.bos.service.bootstrap;

/**
 * Sets the JVM's default system properties; Booter calls it first.
 */
public class JvmDefaultPropertyInit {
  public static void init() {
    ConfigForNotUseZookeeper.setProperty();
  }
}
