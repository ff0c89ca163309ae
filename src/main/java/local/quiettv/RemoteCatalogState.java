/*
 * Caches one search query and its JSON results in a single app-private file, so a later read with
 * the same query can reuse them. Writes go through AtomicFile, so readers see either the old
 * document or the new one in full. A read returns an empty array when the file is missing, too
 * large, unparsable, or stored for a different query.
 */
package local.quiettv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteCatalogState {
    private static AtomicFile file(Context context){return new AtomicFile(new File(context.getFilesDir(),"remote_catalog.json"));}
    /**
     * Documents over 512 KiB are not written and the old file stays; if anything fails after
     * startWrite, failWrite discards the partial write.
     */
    public static void write(Context context,String query,JSONArray results){AtomicFile atomic=file(context);FileOutputStream out=null;try{byte[]raw=new JSONObject().put("query",query).put("results",results).toString().getBytes(StandardCharsets.UTF_8);if(raw.length>524288)return;out=atomic.startWrite();out.write(raw);atomic.finishWrite(out);}catch(Exception ignored){if(out!=null)atomic.failWrite(out);}}
    /**
     * The same 512 KiB limit is applied on read, and a stored query that is not equal to the
     * requested one counts as a miss.
     */
    public static JSONArray read(Context context,String query){try{byte[]raw=file(context).readFully();if(raw.length>524288)return new JSONArray();JSONObject document=new JSONObject(new String(raw,StandardCharsets.UTF_8));return query.equals(document.optString("query"))?document.getJSONArray("results"):new JSONArray();}catch(Exception ignored){return new JSONArray();}}
}
