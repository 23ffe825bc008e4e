/*
 * Starts an embedded ZooKeeper under /kd on a free port and makes the process the MC server of
 * cluster c1. It then calls MCServerHandler.handleMCLogin directly and reads back the nodes it
 * wrote with ZKUtils. The ZooKeeper data and the system properties are shared by both tests and
 * never reset.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.service.bootstrap.TestSupport;
import kd.bos.service.lightweight.ZookeeperLightService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MCServerHandlerZkTest {
  private static String configUrl;

  @BeforeAll
  static void startZookeeper() throws Exception {
    configUrl = "127.0.0.1:" + TestSupport.freePort() + "/kd";
    System.setProperty("configUrl", configUrl);
    new ZookeeperLightService().start();
    System.setProperty("isMC", "true");
    System.setProperty("clusterName", "c1");
  }

  @Test
  void writesMcNodesAndPropertiesWithoutTenantData() throws Exception {
    MCServerHandler.handleMCLogin();

    // ConfigUtils builds this path from the root /kd/, then c1, /config/common and /prop; each
    // common property is a node of its own.
    String prop = "/kd/c1/config/common/prop/";
    assertTrue(ZKUtils.getZkData(configUrl, prop + "mc.tenant.ids").contains("\"tenantnumber\":\"c1\""));
    assertEquals("mcdburl_ksql,mcdbdriver_ksql,", ZKUtils.getZkData(configUrl, prop + "SystemPropertiesNotShow"));
    assertEquals("config", ZKUtils.getZkData(configUrl, prop + "tenant.code.type"));
    // No value existed before, so the cluster name is written; the Nacos test shows that a seeded
    // value is kept instead.
    assertEquals("c1", ZKUtils.getZkData(configUrl, prop + "mc.tenant.code"));
    // The datasource properties are stored as one node holding the whole text, not as a node per
    // key.
    assertEquals("maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123",
        ZKUtils.getZkData(configUrl, "/kd/c1/config/mservice/prop/datasource.properties"));
    assertEquals("interface=kd.bos.service.DispatchService",
        ZKUtils.getZkData(configUrl, "/kd/c1/config/web/service/DispatchService.consumer"));
    assertEquals("true", System.getProperty("mc.is.mcserver"));
    assertEquals("c1", System.getProperty("domain.tenantCode"));
    assertEquals("config", System.getProperty("tenant.code.type"));
    assertEquals("YUNZHIJIA", System.getProperty("login.type"));
    // With no tenant data node present, the property is expected to be an empty string.
    assertEquals("", System.getProperty("mc.tenant.c1.data"));
  }

  @Test
  void presentTenantDataIsCheckedAsJsonListOfMaps() throws Exception {
    String dataNode = "/kd/c1/config/common/prop/mc.tenant.t2.data";
    System.setProperty("domain.tenantCode", "t2");
    ZKUtils.setZkData(configUrl, dataNode, "[{\"dbUrl\":\"jdbc:x\"}]");
    assertTrue(handleMCLoginOutput().contains("Check tenant data result = true"));
    // The same node holding a JSON object instead of an array is expected to make the check fail.
    ZKUtils.setZkData(configUrl, dataNode, "{\"dbUrl\":\"jdbc:x\"}");
    assertTrue(handleMCLoginOutput().contains("Check tenant data result = false"));
    assertNull(System.getProperty("mc.tenant.t2.data"));
  }

  /**
   * The check result only appears in what handleMCLogin prints, so System.out is swapped for a
   * buffer and put back in finally, even when the call throws.
   */
  private static String handleMCLoginOutput() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      MCServerHandler.handleMCLogin();
    } finally {
      System.setOut(out);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }
}
