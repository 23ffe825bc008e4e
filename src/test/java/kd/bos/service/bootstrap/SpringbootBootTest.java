/*
 * Runs Booter.main on the test thread with the springboot boot type; the call returns once Spring
 * Boot has started, unlike the blocking Jetty server.
 */
package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SpringbootBootTest {
  @Test
  void springbootBootTypeRunsSpringBootOnServerPort() throws Exception {
    int port = TestSupport.freePort();
    System.setProperty("mservice.booter.type", "springboot");
    System.setProperty("server.port", String.valueOf(port));
    // Binds to the loopback address that httpStatus sends its request to.
    System.setProperty("server.address", "127.0.0.1");
    System.setProperty("configUrl", "127.0.0.1:2181/kd");
    Booter.main(new String[0]);

    assertEquals(404, TestSupport.httpStatus(port));
    // The registry properties are only set for the other boot servers.
    assertNull(System.getProperty("dubbo.registry.address"));
  }
}
