/*
 * Static rules that turn title URLs into a stable ID and decide resume positions and completion;
 * the watch store uses them.
 */
package local.rezkaag;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure URL and resume rules. */
public final class ResumePolicy {
  public static String canonical(String value) {
    try {
      URI uri = new URI(value);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
          || uri.getUserInfo() != null)
        throw new IllegalArgumentException("HTTPS title URL required");
      // Keeps the host (lowercased), port and path and drops query and fragment. Any failure,
      // including the scheme check, surfaces as "Invalid title URL".
      return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT),
          uri.getPort(), uri.getPath(), null, null).toString();
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid title URL");
    }
  }

  public static String titleId(String value) {
    String url = canonical(value);
    Matcher title = Pattern.compile("/(\\d+)[^/]*\\.html$").matcher(URI.create(url).getPath());
    // For a path ending in /123-name.html this yields rezka:123; other URLs use the canonical URL
    // itself.
    return title.find() ? "rezka:" + title.group(1) : url;
  }

  public static double resume(double position, double duration, boolean completed) {
    if (completed || !Double.isFinite(position) || position < 0) return 0;
    if (Double.isFinite(duration) && duration > 0)
      return Math.min(position, Math.max(0, duration - 1));
    return position;
  }

  public static boolean complete(double position, double duration, boolean flagged) {
    // Example: 95 of 100 counts as complete.
    return flagged || (Double.isFinite(duration) && duration > 0 && position / duration >= 0.95);
  }

  /** Newer events win, and equal timestamps prefer the candidate. */
  public static boolean newer(long candidate, long current) {
    return candidate >= current;
  }
}
