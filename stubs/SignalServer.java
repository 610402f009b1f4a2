/*
 * Pengganti (stand-in) server sinyal di belakang DeclineReceiver.SIGNAL_URL,
 * yang tak bisa didapat di sini. Menerima POST JSON {from, to, type, ...} di
 * mesin ini dan meneruskan tiap sinyal ke alamatnya: di sini dicetak, satu
 * baris per sinyal. Jalankan: java stubs/SignalServer.java [port]
 * lalu arahkan app lewat prefs "p2pcall" kunci "signalUrl".
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignalServer {

  private final HttpServer http;

  /** Port 0 = pilih port bebas; setiap sinyal diteruskan ke relay. */
  public SignalServer(int port, Consumer<String> relay) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/signal", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String to = field(body, "to");
      if (!"POST".equals(ex.getRequestMethod()) || to == null) {
        ex.sendResponseHeaders(400, -1);
      } else {
        relay.accept("to=" + to + " from=" + field(body, "from") + " type=" + field(body, "type") + " " + body);
        ex.sendResponseHeaders(204, -1);
      }
      ex.close();
    });
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/signal";
  }

  public void stop() { http.stop(0); }

  private static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  public static void main(String[] args) throws IOException {
    SignalServer s = new SignalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787, System.out::println);
    System.out.println("server sinyal: " + s.url());
  }
}
