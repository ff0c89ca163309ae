/*
 * Walks the user through a fixed list of remote keys and records each press's keycode, scancode
 * and device descriptor under the step that is currently expected. Presses arrive in two ways:
 * through this activity's own dispatchKeyEvent, and as broadcasts with the EVENT action that carry
 * code, scan and device extras. The profile, the extra-button mappings and a "learn_until"
 * deadline are all kept in the "quiet" shared preferences. The deadline is set about ten minutes
 * ahead while the activity is in front and removed when it pauses or is destroyed. Profiles can be
 * exported to, or imported from, a JSON document picked by the user.
 */
package local.quiettv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public final class RemoteLearningActivity extends Activity{
    static final String EVENT="local.quiettv.LEARN_KEY";
    private final String[] steps={"Up","Down","Left","Right","OK","Back","Home","Play/Pause","Extra button"};
    /**
     * Broadcast extras that are missing arrive as 0, and a null device becomes "unknown" inside
     * show().
     */
    private int index;private TextView status;private JSONObject profile=new JSONObject();private String lastIdentity="";private final android.os.Handler handler=new android.os.Handler();private final BroadcastReceiver events=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){show(intent.getIntExtra("code",0),intent.getIntExtra("scan",0),intent.getStringExtra("device"));}};
    /**
     * The receiver is registered as not exported on API 33 and later, so broadcasts from other
     * apps do not reach it; learn_until is now plus 600000 ms.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);getSharedPreferences("quiet",MODE_PRIVATE).edit().putLong("learn_until",System.currentTimeMillis()+600000L).apply();if(android.os.Build.VERSION.SDK_INT>=33)registerReceiver(events,new IntentFilter(EVENT),RECEIVER_NOT_EXPORTED);else registerReceiver(events,new IntentFilter(EVENT));
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(48,32,48,32);root.setBackgroundColor(0xff080f18);TextView title=new TextView(this);title.setText("Remote Control · Learn & Test");title.setTextColor(Color.WHITE);title.setTextSize(28);root.addView(title);
        status=new TextView(this);status.setTextColor(0xffdce3ed);status.setTextSize(22);root.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Buttons are told apart by their label text, so renaming a label also means changing its
        // switch case.
        String[]labels={"Next / Skip","Map last extra button","Export profile","Import profile","Reset mappings","Done"};for(final String label:labels){Button button=new Button(this);TvUi.button(button);button.setText(label);root.addView(button);button.setOnClickListener(view->{
        // Next / Skip wraps around through all nine steps. The branches that break fall through to
        // prompt() to refresh the instructions, while the mapping, export and import branches
        // return before it. Reset clears both stored keys and the in-memory profile.
        switch(label){case"Next / Skip":index=(index+1)%steps.length;break;case"Map last extra button":map();return;case"Export profile":document(true);return;case"Import profile":document(false);return;case"Reset mappings":getSharedPreferences("quiet",MODE_PRIVATE).edit().remove("remote_mappings").remove("remote_profile").apply();profile=new JSONObject();break;default:finish();return;}prompt();});}
        // The stored profile is loaded after the views exist; if it is unreadable, the empty
        // profile stays in place.
        setContentView(root);try{profile=new JSONObject(getSharedPreferences("quiet",MODE_PRIVATE).getString("remote_profile","{}"));}catch(Exception ignored){}prompt();
    }
    private void prompt(){status.setText("Press "+steps[index]+"\n\nLive test records Android keycode, scancode and remote identity.\nHome and OEM keys may be intercepted by the TV. Skip unavailable keys.\nNavigation keys are protected from remapping. Back exits when not recording an expected Back key.");}
    /**
     * Each detection replaces the current step's entry and saves it at once, so pressing several
     * keys keeps only the last one. lastIdentity uses the form device:keycode:scancode, which
     * map() and the import check later take apart.
     */
    private void show(int code,int scan,String remote){if(remote==null)remote="unknown";lastIdentity=remote+":"+code+":"+scan;status.setText("Detected: "+KeyEvent.keyCodeToString(code)+"\nkeycode="+code+"   scancode="+scan+"\nremote="+remote+"\nExpected: "+steps[index]+"\n\nNext / Skip confirms and advances. Mapping is optional.");try{profile.put(steps[index],new JSONObject().put("code",code).put("scan",scan).put("device",remote));getSharedPreferences("quiet",MODE_PRIVATE).edit().putString("remote_profile",profile.toString()).apply();}catch(Exception ignored){}}
    /**
     * A key is recorded on ACTION_UP only, so each press counts once. D-pad keys, Enter and Back
     * still reach the normal dispatch so focus and buttons keep working, but Back is swallowed
     * while the Back step (index 5) is expected, so it gets recorded instead of closing the
     * screen. Every other key is consumed.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){if(event.getAction()==KeyEvent.ACTION_UP){String id=event.getDevice()==null?"unknown":event.getDevice().getDescriptor();show(event.getKeyCode(),event.getScanCode(),id);}if(event.getKeyCode()>=KeyEvent.KEYCODE_DPAD_UP&&event.getKeyCode()<=KeyEvent.KEYCODE_DPAD_CENTER||event.getKeyCode()==KeyEvent.KEYCODE_ENTER||event.getKeyCode()==KeyEvent.KEYCODE_BACK&&index!=5)return super.dispatchKeyEvent(event);return true;}
    // identity is "device:keycode:scancode"; the device part may itself contain ':'
    private void map(){if(lastIdentity.isEmpty())return;String[]parts=lastIdentity.split(":");int code=Integer.parseInt(parts[parts.length-2]);if(code==KeyEvent.KEYCODE_HOME||code==KeyEvent.KEYCODE_BACK||code==KeyEvent.KEYCODE_VOLUME_UP||code==KeyEvent.KEYCODE_VOLUME_DOWN||code==KeyEvent.KEYCODE_VOLUME_MUTE||code==KeyEvent.KEYCODE_ENTER||code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_CENTER){Toast.makeText(this,"Navigation and volume keys use Android controls",Toast.LENGTH_SHORT).show();return;}String[]choices={"home","rezka","ps3","youtube","apps","pause","play","volumeUp","volumeDown","mute","diagnostics","previous"};new QuietDialog.Builder(this).setTitle("Map extra button · short press").setItems(choices,(dialog,which)->{try{JSONObject mappings=new JSONObject(getSharedPreferences("quiet",MODE_PRIVATE).getString("remote_mappings","{}"));mappings.put(lastIdentity,choices[which]);getSharedPreferences("quiet",MODE_PRIVATE).edit().putString("remote_mappings",mappings.toString()).apply();}catch(Exception ignored){}}).show();}
    /**
     * Request code 1 means export (create a document) and 2 means import (open one); the title
     * extra only suggests a file name.
     */
    private void document(boolean export){startActivityForResult(new Intent(export?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"QuietTV-remote-profile.json"),export?1:2);}
    /**
     * Export writes a version 1 bundle, indented two spaces, with the profile and the current
     * mappings. Import reads at most 65536 bytes, requires version 1, and rejects the whole file
     * if any mapping targets a navigation, volume, Enter, Back or Home keycode, or names a command
     * that LocalCommands.valid refuses (other than "previous"). Preferences are written only after
     * every entry passes, so a failed import changes nothing and only shows the toast.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result!=RESULT_OK||data==null)return;try{if(request==1){JSONObject bundle=new JSONObject().put("version",1).put("profile",profile).put("mappings",new JSONObject(getSharedPreferences("quiet",MODE_PRIVATE).getString("remote_mappings","{}")));try(OutputStream out=getContentResolver().openOutputStream(data.getData())){out.write(bundle.toString(2).getBytes("UTF-8"));}return;}ByteArrayOutputStream raw=new ByteArrayOutputStream();try(InputStream input=getContentResolver().openInputStream(data.getData())){byte[]chunk=new byte[4096];for(int n;(n=input.read(chunk))>0;){if(raw.size()+n>65536)throw new IOException();raw.write(chunk,0,n);}}JSONObject bundle=new JSONObject(raw.toString("UTF-8"));if(bundle.getInt("version")!=1)throw new IOException();JSONObject mappings=bundle.getJSONObject("mappings");for(java.util.Iterator<String>keys=mappings.keys();keys.hasNext();){String identity=keys.next();String target=mappings.getString(identity);String[]parts=identity.split(":");int code=Integer.parseInt(parts[parts.length-2]);if(code==KeyEvent.KEYCODE_HOME||code==KeyEvent.KEYCODE_BACK||code==KeyEvent.KEYCODE_VOLUME_UP||code==KeyEvent.KEYCODE_VOLUME_DOWN||code==KeyEvent.KEYCODE_VOLUME_MUTE||code==KeyEvent.KEYCODE_ENTER||code>=KeyEvent.KEYCODE_DPAD_UP&&code<=KeyEvent.KEYCODE_DPAD_CENTER||(!LocalCommands.valid(target)&&!target.equals("previous")))throw new IOException();}profile=bundle.getJSONObject("profile");getSharedPreferences("quiet",MODE_PRIVATE).edit().putString("remote_profile",profile.toString()).putString("remote_mappings",mappings.toString()).apply();}catch(Exception error){Toast.makeText(this,"Invalid profile or unavailable document provider",Toast.LENGTH_LONG).show();}}
    /**
     * Refreshing the deadline on every resume keeps the learning window open whenever the activity
     * comes back to the front.
     */
    @Override protected void onResume(){super.onResume();getSharedPreferences("quiet",MODE_PRIVATE).edit().putLong("learn_until",System.currentTimeMillis()+600000L).apply();}
    /**
     * Removing the deadline on pause ends the learning window as soon as the activity leaves the
     * foreground.
     */
    @Override protected void onPause(){getSharedPreferences("quiet",MODE_PRIVATE).edit().remove("learn_until").apply();super.onPause();}
    @Override protected void onDestroy(){getSharedPreferences("quiet",MODE_PRIVATE).edit().remove("learn_until").apply();unregisterReceiver(events);handler.removeCallbacksAndMessages(null);super.onDestroy();}
}
