/*
 * Lets a phone type text into a TV-side EditText through a QR-coded local web page. show stops any
 * earlier session, binds a ServerSocket, displays the QR dialog and starts a worker thread that
 * runs serve. serve accepts connections one at a time and passes each to handle, which answers GET
 * with a form and accepts one POST body, whose decoded text it puts into the target on the UI
 * thread. The static active field, guarded by LOCK, holds the session that owns the port. Each
 * session ends on the first accepted text, on Cancel or dismissal, or after three minutes.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

public final class PhoneKeyboard {
    /**
     * Fixed port, used both in the QR URL and in the bind, so only one session can listen at a
     * time.
     */
    private static final int PORT = 37945;
    /**
     * 180,000 ms is three minutes, which matches the expiry shown in the dialog text.
     */
    private static final long WINDOW_MS = 180_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    /**
     * Written only while LOCK is held; it is cleared by the dialog's dismiss listener, and only
     * when it still points at the same session.
     */
    private static Session active;

    private static final class Session {
        final Activity activity; final EditText target; final String secret;
        /**
         * The clock starts when the session object is built, before the socket is bound.
         */
        final long expires = System.currentTimeMillis() + WINDOW_MS;
        /**
         * volatile because stop and handle write it from either thread while the worker loop reads
         * it.
         */
        volatile boolean valid = true; ServerSocket socket; AlertDialog dialog;
        Session(Activity activity, EditText target) {
            this.activity = activity; this.target = target;
            // 20 random bytes as a hex path segment that pairs the phone with this session
            byte[] b = new byte[20]; RANDOM.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // Masking with 255 turns a signed byte such as -1 into 255, so it prints as "ff" and
            // not as a sign-extended int; 20 bytes give 40 hex characters.
            for (byte value : b) sb.append(String.format(Locale.ROOT, "%02x", value & 255));
            secret = sb.toString();
        }
        /**
         * Closing the socket makes a blocked accept throw, so the worker notices the stop without
         * waiting for its one-second timeout.
         */
        void stop() { valid = false; try { if (socket != null) socket.close(); } catch (IOException ignored) {} }
    }

    private PhoneKeyboard() {}

    /**
     * Returns the first private IPv4 address on an up, non-loopback, non-virtual interface named
     * wlan* or eth*, otherwise the first such address on any other interface, and throws if there
     * is none.
     */
    private static String lanAddress() throws Exception {
        Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
        if (nics == null) throw new IOException("No network connected");
        String fallback = null;
        for (NetworkInterface nic : Collections.list(nics)) {
            if (!nic.isUp() || nic.isLoopback() || nic.isVirtual()) continue;
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
                // Wi-Fi and Ethernet interfaces win; any other private IPv4 address is only a fallback
                if (nic.getName().startsWith("wlan") || nic.getName().startsWith("eth")) return address.getHostAddress();
                if (fallback == null) fallback = address.getHostAddress();
            }
        }
        if (fallback != null) return fallback;
        throw new IOException("Connect your TV box and phone to the same Wi-Fi network.");
    }

    /**
     * Builds a focusable, clickable label that opens the pairing dialog for the given field.
     */
    public static TextView button(Activity activity, EditText target, String name) {
        TextView text = new TextView(activity);
        text.setText("▦  Scan to type");
        text.setTextSize(13);
        text.setTextColor(0xFFF2F3F8);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setGravity(android.view.Gravity.CENTER);
        text.setPadding(12, 8, 12, 8);
        text.setFocusable(true); text.setClickable(true);
        text.setContentDescription("Scan a QR code to type " + name + " on your phone");
        text.setOnClickListener(v -> show(activity, target, name));
        return text;
    }

    public static void show(Activity activity, EditText target, String name) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Session session = new Session(activity, target);
        final String url;
        synchronized (LOCK) {
            // Only one pairing session may listen on the port at a time
            if (active != null) { active.stop(); if (active.dialog != null) active.dialog.dismiss(); }
            try {
                // The URL is built before binding, so a missing LAN address also falls through to
                // the error dialog; the earlier session has already been stopped at that point.
                url = "http://" + lanAddress() + ":" + PORT + "/" + session.secret;
                session.socket = new ServerSocket(); session.socket.setReuseAddress(true);
                // A backlog of 4 and a one-second accept timeout let serve recheck valid and
                // expires about every second.
                session.socket.bind(new InetSocketAddress(PORT), 4); session.socket.setSoTimeout(1000);
                active = session;
            } catch (Exception e) {
                session.stop();
                new AlertDialog.Builder(activity).setTitle("Phone keyboard unavailable")
                    .setMessage("Connect both devices to the same Wi-Fi. " + e.getMessage()).setPositiveButton("OK", null).show();
                return;
            }
        }
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(32, 18, 32, 18); panel.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        // The code is encoded at 420×420 and displayed at 300×300; if encoding fails the session
        // is stopped and no dialog is shown.
        ImageView qr = new ImageView(activity); try { qr.setImageBitmap(qr(url, 420)); } catch (Exception e) { session.stop(); return; }
        panel.addView(qr, new LinearLayout.LayoutParams(300, 300));
        TextView help = new TextView(activity); help.setText("Scan with your phone camera. Both devices must use the same Wi-Fi."); help.setTextSize(14); help.setGravity(android.view.Gravity.CENTER); panel.addView(help);
        TextView address = new TextView(activity); address.setText(url); address.setTextSize(11); address.setGravity(android.view.Gravity.CENTER); address.setTextIsSelectable(true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = 14; panel.addView(address, p);
        TextView warning = new TextView(activity); warning.setText("One-time pairing · expires in 3 minutes. Local network connection is not encrypted; use trusted Wi-Fi."); warning.setTextSize(11); warning.setGravity(android.view.Gravity.CENTER);
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = 12; panel.addView(warning, p);
        session.dialog = new AlertDialog.Builder(activity).setTitle("GarteDex · Type " + name).setView(panel).setNegativeButton("Cancel", (d, w) -> session.stop()).create();
        // Every way of closing the dialog, including a dismiss called from handle or serve, stops
        // the session and releases the port.
        session.dialog.setOnDismissListener(d -> { session.stop(); synchronized (LOCK) { if (active == session) active = null; } });
        // The daemon flag keeps the worker from holding the process open.
        session.dialog.show(); Thread worker = new Thread(() -> serve(session), "gartedex-phone-keyboard"); worker.setDaemon(true); worker.start();
    }

    private static Bitmap qr(String value, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Each matrix cell becomes one opaque black or white pixel.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /**
     * Runs on the worker thread and handles connections one after another.
     */
    private static void serve(Session session) {
        // Accept connections until the session is used, cancelled or expired
        while (session.valid && System.currentTimeMillis() < session.expires) {
            // A timeout only loops back to the checks; any other IOException ends the loop only
            // while the session is still valid, because after stop the loop condition ends it
            // anyway.
            try { Socket socket = session.socket.accept(); socket.setSoTimeout(2500); try { handle(session, socket); } finally { socket.close(); } }
            catch (SocketTimeoutException ignored) {} catch (IOException e) { if (session.valid) break; }
        }
        // The isShowing check makes this dismiss a no-op when handle or Cancel has already closed
        // the dialog.
        session.stop(); session.activity.runOnUiThread(() -> { if (!session.activity.isFinishing() && session.dialog != null && session.dialog.isShowing()) session.dialog.dismiss(); });
    }

    private static void handle(Session session, Socket socket) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the Content-Length byte count can be read as a
        // char count below.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        // Expects a request line such as "POST /<secret> HTTP/1.1"; lines longer than 2048 chars
        // or with fewer than two words get no reply.
        String first = in.readLine(); if (first == null || first.length() > 2048) return; String[] words = first.split(" "); if (words.length < 2) return;
        // Both "/<secret>" and "/<secret>/" are accepted.
        String expected = "/" + session.secret; boolean pathAllowed = words[1].equals(expected) || words[1].equals(expected + "/");
        // Read at most 60 header lines, keeping only Content-Length
        int length = 0, lines = 0; String line;
        while ((line = in.readLine()) != null && !line.isEmpty() && lines++ < 60) if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
            // "content-length:" is 15 characters long; a value that does not parse leaves length
            // at 0, so a POST is then rejected with 400.
            try { length = Integer.parseInt(line.substring(15).trim()); } catch (NumberFormatException ignored) {} }
        // Headers are consumed before this check, so a wrong path or an expired session still gets
        // a full response.
        if (!pathAllowed || !session.valid || System.currentTimeMillis() > session.expires) { response(socket, 404, "text/plain; charset=utf-8", "Pairing expired or invalid."); return; }
        // GET only serves the form, which posts back to the same path, and leaves the session
        // valid.
        if ("GET".equals(words[0])) { response(socket, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><title>GarteDex Phone Keyboard</title><style>body{background:#101218;color:#fff;font:16px system-ui;margin:0;padding:32px 18px}main{max-width:440px;margin:auto}h1{font-size:25px}textarea{box-sizing:border-box;width:100%;min-height:140px;padding:16px;background:#252936;border:1px solid #545069;border-radius:10px;color:white;font:18px system-ui}button{background:#b58bdf;border:0;border-radius:10px;padding:15px 22px;margin-top:16px;width:100%;font-size:16px;font-weight:bold}small{color:#abb0ba}</style></head><body><main><h1>GarteDex</h1><p>Type or paste text to your TV</p><form method='post'><textarea name='text' maxlength='2048' required autofocus autocapitalize='off' spellcheck='false'></textarea><button type='submit'>Send to TV</button></form><p><small>One-time session. Only use on trusted Wi-Fi.</small></p></main></body></html>"); return; }
        if (!"POST".equals(words[0]) || length < 1 || length > 8192) { response(socket, 400, "text/plain; charset=utf-8", "Invalid request"); return; }
        // Reads until length chars have arrived or the stream ends, so count can be smaller than
        // length.
        char[] body = new char[length]; int count = 0; while (count < length) { int read = in.read(body, count, length - count); if (read < 0) break; count += read; }
        // Only a body whose first field is text is taken; everything after "text=" is decoded, so
        // for "text=a%20b" the result is "a b".
        String raw = new String(body, 0, count); if (!raw.startsWith("text=")) { response(socket, 400, "text/plain; charset=utf-8", "Invalid field"); return; }
        final String decoded; try { decoded = URLDecoder.decode(raw.substring(5), "UTF-8"); } catch (Exception e) { response(socket, 400, "text/plain; charset=utf-8", "Invalid text"); return; }
        if (decoded.length() > 2048) { response(socket, 413, "text/plain; charset=utf-8", "Text too long"); return; }
        // The pairing is one-time: invalidate before handing the text to the UI
        session.valid = false; response(socket, 200, "text/html; charset=utf-8", "<html><meta name='viewport' content='width=device-width,initial-scale=1'><body style='background:#111318;color:white;font:20px system-ui;padding:35px'><h2>Sent to GarteDex ✓</h2><p>Return to your TV to continue.</p></body></html>");
        // Runs only if the activity is still alive; putting the cursor at the end and dismissing
        // the dialog here fires the dismiss listener, which clears active.
        session.activity.runOnUiThread(() -> { if (!session.activity.isFinishing() && !session.activity.isDestroyed()) { session.target.setText(decoded); session.target.setSelection(decoded.length()); if (session.dialog != null) session.dialog.dismiss(); } });
    }

    private static void response(Socket socket, int code, String type, String content) throws IOException {
        // Any code other than 200 or 404, including 413, is labelled "Bad Request".
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8); String status = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
        OutputStream out = socket.getOutputStream();
        // Content-Length counts the UTF-8 bytes of the body, and Connection: close matches the
        // socket being closed after one exchange.
        out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes); out.flush();
    }
}
