package kd.bos.service.bootstrap;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public final class TestSupport {
  public static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Runs Booter.main in a daemon thread, where it blocks while its server runs. */
  static void startBooter() {
    Thread thread = new Thread(() -> Booter.main(new String[0]));
    thread.setDaemon(true);
    thread.start();
  }

  /** The status of GET / on 127.0.0.1:port, waiting up to a minute for the server to listen. */
  static int httpStatus(int port) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build();
    for (int i = 0; ; i++) {
      try {
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
      } catch (ConnectException e) {
        if (i == 600) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }
}
