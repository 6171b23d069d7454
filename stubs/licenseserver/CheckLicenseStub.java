/*
 * Stand-in for the licence server's check-license edge function (the real one can't be had here).
 * It serves POST {BASE}/functions/v1/check-license on localhost, where SupabaseConfig.BASE_URL
 * points, and, as a licence-server stand-in, always refuses: every well-formed check answers
 * {"status":"inactive"}, whatever the e-mail. A request without the apikey header or an e-mail
 * gets an HTTP error, as a real function would.
 *
 * Run: java stubs/licenseserver/CheckLicenseStub.java [port]   (default 54321)
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CheckLicenseStub {
  public static final int DEFAULT_PORT = 54321;
  private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]*)\"");

  private CheckLicenseStub() {}

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/functions/v1/check-license", CheckLicenseStub::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher email = EMAIL.matcher(body);
    if (!"POST".equals(exchange.getRequestMethod())) {
      reply(exchange, 405, "{\"error\":\"method not allowed\"}");
    } else if (exchange.getRequestHeaders().getFirst("apikey") == null) {
      reply(exchange, 401, "{\"error\":\"missing apikey\"}");
    } else if (!email.find() || email.group(1).isBlank()) {
      reply(exchange, 400, "{\"error\":\"email required\"}");
    } else {
      reply(exchange, 200, "{\"status\":\"inactive\"}");
    }
  }

  private static void reply(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    start(port);
    System.out.println("check-license stand-in on http://localhost:" + port + "/functions/v1/check-license (always refuses)");
  }
}
