// Stand-in for the Squar game server: the endpoints that SquarGameHttpService calls (OAuth tokens,
// Facebook login, profile, sign-up, tracking events and reports, community posts, campaigns,
// sharing trackers) plus the avatar images its profile points to; in memory, on 127.0.0.1.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SquarGameServer extends LoopbackHttpServer {

  /** Lifetime announced in expires_in (seconds); tokens expire only through expireAccessToken. */
  public static final long EXPIRES_IN = 7200;

  public static final class User {
    public final String id;
    public final String username;
    public final String password;
    public final String email;
    public final String name;
    public final String phone;

    User(String id, String username, String password, String email, String name, String phone) {
      this.id = id;
      this.username = username;
      this.password = password;
      this.email = email;
      this.name = name;
      this.phone = phone;
    }
  }

  /** A tracked event; username is null for anonymous events, value null when none was sent. */
  public static final class Event {
    public final String id;
    public final String username;
    public final String category;
    public final String interaction;
    public final String label;
    public final Long value;
    public final Date createdAt;
    public final String extras;

    Event(String id, String username, String category, String interaction, String label,
        Long value, Date createdAt, String extras) {
      this.id = id;
      this.username = username;
      this.category = category;
      this.interaction = interaction;
      this.label = label;
      this.value = value;
      this.createdAt = createdAt;
      this.extras = extras;
    }
  }

  /** A community post; photo is null when no photo part was sent. */
  public static final class Post {
    public final String id;
    public final String username;
    public final String topicId;
    public final String text;
    public final String photoFileName;
    public final String photoContentType;
    public final byte[] photo;

    Post(String id, String username, String topicId, String text, String photoFileName,
        String photoContentType, byte[] photo) {
      this.id = id;
      this.username = username;
      this.topicId = topicId;
      this.text = text;
      this.photoFileName = photoFileName;
      this.photoContentType = photoContentType;
      this.photo = photo;
    }
  }

  public static final class SharingTracker {
    public final String id;
    public final String username;
    public final String sharingType;
    public final String media;
    public final List<String> ids;

    SharingTracker(String id, String username, String sharingType, String media,
        List<String> ids) {
      this.id = id;
      this.username = username;
      this.sharingType = sharingType;
      this.media = media;
      this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
    }
  }

  private static final class Campaign {
    final String id;
    final int conversedFacebookInvitationCount;
    final boolean expired;

    Campaign(String id, int count, boolean expired) {
      this.id = id;
      this.conversedFacebookInvitationCount = count;
      this.expired = expired;
    }
  }

  /** What an access token grants: a user, or (userId null) the client alone. */
  private static final class Grant {
    final String userId;

    Grant(String userId) {
      this.userId = userId;
    }
  }

  private static final String CREATED_AT_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

  private final Object lock = new Object();
  private final Map<String, User> usersById = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Map<String, String> fbTokens = Collections.synchronizedMap(new HashMap<>());
  private final Map<String, Grant> accessTokens = Collections.synchronizedMap(new HashMap<>());
  private final Map<String, String> refreshTokens = Collections.synchronizedMap(new HashMap<>());
  /** refresh token to the access token issued with it. */
  private final Map<String, String> pairedAccess = Collections.synchronizedMap(new HashMap<>());
  private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
  private final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
  private final List<SharingTracker> sharingTrackers =
      Collections.synchronizedList(new ArrayList<>());
  private final Map<String, Campaign> campaigns = Collections.synchronizedMap(new HashMap<>());
  private final Map<String, Integer> requestCounts = Collections.synchronizedMap(new HashMap<>());
  private long nextId = 1;

  /** Starts the server on 127.0.0.1; port 0 picks a free port. */
  public SquarGameServer(int port) throws IOException {
    super(port, "squar-game-server");
    start();
  }

  /* ---------------- test-facing state ---------------- */

  /** Adds a user and returns its id; the username must not be taken. */
  public String addUser(String username, String password, String email) {
    synchronized (lock) {
      if (findUserLocked(username) != null) {
        throw new IllegalArgumentException("username taken: " + username);
      }
      return createUserLocked(username, password, email, username, null).id;
    }
  }

  /** Logging in with this Facebook token logs in the given (existing) user. */
  public void bindFacebookToken(String fbToken, String username) {
    synchronized (lock) {
      fbTokens.put(fbToken, requireUser(username).id);
    }
  }

  /** Adds an event of that user (null: anonymous), created now. */
  public void addEvent(String username, String category, String interaction, String label,
      long value) {
    synchronized (lock) {
      if (username != null) {
        requireUser(username);
      }
      events.add(new Event(newId(), username == null ? null : findUserLocked(username).username,
          category, interaction, label, value, new Date(), null));
    }
  }

  public void setCampaign(String id, int conversedFacebookInvitationCount, boolean expired) {
    campaigns.put(id, new Campaign(id, conversedFacebookInvitationCount, expired));
  }

  /** Every access token of the user stops working (401); the refresh tokens still work. */
  public void expireAccessToken(String username) {
    synchronized (lock) {
      String userId = requireUser(username).id;
      accessTokens.values().removeIf(g -> userId.equals(g.userId));
    }
  }

  /** Events of the user (by username), or the anonymous ones for null, in arrival order. */
  public List<Event> getEvents(String usernameOrNullForAnonymous) {
    List<Event> result = new ArrayList<>();
    synchronized (lock) {
      for (Event e : events) {
        if (usernameOrNullForAnonymous == null ? e.username == null
            : usernameOrNullForAnonymous.equalsIgnoreCase(e.username)) {
          result.add(e);
        }
      }
    }
    return result;
  }

  public List<Event> getAllEvents() {
    synchronized (lock) {
      return new ArrayList<>(events);
    }
  }

  public List<Post> getPosts() {
    synchronized (lock) {
      return new ArrayList<>(posts);
    }
  }

  public List<SharingTracker> getSharingTrackers() {
    synchronized (lock) {
      return new ArrayList<>(sharingTrackers);
    }
  }

  public List<User> getUsers() {
    synchronized (lock) {
      return new ArrayList<>(usersById.values());
    }
  }

  /** The user with that username (case-insensitive), or null. */
  public User findUser(String username) {
    synchronized (lock) {
      return findUserLocked(username);
    }
  }

  /** How many requests reached this path (without query), e.g. "/api/v2/profile". */
  public int countRequests(String path) {
    Integer n = requestCounts.get(path);
    return n == null ? 0 : n;
  }

  /** The avatar URL of a user: http://127.0.0.1:PORT/avatars/ID/{size}.jpg. */
  public String avatarUrl(String userId) {
    return "http://127.0.0.1:" + getPort() + "/avatars/" + userId + "/{size}.jpg";
  }

  /* ---------------- dispatch ---------------- */

  @Override
  Reply failure(Exception e) {
    JsonObject body = new JsonObject();
    body.addProperty("code", 500);
    body.addProperty("message", String.valueOf(e));
    return json(500, body);
  }

  @Override
  Reply route(HttpExchange ex, String path, String method) throws IOException {
    requestCounts.merge(path, 1, Integer::sum);
    switch (path) {
      case "/oauth/token":
        // The token request is read only as JSON, so a form-urlencoded body, which is how the
        // OAuth 2 standard sends token requests, parses to an empty object here and gets 400
        // unsupported_grant_type.
        return "POST".equals(method) ? token(readJson(ex)) : notAllowed();
      case "/api/v2/facebook_login":
        return "POST".equals(method) ? facebookLogin(readJson(ex)) : notAllowed();
      case "/api/v2/profile":
        return "GET".equals(method) ? profile(ex) : notAllowed();
      case "/api/v2/signup":
        return "POST".equals(method) ? signup(ex) : notAllowed();
      case "/api/v2/application_trackers":
        return "POST".equals(method) ? track(ex) : notAllowed();
      case "/api/v2/application_trackers/report":
        return "GET".equals(method) ? report(ex) : notAllowed();
      case "/api/v2/posts":
        return "POST".equals(method) ? post(ex) : notAllowed();
      case "/api/v2/sharing_trackers":
        return "POST".equals(method) ? sharing(ex) : notAllowed();
      default:
        if (path.startsWith("/api/v2/campaigns/") && path.length() > "/api/v2/campaigns/".length()) {
          return "GET".equals(method) ? campaign(ex, path.substring("/api/v2/campaigns/".length()))
              : notAllowed();
        }
        if (path.startsWith("/avatars/")) {
          return "GET".equals(method) ? avatar(path) : notAllowed();
        }
        return codeError(404, 404, "not_found", null, "No route for " + path);
    }
  }

  /* ---------------- endpoints ---------------- */

  private Reply token(JsonObject body) {
    String grantType = str(body, "grant_type");
    synchronized (lock) {
      if ("password".equals(grantType)) {
        User user = findUserLocked(str(body, "username"));
        String password = str(body, "password");
        if (user == null || password == null || !password.equals(user.password)) {
          // A wrong password here, like an unknown refresh token below, answers 401 invalid_grant,
          // whereas the OAuth 2 standard answers invalid_grant with 400 and keeps 401 for
          // invalid_client.
          return oauthError(401, "invalid_grant", "Wrong username or password");
        }
        return json(200, issueTokenLocked(user.id));
      }
      if ("refresh_token".equals(grantType)) {
        String refresh = str(body, "refresh_token");
        String userId = refresh == null ? null : refreshTokens.get(refresh);
        if (userId == null || !usersById.containsKey(userId)) {
          return oauthError(401, "invalid_grant", "Unknown refresh token");
        }
        String oldAccess = pairedAccess.remove(refresh);
        if (oldAccess != null) {
          accessTokens.remove(oldAccess);
        }
        return json(200, issueTokenLocked(userId));
      }
      if ("client_credentials".equals(grantType)) {
        String access = randomToken();
        accessTokens.put(access, new Grant(null));
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", EXPIRES_IN);
        return json(200, token);
      }
    }
    return oauthError(400, "unsupported_grant_type", "Unsupported grant_type " + grantType);
  }

  private Reply facebookLogin(JsonObject body) {
    String fbToken = str(body, "fb_token");
    if (fbToken == null || fbToken.trim().isEmpty()) {
      return oauthError(400, "invalid_request", "fb_token is missing");
    }
    synchronized (lock) {
      String userId = fbTokens.get(fbToken);
      if (userId == null || !usersById.containsKey(userId)) {
        String base = "fb_" + fbToken.replaceAll("[^A-Za-z0-9_]", "");
        if (base.length() > 30) {
          base = base.substring(0, 30);
        }
        String username = base;
        for (int i = 1; findUserLocked(username) != null; i++) {
          username = base + i;
        }
        User user = createUserLocked(username, randomToken(), username + "@facebook.invalid",
            username, null);
        userId = user.id;
        fbTokens.put(fbToken, userId);
      }
      return json(200, issueTokenLocked(userId));
    }
  }

  private Reply profile(HttpExchange ex) {
    User user = authenticatedUser(ex);
    if (user == null) {
      return unauthorized();
    }
    return object(userJson(user));
  }

  private Reply signup(HttpExchange ex) throws IOException {
    String access = bearer(ex);
    if (access == null || accessTokens.get(access) == null) {
      return unauthorized();
    }
    JsonObject body = readJson(ex);
    String username = str(body, "username");
    String password = str(body, "password");
    String email = str(body, "email");
    JsonArray errors = new JsonArray();
    synchronized (lock) {
      for (String[] field : new String[][] {{"username", username}, {"password", password},
          {"email", email}}) {
        if (field[1] == null || field[1].trim().isEmpty()) {
          errors.add(error("blank", field[0], "can't be blank", null));
        }
      }
      if (errors.size() == 0) {
        if (findUserLocked(username) != null) {
          JsonObject extra = new JsonObject();
          JsonArray suggestions = new JsonArray();
          for (int i = 1; suggestions.size() < 2; i++) {
            String candidate = username + i;
            if (findUserLocked(candidate) == null) {
              suggestions.add(candidate);
            }
          }
          extra.add("suggestions", suggestions);
          errors.add(error("taken", "username", "has already been taken", extra));
        }
        for (User u : usersById.values()) {
          if (u.email != null && u.email.equalsIgnoreCase(email)) {
            errors.add(error("taken", "email", "has already been taken", null));
            break;
          }
        }
      }
      if (errors.size() > 0) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 422);
        reply.add("errors", errors);
        return json(200, reply);
      }
      User user = createUserLocked(username, password, email, str(body, "name"),
          str(body, "phone"));
      return object(issueTokenLocked(user.id));
    }
  }

  private Reply track(HttpExchange ex) throws IOException {
    String username = null;
    String access = bearer(ex);
    if (access != null) {
      Grant grant = accessTokens.get(access);
      if (grant == null) {
        return unauthorized();
      }
      if (grant.userId != null) {
        User user = usersById.get(grant.userId);
        if (user == null) {
          return unauthorized();
        }
        username = user.username;
      }
    }
    JsonObject body = readJson(ex);
    List<JsonObject> sent = new ArrayList<>();
    if (body.has("events") && body.get("events").isJsonArray()) {
      for (JsonElement e : body.getAsJsonArray("events")) {
        if (e.isJsonObject()) {
          sent.add(e.getAsJsonObject());
        }
      }
    } else {
      sent.add(body);
    }
    for (JsonObject e : sent) {
      if (str(e, "category") == null || str(e, "interaction") == null) {
        return codeError(422, 422, "blank", str(e, "category") == null ? "category" : "interaction",
            "can't be blank");
      }
    }
    synchronized (lock) {
      for (JsonObject e : sent) {
        Long value = null;
        if (e.has("value") && !e.get("value").isJsonNull()) {
          try {
            value = e.get("value").getAsLong();
          } catch (RuntimeException notANumber) {
            value = null;
          }
        }
        Date createdAt = parseDate(str(e, "created_at"));
        JsonElement extras = e.get("extras");
        events.add(new Event(newId(), username, str(e, "category"), str(e, "interaction"),
            str(e, "label"), value, createdAt == null ? new Date() : createdAt,
            extras == null || extras.isJsonNull() ? null : extras.toString()));
      }
    }
    JsonObject result = new JsonObject();
    result.addProperty("count", sent.size());
    return object(result);
  }

  private Reply report(HttpExchange ex) {
    User user = authenticatedUser(ex);
    if (user == null) {
      return unauthorized();
    }
    Map<String, String> query = MultipartForm.parseUrlEncoded(ex.getRequestURI().getRawQuery());
    List<String[]> filters = new ArrayList<>();
    String filterParam = query.get("filters");
    if (filterParam != null && !filterParam.isEmpty()) {
      for (String f : filterParam.split(",")) {
        int eq = f.indexOf('=');
        if (eq > 0) {
          filters.add(new String[] {f.substring(0, eq).trim(), f.substring(eq + 1)});
        }
      }
    }
    List<Event> matching = new ArrayList<>();
    for (Event e : getEvents(user.username)) {
      boolean all = true;
      for (String[] f : filters) {
        String v = field(e, f[0]);
        if (!f[1].equals(v == null ? "null" : v)) {
          all = false;
          break;
        }
      }
      if (all) {
        matching.add(e);
      }
    }
    String sort = query.get("sort");
    if (sort != null && !sort.isEmpty()) {
      Comparator<Event> comparator = null;
      for (String s : sort.split(",")) {
        String[] p = s.split(":");
        String fieldName = p[0].trim();
        boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1].trim());
        Comparator<Event> c = (a, b) -> compareValues(field(a, fieldName), field(b, fieldName));
        if (desc) {
          c = c.reversed();
        }
        comparator = comparator == null ? c : comparator.thenComparing(c);
      }
      matching.sort(comparator);
    }
    String limit = query.get("limit");
    if (limit != null) {
      try {
        int n = Integer.parseInt(limit.trim());
        if (n >= 0 && n < matching.size()) {
          matching = new ArrayList<>(matching.subList(0, n));
        }
      } catch (NumberFormatException ignored) {
        // no limit
      }
    }
    SimpleDateFormat format = new SimpleDateFormat(CREATED_AT_FORMAT, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    JsonArray objects = new JsonArray();
    for (Event e : matching) {
      JsonObject o = new JsonObject();
      o.addProperty("id", e.id);
      o.addProperty("category", e.category);
      o.addProperty("interaction", e.interaction);
      if (e.label != null) {
        o.addProperty("label", e.label);
      }
      if (e.value != null) {
        o.addProperty("value", e.value);
      }
      o.addProperty("created_at", format.format(e.createdAt));
      objects.add(o);
    }
    JsonObject results = new JsonObject();
    results.add("objects", objects);
    JsonObject reply = new JsonObject();
    reply.addProperty("code", 200);
    reply.add("results", results);
    return json(200, reply);
  }

  private Reply post(HttpExchange ex) throws IOException {
    User user = authenticatedUser(ex);
    if (user == null) {
      return unauthorized();
    }
    String boundary = MultipartForm.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
    if (boundary == null) {
      return codeError(400, 400, "invalid", "post", "multipart/form-data expected");
    }
    String topicId = null;
    String text = null;
    MultipartForm.Part photo = null;
    for (MultipartForm.Part part : MultipartForm.parse(readBody(ex), boundary)) {
      if ("post[topic_id]".equals(part.name)) {
        topicId = part.text();
      } else if ("post[text]".equals(part.name)) {
        text = part.text();
      } else if ("post[photo]".equals(part.name)) {
        photo = part;
      }
    }
    if (text == null && photo == null) {
      return codeError(422, 422, "blank", "text", "can't be blank");
    }
    String id;
    synchronized (lock) {
      id = newId();
      posts.add(new Post(id, user.username, topicId, text, photo == null ? null : photo.filename,
          photo == null ? null : photo.contentType, photo == null ? null : photo.data));
    }
    JsonObject o = new JsonObject();
    o.addProperty("id", id);
    o.addProperty("topic_id", topicId);
    o.addProperty("text", text);
    return object(o);
  }

  private Reply campaign(HttpExchange ex, String id) {
    User user = authenticatedUser(ex);
    if (user == null) {
      return unauthorized();
    }
    Campaign c = campaigns.get(id);
    if (c == null) {
      return codeError(200, 404, "not_found", null, "Campaign " + id + " not found");
    }
    JsonObject o = new JsonObject();
    o.addProperty("id", c.id);
    o.addProperty("conversed_facebook_invitation_count", c.conversedFacebookInvitationCount);
    o.addProperty("expired", c.expired);
    return object(o);
  }

  private Reply sharing(HttpExchange ex) throws IOException {
    User user = authenticatedUser(ex);
    if (user == null) {
      return unauthorized();
    }
    JsonObject body = readJson(ex);
    List<String> ids = new ArrayList<>();
    if (body.has("ids") && body.get("ids").isJsonArray()) {
      for (JsonElement e : body.getAsJsonArray("ids")) {
        if (!e.isJsonNull()) {
          ids.add(e.getAsString());
        }
      }
    }
    if (ids.isEmpty()) {
      return codeError(422, 422, "blank", "ids", "can't be blank");
    }
    String id;
    synchronized (lock) {
      id = newId();
      sharingTrackers.add(new SharingTracker(id, user.username, str(body, "sharing_type"),
          str(body, "media"), ids));
    }
    JsonObject o = new JsonObject();
    o.addProperty("id", id);
    return object(o);
  }

  /** GET /avatars/ID/SIZE.jpg: a square JPEG of that size in a colour of the user's own. */
  private Reply avatar(String path) throws IOException {
    Matcher m = Pattern.compile("^/avatars/([^/]+)/([^/]*)\\.jpg$").matcher(path);
    if (!m.matches() || !usersById.containsKey(m.group(1))) {
      return codeError(404, 404, "not_found", null, "No avatar");
    }
    int size = 100;
    try {
      size = Math.max(1, Math.min(512, Integer.parseInt(m.group(2))));
    } catch (NumberFormatException ignored) {
      // default size
    }
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(m.group(1).hashCode() & 0xFFFFFF));
    g.fillRect(0, 0, size, size);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", out);
    return new Reply(200, "image/jpeg", out.toByteArray());
  }

  /* ---------------- helpers ---------------- */

  private User authenticatedUser(HttpExchange ex) {
    String access = bearer(ex);
    if (access == null) {
      return null;
    }
    synchronized (lock) {
      Grant grant = accessTokens.get(access);
      return grant == null || grant.userId == null ? null : usersById.get(grant.userId);
    }
  }

  private static String bearer(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Authorization");
    if (header == null) {
      return null;
    }
    header = header.trim();
    if (header.regionMatches(true, 0, "Bearer ", 0, 7)) {
      String token = header.substring(7).trim();
      return token.isEmpty() ? null : token;
    }
    return null;
  }

  private JsonObject issueTokenLocked(String userId) {
    String access = randomToken();
    String refresh = randomToken();
    accessTokens.put(access, new Grant(userId));
    refreshTokens.put(refresh, userId);
    pairedAccess.put(refresh, access);
    JsonObject token = new JsonObject();
    token.addProperty("access_token", access);
    token.addProperty("token_type", "bearer");
    token.addProperty("expires_in", EXPIRES_IN);
    token.addProperty("refresh_token", refresh);
    return token;
  }

  private User createUserLocked(String username, String password, String email, String name,
      String phone) {
    User user = new User(newId(), username, password, email, name, phone);
    usersById.put(user.id, user);
    return user;
  }

  private User findUserLocked(String username) {
    if (username == null) {
      return null;
    }
    for (User u : usersById.values()) {
      if (u.username.equalsIgnoreCase(username)) {
        return u;
      }
    }
    return null;
  }

  private User requireUser(String username) {
    User user = findUserLocked(username);
    if (user == null) {
      throw new IllegalArgumentException("no such user: " + username);
    }
    return user;
  }

  private String newId() {
    synchronized (lock) {
      return String.valueOf(nextId++);
    }
  }

  private String randomToken() {
    return randomHex(20);
  }

  private JsonObject userJson(User user) {
    JsonObject o = new JsonObject();
    o.addProperty("id", user.id);
    o.addProperty("username", user.username);
    o.addProperty("email", user.email);
    o.addProperty("avatar", avatarUrl(user.id));
    return o;
  }

  private static String field(Event e, String name) {
    switch (name) {
      case "category":
        return e.category;
      case "interaction":
        return e.interaction;
      case "label":
        return e.label;
      case "value":
        return e.value == null ? null : String.valueOf(e.value);
      default:
        return null;
    }
  }

  /** Numbers compare numerically when both parse; nulls come first. */
  private static int compareValues(String a, String b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    BigDecimal na = number(a);
    BigDecimal nb = number(b);
    if (na != null && nb != null) {
      return na.compareTo(nb);
    }
    return a.compareTo(b);
  }

  private static BigDecimal number(String s) {
    try {
      return new BigDecimal(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** ISO 8601 with "+hh:mm", "+hhmm" or "Z" (as IsoDate writes it); no zone means UTC. */
  private static Date parseDate(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    String s = text.trim().replace(' ', 'T').replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2")
        .replaceFirst("([+-]\\d{2})$", "$1:00");
    try {
      return Date.from(OffsetDateTime.parse(s).toInstant());
    } catch (RuntimeException e) {
      try {
        return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
      } catch (RuntimeException e2) {
        return null;
      }
    }
  }

  private static String str(JsonObject o, String name) {
    if (o == null || !o.has(name) || o.get(name).isJsonNull()) {
      return null;
    }
    JsonElement e = o.get(name);
    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  private static JsonObject readJson(HttpExchange ex) throws IOException {
    String text = new String(readBody(ex), StandardCharsets.UTF_8);
    try {
      JsonElement e = JsonParser.parseString(text);
      return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    } catch (RuntimeException bad) {
      return new JsonObject();
    }
  }

  private static JsonObject error(String code, String field, String message, JsonObject extra) {
    JsonObject e = new JsonObject();
    e.addProperty("code", code);
    if (field != null) {
      e.addProperty("field", field);
    }
    e.addProperty("message", message);
    if (extra != null) {
      e.add("extra", extra);
    }
    return e;
  }

  private static Reply object(JsonObject object) {
    JsonObject results = new JsonObject();
    results.add("object", object);
    JsonObject reply = new JsonObject();
    reply.addProperty("code", 200);
    reply.add("results", results);
    return json(200, reply);
  }

  /** {"code":bodyCode,"errors":[{code, field, message}]} with the given HTTP status. */
  private static Reply codeError(int httpStatus, int bodyCode, String code, String field,
      String message) {
    JsonArray errors = new JsonArray();
    errors.add(error(code, field, message, null));
    JsonObject reply = new JsonObject();
    reply.addProperty("code", bodyCode);
    reply.add("errors", errors);
    return json(httpStatus, reply);
  }

  private static Reply oauthError(int status, String error, String description) {
    JsonObject body = new JsonObject();
    body.addProperty("error", error);
    body.addProperty("error_description", description);
    return json(status, body);
  }

  private static Reply unauthorized() {
    return oauthError(401, "invalid_token", "The access token is invalid or expired");
  }

  private static Reply notAllowed() {
    return codeError(405, 405, "method_not_allowed", null, "Method not allowed");
  }
}
