package kd.bos.instance;

import kd.bos.util.SystemProperties;

/** Stand-in for the platform library. */
public class Instance {
  /** Lightweight deployment is on when lightweightdeploy is "true". */
  public static boolean isLightWeightDeploy() {
    return "true".equals(SystemProperties.getWithEnv("lightweightdeploy"));
  }
}
