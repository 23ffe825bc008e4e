/*
 * Checks the defaults that init fills in when bos.zookeeper.notuse is true, and the key list it
 * writes to bos.zookeeper.notuse.subkey; properties are restored after each test.
 */
package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JvmDefaultPropertyInitTest {
  private final Properties saved = (Properties) System.getProperties().clone();

  @AfterEach
  void restore() {
    System.setProperties(saved);
  }

  @Test
  void notUseZookeeperDefaultsToNacosAndRedis() {
    System.setProperty("bos.zookeeper.notuse", "true");
    System.setProperty("kregistrycenter.enable", "true");
    JvmDefaultPropertyInit.init();

    assertEquals("nacos", System.getProperty("configUrl.type"));
    assertEquals("nacos", System.getProperty("mservice.discovery.type"));
    assertEquals("redis", System.getProperty("IDService.assigner.type"));
    assertEquals("redis", System.getProperty("bos.zoowhisper.type"));
    // kregistrycenter.enable is true, so the registry protocol is expected to be kregistrycenter.
    assertEquals("kregistrycenter", System.getProperty("dubbo.registry.protocol"));
    // configUrl.type defaults to nacos here, so enableKConfigService stays unset.
    assertNull(System.getProperty("enableKConfigService"));
    assertEquals("configUrl.type,mservice.discovery.type,IDService.assigner.type,DLock.type,"
        + "algox.ha.type,bos.zoowhisper.type", System.getProperty("bos.zookeeper.notuse.subkey"));
  }

  @Test
  void otherConfigTypeEnablesKConfigServiceAndKeepsSetValues() {
    System.setProperty("bos.zookeeper.notuse", "true");
    System.setProperty("configUrl.type", "kconfig");
    System.setProperty("DLock.type", "zookeeper");
    JvmDefaultPropertyInit.init();

    assertEquals("kconfig", System.getProperty("configUrl.type"));
    assertEquals("zookeeper", System.getProperty("DLock.type"));
    // A config type other than nacos, here kconfig, is expected to turn enableKConfigService on,
    // while the preset configUrl.type and DLock.type are kept.
    assertEquals("true", System.getProperty("enableKConfigService"));
    assertEquals("redis", System.getProperty("algox.ha.type"));
    // The first six keys are listed even when they were preset, and the second pass appends
    // enableKConfigService and four of the keys again instead of skipping repeats.
    assertEquals("configUrl.type,mservice.discovery.type,IDService.assigner.type,DLock.type,"
        + "algox.ha.type,bos.zoowhisper.type,enableKConfigService,IDService.assigner.type,"
        + "DLock.type,algox.ha.type,bos.zoowhisper.type",
        System.getProperty("bos.zookeeper.notuse.subkey"));
  }
}
