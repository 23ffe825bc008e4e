package kd.bos.framework.lifecycle.services;

/** Stand-in for the platform library: the platform's configuration service does nothing here. */
public class ConfigurationService {
  public void start() {
  }
}
