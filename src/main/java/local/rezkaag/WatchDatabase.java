/*
 * Stores watch progress in SQLite with one row per profile, title, season and episode, where the
 * title is the ID that ResumePolicy derives from the URL. save validates input and writes only
 * when its timestamp is not older than the stored row; setFavorite and importData both go through
 * save. Readers turn rows into JSON objects through row, with flag columns as booleans, and export
 * and importData round-trip that format. Public methods are synchronized on the helper, and save's
 * nested call to get re-enters the same lock.
 */
package local.rezkaag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WatchDatabase extends SQLiteOpenHelper {
  public static final int VERSION = 3;
  public WatchDatabase(Context context) { this(context, "watch-history.db"); }
  public WatchDatabase(Context context, String name) {
    super(context, name, null, VERSION);
    // Write-ahead logging lets reads proceed while a write is in progress.
    setWriteAheadLoggingEnabled(true);
  }

  @Override public void onCreate(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE watch ("
        + "profile TEXT NOT NULL DEFAULT 'default',"
        + "title_id TEXT NOT NULL, url TEXT NOT NULL, title TEXT NOT NULL,"
        + "artwork TEXT NOT NULL DEFAULT '', kind TEXT NOT NULL DEFAULT 'movie',"
        + "season INTEGER NOT NULL DEFAULT 0, episode INTEGER NOT NULL DEFAULT 0,"
        + "audio TEXT NOT NULL DEFAULT '', audio_id TEXT NOT NULL DEFAULT '',"
        + "subtitles TEXT NOT NULL DEFAULT '',"
        + "position REAL NOT NULL DEFAULT 0, duration REAL NOT NULL DEFAULT 0,"
        + "updated INTEGER NOT NULL, completed INTEGER NOT NULL DEFAULT 0,"
        + "favorite INTEGER NOT NULL DEFAULT 0, observed INTEGER NOT NULL DEFAULT 0,"
        + "PRIMARY KEY(profile,title_id,season,episode))");
    // Matches the per-profile, newest-first ordering that latest and list query.
    database.execSQL("CREATE INDEX watch_recent ON watch(profile,updated DESC)");
  }
  @Override
  public void onUpgrade(SQLiteDatabase database, int previous, int current) {
    // Databases older than version 2 lack observed, and those older than version 3 lack audio_id.
    // onCreate already includes both columns, so these steps touch only older files and apply
    // cumulatively.
    if (previous < 2)
      database.execSQL("ALTER TABLE watch ADD COLUMN observed INTEGER NOT NULL DEFAULT 0");
    if (previous < 3)
      database.execSQL("ALTER TABLE watch ADD COLUMN audio_id TEXT NOT NULL DEFAULT ''");
  }

  public synchronized void save(JSONObject value) throws Exception {
    String url = ResumePolicy.canonical(value.getString("url"));
    // Keying by title ID means two URLs whose paths end in the same number-led .html name share
    // rows, even across hosts.
    String titleId = ResumePolicy.titleId(url);
    String profile = value.optString("profile", "default");
    if (profile.length() > 64) throw new IllegalArgumentException();
    int season = value.optInt("season"), episode = value.optInt("episode");
    if (season < 0 || episode < 0 || season > 10000 || episode > 100000)
      throw new IllegalArgumentException();
    long updated = value.optLong("updated", System.currentTimeMillis());
    // Timestamps up to five minutes (300000 ms) ahead of this device are accepted; anything later,
    // or negative, is rejected.
    if (updated > System.currentTimeMillis() + 300000 || updated < 0)
      throw new IllegalArgumentException();
    JSONObject existing = get(profile, titleId, season, episode);
    // An update older than the stored row is dropped silently; an equal timestamp replaces the
    // row.
    if (existing != null && !ResumePolicy.newer(updated, existing.optLong("updated"))) return;
    ContentValues row = new ContentValues();
    row.put("profile", profile);
    row.put("title_id", titleId);
    row.put("url", url);
    row.put("title", shorten(value.optString("title", url), 500));
    row.put("artwork", safeImage(value.optString("artwork")));
    row.put("kind", value.optString("kind", "movie").equals("series") ? "series" : "movie");
    row.put("season", season);
    row.put("episode", episode);
    row.put("audio", shorten(value.optString("audio"), 200));
    row.put("audio_id", shorten(value.optString("audio_id"), 200));
    row.put("subtitles", shorten(value.optString("subtitles"), 200));
    double position = value.optDouble("position", 0);
    double duration = value.optDouble("duration", 0);
    // This check runs before any write, so invalid numbers leave the table unchanged.
    if (!Double.isFinite(position) || !Double.isFinite(duration) || position < 0
        || duration < 0 || position > 36e6 || duration > 36e6)
      throw new IllegalArgumentException();
    row.put("position", position);
    row.put("duration", duration);
    row.put("updated", updated);
    row.put("completed", value.optBoolean("completed") ? 1 : 0);
    // Favorite comes from the input if given, else from the existing row, else from any other
    // episode of the title. Example: a title favorited on episode 1 keeps the star when episode 2
    // is first saved without one.
    row.put("favorite", (value.has("favorite") ? value.optBoolean("favorite")
        : existing == null ? favorite(profile, titleId)
        : existing.optBoolean("favorite")) ? 1 : 0);
    row.put("observed", value.optBoolean("observed") ? 1 : 0);
    // REPLACE overwrites the whole row for the key, so fields missing from the input take the
    // defaults computed above rather than keeping stored values.
    getWritableDatabase().insertWithOnConflict("watch", null, row, SQLiteDatabase.CONFLICT_REPLACE);
  }

  private boolean favorite(String profile, String titleId) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT MAX(favorite) FROM watch WHERE profile=? AND title_id=?",
        new String[]{profile,titleId})) {
      // MAX over the title's rows is 1 if any episode of the title is marked.
      return cursor.moveToFirst() && cursor.getInt(0) == 1;
    }
  }

  public synchronized void setFavorite(JSONObject key, boolean favorite) throws Exception {
    String profile = key.optString("profile", "default");
    String titleId = ResumePolicy.titleId(ResumePolicy.canonical(key.getString("url")));
    ContentValues value = new ContentValues();
    value.put("favorite", favorite ? 1 : 0);
    // Flags every season and episode row of the title at once.
    int updated = getWritableDatabase().update("watch", value,
        "profile=? AND title_id=?", new String[]{profile,titleId});
    // Unfavoriting a title with no rows does nothing. Favoriting one creates a row through save,
    // so the key must carry a url and pass save's checks.
    if (updated == 0 && favorite) {
      JSONObject create = new JSONObject(key.toString());
      create.put("favorite", true);
      save(create);
    }
  }

  /**
   * Artwork must itself pass the HTTPS URL rules; anything else is stored as empty.
   */
  private String safeImage(String value) {
    try { return ResumePolicy.canonical(value); } catch (Exception e) { return ""; }
  }

  private String shorten(String value, int limit) {
    return value.substring(0, Math.min(limit, value.length()));
  }

  private JSONObject row(Cursor c) throws Exception {
    JSONObject value = new JSONObject();
    for (String column : c.getColumnNames()) {
      int index = c.getColumnIndexOrThrow(column);
      // The SQLite storage type decides the JSON type: integers become longs, reals become
      // doubles, and text or anything else becomes strings.
      if (c.getType(index) == Cursor.FIELD_TYPE_INTEGER) value.put(column, c.getLong(index));
      else if (c.getType(index) == Cursor.FIELD_TYPE_FLOAT) value.put(column, c.getDouble(index));
      else value.put(column, c.getString(index));
    }
    // Turns the three flag columns into booleans, which save reads back through optBoolean on
    // import.
    value.put("completed", value.optInt("completed") == 1)
         .put("favorite", value.optInt("favorite") == 1)
         .put("observed", value.optInt("observed") == 1);
    return value;
  }

  /**
   * Covers only the default profile and returns the most recently updated episode of the title, or
   * null when there is no row or the URL is invalid.
   */
  public synchronized JSONObject latest(String url) {
    try (Cursor c = getReadableDatabase().query("watch", null,
        "profile=? AND title_id=?",
        new String[]{"default",ResumePolicy.titleId(ResumePolicy.canonical(url))},
        null, null, "updated DESC", "1")) {
      return c.moveToFirst() ? row(c) : null;
    } catch (Exception e) { return null; }
  }

  public synchronized JSONObject get(String profile, String titleId, int season, int episode) {
    try (Cursor c = getReadableDatabase().query("watch", null,
        "profile=? AND title_id=? AND season=? AND episode=?",
        new String[]{profile,titleId,season+"",episode+""}, null, null, null)) {
      return c.moveToFirst() ? row(c) : null;
    } catch (Exception e) { return null; }
  }

  public synchronized List<JSONObject> list(String mode) {
    List<JSONObject> result = new ArrayList<>();
    // Mode "continue" keeps unfinished rows with progress, "favorites" keeps starred rows, and any
    // other value keeps all rows.
    String where = "profile='default'" + (mode.equals("continue")
        ? " AND completed=0 AND position>0" : mode.equals("favorites")
        ? " AND favorite=1" : "");
    try (Cursor c = getReadableDatabase().query("watch", null, where,
        null, null, null, "updated DESC", "300")) {
      Set<String> seen = new HashSet<>();
      while (c.moveToNext()) {
        JSONObject row = row(c);
        // Except in mode "all", rows arrive newest first, so the set keeps each title's latest
        // episode; episodes 3 then 2 of one title yield only episode 3. At most 300 rows are read
        // before this filter.
        if (mode.equals("all") || seen.add(row.getString("title_id"))) result.add(row);
      }
    } catch (Exception ignored) {}
    return result;
  }

  public synchronized void remove(JSONObject key) {
    getWritableDatabase().delete("watch",
        "profile=? AND title_id=? AND season=? AND episode=?",
        new String[]{key.optString("profile", "default"), key.optString("title_id"),
                     key.optInt("season")+"", key.optInt("episode")+""});
  }

  public synchronized void clear() {
    // Deletes rows of every profile.
    getWritableDatabase().delete("watch", null, null);
  }

  public synchronized JSONObject export() throws Exception {
    JSONArray items = new JSONArray();
    try (Cursor c = getReadableDatabase().query("watch", null, null, null, null, null, "updated DESC")) {
      while (c.moveToNext()) items.put(row(c));
    }
    return new JSONObject().put("version", VERSION)
        .put("items", items);
  }

  public synchronized int importData(JSONObject value) throws Exception {
    // Accepts exports from format version 1 up to the current VERSION.
    if (value.optInt("version") > VERSION || value.optInt("version") < 1)
      throw new IllegalArgumentException();
    JSONArray items = value.getJSONArray("items");
    if (items.length() > 10000) throw new IllegalArgumentException();
    SQLiteDatabase database = getWritableDatabase();
    database.beginTransaction();
    try {
      // All rows go in one transaction: if any save throws, endTransaction without success rolls
      // back every row already written.
      for (int index = 0; index < items.length(); index++)
        save(items.getJSONObject(index));
      database.setTransactionSuccessful();
      // The count includes items that save skipped for being older than stored rows.
      return items.length();
    } finally { database.endTransaction(); }
  }
}
