// Stands in for the Salesforce service on loopback: OAuth2 token endpoint, session checking, the SOAP partner API and the Bulk API 1.0 / 2.0 handlers.
package sfstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server. Credentials come from the schema file's "set" lines, defaulting to user
 * {@value #DEFAULT_USER}, password {@value #DEFAULT_PASSWORD}, client id {@value #DEFAULT_CLIENT_ID},
 * client secret {@value #DEFAULT_CLIENT_SECRET}; a "securityToken" setting may be appended to the password.
 */
public class SalesforceStub {

  public static final String DEFAULT_USER = "user@example.com";
  public static final String DEFAULT_PASSWORD = "secret";
  public static final String DEFAULT_CLIENT_ID = "stub-client-id";
  public static final String DEFAULT_CLIENT_SECRET = "stub-client-secret";

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "sfstub");
    t.setDaemon(true);
    return t;
  });
  private final Store store;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final SecureRandom random = new SecureRandom();

  private SalesforceStub(int port, Store store) throws IOException {
    this.store = store;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.setExecutor(executor);
    register("/services/oauth2/token", this::token);
    register("/services/Soap/u/", new SoapHandler(this));
    register("/services/async/", new Bulk1Handler(this));
    register("/services/data/", new Bulk2Handler(this));
  }

  /** Starts the server on the loopback address; port 0 takes a free port. */
  public static SalesforceStub start(int port, Path schema) throws IOException {
    SalesforceStub s = new SalesforceStub(port, Store.load(schema));
    s.server.start();
    return s;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: SalesforceStub <port> <schema file>");
      System.exit(2);
    }
    SalesforceStub s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Salesforce stand-in listening on " + s.baseUrl() + " (SOAP " + s.baseUrl() + "/services/Soap/u/64.0, token "
        + s.baseUrl() + "/services/oauth2/token)");
    Thread.currentThread().join();
  }

  /** http://127.0.0.1:port (the loopback address). */
  public String baseUrl() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  public Store store() {
    return store;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Adds a handler for every path starting with prefix (the bulk handlers register here). */
  public void register(String prefix, HttpHandler handler) {
    server.createContext(prefix, ex -> {
      try {
        handler.handle(ex);
      } catch (Throwable t) {
        t.printStackTrace();
        Http.send(ex, 500, "text/plain", String.valueOf(t));
      } finally {
        ex.close();
      }
    });
  }

  /** A new session id when user and password (or password followed by the security token) match, else null. */
  public String login(String user, String password) {
    String token = store.setting("securityToken", "");
    String pw = store.setting("password", DEFAULT_PASSWORD);
    if (!store.setting("user", DEFAULT_USER).equals(user) || password == null || !(password.equals(pw) || password.equals(pw + token))) {
      return null;
    }
    byte[] b = new byte[24];
    random.nextBytes(b);
    String id = "00D000000000001!" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    sessions.add(id);
    return id;
  }

  public boolean validSession(String id) {
    return id != null && sessions.contains(id);
  }

  public void logout(String id) {
    sessions.remove(id);
  }

  /** The session id of X-SFDC-Session or Authorization: Bearer (or OAuth) if it is a live session, else null. */
  public String checkSession(HttpExchange ex) {
    String id = ex.getRequestHeaders().getFirst("X-SFDC-Session");
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (id == null && auth != null && (auth.startsWith("Bearer ") || auth.startsWith("OAuth "))) {
      id = auth.substring(auth.indexOf(' ') + 1).trim();
    }
    return validSession(id) ? id : null;
  }

  /** OAuth2 token endpoint, password grant; client id and secret in the form or as HTTP Basic. */
  private void token(HttpExchange ex) throws IOException {
    Map<String, String> p = Http.form(ex.getRequestURI().getRawQuery());
    p.putAll(Http.form(new String(Http.readBody(ex), StandardCharsets.UTF_8)));
    String basic = ex.getRequestHeaders().getFirst("Authorization");
    if (basic != null && basic.startsWith("Basic ")) {
      String[] c = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
      p.putIfAbsent("client_id", java.net.URLDecoder.decode(c[0], StandardCharsets.UTF_8));
      p.putIfAbsent("client_secret", c.length > 1 ? java.net.URLDecoder.decode(c[1], StandardCharsets.UTF_8) : "");
    }
    String json = "application/json;charset=UTF-8";
    if (!"password".equals(p.get("grant_type"))) {
      Http.send(ex, 400, json, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"grant type not supported\"}");
      return;
    }
    if (!store.setting("clientId", DEFAULT_CLIENT_ID).equals(p.get("client_id"))
        || !store.setting("clientSecret", DEFAULT_CLIENT_SECRET).equals(p.get("client_secret"))) {
      Http.send(ex, 400, json, "{\"error\":\"invalid_client\",\"error_description\":\"invalid client credentials\"}");
      return;
    }
    String session = login(p.get("username"), p.get("password"));
    if (session == null) {
      Http.send(ex, 400, json, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
      return;
    }
    Http.send(ex, 200, json, "{\"access_token\":" + Http.json(session) + ",\"instance_url\":" + Http.json(baseUrl())
        + ",\"id\":" + Http.json(baseUrl() + "/id/00D000000000001/005000000000001") + ",\"token_type\":\"Bearer\",\"issued_at\":\""
        + System.currentTimeMillis() + "\",\"signature\":\"c3R1Yg==\"}");
  }
}
