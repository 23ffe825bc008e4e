package kd.bos.service.bootstrap.jetty;

import java.net.InetSocketAddress;

import kd.bos.service.bootstrap.BootServer;
import kd.bos.util.SystemProperties;

import org.eclipse.jetty.server.Server;

/**
 * The "jetty" boot server: a Jetty server on webserver.host (default 127.0.0.1) and
 * webserver.port (default 8080). start returns when the server stops.
 */
public class JettyServer implements BootServer {
  @Override
  public void start(String[] args) throws Exception {
    String host = SystemProperties.getWithEnv("webserver.host", "127.0.0.1");
    int port = Integer.parseInt(SystemProperties.getWithEnv("webserver.port", "8080"));
    Server server = new Server(new InetSocketAddress(host, port));
    server.start();
    server.join();
  }
}
