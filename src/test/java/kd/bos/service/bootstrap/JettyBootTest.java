/*
 * Starts Booter with no boot type on a background thread and expects Jetty on webserver.port; a
 * 404 on / shows that it listens with no handler.
 */
package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.mservice.config.MserviceAssemblyConfig;

import org.junit.jupiter.api.Test;

class JettyBootTest {
  @Test
  void defaultBootServerIsJettyOnWebserverPort() throws Exception {
    int port = TestSupport.freePort();
    System.setProperty("webserver.port", String.valueOf(port));
    System.setProperty("configUrl", "127.0.0.1:2181/kd");
    System.setProperty("mservice.rpc.type", "feign");
    TestSupport.startBooter();

    assertEquals(404, TestSupport.httpStatus(port));
    assertEquals("127.0.0.1:2181/kd", System.getProperty("dubbo.registry.address"));
    // Expected to stay dubbo even though mservice.rpc.type is feign.
    assertEquals("dubbo", MserviceAssemblyConfig.MSERVICE_RPC_TYPE);
  }
}
