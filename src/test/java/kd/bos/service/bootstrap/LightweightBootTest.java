/*
 * Boots in lightweight mode with second, zookeeper, broken and first listed, and checks which
 * services start, in what order, and that startup goes on past a failure.
 */
package kd.bos.service.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.service.lightweight.LightService;
import kd.bos.service.mcserverhandler.ZKUtils;

import org.junit.jupiter.api.Test;

class LightweightBootTest {
  /**
   * Services add to this list on the Booter thread while the test thread reads it, so it is a
   * concurrent list; zookeeper is not recorded here.
   */
  static final List<String> STARTED = new CopyOnWriteArrayList<>();

  @Test
  void listedLightServicesStartInOrderAndAFailureDoesNotStopStartup() throws Exception {
    int zkPort = TestSupport.freePort();
    int webPort = TestSupport.freePort();
    String configUrl = "127.0.0.1:" + zkPort + "/kd";
    System.setProperty("lightweightdeploy", "true");
    System.setProperty("lightweightdeploy.services", "second,zookeeper,broken,first");
    System.setProperty("configUrl", configUrl);
    System.setProperty("webserver.port", String.valueOf(webPort));
    TestSupport.startBooter();

    assertEquals(404, TestSupport.httpStatus(webPort));
    // The services start sorted by getOrder: broken (-1), zookeeper (0), first (1), second (2).
    // That order differs from the listed one, and broken's throw does not stop the later ones.
    assertEquals(List.of("broken", "first", "second"), STARTED);
    // The embedded ZooKeeper listens on the configUrl port, and the node is created together with
    // its parents.
    ZKUtils.setZkData(configUrl, "/kd/a/b", "embedded");
    assertEquals("embedded", ZKUtils.getZkData(configUrl, "/kd/a/b"));
  }

  /** Records its start; registered in the test resources, before First. */
  public static class Second implements LightService {
    public String getName() {
      return "second";
    }

    public int getOrder() {
      return 2;
    }

    public void start() throws Exception {
      STARTED.add(getName());
    }
  }

  public static class First extends Second {
    public String getName() {
      return "first";
    }

    public int getOrder() {
      return 1;
    }
  }

  public static class Broken extends Second {
    public String getName() {
      return "broken";
    }

    public int getOrder() {
      return -1;
    }

    /**
     * Records the start before throwing, so the failing service still appears in STARTED.
     */
    public void start() throws Exception {
      super.start();
      throw new IllegalStateException("broken light service");
    }
  }

  /** Not named in lightweightdeploy.services: never started. */
  public static class Unlisted extends Second {
    public String getName() {
      return "unlisted";
    }
  }
}
