package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;
import nacosserver.NacosServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An unregistered webserver.type makes Booter.main fail right after the registry properties are set. */
class BooterNacosTest {
  private static String nacos;
  /**
   * JUnit builds a new instance for each test after startNacos has run, so this snapshot already
   * holds the properties set there, and restore drops only what a test adds.
   */
  private final Properties saved = (Properties) System.getProperties().clone();

  @BeforeAll
  static void startNacos() throws Exception {
    int port = TestSupport.freePort();
    nacos = "127.0.0.1:" + port;
    NacosServer.main(new String[] {String.valueOf(port)});
    // The path names the namespace and the query holds the login; the registry test expects
    // namespace mc, user nacos and password pw from it.
    System.setProperty("configUrl", nacos + "/mc?user=nacos&password=pw");
    System.setProperty("configUrl.type", "nacos");
    System.setProperty("mservice.discovery.type", "nacos");
    System.setProperty("webserver.type", "none");
  }

  @AfterEach
  void restore() {
    System.setProperties(saved);
  }

  @Test
  void mcServerOnNacosSeedsTheNamespaceKeepingKeysAndReadsTenantData() throws Exception {
    Map<String, Object> seed = new HashMap<>();
    seed.put("dataId", "prop.properties");
    seed.put("group", "common");
    seed.put("tenant", "mc");
    // The seed already holds mc.tenant.code, and a complex.dataids with a space after the comma,
    // so the test can see that existing keys are kept and that ids are trimmed.
    seed.put("content", "mc.tenant.code=kept\ncomplex.dataids=a, b\nmc.tenant.c1.data=[{\"dbUrl\":\"jdbc:x\"}]");
    HttpClientUtils.post("http://" + nacos + "/nacos/v1/cs/configs", new HashMap<>(), seed);
    System.setProperty("isMC", "true");
    System.setProperty("clusterName", "c1");
    assertThrows(KDException.class, () -> Booter.main(new String[0]));

    assertEquals("{\"data\":[{\"namespace\":\"mc\"}]}",
        HttpClientUtils.get("http://" + nacos + "/nacos/v1/console/namespaces"));
    // The seeded mc.tenant.code is expected to stay "kept" rather than become c1, new keys follow
    // the seeded ones, and complex.dataids moves to the end as a,b,log.config.
    assertEquals("mc.tenant.code=kept\nmc.tenant.c1.data=[{\"dbUrl\":\"jdbc:x\"}]\n"
        + "SystemPropertiesNotShow=mcdburl_ksql,mcdbdriver_ksql,\n"
        + "mc.tenant.ids=[{\"tenantnumber\":\"c1\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]\n"
        + "tenant.code.type=config\ncomplex.dataids=a,b,log.config", config("prop.properties", "common"));
    assertEquals("maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123", config("datasource.properties", "mservice"));
    assertEquals("DispatchService.consumer=interface=kd.bos.service.DispatchService",
        config("service.properties", "web"));
    // The tenant data found in Nacos is expected not to be copied into a system property.
    assertNull(System.getProperty("mc.tenant.c1.data"));

    // isMC and clusterName are still set; only the namespace changes, to anon with an empty query,
    // and it is expected to be created after mc.
    System.setProperty("configUrl", nacos + "/anon?");
    assertThrows(KDException.class, () -> Booter.main(new String[0]));
    assertEquals("{\"data\":[{\"namespace\":\"mc\"},{\"namespace\":\"anon\"}]}",
        HttpClientUtils.get("http://" + nacos + "/nacos/v1/console/namespaces"));
  }

  @Test
  void nacosRegistryFromConfigUrlElseDiscoveryUrl() {
    assertThrows(KDException.class, () -> Booter.main(new String[0]));
    assertEquals("nacos", System.getProperty("dubbo.registry.protocol"));
    assertEquals(nacos, System.getProperty("dubbo.registry.address"));
    assertEquals(nacos, System.getProperty("nacos.registry.address"));
    assertEquals("nacos", System.getProperty("nacos.registry.username"));
    assertEquals("pw", System.getProperty("nacos.registry.password"));
    assertEquals("mc", System.getProperty("nacos.registry.namespace"));

    // Once this discovery url is set, it replaces the configUrl host as the registry address.
    System.setProperty("mservice.discovery.nacos.url", "127.0.0.1:8849");
    assertThrows(KDException.class, () -> Booter.main(new String[0]));
    assertEquals("127.0.0.1:8849", System.getProperty("dubbo.registry.address"));
  }

  private static String config(String dataId, String group) throws Exception {
    return HttpClientUtils.get("http://" + nacos + "/nacos/v1/cs/configs?dataId=" + dataId + "&group=" + group + "&tenant=mc");
  }
}
