/*
 * Small working replacement of the jukebox backend for local runs and tests (plain JDK 17).
 * Run: java stubs/server/stubserver/JukeboxServer.java <port> [dataFile]   (from the project root)
 * In tests: JukeboxServer s = JukeboxServer.start(0, "stubs/server/jukebox-data.txt"); ... s.stop();
 *
 * Routing: leading empty segments and the "NsmMobileWs" / "api" prefixes are skipped (so
 * ".../api//updatecredit/..." works); the segments after the route name are positional and
 * percent-decoded ("%20" -> space). Route names are case-sensitive. "box" ids have commas and a
 * leading "box" removed. W(x) = <x xmlns="http://schemas.microsoft.com/2003/10/Serialization/">v</x>.
 * D = <NewDataSet>rows</NewDataSet>, no whitespace between elements.
 *
 * REST (GET B + "NsmMobileWs/api/..."):
 *  GetVersion/android                          W(string) version number (default 1)
 *  GetJukeBoxLocationuser/{lat}/{lng}/{user}    D of <Table1><id/><Name/><Description>text#id</Description>
 *  GetJukeBoxLocation/{lat}/{lng}                 <Latitude/><Longitude/></Table1>, within 50 km, nearest first
 *  GetBoxStatus/{token}?bid=X                   active: D<Table><BoxID/><Status>Active</Status><SignalRVersion>n</SignalRVersion></Table>
 *                                               inactive/unknown: plain text "Inactive"/"Unknown" (not XML)
 *  GetFavStatus/{token}?bid=X                   feature on: D<Table><BoxID/><FavStatus>true</FavStatus></Table>;
 *                                               off/unknown: HTTP 404 plain text (not XML)
 *  GetArtists/{user}/{box}/{row}                D of <default><RowNumber/><artistid/><ArtistName/></default>, name order,
 *                                               RowNumber 1-based, window of 40 rows from max(1,row-20)
 *  GetArtistsInitials/{user}/{box}              D of <default><char>A</char><rowNumber>n</rowNumber></default> ('#' = non-letter)
 *  getartistscount/{user}/{box}                 D<default><count>n</count></default>
 *  SearchMusic/{user}/{box}/{text}/{mode}/{pg}  D of <default> track rows + <RowNumber/>; text matched in artist or
 *                                               track name; mode 4 = one row per artist, best matches first;
 *                                               mode 5 = artist name only, mode 6 = track name only
 *  getsuggestivewords/{text}/{box}/             D<Table><Word><ArtistName/><Name>artist</Name></Word>
 *                                               <Word><ArtistName>artist</ArtistName><Name>track</Name></Word>...</Table>
 *  GetArtistTracks/{user}/{box}/{artistId}      D of track rows (by track name)
 *  GetChartsTrackList|GetFeaturedTrackList|GetNetworkHitsTrackList|GetNewReleasesTrackList|GetTopHereTrackList
 *    /{user}?bid=X                              D of track rows. Track row = <default><TrackID/><TrackName/><ArtistName/>
 *                                               <ArtistID/><NoOfPlays/><FileTypeName>Audio|Video</FileTypeName>
 *                                               <LocalTrack>true|false</LocalTrack></default>
 *  isTrackValid/{trackId}?bid=X                 D with text true|false (track on that box)
 *  getrunningnoforplayid                        W(double) new unique running number
 *  PlayTrack|PlayNext/{playId}/{trackId}/{customerId}/{cost}/{box}/{user}
 *                                               plain text "Success~~Credits=n" | "InsufficientCredits~~Credits=n" |
 *                                               "alreadyset~~Credits=n" (PlayNext only) | "Error: ..."
 *  GetPlayIDDetails/{playId}/{customerId}       W(string) "Success~~Credits=n" (play known) | "Error~~Credits=n"
 *  GetPlayNextStatus/{user}/{box}               D with text true (play next possible) | false (one already set)
 *  GetNowplayingTrack/{user}/{box}/             D with text "Track - Artist" (head of queue); empty D when idle
 *  RequestSong/{artist}/{track}/{customerId}/{box}/{user}   D with text true | false
 *  updatecredit/{customerId}?p=n                W(boolean) true (balance set to n) | false
 * Other: GET /NsmMobileWs/images/{artistId}.jpg (generated solid-colour JPEG, 404 if unknown artist),
 *        GET /NsmMobileWs/faq.html (tiny HTML page).
 * SOAP 1.1 (POST /NsmMobileWs/service1.asmx), reply <soap:Envelope><soap:Body><MResponse xmlns="http://tempuri.org/">
 *   <MResult>text</MResult>...; unknown method -> soap:Fault, HTTP 500:
 *  fnCheckValidUser(UserName,pwd)               "e" wrong name/password | "n" email unverified | "customerId~~credits"
 *  fnRegisterUser(UserName,pwd,FName,LName,Email) "s" added (unverified) | "e" name exists | "f" empty name/password
 *  fnforgotpassword(username)                   "t" user exists | "n" unknown
 *  fnGetCredits(UserID)                         credits, e.g. "10" ("0" if unknown)
 *  fnGeneratePaymentID_New(UserID,DeviceID,DeviceType,DeviceDateTime,AmountRequsted,CreditUsed)
 *                                               new payment id, "" if unknown customer
 *  fnGetPayPalDetailsByPayIDForiOS(Paymentid,PayID,AppStatus)
 *    "<NewDataSet><Table><TransactionId/><AmountRequsted/><PaypalAmount/><PaymentDatetime/><Status/><Remark/>
 *     <PaypalXml/><BalanceCredits/></Table></NewDataSet>"; AppStatus Success with a PayID -> Status "Completed",
 *     credits added once, TransactionId = PayID; otherwise Status "Cancelled"/"Failed"/"Pending", TransactionId "",
 *     nothing added; unknown payment id -> "<NewDataSet />".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JukeboxServer {
    static final String WCF_NS = "http://schemas.microsoft.com/2003/10/Serialization/";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final double RADIUS_KM = 50;
    static final int PAGE = 40;

    static class User { String id, name, pwd, email; boolean verified; int credits; }
    static class Box { String id, name, desc; double lat, lng; boolean active, fav; int signalR; }
    static class Artist { String id, name; }
    static class Track { String id, artistId, name, type, released; boolean local, featured; Set<String> boxes = new HashSet<>(); }
    static class Play { String id, trackId, customerId, boxId; boolean next; }
    static class Payment { String id, customerId, amount, status = "Pending", payKey = "", created; int credits; boolean credited; }

    final Map<String, User> usersByName = new LinkedHashMap<>(); // lower-case name -> user
    final Map<String, User> customers = new LinkedHashMap<>();   // customer id -> user
    final Map<String, Box> boxes = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Track> tracks = new LinkedHashMap<>();
    final Map<String, Map<String, Integer>> playCounts = new HashMap<>(); // box -> track -> plays
    final Map<String, List<Play>> queues = new HashMap<>();             // box -> queue, head = now playing
    final Map<String, Play> playsById = new HashMap<>();
    final List<String> songRequests = new ArrayList<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    int nextRunningNo = 1000, nextPaymentNo = 5000, nextCustomerNo = 100, androidVersion = 1;
    HttpServer server;
    ExecutorService executor;

    // ---------------------------------------------------------------- lifecycle and test accessors

    public static JukeboxServer start(int port, String dataFile) throws IOException {
        JukeboxServer s = new JukeboxServer();
        s.load(dataFile);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/server/jukebox-data.txt";
        JukeboxServer s = start(port, data);
        System.out.println("listening on " + s.port());
    }

    /** Credits of a customer id, or -1 when unknown. */
    public synchronized int credits(String customerId) {
        User u = customers.get(customerId);
        return u == null ? -1 : u.credits;
    }

    /** Track ids queued at a box in play order; the first is now playing. */
    public synchronized List<String> queuedTracks(String boxId) {
        List<String> ids = new ArrayList<>();
        for (Play p : queues.getOrDefault(boxId, List.of())) ids.add(p.trackId);
        return ids;
    }

    /** Ends the track now playing at a box (the queue moves on). */
    public synchronized void nextTrack(String boxId) {
        List<Play> q = queues.get(boxId);
        if (q != null && !q.isEmpty()) q.remove(0);
    }

    /** Song requests recorded, each "boxId|customerId|artist|track". */
    public synchronized List<String> songRequests() { return new ArrayList<>(songRequests); }

    /** Status of a payment id ("Pending", "Completed", "Cancelled", "Failed"), or null when unknown. */
    public synchronized String paymentStatus(String paymentId) {
        Payment p = payments.get(paymentId);
        return p == null ? null : p.status;
    }

    /** Version number answered by GetVersion/android (default 1). */
    public synchronized void setAndroidVersion(int version) { androidVersion = version; }

    // ---------------------------------------------------------------- data file

    void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.id = f[1]; u.name = f[2]; u.pwd = f[3]; u.email = f[4];
                    u.verified = f[5].equals("yes"); u.credits = Integer.parseInt(f[6]);
                    addUser(u);
                    break;
                }
                case "box": {
                    Box b = new Box();
                    b.id = f[1]; b.name = f[2]; b.desc = f[3];
                    b.lat = Double.parseDouble(f[4]); b.lng = Double.parseDouble(f[5]);
                    b.active = f[6].equals("yes"); b.fav = f[7].equals("yes"); b.signalR = Integer.parseInt(f[8]);
                    boxes.put(b.id, b);
                    break;
                }
                case "artist": {
                    Artist a = new Artist();
                    a.id = f[1]; a.name = f[2];
                    artists.put(a.id, a);
                    break;
                }
                case "track": {
                    Track t = new Track();
                    t.id = f[1]; t.artistId = f[2]; t.name = f[3]; t.type = f[4];
                    t.local = f[5].equals("true"); t.featured = f[6].equals("yes"); t.released = f[7];
                    t.boxes.addAll(Arrays.asList(f[8].split(",")));
                    tracks.put(t.id, t);
                    break;
                }
                case "plays":
                    playCounts.computeIfAbsent(f[1], k -> new HashMap<>()).merge(f[2], Integer.parseInt(f[3]), Integer::sum);
                    break;
                default:
                    throw new IOException("bad data line: " + line);
            }
        }
    }

    void addUser(User u) {
        usersByName.put(u.name.toLowerCase(), u);
        customers.put(u.id, u);
        nextCustomerNo = Math.max(nextCustomerNo, Integer.parseInt(u.id) + 1);
    }

    // ---------------------------------------------------------------- HTTP dispatch

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String[] raw = ex.getRequestURI().getRawPath().split("/", -1);
            int i = 0;
            while (i < raw.length && (raw[i].isEmpty() || raw[i].equals("NsmMobileWs") || raw[i].equals("api"))) i++;
            String route = i < raw.length ? raw[i] : "";
            List<String> p = new ArrayList<>();
            for (int j = i + 1; j < raw.length; j++) p.add(URLDecoder.decode(raw[j].replace("+", "%2B"), StandardCharsets.UTF_8));
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (route.equals("service1.asmx")) {
                soap(ex);
            } else if (route.equals("images") && p.size() == 1 && p.get(0).endsWith(".jpg")) {
                byte[] img = image(p.get(0).substring(0, p.get(0).length() - 4));
                if (img == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", img);
            } else if (route.equals("faq.html")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>FAQ</title></head><body><h1>FAQ</h1>"
                        + "<p><b>How do I play a track?</b> Check in at a jukebox, pick a track and confirm.</p>"
                        + "<p><b>How do I get credits?</b> Use Add Credits.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                String reply = rest(route, p, q);
                if (reply == null) send(ex, 404, "text/plain", ("No route " + route).getBytes(StandardCharsets.UTF_8));
                else if (reply.startsWith("<")) send(ex, 200, "application/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                else if (reply.startsWith("!404 ")) send(ex, 404, "text/plain", reply.substring(5).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String arg(List<String> p, int i) { return i < p.size() ? p.get(i).trim() : ""; }

    static String boxId(String s) {
        s = s == null ? "" : s.replace(",", "").trim();
        return s.toLowerCase().startsWith("box") ? s.substring(3).trim() : s;
    }

    // ---------------------------------------------------------------- REST routes

    String rest(String route, List<String> p, Map<String, String> q) {
        switch (route) {
            case "GetVersion": return wcf("string", String.valueOf(androidVersion));
            case "GetJukeBoxLocationuser":
            case "GetJukeBoxLocation": return locations(Double.parseDouble(arg(p, 0)), Double.parseDouble(arg(p, 1)));
            case "GetBoxStatus": {
                Box b = boxes.get(boxId(q.get("bid")));
                if (b == null) return "Unknown";
                if (!b.active) return "Inactive";
                return ds("<Table>" + el("BoxID", b.id) + el("Status", "Active") + el("SignalRVersion", String.valueOf(b.signalR)) + "</Table>");
            }
            case "GetFavStatus": {
                Box b = boxes.get(boxId(q.get("bid")));
                if (b == null || !b.fav) return "!404 Favourites and history are not available on this jukebox";
                return ds("<Table>" + el("BoxID", b.id) + el("FavStatus", "true") + "</Table>");
            }
            case "GetArtists": return artistPage(boxId(arg(p, 1)), arg(p, 2));
            case "GetArtistsInitials": return initials(boxId(arg(p, 1)));
            case "getartistscount": return ds("<default>" + el("count", String.valueOf(artistsAt(boxId(arg(p, 1))).size())) + "</default>");
            case "SearchMusic": return search(boxId(arg(p, 1)), arg(p, 2), arg(p, 3));
            case "getsuggestivewords": return suggestions(arg(p, 0), boxId(arg(p, 1)));
            case "GetArtistTracks": {
                String box = boxId(arg(p, 1)), artist = arg(p, 2);
                StringBuilder sb = new StringBuilder();
                for (Track t : tracksAt(box)) if (t.artistId.equals(artist)) sb.append(trackRow(t, here(box, t.id), null));
                return ds(sb.toString());
            }
            case "GetChartsTrackList":
            case "GetFeaturedTrackList":
            case "GetNetworkHitsTrackList":
            case "GetNewReleasesTrackList":
            case "GetTopHereTrackList": return trackList(route, boxId(q.get("bid")));
            case "isTrackValid": {
                Track t = tracks.get(arg(p, 0));
                return ds(String.valueOf(t != null && t.boxes.contains(boxId(q.get("bid")))));
            }
            case "getrunningnoforplayid": return wcf("double", String.valueOf(nextRunningNo++));
            case "PlayTrack": return play(p, false);
            case "PlayNext": return play(p, true);
            case "GetPlayIDDetails": {
                Play pl = playsById.get(arg(p, 0));
                User u = customers.get(arg(p, 1));
                int cr = u == null ? 0 : u.credits;
                boolean known = pl != null && pl.customerId.equals(arg(p, 1));
                return wcf("string", (known ? "Success" : "Error") + "~~Credits=" + cr);
            }
            case "GetPlayNextStatus": {
                String box = boxId(arg(p, 1));
                return ds(String.valueOf(boxes.containsKey(box) && !playNextPending(box)));
            }
            case "GetNowplayingTrack": {
                List<Play> qu = queues.getOrDefault(boxId(arg(p, 1)), List.of());
                if (qu.isEmpty()) return "<NewDataSet />";
                Track t = tracks.get(qu.get(0).trackId);
                return ds(esc(t.name + " - " + artists.get(t.artistId).name));
            }
            case "RequestSong": {
                String artist = arg(p, 0), track = arg(p, 1), cust = arg(p, 2), box = boxId(arg(p, 3));
                boolean ok = !artist.isEmpty() && !track.isEmpty() && boxes.containsKey(box);
                if (ok) songRequests.add(box + "|" + cust + "|" + artist + "|" + track);
                return ds(String.valueOf(ok));
            }
            case "updatecredit": {
                User u = customers.get(arg(p, 0));
                int n;
                try { n = Integer.parseInt(q.getOrDefault("p", "").trim()); } catch (NumberFormatException e) { n = -1; }
                boolean ok = u != null && n >= 0;
                if (ok) u.credits = n;
                return wcf("boolean", String.valueOf(ok));
            }
            default: return null;
        }
    }

    String locations(double lat, double lng) {
        List<Box> near = new ArrayList<>();
        for (Box b : boxes.values()) if (km(lat, lng, b.lat, b.lng) <= RADIUS_KM) near.add(b);
        near.sort(Comparator.comparingDouble(b -> km(lat, lng, b.lat, b.lng)));
        StringBuilder sb = new StringBuilder();
        for (Box b : near)
            sb.append("<Table1>").append(el("id", b.id)).append(el("Name", b.name)).append(el("Description", b.desc + "#" + b.id))
              .append(el("Latitude", String.valueOf(b.lat))).append(el("Longitude", String.valueOf(b.lng))).append("</Table1>");
        return ds(sb.toString());
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    List<Track> tracksAt(String box) {
        List<Track> l = new ArrayList<>();
        for (Track t : tracks.values()) if (t.boxes.contains(box)) l.add(t);
        l.sort(Comparator.comparing(t -> t.name.toLowerCase()));
        return l;
    }

    List<Artist> artistsAt(String box) {
        Set<String> ids = new HashSet<>();
        for (Track t : tracksAt(box)) ids.add(t.artistId);
        List<Artist> l = new ArrayList<>();
        for (Artist a : artists.values()) if (ids.contains(a.id)) l.add(a);
        l.sort(Comparator.comparing(a -> a.name.toLowerCase()));
        return l;
    }

    int here(String box, String track) { return playCounts.getOrDefault(box, Map.of()).getOrDefault(track, 0); }

    int network(String track) {
        int n = 0;
        for (Map<String, Integer> m : playCounts.values()) n += m.getOrDefault(track, 0);
        return n;
    }

    static char initial(String name) {
        char c = Character.toUpperCase(name.charAt(0));
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    String artistPage(String box, String row) {
        List<Artist> l = artistsAt(box);
        int start;
        try { start = Integer.parseInt(row); } catch (NumberFormatException e) { start = 0; }
        int from = Math.max(1, start - PAGE / 2);
        StringBuilder sb = new StringBuilder();
        for (int n = from; n <= l.size() && n < from + PAGE; n++) {
            Artist a = l.get(n - 1);
            sb.append("<default>").append(el("RowNumber", String.valueOf(n))).append(el("artistid", a.id))
              .append(el("ArtistName", a.name)).append("</default>");
        }
        return ds(sb.toString());
    }

    String initials(String box) {
        List<Artist> l = artistsAt(box);
        Map<Character, Integer> first = new LinkedHashMap<>();
        for (int n = 1; n <= l.size(); n++) first.putIfAbsent(initial(l.get(n - 1).name), n);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Character, Integer> e : first.entrySet())
            sb.append("<default>").append(el("char", String.valueOf(e.getKey()))).append(el("rowNumber", String.valueOf(e.getValue()))).append("</default>");
        return ds(sb.toString());
    }

    /** Match rank of a track for the text: 0 artist starts with it, 1 artist contains it, 2 track name contains it, -1 none. */
    int rank(Track t, String text) {
        String a = artists.get(t.artistId).name.toLowerCase(), n = t.name.toLowerCase();
        if (a.startsWith(text)) return 0;
        if (a.contains(text)) return 1;
        return n.contains(text) ? 2 : -1;
    }

    String search(String box, String text, String mode) {
        String lc = text.toLowerCase().trim();
        List<Track> hits = new ArrayList<>();
        for (Track t : tracksAt(box)) {
            int r = lc.isEmpty() ? -1 : rank(t, lc);
            boolean ok = mode.equals("5") ? r == 0 || r == 1 : mode.equals("6") ? t.name.toLowerCase().contains(lc) : r >= 0;
            if (ok) hits.add(t);
        }
        Comparator<Track> byArtist = Comparator.comparing(t -> artists.get(t.artistId).name.toLowerCase());
        if (mode.equals("4")) {
            hits.sort(Comparator.<Track>comparingInt(t -> rank(t, lc)).thenComparing(byArtist).thenComparing(t -> t.name.toLowerCase()));
            Set<String> seen = new HashSet<>();
            hits.removeIf(t -> !seen.add(t.artistId));
        } else {
            hits.sort(byArtist.thenComparing(t -> t.name.toLowerCase()));
        }
        StringBuilder sb = new StringBuilder();
        int n = 1;
        for (Track t : hits) sb.append(trackRow(t, here(box, t.id), String.valueOf(n++)));
        return ds(sb.toString());
    }

    String suggestions(String text, String box) {
        String lc = text.toLowerCase().trim();
        StringBuilder sb = new StringBuilder("<Table>");
        if (!lc.isEmpty()) {
            for (Artist a : artistsAt(box))
                if (a.name.toLowerCase().contains(lc)) sb.append("<Word><ArtistName></ArtistName>").append(el("Name", a.name)).append("</Word>");
            for (Track t : tracksAt(box))
                if (t.name.toLowerCase().contains(lc))
                    sb.append("<Word>").append(el("ArtistName", artists.get(t.artistId).name)).append(el("Name", t.name)).append("</Word>");
        }
        return ds(sb.append("</Table>").toString());
    }

    String trackList(String kind, String box) {
        List<Track> l = tracksAt(box);
        Map<String, Integer> plays = new HashMap<>();
        int limit = Integer.MAX_VALUE;
        for (Track t : l) {
            int h = here(box, t.id);
            plays.put(t.id, kind.equals("GetChartsTrackList") ? network(t.id) : kind.equals("GetNetworkHitsTrackList") ? network(t.id) - h : h);
        }
        Comparator<Track> byPlays = Comparator.comparingInt(t -> -plays.get(t.id));
        switch (kind) {
            case "GetTopHereTrackList":      // played at this jukebox, most plays first
            case "GetNetworkHitsTrackList":  // played at the other jukeboxes, most plays first
                l.removeIf(t -> plays.get(t.id) == 0);
                l.sort(byPlays);
                break;
            case "GetChartsTrackList":       // top 10 by plays across all jukeboxes
                l.sort(byPlays);
                limit = 10;
                break;
            case "GetNewReleasesTrackList":  // newest 10
                l.sort(Comparator.comparing((Track t) -> t.released).reversed());
                limit = 10;
                break;
            default:                         // featured flag, by name
                l.removeIf(t -> !t.featured);
        }
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < l.size() && n < limit; n++) sb.append(trackRow(l.get(n), plays.get(l.get(n).id), null));
        return ds(sb.toString());
    }

    String trackRow(Track t, int plays, String rowNumber) {
        return "<default>" + el("TrackID", t.id) + el("TrackName", t.name) + el("ArtistName", artists.get(t.artistId).name)
                + el("ArtistID", t.artistId) + el("NoOfPlays", String.valueOf(plays)) + el("FileTypeName", t.type)
                + el("LocalTrack", String.valueOf(t.local)) + (rowNumber == null ? "" : el("RowNumber", rowNumber)) + "</default>";
    }

    boolean playNextPending(String box) {
        List<Play> q = queues.getOrDefault(box, List.of());
        for (int i = 1; i < q.size(); i++) if (q.get(i).next) return true;
        return false;
    }

    /** PlayTrack|PlayNext/{playId}/{trackId}/{customerId}/{cost}/{box}/{user}. */
    String play(List<String> p, boolean next) {
        String playId = arg(p, 0), trackId = arg(p, 1), cust = arg(p, 2), box = boxId(arg(p, 4));
        User u = customers.get(cust);
        if (u == null) return "Error: unknown customer";
        String credits = "~~Credits=" + u.credits;
        Play old = playsById.get(playId);
        if (old != null) return old.customerId.equals(cust) ? "Success" + credits : "Error: play id in use" + credits;
        Box b = boxes.get(box);
        Track t = tracks.get(trackId);
        if (b == null || !b.active) return "Error: jukebox not available" + credits;
        if (t == null || !t.boxes.contains(box)) return "Error: track not on this jukebox" + credits;
        int cost;
        try { cost = Integer.parseInt(arg(p, 3)); } catch (NumberFormatException e) { cost = -1; }
        if (cost < 0) cost = (t.type.equalsIgnoreCase("Video") ? 2 : 1) + (next ? 1 : 0);
        if (next && playNextPending(box)) return "alreadyset" + credits;
        if (u.credits < cost) return "InsufficientCredits" + credits;
        u.credits -= cost;
        Play pl = new Play();
        pl.id = playId; pl.trackId = trackId; pl.customerId = cust; pl.boxId = box; pl.next = next;
        List<Play> q = queues.computeIfAbsent(box, k -> new ArrayList<>());
        if (next && !q.isEmpty()) q.add(1, pl); else q.add(pl);
        if (!playId.isEmpty()) playsById.put(playId, pl);
        playCounts.computeIfAbsent(box, k -> new HashMap<>()).merge(trackId, 1, Integer::sum);
        return "Success~~Credits=" + u.credits;
    }

    byte[] image(String artistId) throws IOException {
        if (!artists.containsKey(artistId)) return null;
        byte[] cached = images.get(artistId);
        if (cached != null) return cached;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (artistId.hashCode() * 0x9E3779B1 & 0xBFBFBF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        images.put(artistId, out.toByteArray());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- SOAP

    void soap(HttpExchange ex) throws IOException {
        String method = "";
        Map<String, String> props = new HashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            Document d = db.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Node body = d.getElementsByTagNameNS("*", "Body").item(0);
            Element m = firstElement(body.getFirstChild());
            method = local(m);
            for (Element c = firstElement(m.getFirstChild()); c != null; c = firstElement(c.getNextSibling()))
                props.put(local(c), c.getTextContent());
        } catch (Exception e) {
            fault(ex, "soap:Client", "Bad SOAP request");
            return;
        }
        String result = soapCall(method, props);
        if (result == null) {
            fault(ex, "soap:Client", "Unknown method " + method);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><"
                + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + esc(result) + "</" + method
                + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    static String local(Node n) { return n.getLocalName() != null ? n.getLocalName() : n.getNodeName(); }

    static void fault(HttpExchange ex, String code, String text) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
                + el("faultcode", code) + el("faultstring", text) + "</soap:Fault></soap:Body></soap:Envelope>";
        send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    String soapCall(String method, Map<String, String> a) {
        String v = a.getOrDefault("UserName", "").trim();
        switch (method) {
            case "fnCheckValidUser": {
                User u = usersByName.get(v.toLowerCase());
                if (u == null || !u.pwd.equals(a.getOrDefault("pwd", ""))) return "e";
                return u.verified ? u.id + "~~" + u.credits : "n";
            }
            case "fnRegisterUser": {
                String pwd = a.getOrDefault("pwd", "");
                if (v.isEmpty() || pwd.isEmpty()) return "f";
                if (usersByName.containsKey(v.toLowerCase())) return "e";
                User u = new User();
                u.id = String.valueOf(nextCustomerNo); u.name = v; u.pwd = pwd; u.email = a.getOrDefault("Email", "");
                addUser(u);
                return "s";
            }
            case "fnforgotpassword":
                return usersByName.containsKey(a.getOrDefault("username", "").trim().toLowerCase()) ? "t" : "n";
            case "fnGetCredits": {
                User u = customers.get(a.getOrDefault("UserID", "").trim());
                return String.valueOf(u == null ? 0 : u.credits);
            }
            case "fnGeneratePaymentID_New": {
                User u = customers.get(a.getOrDefault("UserID", "").trim());
                if (u == null) return "";
                Payment p = new Payment();
                p.id = String.valueOf(nextPaymentNo++); p.customerId = u.id; p.amount = a.getOrDefault("AmountRequsted", "");
                try { p.credits = Integer.parseInt(a.getOrDefault("CreditUsed", "").trim()); } catch (NumberFormatException e) { p.credits = 0; }
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                p.created = fmt.format(new Date());
                payments.put(p.id, p);
                return p.id;
            }
            case "fnGetPayPalDetailsByPayIDForiOS": {
                Payment p = payments.get(a.getOrDefault("Paymentid", "").trim());
                if (p == null) return "<NewDataSet />";
                String status = a.getOrDefault("AppStatus", "").trim(), payKey = a.getOrDefault("PayID", "").trim();
                User u = customers.get(p.customerId);
                if (!p.credited) {
                    if (status.equalsIgnoreCase("Success") && !payKey.isEmpty()) {
                        p.credited = true;
                        p.payKey = payKey;
                        p.status = "Completed";
                        u.credits += p.credits;
                    } else {
                        p.status = status.equalsIgnoreCase("Cancelled") ? "Cancelled" : status.isEmpty() || status.equalsIgnoreCase("Success") ? "Pending" : "Failed";
                    }
                }
                return ds("<Table>" + el("TransactionId", p.payKey) + el("AmountRequsted", p.amount)
                        + el("PaypalAmount", p.credited ? p.amount : "0.00") + el("PaymentDatetime", p.created)
                        + el("Status", p.status) + el("Remark", p.credited ? "Credits added: " + p.credits : "No credits added")
                        + el("PaypalXml", "<payment id=\"" + p.payKey + "\" state=\"" + p.status + "\"/>")
                        + el("BalanceCredits", String.valueOf(u.credits)) + "</Table>");
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- XML helpers

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String el(String name, String value) { return "<" + name + ">" + esc(value) + "</" + name + ">"; }

    static String ds(String inner) { return "<NewDataSet>" + inner + "</NewDataSet>"; }

    static String wcf(String type, String value) { return "<" + type + " xmlns=\"" + WCF_NS + "\">" + esc(value) + "</" + type + ">"; }
}
