package kd.bos.service.lightweight;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import kd.bos.util.SystemProperties;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Embedded ZooKeeper server on the host and port that configUrl names ("127.0.0.1:2181/kd"), with
 * its data in a new temporary folder.
 */
public class ZookeeperLightService implements LightService {
  @Override
  public String getName() {
    return "zookeeper";
  }

  @Override
  public int getOrder() {
    return 0;
  }

  @Override
  public void start() throws Exception {
    String host = SystemProperties.getWithEnv("configUrl").split("/")[0];
    int idx = host.lastIndexOf(':');
    File dataDir = Files.createTempDirectory("zookeeper").toFile();
    ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
        new InetSocketAddress(host.substring(0, idx), Integer.parseInt(host.substring(idx + 1))), 60);
    factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
  }
}
