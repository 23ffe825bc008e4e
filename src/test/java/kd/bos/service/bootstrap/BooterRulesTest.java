/*
 * Checks two startup rules of Booter.main, and restores the system properties after each test.
 */
package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import kd.bos.exception.KDException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BooterRulesTest {
  private final Properties saved = (Properties) System.getProperties().clone();

  @AfterEach
  void restore() {
    System.setProperties(saved);
  }

  @Test
  void mcServerWithoutClusterNameStopsStartup() {
    // isMC without a clusterName is expected to stop startup with a KDException.
    System.setProperty("isMC", "true");
    KDException e = assertThrows(KDException.class, () -> Booter.main(new String[0]));
    assertTrue(e.getMessage().contains("没有配置clusterName,启动终止"), e.getMessage());
  }

  /** An unregistered webserver.type makes Booter.main fail right after the registry properties are set. */
  @Test
  void registryAddressIsKeptElseDiscoveryUrlElseConfigUrl() {
    System.setProperty("webserver.type", "none");
    System.setProperty("configUrl", "127.0.0.1:2181/kd");
    System.setProperty("mservice.discovery.zookeeper.url", "127.0.0.1:2182");
    // No registry address is set yet, so the ZooKeeper discovery url is expected to win over the
    // configUrl.
    assertThrows(KDException.class, () -> Booter.main(new String[0]));
    assertEquals("127.0.0.1:2182", System.getProperty("dubbo.registry.address"));

    // A registry address set before main runs is expected to be kept as it is.
    System.setProperty("dubbo.registry.address", "127.0.0.1:2183");
    assertThrows(KDException.class, () -> Booter.main(new String[0]));
    assertEquals("127.0.0.1:2183", System.getProperty("dubbo.registry.address"));
  }
}
