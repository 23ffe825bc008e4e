package kd.bos.zk;

/** Stand-in for the platform library. */
public class ZKFactory {
  /** "host:port/kd" gives "/kd/", "host:port" gives "/". */
  public static String getZkRootPath(String configUrl) {
    int idx = configUrl.indexOf('/');
    return idx == -1 ? "/" : configUrl.substring(idx) + "/";
  }
}
