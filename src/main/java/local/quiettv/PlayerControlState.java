/*
 * Stores the player controls as one JSON object in player_controls.json through AtomicFile. write
 * replaces the whole file, and read returns its contents or an empty object.
 */
package local.quiettv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PlayerControlState {
    private static AtomicFile file(Context context){return new AtomicFile(new File(context.getFilesDir(),"player_controls.json"));}
    /**
     * Payloads over 262144 bytes are dropped and the old file is kept. On any error after
     * startWrite, failWrite discards the partial data so readers still see the previous contents.
     */
    public static void write(Context context,JSONObject controls){AtomicFile atomic=file(context);FileOutputStream out=null;try{byte[]raw=controls.toString().getBytes(StandardCharsets.UTF_8);if(raw.length>262144)return;out=atomic.startWrite();out.write(raw);atomic.finishWrite(out);}catch(Exception ignored){if(out!=null)atomic.failWrite(out);}}
    /**
     * A missing, oversized or unparsable file all read as an empty JSONObject.
     */
    public static JSONObject read(Context context){try{byte[]raw=file(context).readFully();if(raw.length>262144)return new JSONObject();return new JSONObject(new String(raw,StandardCharsets.UTF_8));}catch(Exception ignored){return new JSONObject();}}
}
