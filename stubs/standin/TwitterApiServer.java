// Stand-in for the Twitter API as twitter4j-core 4.0.7 calls it: OAuth 1.0a request token, the
// browser's authenticate page, access token, users/show.json and statuses/update_with_media.json
// (and statuses/update.json); in memory, on 127.0.0.1. OAuth signatures are not verified.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TwitterApiServer extends LoopbackHttpServer {

  /** Screen name of the user that authorize(requestToken) signs in. */
  public static final String DEFAULT_SCREEN_NAME = "squar_player";
  public static final String CONSUMER_KEY = "standin-consumer-key";
  public static final String CONSUMER_SECRET = "standin-consumer-secret";

  public static final class TwitterUser {
    public final long id;
    public final String screenName;
    public final String name;
    public final Date createdAt;

    TwitterUser(long id, String screenName, String name, Date createdAt) {
      this.id = id;
      this.screenName = screenName;
      this.name = name;
      this.createdAt = createdAt;
    }
  }

  /** A posted status; mediaLength is -1 when no media arrived. */
  public static final class Status {
    public final long id;
    public final long userId;
    public final String screenName;
    public final String text;
    public final boolean hasMedia;
    public final String mediaFileName;
    public final int mediaLength;
    public final Date createdAt;

    Status(long id, long userId, String screenName, String text, String mediaFileName,
        int mediaLength, Date createdAt) {
      this.id = id;
      this.userId = userId;
      this.screenName = screenName;
      this.text = text;
      this.hasMedia = mediaLength >= 0;
      this.mediaFileName = mediaFileName;
      this.mediaLength = mediaLength;
      this.createdAt = createdAt;
    }
  }

  private static final class PendingToken {
    final String token;
    final String secret;
    final String callback;
    String verifier;
    Long userId;

    PendingToken(String token, String secret, String callback) {
      this.token = token;
      this.secret = secret;
      this.callback = callback;
    }
  }

  private static final String TWITTER_DATE = "EEE MMM dd HH:mm:ss Z yyyy";

  private final Object lock = new Object();
  private final Map<Long, TwitterUser> users = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Map<String, PendingToken> requestTokens =
      Collections.synchronizedMap(new HashMap<>());
  /** access token to { user id, secret }. */
  private final Map<String, Long> accessTokens = Collections.synchronizedMap(new HashMap<>());
  private final List<Status> statuses = Collections.synchronizedList(new ArrayList<>());
  private long nextUserId = 100001;
  private long nextStatusId = 500000001L;

  /** Starts the server on 127.0.0.1; port 0 picks a free port. */
  public TwitterApiServer(int port) throws IOException {
    super(port, "twitter-api-server");
    start();
  }

  /** http://127.0.0.1:PORT */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /**
   * Sets twitter4j's own system properties (twitter4j.restBaseURL, twitter4j.uploadBaseURL,
   * twitter4j.oauth.requestTokenURL / accessTokenURL / authorizationURL / authenticationURL,
   * twitter4j.oauth.consumerKey / consumerSecret) to this server. twitter4j reads them when its
   * root configuration is first built (once per class loader), so call this before twitter4j's
   * first use; ConfigurationBuilder-based code reads them at each new PropertyConfiguration.
   */
  public void configureTwitter4j() {
    String base = getBaseUrl();
    System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
    System.setProperty("twitter4j.uploadBaseURL", base + "/upload/1.1/");
    System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
    System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
    System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
    System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
    System.setProperty("twitter4j.oauth.consumerKey", CONSUMER_KEY);
    System.setProperty("twitter4j.oauth.consumerSecret", CONSUMER_SECRET);
  }

  /** The user signs in on the authentication page for this request token; returns the verifier. */
  public String authorize(String requestToken) {
    return authorize(requestToken, DEFAULT_SCREEN_NAME);
  }

  /** As authorize(requestToken), as the user with that screen name (created if new). */
  public String authorize(String requestToken, String screenName) {
    synchronized (lock) {
      PendingToken pending = requestTokens.get(requestToken);
      if (pending == null) {
        throw new IllegalArgumentException("unknown request token: " + requestToken);
      }
      pending.userId = userNamed(screenName).id;
      pending.verifier = String.valueOf(1000000 + random.nextInt(9000000));
      return pending.verifier;
    }
  }

  public List<Status> getStatuses() {
    synchronized (lock) {
      return new ArrayList<>(statuses);
    }
  }

  public List<TwitterUser> getUsers() {
    synchronized (lock) {
      return new ArrayList<>(users.values());
    }
  }

  /* ---------------- dispatch ---------------- */

  @Override
  Reply failure(Exception e) {
    return error(500, 131, "Internal error: " + e);
  }

  @Override
  Reply route(HttpExchange ex, String path, String method) throws IOException {
    switch (path) {
      case "/oauth/request_token":
        return "POST".equals(method) ? requestToken(ex) : notFound();
      case "/oauth/authenticate":
      case "/oauth/authorize":
        return "GET".equals(method) ? authenticatePage(ex) : notFound();
      case "/oauth/access_token":
        return "POST".equals(method) ? accessToken(ex) : notFound();
      case "/1.1/users/show.json":
        return "GET".equals(method) ? showUser(ex) : notFound();
      case "/1.1/statuses/update_with_media.json":
        return "POST".equals(method) ? updateWithMedia(ex) : notFound();
      case "/1.1/statuses/update.json":
        return "POST".equals(method) ? update(ex) : notFound();
      default:
        return notFound();
    }
  }

  /* ---------------- endpoints ---------------- */

  private Reply requestToken(HttpExchange ex) throws IOException {
    Map<String, String> oauth = oauthHeader(ex);
    if (isBlank(oauth.get("oauth_consumer_key"))) {
      return error(401, 32, "Could not authenticate you.");
    }
    Map<String, String> form = formBody(ex);
    String callback = form.containsKey("oauth_callback") ? form.get("oauth_callback")
        : oauth.get("oauth_callback");
    PendingToken pending = new PendingToken(randomString(), randomString(),
        isBlank(callback) ? "oob" : callback);
    requestTokens.put(pending.token, pending);
    return text(200, "oauth_token=" + enc(pending.token) + "&oauth_token_secret="
        + enc(pending.secret) + "&oauth_callback_confirmed=true");
  }

  /** What the browser sees: the user is signed in and sent on to the callback with a verifier. */
  private Reply authenticatePage(HttpExchange ex) {
    String token = MultipartForm.parseUrlEncoded(ex.getRequestURI().getRawQuery())
        .get("oauth_token");
    PendingToken pending = token == null ? null : requestTokens.get(token);
    if (pending == null) {
      return new Reply(403, "text/html; charset=utf-8",
          "<html><body>This page is no longer valid.</body></html>", null);
    }
    String verifier = authorize(token);
    if ("oob".equals(pending.callback)) {
      return new Reply(200, "text/html; charset=utf-8",
          "<html><body>PIN: <code>" + verifier + "</code></body></html>", null);
    }
    String location = pending.callback + (pending.callback.contains("?") ? "&" : "?")
        + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier);
    return new Reply(302, "text/html; charset=utf-8", null, location);
  }

  private Reply accessToken(HttpExchange ex) throws IOException {
    Map<String, String> oauth = oauthHeader(ex);
    Map<String, String> form = formBody(ex);
    String token = oauth.get("oauth_token");
    String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier")
        : form.get("oauth_verifier");
    synchronized (lock) {
      PendingToken pending = token == null ? null : requestTokens.get(token);
      if (pending == null || pending.verifier == null || pending.userId == null
          || !pending.verifier.equals(verifier)) {
        return error(401, 32, "Invalid request token or verifier.");
      }
      requestTokens.remove(token);
      TwitterUser user = users.get(pending.userId);
      String access = user.id + "-" + randomString();
      String secret = randomString();
      accessTokens.put(access, user.id);
      return text(200, "oauth_token=" + enc(access) + "&oauth_token_secret=" + enc(secret)
          + "&user_id=" + user.id + "&screen_name=" + enc(user.screenName));
    }
  }

  private Reply showUser(HttpExchange ex) {
    if (caller(ex) == null) {
      return error(401, 89, "Invalid or expired token.");
    }
    Map<String, String> query = MultipartForm.parseUrlEncoded(ex.getRequestURI().getRawQuery());
    TwitterUser found = null;
    synchronized (lock) {
      if (query.get("user_id") != null) {
        try {
          found = users.get(Long.parseLong(query.get("user_id")));
        } catch (NumberFormatException ignored) {
          found = null;
        }
      } else if (query.get("screen_name") != null) {
        for (TwitterUser u : users.values()) {
          if (u.screenName.equalsIgnoreCase(query.get("screen_name"))) {
            found = u;
          }
        }
      }
    }
    if (found == null) {
      return error(404, 50, "User not found.");
    }
    return json(200, userJson(found));
  }

  private Reply updateWithMedia(HttpExchange ex) throws IOException {
    TwitterUser user = caller(ex);
    if (user == null) {
      return error(401, 89, "Invalid or expired token.");
    }
    String boundary = MultipartForm.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
    if (boundary == null) {
      return error(400, 44, "media[] parameter is missing.");
    }
    String text = null;
    MultipartForm.Part media = null;
    for (MultipartForm.Part part : MultipartForm.parse(readBody(ex), boundary)) {
      if ("status".equals(part.name)) {
        text = part.text();
      } else if ("media[]".equals(part.name) || "media".equals(part.name)) {
        media = part;
      }
    }
    if (media == null) {
      return error(400, 44, "media[] parameter is missing.");
    }
    return json(200, statusJson(addStatus(user, text == null ? "" : text, media.filename,
        media.data.length)));
  }

  private Reply update(HttpExchange ex) throws IOException {
    TwitterUser user = caller(ex);
    if (user == null) {
      return error(401, 89, "Invalid or expired token.");
    }
    String text = formBody(ex).get("status");
    if (isBlank(text)) {
      return error(403, 170, "Missing required parameter: status.");
    }
    // Any text length is stored, and a status whose text repeats an earlier one is stored again,
    // unlike Twitter, which rejects over-long and duplicate statuses with an error.
    return json(200, statusJson(addStatus(user, text, null, -1)));
  }

  /* ---------------- helpers ---------------- */

  private Status addStatus(TwitterUser user, String text, String mediaName, int mediaLength) {
    synchronized (lock) {
      Status status = new Status(nextStatusId++, user.id, user.screenName, text, mediaName,
          mediaLength, new Date());
      statuses.add(status);
      return status;
    }
  }

  private TwitterUser userNamed(String screenName) {
    for (TwitterUser u : users.values()) {
      if (u.screenName.equalsIgnoreCase(screenName)) {
        return u;
      }
    }
    String name = screenName.replace('_', ' ');
    TwitterUser user = new TwitterUser(nextUserId++, screenName,
        name.isEmpty() ? screenName : Character.toUpperCase(name.charAt(0)) + name.substring(1),
        new Date());
    users.put(user.id, user);
    return user;
  }

  /** The user whose access token signs the request, or null. */
  private TwitterUser caller(HttpExchange ex) {
    String token = oauthHeader(ex).get("oauth_token");
    synchronized (lock) {
      Long userId = token == null ? null : accessTokens.get(token);
      return userId == null ? null : users.get(userId);
    }
  }

  /** The parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
  private static Map<String, String> oauthHeader(HttpExchange ex) {
    Map<String, String> params = new HashMap<>();
    String header = ex.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.trim().regionMatches(true, 0, "OAuth ", 0, 6)) {
      return params;
    }
    for (String piece : header.trim().substring(6).split(",")) {
      int eq = piece.indexOf('=');
      if (eq <= 0) {
        continue;
      }
      String name = piece.substring(0, eq).trim();
      String value = piece.substring(eq + 1).trim();
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  private static Map<String, String> formBody(HttpExchange ex) throws IOException {
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    byte[] body = readBody(ex);
    if (type != null && !type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
      return Collections.emptyMap();
    }
    return MultipartForm.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
  }

  private static JsonObject userJson(TwitterUser user) {
    JsonObject o = new JsonObject();
    o.addProperty("id", user.id);
    o.addProperty("id_str", String.valueOf(user.id));
    o.addProperty("name", user.name);
    o.addProperty("screen_name", user.screenName);
    o.addProperty("created_at", twitterDate(user.createdAt));
    o.addProperty("protected", false);
    o.addProperty("verified", false);
    // These counts are always 0 here, even after this user posts through addStatus, unlike
    // Twitter, which reports the account's real follower, friend and status counts.
    o.addProperty("followers_count", 0);
    o.addProperty("friends_count", 0);
    o.addProperty("statuses_count", 0);
    o.addProperty("lang", "en");
    return o;
  }

  private JsonObject statusJson(Status status) {
    // The status object here has no entities, so a status posted with media gives back no media
    // URL, unlike Twitter, whose status objects carry an entities object.
    JsonObject o = new JsonObject();
    o.addProperty("id", status.id);
    o.addProperty("id_str", String.valueOf(status.id));
    o.addProperty("text", status.text);
    o.addProperty("created_at", twitterDate(status.createdAt));
    o.addProperty("truncated", false);
    o.addProperty("favorited", false);
    o.addProperty("retweeted", false);
    // The source is always the fixed value web here, unlike Twitter, which names the client
    // application that posted the status.
    o.addProperty("source", "web");
    TwitterUser user = users.get(status.userId);
    if (user != null) {
      o.add("user", userJson(user));
    }
    return o;
  }

  private static String twitterDate(Date date) {
    SimpleDateFormat format = new SimpleDateFormat(TWITTER_DATE, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  private String randomString() {
    return randomHex(16);
  }

  private static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static Reply text(int status, String body) {
    return new Reply(status, "text/html; charset=utf-8", body, null);
  }

  /** Twitter's error form: {"errors":[{"code":N,"message":"..."}]}. */
  private static Reply error(int status, int code, String message) {
    JsonObject e = new JsonObject();
    e.addProperty("code", code);
    e.addProperty("message", message);
    JsonArray errors = new JsonArray();
    errors.add(e);
    JsonObject body = new JsonObject();
    body.add("errors", errors);
    return json(status, body);
  }

  private static Reply notFound() {
    return error(404, 34, "Sorry, that page does not exist.");
  }
}
