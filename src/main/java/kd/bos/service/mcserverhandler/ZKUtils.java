package kd.bos.service.mcserverhandler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

/**
 * ZooKeeper node access for MCServerHandler. The url is a configUrl: only its hosts part, before
 * the first "/", is connected to; the paths given are absolute.
 */
public class ZKUtils {
  private static final int TIMEOUT_MS = 10000;

  /** Creates the node with its parents, or sets its data when it exists. */
  public static void setZkData(String url, String path, String data) throws Exception {
    try (CuratorFramework client = connect(url)) {
      client.create().orSetData().creatingParentsIfNeeded()
          .forPath(path, data.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The node's data; throws when the node is absent. */
  public static String getZkData(String url, String path) throws Exception {
    try (CuratorFramework client = connect(url)) {
      return new String(client.getData().forPath(path), StandardCharsets.UTF_8);
    }
  }

  private static CuratorFramework connect(String url) throws Exception {
    CuratorFramework client = CuratorFrameworkFactory.newClient(url.split("/")[0], TIMEOUT_MS,
        TIMEOUT_MS, new RetryOneTime(1000));
    client.start();
    if (!client.blockUntilConnected(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
      client.close();
      throw new Exception("Can't connect to ZooKeeper: " + url);
    }
    return client;
  }
}
