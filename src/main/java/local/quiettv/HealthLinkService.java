/*
 * Runs a foreground service that keeps a TLS listener on the device's site-local IPv4 address and
 * speaks a minimal HTTP/1.1 to a paired phone. Pairing URLs carry the host, the port, the SHA-256
 * of the keystore certificate and one of two bearer tokens kept in the "quiet" preferences. The
 * health token allows POST /health, the remote token allows POST /remote, and either allows GET
 * /status. A background thread binds, accepts and rebinds in a loop, while the static recover and
 * ensureStarted reach the running instance through the shared active reference. Health uploads
 * pass through normalize, are written atomically to health_auto.json and are announced with the
 * CHANGED broadcast.
 */
package local.quiettv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HealthLinkService extends Service {
    /**
     * CHANGED is sent only to this app's own package, and only after health_auto.json has been
     * replaced, so receivers can reload the file.
     */
    public static final int PORT = 45640; public static final String CHANGED="local.quiettv.HEALTH_CHANGED";
    /**
     * server holds the socket that is currently bound, so closeListener can close it from another
     * thread and make the blocked accept fail. active is set in onCreate and cleared in onDestroy
     * only while it still points at that instance. A new ALIAS makes keys() create a fresh key
     * pair, which changes the fingerprint.
     */
    private static final String ALIAS="quiet-local-tls-v4-ecraw"; private volatile ServerSocket server; private volatile boolean running; private Thread listener; private static volatile HealthLinkService active;
    /**
     * The service is wanted while either link flag is on. listen and onStartCommand check this
     * again, so turning both flags off ends the accept loop and stops the service.
     */
    public static boolean enabled(Context c){SharedPreferences p=c.getSharedPreferences("quiet",MODE_PRIVATE);return p.getBoolean("health_link_enabled",false)||p.getBoolean("remote_link_enabled",false);}
    /**
     * startForegroundService may throw when a foreground start is not allowed at that moment. The
     * exception is only logged, so the caller gets no signal and must try again later.
     */
    public static void ensureStarted(Context c){if(enabled(c)){try{c.startForegroundService(new Intent(c,HealthLinkService.class));}catch(RuntimeException e){Log.w("QuietTLS","Receiver start deferred: "+e.getClass().getSimpleName());}}}
    /**
     * Closing the live socket makes accept throw. The listener then finds the socket closed,
     * leaves its inner loop, sleeps and binds again. If the service is still running, the start
     * call that follows only reaches onStartCommand.
     */
    public static void recover(Context c){if(!enabled(c))return;HealthLinkService s=active;if(s!=null)s.closeListener();ensureStarted(c);} private void closeListener(){ServerSocket s=server;if(s!=null)try{s.close();}catch(IOException ignored){}}
    /**
     * Interface order decides the result when several addresses qualify. It returns "" when there
     * is no site-local IPv4 address or when enumeration throws, and callers treat that as having
     * no network.
     */
    public static String address(){try{for(NetworkInterface ni:Collections.list(NetworkInterface.getNetworkInterfaces()))if(ni.isUp()&&!ni.isLoopback())for(InetAddress a:Collections.list(ni.getInetAddresses()))if(a instanceof Inet4Address&&a.isSiteLocalAddress())return a.getHostAddress();}catch(Exception ignored){}return "";}
    /**
     * The health token is 24 random bytes written as 48 lowercase hex characters. It is created on
     * the first call and read back on every later call.
     */
    public static String key(Context c){SharedPreferences p=c.getSharedPreferences("quiet",MODE_PRIVATE);String k=p.getString("health_link_key","");if(k.isEmpty()){byte[]b=new byte[24];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));k=s.toString();p.edit().putString("health_link_key",k).apply();}return k;}
    // Self-signed EC key pair in the Android keystore; its certificate hash is pinned by the paired phone.
    private static synchronized KeyStore keys()throws Exception{KeyStore s=KeyStore.getInstance("AndroidKeyStore");s.load(null);if(!s.containsAlias(ALIAS)){KeyPairGenerator g=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");Calendar end=Calendar.getInstance();end.add(Calendar.YEAR,10);g.initialize(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_SIGN|KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_NONE,KeyProperties.DIGEST_SHA256,KeyProperties.DIGEST_SHA384).setCertificateSubject(new X500Principal("CN=Quiet TV local pairing")).setCertificateSerialNumber(BigInteger.valueOf(3)).setCertificateNotAfter(end.getTime()).build());g.generateKeyPair();}return s;}
    /**
     * Hashes the DER encoding of the certificate into 64 lowercase hex characters. On first use,
     * keys() generates the key pair.
     */
    public static String fingerprint()throws Exception{Certificate c=keys().getCertificate(ALIAS);MessageDigest d=MessageDigest.getInstance("SHA-256");byte[]h=d.digest(c.getEncoded());StringBuilder o=new StringBuilder();for(byte x:h)o.append(String.format(Locale.ROOT,"%02x",x&255));return o.toString();}
    /**
     * The JSON payload is percent-encoded with Uri.encode. Any exception, such as a keystore
     * failure, yields "". When offline, the URL is still built but with an empty host.
     */
    public static String pairUrl(Context c){try{JSONObject payload=new JSONObject().put("version",1).put("name","Quiet TV").put("host",address()).put("port",PORT).put("certificateSHA256",fingerprint()).put("healthToken",key(c));return "quiettv://pair?data="+Uri.encode(payload.toString());}catch(Exception e){return "";}}
    /**
     * Sets only the health flag. Unlike ensureStarted, it lets an exception from the start call
     * reach the caller.
     */
    public static void enable(Context c){c.getSharedPreferences("quiet",MODE_PRIVATE).edit().putBoolean("health_link_enabled",true).apply();c.startForegroundService(new Intent(c,HealthLinkService.class));}
    /**
     * The remote token is two random UUID strings joined together: 36 + 36 = 72 characters,
     * hyphens included. It is created once and then reused.
     */
    public static String remoteKey(Context c){SharedPreferences p=c.getSharedPreferences("quiet",MODE_PRIVATE);String k=p.getString("remote_link_key","");if(k.isEmpty()){k=UUID.randomUUID()+""+UUID.randomUUID();p.edit().putString("remote_link_key",k).apply();}return k;}
    /**
     * Uses the same payload as pairUrl, with remoteToken in place of healthToken, so the phone
     * receives only the token for the endpoint it may call.
     */
    public static String remotePair(Context c){try{JSONObject payload=new JSONObject().put("version",1).put("name","Quiet TV").put("host",address()).put("port",PORT).put("certificateSHA256",fingerprint()).put("remoteToken",remoteKey(c));return "quiettv://pair?data="+Uri.encode(payload.toString());}catch(Exception e){return "";}}
    /**
     * startForeground is called in onCreate to meet the deadline that startForegroundService sets.
     * running is set before the thread starts so the loop's first check passes.
     */
    @Override public void onCreate(){super.onCreate();active=this;NotificationManager m=getSystemService(NotificationManager.class);m.createNotificationChannel(new NotificationChannel("health_link","iPhone connection",NotificationManager.IMPORTANCE_LOW));Notification.Builder n=new Notification.Builder(this,"health_link").setSmallIcon(android.R.drawable.ic_menu_myplaces).setContentTitle("Quiet TV · iPhone connection").setContentText("Paired remote and optional Health on home Wi-Fi");startForeground(12,n.build());running=true;listener=new Thread(this::listen,"QuietHealthLink");listener.start();}
    /**
     * START_STICKY asks the system to recreate the service if it is killed. onDestroy clears
     * running first, then closes the socket and interrupts the thread, which ends both a blocked
     * accept and the backoff sleep.
     */
    @Override public void onTimeout(int id,int type){stopSelf();}@Override public IBinder onBind(Intent i){return null;}@Override public int onStartCommand(Intent i,int f,int id){if(!enabled(this)){stopSelf();return START_NOT_STICKY;}return START_STICKY;}@Override public void onDestroy(){running=false;if(active==this)active=null;closeListener();if(listener!=null)listener.interrupt();super.onDestroy();}
    // Binds to the current local address and rebinds when it changes, backing off up to 30 s between attempts.
    private void listen(){int delay=1_000;while(running&&enabled(this)){ServerSocket current=null;try{String address=address();if(address.isEmpty())throw new IOException("Local network unavailable");current=tlsServer(address);server=current;if(!running){current.close();break;}current.setSoTimeout(15_000);delay=1_000;getSharedPreferences("quiet",MODE_PRIVATE).edit().remove("health_link_error").apply();while(running&&enabled(this)&&address.equals(address())){try(Socket s=current.accept()){s.setSoTimeout(5_000);if(s.getInetAddress().isSiteLocalAddress()||s.getInetAddress().isLoopbackAddress())serve(s);}catch(SocketTimeoutException ignored){}catch(Exception e){if(current.isClosed())break;Log.w("QuietTLS","Connection: "+e.getClass().getSimpleName());}}}catch(Exception e){if(running){getSharedPreferences("quiet",MODE_PRIVATE).edit().putString("health_link_error","Waiting for home Wi-Fi; reconnecting automatically.").apply();Log.w("QuietTLS","Listener retry: "+e.getClass().getSimpleName());}}finally{if(current!=null)try{current.close();}catch(IOException ignored){}if(server==current)server=null;}
            // Trace of the delay: failures sleep 1, 2, 4, 8 and 16 s, then 30 s on every later
            // attempt. A successful bind resets the delay to 1 s, so after an address change the
            // thread sleeps 1 s before binding again. An interrupt during the sleep ends the
            // thread.
            if(!running||!enabled(this))break;try{Thread.sleep(delay);}catch(InterruptedException e){break;}delay=Math.min(30_000,delay*2);}}
    /**
     * The key manager offers ALIAS only when the key type is "EC", so only ECDSA-signed handshakes
     * can succeed. It always returns the single self-signed certificate. The socket binds only to
     * the given address, with a backlog of 4, and accepts only TLSv1.2. No client certificate is
     * requested.
     */
    private ServerSocket tlsServer(String address)throws Exception{KeyStore s=keys();PrivateKey k=(PrivateKey)s.getKey(ALIAS,null);X509Certificate c=(X509Certificate)s.getCertificate(ALIAS);X509ExtendedKeyManager km=new X509ExtendedKeyManager(){public String chooseClientAlias(String[]a,Principal[]i,Socket p){return null;}public String chooseServerAlias(String t,Principal[]i,Socket p){return t.equals("EC")?ALIAS:null;}public X509Certificate[]getCertificateChain(String a){return new X509Certificate[]{c};}public String[]getClientAliases(String t,Principal[]i){return null;}public PrivateKey getPrivateKey(String a){return k;}public String[]getServerAliases(String t,Principal[]i){return t.equals("EC")?new String[]{ALIAS}:null;}};SSLContext t=SSLContext.getInstance("TLS");t.init(new KeyManager[]{km},null,new SecureRandom());SSLServerSocket socket=(SSLServerSocket)t.getServerSocketFactory().createServerSocket(PORT,4,InetAddress.getByName(address));socket.setEnabledProtocols(new String[]{"TLSv1.2"});return socket;}
    /**
     * line reads up to LF or end of stream and drops every CR. It throws once more than 8192 bytes
     * are buffered. At end of stream it returns what it has read, so an empty string also ends
     * header parsing. In reply, Content-Length counts UTF-8 bytes, so "é" counts as 2. Every
     * status other than 200 is labeled "Rejected".
     */
    private String line(InputStream in)throws IOException{ByteArrayOutputStream b=new ByteArrayOutputStream();int x;while((x=in.read())!=-1&&x!='\n'){if(x!='\r')b.write(x);if(b.size()>8192)throw new IOException();}return b.toString("UTF-8");}private void reply(Socket s,int status,String type,String body)throws IOException{byte[]v=body.getBytes(StandardCharsets.UTF_8);String head="HTTP/1.1 "+status+" "+(status==200?"OK":"Rejected")+"\r\nContent-Type: "+type+"; charset=utf-8\r\nContent-Length: "+v.length+"\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";s.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));s.getOutputStream().write(v);s.getOutputStream().flush();}
    /**
     * A malformed request line, more than 16384 header characters or a short body closes the
     * socket without a reply. Each token check also requires its enable flag, so turning a link
     * off revokes its token without changing it. POST bodies must declare a Content-Length from 1
     * to 2097152: a missing or non-numeric value gets 411, and a value outside that range gets
     * 413. Remote commands are validated on this thread, queued to the main looper and
     * acknowledged before they run. Health data goes to a temp file that is synced and then
     * renamed over the target. For GET /status, remote authorization takes priority and returns
     * the command state.
     */
    private void serve(Socket socket)throws Exception{InputStream in=socket.getInputStream();String[]r=line(in).split(" ");if(r.length!=3)return;Map<String,String>h=new HashMap<>();int total=0;String l;while(!(l=line(in)).isEmpty()){total+=l.length();if(total>16_384)return;int i=l.indexOf(':');if(i>0)h.put(l.substring(0,i).toLowerCase(Locale.ROOT),l.substring(i+1).trim());}String expected=key(this);String auth=h.get("authorization");boolean authorized=getSharedPreferences("quiet",MODE_PRIVATE).getBoolean("health_link_enabled",false)&&auth!=null&&MessageDigest.isEqual(auth.getBytes(StandardCharsets.UTF_8),("Bearer "+expected).getBytes(StandardCharsets.UTF_8));boolean remoteAuthorized=getSharedPreferences("quiet",MODE_PRIVATE).getBoolean("remote_link_enabled",false)&&auth!=null&&MessageDigest.isEqual(auth.getBytes(StandardCharsets.UTF_8),("Bearer "+remoteKey(this)).getBytes(StandardCharsets.UTF_8));if(!r[0].equals("GET")||!r[1].equals("/status")||(!authorized&&!remoteAuthorized)){if(r[0].equals("POST")&&(r[1].equals("/remote")||r[1].equals("/health"))&&(r[1].equals("/remote")?remoteAuthorized:authorized)){int n;try{n=Integer.parseInt(h.get("content-length"));}catch(Exception e){reply(socket,411,"text/plain","Content-Length required");return;}if(n<=0||n>2_097_152){reply(socket,413,"text/plain","Export must be under 2 MB; use daily summaries");return;}byte[]b=new byte[n];int off=0;while(off<n){int read=in.read(b,off,n-off);if(read<=0)break;off+=read;}if(off!=n)return;if(r[1].equals("/remote")){try{JSONObject command=new JSONObject(new String(b,StandardCharsets.UTF_8));if(!LocalCommands.validRequest(this,command)){reply(socket,422,"text/plain","Unknown command");return;}new Handler(Looper.getMainLooper()).post(()->LocalCommands.run(this,command));reply(socket,200,"application/json","{\"status\":\"queued\"}");}catch(Exception e){reply(socket,422,"text/plain","Invalid command");}return;}try{JSONObject root=normalize(new JSONObject(new String(b,StandardCharsets.UTF_8)));File finalFile=new File(getFilesDir(),"health_auto.json");File temp=new File(getFilesDir(),"health_auto.tmp");try(FileOutputStream o=new FileOutputStream(temp)){o.write(root.toString().getBytes(StandardCharsets.UTF_8));o.getFD().sync();}if(!temp.renameTo(finalFile))throw new IOException();getSharedPreferences("quiet",MODE_PRIVATE).edit().remove("health_link_error").apply();sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));reply(socket,200,"application/json","{\"status\":\"received\"}");return;}catch(Exception e){reply(socket,422,"text/plain","No valid dated Health metrics in export");return;}}reply(socket,403,"text/plain","Not authorized");return;}if(r[0].equals("GET")&&r[1].equals("/status")&&(authorized||remoteAuthorized))reply(socket,200,"application/json",remoteAuthorized?LocalCommands.state(this).toString():"{\"status\":\"ready\",\"transport\":\"TLS-pinned\"}");}
    /**
     * Metrics are read from "data".metrics when "data" is an object, and from the top-level
     * metrics otherwise. Each point's date is the first 10 characters of "date", or of "startDate"
     * when "date" is absent. If today is the 10th in SunTimes.ZONE, points dated the 3rd through
     * the 10th are kept. A field is kept when its key has at most 80 characters and its value is
     * either a finite number or a string of at most 200 characters. A row needs at least one field
     * besides date. latest is the greatest raw date string. Empty output throws.
     */
    private static LocalDate date(String s){try{return LocalDate.parse(s.substring(0,10));}catch(Exception e){return null;}}public static JSONObject normalize(JSONObject source)throws Exception{JSONObject data=source.optJSONObject("data");JSONArray metrics=data==null?source.optJSONArray("metrics"):data.optJSONArray("metrics");if(metrics==null||metrics.length()>300)throw new IOException();JSONArray out=new JSONArray();LocalDate today=LocalDate.now(SunTimes.ZONE);String latest="";for(int i=0;i<metrics.length();i++){JSONObject m=metrics.getJSONObject(i);String name=m.optString("name");String units=m.optString("units");JSONArray points=m.optJSONArray("data");if(name.length()>100||name.isEmpty()||units.length()>40||points==null||points.length()>5000)continue;JSONArray safe=new JSONArray();for(int j=0;j<points.length();j++){JSONObject p=points.optJSONObject(j);if(p==null)continue;String day=p.optString("date",p.optString("startDate"));LocalDate d=date(day);if(d==null||d.isBefore(today.minusDays(7))||d.isAfter(today))continue;JSONObject row=new JSONObject().put("date",day);Iterator<String> keys=p.keys();while(keys.hasNext()){String key=keys.next();Object value=p.get(key);if(key.length()>80||(!(value instanceof Number)||!Double.isFinite(((Number)value).doubleValue()))&&(!(value instanceof String)||((String)value).length()>200))continue;row.put(key,value);}if(row.length()>1){safe.put(row);if(day.compareTo(latest)>0)latest=day;}}if(safe.length()>0)out.put(new JSONObject().put("name",name).put("units",units).put("data",safe));}if(out.length()==0)throw new IOException();return new JSONObject().put("source","Apple Health").put("received_at",Instant.now().toString()).put("latest_sample",latest).put("metrics",out);} }
