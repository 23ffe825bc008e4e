package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

/** Stand-in for the platform library: the values are read once, when the class loads. */
public class MserviceAssemblyConfig {
  public static final String MSERVICE_BOOTER_TYPE = SystemProperties.getWithEnv("mservice.booter.type");
  public static String MSERVICE_RPC_TYPE = SystemProperties.getWithEnv("mservice.rpc.type", "dubbo");
  public static final String MSERVICE_DISCOVERY_TYPE =
      SystemProperties.getWithEnv("mservice.discovery.type", "zookeeper");
}
