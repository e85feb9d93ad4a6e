// Helper for the stand-in servers (SquarGameServer, TwitterApiServer): reads a multipart/form-data
// request body and an application/x-www-form-urlencoded body, as a web server would.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MultipartForm {

  /** One part of a multipart body; filename and contentType are null when not sent. */
  static final class Part {
    final String name;
    final String filename;
    final String contentType;
    final byte[] data;

    Part(String name, String filename, String contentType, byte[] data) {
      this.name = name;
      this.filename = filename;
      this.contentType = contentType;
      this.data = data;
    }

    String text() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  private MultipartForm() {
  }

  /** The boundary parameter of a multipart Content-Type header, or null. */
  static String boundary(String contentType) {
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
      return null;
    }
    for (String param : contentType.split(";")) {
      String p = param.trim();
      if (p.toLowerCase().startsWith("boundary=")) {
        String b = p.substring("boundary=".length()).trim();
        if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
          b = b.substring(1, b.length() - 1);
        }
        return b.isEmpty() ? null : b;
      }
    }
    return null;
  }

  /** Splits the body at the boundary; each part's headers give its name, file name and type. */
  static List<Part> parse(byte[] body, String boundary) {
    List<Part> parts = new ArrayList<>();
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] crlf = {'\r', '\n'};
    byte[] headerEnd = {'\r', '\n', '\r', '\n'};

    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0) {
      int after = pos + delimiter.length;
      if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
        break; // closing delimiter
      }
      int lineEnd = indexOf(body, crlf, after);
      // A body that ends before a part's header break or before the next delimiter stops the loop,
      // and the parts read so far are returned, where a web server's multipart parser would reject
      // the whole request.
      if (lineEnd < 0) {
        break;
      }
      int headersStart = lineEnd + 2;
      int headersEnd;
      int contentStart;
      if (headersStart + 1 < body.length && body[headersStart] == '\r'
          && body[headersStart + 1] == '\n') {
        headersEnd = headersStart; // no headers
        contentStart = headersStart + 2;
      } else {
        headersEnd = indexOf(body, headerEnd, headersStart);
        if (headersEnd < 0) {
          break;
        }
        contentStart = headersEnd + 4;
      }
      int contentEnd = indexOf(body, nextDelimiter, contentStart);
      if (contentEnd < 0) {
        break;
      }
      String headers =
          new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
      String name = null;
      String filename = null;
      String type = null;
      for (String line : headers.split("\r\n")) {
        int colon = line.indexOf(':');
        if (colon < 0) {
          continue;
        }
        String headerName = line.substring(0, colon).trim().toLowerCase();
        String value = line.substring(colon + 1).trim();
        if (headerName.equals("content-disposition")) {
          name = dispositionParam(value, "name");
          filename = dispositionParam(value, "filename");
        } else if (headerName.equals("content-type")) {
          type = value;
        }
      }
      byte[] data = new byte[contentEnd - contentStart];
      System.arraycopy(body, contentStart, data, 0, data.length);
      parts.add(new Part(name, filename, type, data));
      pos = contentEnd + 2;
    }
    return parts;
  }

  /** Name and value pairs of a form-urlencoded string (also a query string), in order. */
  static Map<String, String> parseUrlEncoded(String text) {
    if (text == null || text.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<String, String> result = new LinkedHashMap<>();
    for (String pair : text.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      // A repeated name keeps its first position in the map but takes the last value, unlike the
      // Servlet API's getParameter, which returns the first value.
      result.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return result;
  }

  private static String dispositionParam(String disposition, String param) {
    for (String piece : disposition.split(";")) {
      String p = piece.trim();
      int eq = p.indexOf('=');
      if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
        String v = p.substring(eq + 1).trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
          v = v.substring(1, v.length() - 1);
        }
        return v;
      }
    }
    return null;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
