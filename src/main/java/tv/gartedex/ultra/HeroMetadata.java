/*
 * Fetches a backdrop image URL for a catalog entry on a small background pool and passes it to a
 * callback. `lookup` cleans the entry's name and takes the year from a trailing "(yyyy)" or else
 * from a four-digit year field. It then queries an artwork endpoint and keeps the answer only when
 * it starts with a fixed image-host prefix. Failures of any kind leave the result empty, and a
 * rejected task calls back at once on the caller's thread.
 */
package tv.gartedex.ultra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class HeroMetadata {
    /**
     * Both core and maximum are two threads with eight queued slots, so a tenth concurrent lookup
     * is rejected and answered with an empty string.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    // Strips language and quality prefixes and a trailing "(yyyy)" from the title before asking for a backdrop.
    static void lookup(Model.Entry entry, Consumer<String> done) { try { worker.execute(() -> { String url=""; HttpURLConnection c=null; try { String name=entry.name==null?"":entry.name.replaceFirst("(?i)^\\s*(?:EN|ENG|UK|GB)\\s*[-|:]\\s*","").trim(); Matcher m=Pattern.compile("\\s*\\((\\d{4})\\)\\s*$").matcher(name); String year=entry.year==null?"":entry.year.trim(); if(!year.matches("[0-9]{4}"))year=""; if(m.find()){year=m.group(1);name=name.substring(0,m.start());} name=name.replaceFirst("(?i)^\\s*(?:4K|FHD|UHD|HD)(?:-A\\+)?\\s*[-|:]?\\s*","").trim();
// By this point "EN - HD: Heat (1995)" has become name "Heat" with year "1995". Only type "series"
// asks for "tv", and any other type, null included, asks for "movie". Redirects are not followed,
// so a 3xx gives an empty result. The body is capped at 8192 bytes, and exceeding the cap throws
// into the silent catch.
String request="https://media.example/artwork/backdrop?type="+("series".equals(entry.type)?"tv":"movie")+"&title="+URLEncoder.encode(name,"UTF-8")+"&year="+year; c=(HttpURLConnection)new URL(request).openConnection(); c.setConnectTimeout(3500); c.setReadTimeout(5000); c.setInstanceFollowRedirects(false); if(c.getResponseCode()==HttpURLConnection.HTTP_OK) try(InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) { byte[] buffer=new byte[1024]; int read; while((read=in.read(buffer))!=-1){ if(out.size()+read>8192)throw new IOException("Artwork response too large"); out.write(buffer,0,read);} JSONObject object=new JSONObject(out.toString("UTF-8")); String backdrop=object.optString("backdrop",""); if(backdrop.startsWith("https://image.tmdb.org/t/p/")) url=backdrop; else url=""; } else url=""; }
catch(Exception ignored){ } finally { if(c!=null)c.disconnect(); } done.accept(url); }); } catch(RejectedExecutionException error){ done.accept(""); } }
}
