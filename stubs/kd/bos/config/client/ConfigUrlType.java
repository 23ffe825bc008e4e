package kd.bos.config.client;

/** Stand-in for the platform library: the config center types. */
public enum ConfigUrlType {
  zookeeper, nacos
}
