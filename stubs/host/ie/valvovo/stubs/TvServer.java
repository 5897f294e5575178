/*
 * Stand-in for the TV service the app talks to (the real one can't be had). Listens on
 * 127.0.0.1:443 (TLS, certificate in stubs/tls naming every host the app calls) and 127.0.0.1:80,
 * answers by path whatever the host, and computes every reply from the files in stubs/data:
 * channels.txt, schedule.txt (a weekly schedule turned into dated programmes), genres.txt and
 * accounts.txt. Sign-in is a plain check over the accounts file; stream playlists check the token
 * and the account's package; every segment is the one placeholder clip segment.ts.
 */
package ie.valvovo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class TvServer implements HttpHandler {
    static final String DIR = "stubs/";
    static final int SEG_SECONDS = 2, SAMPLE_SECONDS = 30, LIVE_SEGMENTS = 5;
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("ddMMyyyyHHmm", Locale.ENGLISH);
    static final Pattern STREAM = Pattern.compile(
            "/rayon/variant(AND|ANDall|PBA)/([^/]+)/([^/]+)/(?:(\\d{12})/)?(var\\.m3u8|seg(\\d+)\\.ts)");
    static final Pattern SAMPLE = Pattern.compile("/rayon/FreeSampleAndVar(?:All)?/(var\\.m3u8|seg(\\d+)\\.ts)");
    private static boolean started;

    final List<String[]> chans = read("data/channels.txt");   // code, name, icon
    final List<String[]> sched = read("data/schedule.txt");   // code, days, start, end, title, desc, sub-genre
    final List<String[]> genres = read("data/genres.txt");    // main id, main, sub id, sub
    final List<String[]> accounts = read("data/accounts.txt"); // email, pwd, token, status, name, since, bank, codes
    final byte[] segment = Files.readAllBytes(Paths.get(DIR + "data/segment.ts"));
    final byte[] image = Files.readAllBytes(Paths.get(DIR + "data/image.png"));

    /** One programme on one date. */
    class Prog {
        String[] chan, line;
        LocalDateTime start, end;
    }

    TvServer() throws IOException {
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts the server once; ports held by another run's server are left to it. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        TvServer handler = new TvServer();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "tls/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric later puts Conscrypt first among the JVM's providers; the JDK's TLS classes
        // can't initialise over Conscrypt's EC parameters, so they are initialised here, first.
        SSLEngine engine = ssl.createSSLEngine();
        engine.setUseClientMode(false);
        engine.beginHandshake();
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https, handler);
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), handler);
            System.out.println("TvServer: stand-in TV service on 127.0.0.1:443 and :80");
        } catch (BindException e) {
            System.out.println("TvServer: ports 443/80 already held (another run's server?), going on with it");
        }
    }

    static void serve(HttpServer server, TvServer handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TvServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + name), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) rows.add(line.split("\\^"));
        }
        return rows;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> q = query(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : ex.getRequestURI().getRawQuery());
            if (!post && path.toLowerCase(Locale.ROOT).endsWith("/andlogintry14.aspx")) q.clear(); // sign-in: form body only
            Matcher m;
            if ((m = STREAM.matcher(path)).matches()) {
                stream(ex, m);
            } else if ((m = SAMPLE.matcher(path)).matches()) {
                if (m.group(2) != null) send(ex, 200, "video/mp2t", segment);
                else send(ex, 200, "application/vnd.apple.mpegurl", vod(SAMPLE_SECONDS));
            } else if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", image);
            } else if (path.startsWith("/rayon/")) {
                String reply = rayon(path.substring(7).toLowerCase(Locale.ROOT), q);
                if (reply == null) send(ex, 404, "text/plain", "Not found");
                else send(ex, 200, reply.startsWith("[") ? "application/json" : "text/plain; charset=utf-8", reply);
            } else {
                String page = page(path.toLowerCase(Locale.ROOT), q);
                if (page == null) send(ex, 404, "text/html", html("Not found", "<p>No page at " + esc(path) + "</p>"));
                else if (page.startsWith("403")) send(ex, 403, "text/html", html("Not signed in", "<p>Unknown token.</p>"));
                else send(ex, 200, "text/html; charset=utf-8", page);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Error: " + e);
        }
    }

    /** The one-line text and JSON replies under /rayon/; null for an unknown path or argument. */
    String rayon(String name, Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        switch (name) {
            case "andlogintry14.aspx": {
                String[] a = account(0, q.get("email"));
                if (a == null || !a[1].equals(q.get("pwd"))) return "BAD~";
                if (!a[3].equals("OK")) return a[3] + "~";
                return "OK~" + a[2] + "~" + String.join(",", codes(a));
            }
            case "gtvgetchancodes.aspx":
                for (String[] c : chans) add(sb, c[1], c[0]);
                return sb.toString();
            case "gtvgetchanlistv02.aspx":
            case "gtvgetfaveslist.aspx": {
                List<String[]> list = chans;
                if (q.containsKey("list")) {
                    list = new ArrayList<>();
                    for (String code : q.get("list").split(",")) if (chan(code) != null) list.add(chan(code));
                }
                for (String[] c : list) {
                    Prog p = onNow(c);
                    add(sb, c[0], c[1], c[2], p == null ? "Off air" : p.line[4]);
                }
                return sb.toString();
            }
            case "gtvgeticonlist.aspx":
                for (String[] c : chans(q.get("chans"))) sb.append(sb.length() > 0 ? "~" : "").append(c[2]);
                return sb.toString();
            case "gtvgetepgday.aspx": {
                int offset = Integer.parseInt(q.get("offset"));
                if (offset < -7 || offset > 5) return null;
                LocalDateTime from = LocalDate.now().plusDays(offset).atStartOfDay(), to = from.plusDays(1);
                for (String[] c : chans(q.get("chans"))) {
                    List<Prog> ps = progs(from, to, c);
                    if (ps.isEmpty()) add(sb, c[0], c[1], "00:00", "00:00", "Off air", "No programmes", "1440");
                    for (int i = 0; i < ps.size(); i++) {
                        Prog p = ps.get(i);
                        LocalDateTime next = i + 1 < ps.size() ? ps.get(i + 1).start : to;
                        long pad = Math.max(0, Duration.between(p.end, next).toMinutes());
                        add(sb, c[0], c[1], p.start.format(HM), p.end.format(HM), p.line[4], p.line[5], "" + pad);
                    }
                }
                return sb.toString();
            }
            case "gtvgetepgslotv02.aspx":
            case "gtvgetepgchanv02.aspx": {
                List<Prog> ps;
                if (q.containsKey("slot")) {
                    LocalDateTime slot = LocalDateTime.parse(q.get("slot"), SLOT);
                    ps = new ArrayList<>();
                    for (String[] c : chans(q.get("chans"))) ps.addAll(progs(slot, slot.plusHours(1), c));
                } else {
                    String[] c = chan(q.get("chan"));
                    if (c == null) return null;
                    ps = progs(LocalDateTime.now(), LocalDateTime.now().plusDays(1), c);
                }
                for (Prog p : ps) {
                    add(sb, p.chan[0], p.chan[1], p.start.format(HM) + "-" + p.end.format(HM), p.line[4], p.line[5],
                            p.start.format(SLOT));
                }
                return sb.toString();
            }
            case "gtvdoepglookupv02.aspx": {
                String term = q.get("q").toLowerCase(Locale.ROOT);
                for (Prog p : window(null)) {
                    if (!p.line[4].toLowerCase(Locale.ROOT).contains(term)) continue;
                    add(sb, p.chan[0], p.chan[1], dayName(p.start), p.start.format(DAY), p.start.format(HM),
                            p.end.format(HM), p.line[4], p.line[5]);
                }
                return sb.toString();
            }
            case "gtvgetonechan.aspx": {
                String[] c = chan(q.get("chan"));
                if (c == null) return null;
                Prog p = onNow(c);
                if (p == null) return c[2] + "~" + c[1] + "~Off air";
                return c[2] + "~" + p.line[4] + "~" + p.start.format(HM) + "-" + p.end.format(HM) + " " + p.line[5];
            }
            case "epgmaincats.aspx": {
                Set<String> seen = new LinkedHashSet<>();
                for (String[] g : genres) {
                    if (seen.add(g[0])) json(sb, "MainCat", g[1], "MainCatID", Integer.valueOf(g[0]));
                }
                return "[" + sb + "]";
            }
            case "epgsubcats.aspx":
                for (String[] g : genres) {
                    if (g[0].equals(q.get("maincatid"))) json(sb, "SubCat", g[3], "SubCatID", Integer.valueOf(g[2]));
                }
                return "[" + sb + "]";
            case "epgprogsforcat.aspx":
                for (Prog p : window(q.get("subcatid"))) {
                    json(sb, "Chan", p.chan[1], "Code", p.chan[0], "Title", p.line[4], "Desc", p.line[5],
                            "StartDay", dayName(p.start), "StartDate", p.start.format(DAY),
                            "StartTime", p.start.format(HM));
                }
                return "[" + sb + "]";
            default:
                return null;
        }
    }

    /** Live (sliding window, no end) and catch-up (from the minute to the programme's end) playlists. */
    void stream(HttpExchange ex, Matcher m) throws IOException {
        String[] a = account(2, m.group(3));
        if (a == null || !a[3].equals("OK") || !codes(a).contains(m.group(2)) || chan(m.group(2)) == null) {
            send(ex, 403, "text/plain", "Forbidden");
            return;
        }
        if (m.group(6) != null) {
            send(ex, 200, "video/mp2t", segment);
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        String list;
        if (m.group(4) == null) {
            long seq = System.currentTimeMillis() / 1000 / SEG_SECONDS;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + seq + "\n");
            for (long i = seq; i < seq + LIVE_SEGMENTS; i++) {
                sb.append("#EXT-X-DISCONTINUITY\n#EXTINF:" + SEG_SECONDS + ".0,\nseg" + i + ".ts\n");
            }
            list = sb.toString();
        } else {
            LocalDateTime from;
            try {
                from = LocalDateTime.parse(m.group(4), STAMP);
            } catch (Exception e) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            if (!from.isBefore(now) || from.isBefore(LocalDate.now().minusDays(7).atStartOfDay())) {
                send(ex, 404, "text/plain", "No recording");
                return;
            }
            List<Prog> ps = progs(from, from.plusMinutes(1), chan(m.group(2)));
            LocalDateTime to = ps.isEmpty() ? from.plusMinutes(30) : ps.get(0).end;
            if (to.isAfter(now)) to = now;
            list = vod((int) Duration.between(from, to).getSeconds());
        }
        send(ex, 200, "application/vnd.apple.mpegurl", list);
    }

    static String vod(int seconds) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < Math.max(1, seconds / SEG_SECONDS); i++) {
            sb.append("#EXT-X-DISCONTINUITY\n#EXTINF:" + SEG_SECONDS + ".0,\nseg" + i + ".ts\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The HTML pages: help, lost password, account pages for ?token=, sign-up and upgrade. */
    String page(String path, Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        switch (path) {
            case "/mock/andhelpmainv04.htm":
            case "/mock/andhelpunregv04.htm":
                sb.append("<p>").append(chans.size()).append(" channels; the guide runs from 7 days back to 5 days ahead. Genres:</p><ul>");
                for (String[] g : genres) sb.append("<li>").append(esc(g[1] + " / " + g[3])).append("</li>");
                return html("Help", sb.append("</ul>").toString());
            case "/mock/andlostpassword.aspx": {
                String email = q.get("email");
                if (email == null) {
                    return html("Lost password", "<form><input name='email'><input type='submit' value='Send'></form>");
                }
                String[] a = account(0, email);
                return html("Lost password", "<p>" + (a == null ? "No account for " + esc(email)
                        : "A reset link was sent to " + esc(a[0])) + ".</p>");
            }
            case "/mock/andacctstatus.aspx":
            case "/mock/andaccthistory.aspx":
            case "/mock/andchangebank.aspx": {
                String[] a = account(2, q.get("token"));
                if (a == null) return "403";
                List<String> codes = codes(a);
                if (path.endsWith("status.aspx")) {
                    sb.append("<p>").append(esc(a[4])).append(", ").append(esc(a[0])).append("<br>Status: ")
                            .append(esc(a[3])).append("<br>Package: ").append(codes.size()).append(" channels</p><ul>");
                    for (String code : codes) sb.append("<li>").append(esc(chan(code)[1])).append("</li>");
                    return html("Account status", sb.append("</ul>").toString());
                } else if (path.endsWith("history.aspx")) {
                    sb.append("<table>");
                    for (LocalDate d = LocalDate.parse(a[5]); d.isBefore(LocalDate.now()); d = d.plusMonths(1)) {
                        sb.append("<tr><td>").append(d.format(DAY)).append("</td><td>Renewed, ")
                                .append(codes.size()).append(" channels</td></tr>");
                    }
                    return html("Account history", sb.append("</table>").toString());
                }
                String iban = a[6].replace(" ", ""), bank = iban.substring(0, 4) + " **** " + iban.substring(iban.length() - 4);
                return html("Bank details", "<p>" + esc(a[4]) + ": " + esc(bank)
                        + "</p><form><input name='iban'><input type='submit' value='Change'></form>");
            }
            case "/signup-start.aspx":
            case "/upgrade.aspx":
                sb.append("<p>").append(path.startsWith("/up") ? "Upgrade to all " : "Sign up: ").append(chans.size())
                        .append(" channels</p><ul>");
                for (String[] c : chans) sb.append("<li>").append(esc(c[1])).append("</li>");
                return html(path.startsWith("/up") ? "Upgrade" : "Sign up", sb.append("</ul>").toString());
            default:
                return null;
        }
    }

    /** Programmes of one channel overlapping [from, to), in time order. */
    List<Prog> progs(LocalDateTime from, LocalDateTime to, String[] chan) {
        List<Prog> ps = new ArrayList<>();
        for (LocalDate d = from.toLocalDate().minusDays(1); !d.isAfter(to.toLocalDate()); d = d.plusDays(1)) {
            for (String[] s : sched) {
                if (!s[0].equals(chan[0]) || !onDay(s[1], d.getDayOfWeek())) continue;
                Prog p = new Prog();
                p.chan = chan;
                p.line = s;
                p.start = d.atTime(LocalTime.parse(s[2]));
                p.end = d.atTime(LocalTime.parse(s[3]));
                if (!p.end.isAfter(p.start)) p.end = p.end.plusDays(1);
                if (p.start.isBefore(to) && p.end.isAfter(from)) ps.add(p);
            }
        }
        ps.sort(Comparator.comparing((Prog p) -> p.start));
        return ps;
    }

    /** Programmes starting within the guide's days (-7..+5), optionally of one sub-genre, in time order. */
    List<Prog> window(String subCat) {
        LocalDateTime from = LocalDate.now().minusDays(7).atStartOfDay(), to = from.plusDays(13);
        List<Prog> ps = new ArrayList<>();
        for (String[] c : chans) {
            for (Prog p : progs(from, to, c)) {
                if (!p.start.isBefore(from) && (subCat == null || p.line[6].equals(subCat))) ps.add(p);
            }
        }
        ps.sort(Comparator.comparing((Prog p) -> p.start));
        return ps;
    }

    Prog onNow(String[] chan) {
        List<Prog> ps = progs(LocalDateTime.now(), LocalDateTime.now().plusSeconds(1), chan);
        return ps.isEmpty() ? null : ps.get(0);
    }

    static boolean onDay(String days, DayOfWeek day) {
        if (days.equals("*")) return true;
        for (String part : days.split(",")) {
            String[] r = part.split("-");
            int a = dayIndex(r[0]), b = dayIndex(r[r.length - 1]), d = day.getValue();
            if (a <= b ? d >= a && d <= b : d >= a || d <= b) return true;
        }
        return false;
    }

    static int dayIndex(String name) {
        return "MonTueWedThuFriSatSun".indexOf(name.trim()) / 3 + 1;
    }

    static String dayName(LocalDateTime t) {
        return t.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    String[] chan(String code) {
        for (String[] c : chans) if (c[0].equals(code)) return c;
        return null;
    }

    /** All channels, or those named in a chans= list, in guide order. */
    List<String[]> chans(String only) {
        if (only == null) return chans;
        List<String> codes = Arrays.asList(only.split(","));
        List<String[]> list = new ArrayList<>();
        for (String[] c : chans) if (codes.contains(c[0])) list.add(c);
        return list;
    }

    /** The account by email (field 0, any case) or by token (field 2). */
    String[] account(int field, String value) {
        for (String[] a : accounts) {
            if (value != null && (field == 0 ? a[0].equalsIgnoreCase(value) : a[field].equals(value))) return a;
        }
        return null;
    }

    List<String> codes(String[] a) {
        if (!a[7].equals("*")) return Arrays.asList(a[7].split(","));
        List<String> all = new ArrayList<>();
        for (String[] c : chans) all.add(c[0]);
        return all;
    }

    static void add(StringBuilder sb, String... fields) {
        if (sb.length() > 0) sb.append('~');
        sb.append(String.join("^", fields));
    }

    static void json(StringBuilder sb, Object... kv) {
        sb.append(sb.length() > 0 ? ",{" : "{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":");
            if (kv[i + 1] instanceof String) {
                sb.append('"').append(((String) kv[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                sb.append(kv[i + 1]);
            }
        }
        sb.append('}');
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'><title>" + title
                + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            q.put(kv.substring(0, i).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
