// Plumbing shared by the stand-in HTTP servers (SquarGameServer, TwitterApiServer): an HTTP server
// on 127.0.0.1 served by daemon threads, every request routed through route(...) and its Reply
// written back, plus reading request bodies and making random tokens.
package standin;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class LoopbackHttpServer {

  /** What an endpoint answers; contentType, body and location are left out when null. */
  static final class Reply {
    final int status;
    final String contentType;
    final byte[] body;
    final String location;

    Reply(int status, String contentType, byte[] body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
      this.location = null;
    }

    /** A text body, sent as UTF-8. */
    Reply(int status, String contentType, String body, String location) {
      this.status = status;
      this.contentType = contentType;
      this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
      this.location = location;
    }
  }

  final SecureRandom random = new SecureRandom();

  private final HttpServer server;
  private final ExecutorService executor;

  /** Binds to 127.0.0.1 (port 0 picks a free port); the subclass calls start() once it is set up. */
  LoopbackHttpServer(int port, String threadName) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, threadName);
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext("/", this::handle);
  }

  /** Started from a daemon thread, so the server's dispatcher thread is a daemon too. */
  final void start() {
    Thread starter = new Thread(server::start, "loopback-http-server-start");
    starter.setDaemon(true);
    starter.start();
    try {
      starter.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** The reply to a request for path (without query) with method in upper case. */
  abstract Reply route(HttpExchange ex, String path, String method) throws IOException;

  /** The reply when route(...) threw. */
  abstract Reply failure(Exception e);

  private void handle(HttpExchange ex) throws IOException {
    try {
      Reply reply;
      try {
        reply = route(ex, ex.getRequestURI().getPath(),
            ex.getRequestMethod().toUpperCase(Locale.ROOT));
      } catch (Exception e) {
        reply = failure(e);
      }
      if (reply.contentType != null) {
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
      }
      if (reply.location != null) {
        ex.getResponseHeaders().set("Location", reply.location);
      }
      byte[] body = reply.body == null ? new byte[0] : reply.body;
      ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
      if (body.length > 0) {
        try (OutputStream out = ex.getResponseBody()) {
          out.write(body);
        }
      }
    } finally {
      ex.close();
    }
  }

  static byte[] readBody(HttpExchange ex) throws IOException {
    try (InputStream in = ex.getRequestBody()) {
      return in.readAllBytes();
    }
  }

  static Reply json(int status, JsonElement body) {
    return new Reply(status, "application/json; charset=utf-8",
        body.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** That many random bytes in lower-case hex. */
  String randomHex(int bytes) {
    byte[] data = new byte[bytes];
    random.nextBytes(data);
    StringBuilder sb = new StringBuilder();
    for (byte b : data) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
