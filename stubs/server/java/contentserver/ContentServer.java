// Stand-in for the app's content server: answers every action the app posts to
// <base>/<Module>/<action> from the data file contentserver/data.tsv, keeps per-device state in
// memory, and serves the audio, image and video files its items point at. JDK only
// (com.sun.net.httpserver); listens on 127.0.0.1. Run: java -cp target/classes contentserver.ContentServer 8765
package contentserver;

import com.serpro.library.String.MCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {

    /** Items per page of every paged list (t_list books, search, favorite, song_list, top_list). */
    public static final int PAGE_SIZE = 2;
    /** read and get_read_file answer a whole chapter on page 0. */
    public static final int CHAPTER_PAGE_SIZE = 50;

    record Book(String id, String title, String shortName, String volume, int chapters) {}
    record Verse(String pk, String book, String chapter, String verse, String sttm, String cn, String en) {}
    record Song(String seq, String title, String titleEn, String artist, String ranking) {}
    record Item(String seq, String no, String actor, String release, String title, String status,
                String price, String video, String magnet) {}
    record Favorite(int favSeq, String uuid, String zpk, String itemSeq) {}

    private final List<Book> books = new ArrayList<>();
    private final List<Verse> verses = new ArrayList<>();
    private final List<Song> songs = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    /** Files the items point at: name -> seconds of generated sound (0 for images). */
    private final Map<String, Integer> files = new HashMap<>();
    private final MCrypt mcrypt = new MCrypt();

    // State, per server instance; guarded by this.
    private final List<Favorite> favorites = new ArrayList<>();
    private int nextFavoriteSeq = 1;
    private final Set<String> songFavorites = new HashSet<>();        // uuid \n song_seq
    private final Map<String, String> ratings = new HashMap<>();      // uuid \n seq -> p|m
    private final Map<String, List<Map<String, String>>> purchases = new HashMap<>(); // uuid -> purchases
    private final Set<String> unlocks = new HashSet<>();              // uuid \n seq
    private final List<Map<String, String>> submissions = new ArrayList<>();

    private final HttpServer http;
    private final ExecutorService pool;

    private ContentServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "contentserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ContentServer start(int port) {
        try {
            return new ContentServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("content server cannot start on port " + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What submit_torrent has stored (copies), for tests. */
    public synchronized List<Map<String, String>> getSubmissions() {
        return submissions.stream().map(s -> (Map<String, String>) new LinkedHashMap<>(s)).toList();
    }

    public static void main(String[] args) throws InterruptedException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.getBaseUrl());
        new CountDownLatch(1).await(); // runs until killed
    }

    // ---- data ----

    private void load() throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream("data.tsv");
        if (in == null) {
            throw new IOException("contentserver/data.tsv is not on the class path");
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                switch (f[0]) {
                    case "book" -> books.add(new Book(f[1], f[2], f[3], f[4], Integer.parseInt(f[5])));
                    case "verse" -> verses.add(new Verse(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
                    case "song" -> songs.add(new Song(f[1], f[2], f[3], f[4], f[5]));
                    case "item" -> items.add(new Item(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]));
                    default -> throw new IOException("unknown record: " + line);
                }
            }
        }
        for (Verse v : verses) { // chapter audio lasts until 5 s after its last verse starts
            files.merge(audioFile(v), seconds(v.sttm()) + 5, Math::max);
        }
        for (Song s : songs) {
            files.put(s.seq() + ".png", 0);
            files.put(songAudio(s), 10);
        }
        for (Item i : items) {
            files.put(cover(i), 0);
            files.put(i.video(), 10);
        }
    }

    private static int seconds(String sttm) { // "mm:ss.xx"
        String[] p = sttm.split("[:.]");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static String audioFile(Verse v) {
        return v.book() + "_" + v.chapter() + ".mp3";
    }

    private static String songAudio(Song s) {
        return "song" + s.seq() + ".mp3";
    }

    private static String cover(Item i) {
        return "cover" + i.seq() + ".png";
    }

    private Book book(String id) {
        return books.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
    }

    private Verse verse(String pk) {
        return verses.stream().filter(v -> v.pk().equals(pk)).findFirst().orElse(null);
    }

    private Item item(String seq) {
        return items.stream().filter(i -> i.seq().equals(seq)).findFirst().orElse(null);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String action = path.substring(path.lastIndexOf('/') + 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null && host.matches("[A-Za-z0-9.:\\[\\]-]+") ? "http://" + host : getBaseUrl();
            Object answer;
            synchronized (this) {
                answer = answer(action, p, base);
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", Json.write(result("unknown action")).getBytes(UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(UTF_8));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain; charset=utf-8", ("bad request: " + e.getMessage()).getBytes(UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            into.put(k, v);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // sets Content-Length
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Generated content: a solid-colour PNG, or a silent WAV whatever the sound or video name. */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        Integer secs = files.get(name);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (secs == null || !Set.of("png", "mp3", "wav", "mp4", "webm").contains(ext)) {
            send(ex, 404, "text/plain; charset=utf-8", ("no file " + name).getBytes(UTF_8));
            return;
        }
        if (ext.equals("png")) {
            send(ex, 200, "image/png", png(name));
        } else { // the bytes are a WAV whatever the name says, so they are labelled as such
            send(ex, 200, "audio/wav", silentWav(secs));
        }
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] silentWav(int seconds) { // PCM, 8 kHz, 8-bit unsigned, mono
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(UTF_8)).putInt(n);
        while (b.hasRemaining()) {
            b.put((byte) 0x80); // silence
        }
        return b.array();
    }

    // ---- actions ----

    private Object answer(String action, Map<String, String> p, String base) {
        String uuid = p.getOrDefault("uuid", "");
        return switch (action) {
            case "t_list" -> has(p, "seq") ? detail(p.get("seq"), base)
                    : page(books.stream().map(this::bookJson).toList(), p, PAGE_SIZE);
            case "read", "get_read_file" -> page(verses.stream()
                    .filter(v -> v.book().equals(p.get("booknum")) && v.chapter().equals(p.get("chapter")))
                    .map(v -> verseJson(v, base)).toList(), p, CHAPTER_PAGE_SIZE);
            case "search" -> search(p, base);
            case "favorite" -> page(favorites.stream()
                    .filter(f -> f.uuid().equals(uuid) && f.zpk() != null)
                    .map(f -> {
                        Map<String, Object> m = bookVerseJson(verse(f.zpk()), base);
                        m.put("favorite_seq", String.valueOf(f.favSeq()));
                        return m;
                    }).toList(), p, PAGE_SIZE);
            case "add_favorite" -> addFavorite(uuid, p);
            case "del_favorite" -> result(uuid.isEmpty() ? "fail"
                    : favorites.removeIf(f -> f.uuid().equals(uuid)
                    && String.valueOf(f.favSeq()).equals(p.get("favorite_seq"))) ? "ok" : "not_found");
            case "add_song_favorite" -> result(uuid.isEmpty() ? "fail"
                    : songs.stream().noneMatch(s -> s.seq().equals(p.get("song_seq"))) ? "not_found"
                    : songFavorites.add(uuid + "\n" + p.get("song_seq")) ? "ok" : "already");
            case "song_list" -> {
                String key = p.getOrDefault("search_key", "").trim().toLowerCase(Locale.ROOT);
                yield page(songs.stream()
                        .filter(s -> key.isEmpty() || s.title().toLowerCase(Locale.ROOT).contains(key)
                                || s.titleEn().toLowerCase(Locale.ROOT).contains(key))
                        .map(s -> songJson(s, base)).toList(), p, PAGE_SIZE);
            }
            case "top_list" -> page(songs.stream()
                    .sorted(Comparator.comparingInt((Song s) -> Integer.parseInt(s.ranking())))
                    .map(s -> songJson(s, base)).toList(), p, PAGE_SIZE);
            case "rating" -> {
                String type = p.getOrDefault("type", "");
                yield result(uuid.isEmpty() || !(type.equals("p") || type.equals("m")) ? "fail"
                        : item(p.get("seq")) == null ? "not_found"
                        : ratings.putIfAbsent(uuid + "\n" + p.get("seq"), type) == null ? "ok" : "already");
            }
            case "updatebuy" -> {
                if (uuid.isEmpty() || !has(p, "product")) {
                    yield result("fail");
                }
                purchases.computeIfAbsent(uuid, k -> new ArrayList<>())
                        .add(pick(p, "product", "purchaseTime", "details"));
                yield result("OK");
            }
            case "downtorrent", "checkdirectview" -> purchaseCheck(uuid, p.get("seq"));
            case "submit_torrent" -> {
                submissions.add(pick(p, "uuid", "board_seq", "no", "magnet_url", "comment"));
                yield result("ok");
            }
            default -> null;
        };
    }

    private static Map<String, String> pick(Map<String, String> p, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, p.getOrDefault(k, ""));
        }
        return m;
    }

    private static boolean has(Map<String, String> p, String key) {
        String v = p.get(key);
        return v != null && !v.isBlank() && !v.equals("null");
    }

    /** An ordered JSON object from key, value, key, value, ... */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> result(String r) {
        return obj("result", r);
    }

    /** One page of a list; pages count from 0 ("pageno", or "pageNo" as t_list sends it). */
    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> p, int size) {
        int pageNo;
        try {
            pageNo = Integer.parseInt(p.getOrDefault("pageno", p.getOrDefault("pageNo", "0")).trim());
        } catch (NumberFormatException e) {
            pageNo = 0;
        }
        long from = (long) pageNo * size;
        List<Map<String, Object>> slice = pageNo < 0 || from >= all.size() ? List.of()
                : all.subList((int) from, (int) Math.min(all.size(), from + size));
        return obj("header", obj("total_count", all.size(), "return_count", slice.size(), "page_size", size,
                "pageNo", pageNo), "body", obj("items", slice));
    }

    private Map<String, Object> bookJson(Book b) {
        return obj("zbookid", b.id(), "ztitle", b.title(), "zshortname", b.shortName(), "zvolume", b.volume(),
                "chapter_number", b.chapters());
    }

    private Map<String, Object> verseJson(Verse v, String base) {
        return obj("z_pk", v.pk(), "zversedetail", v.cn(), "verse", v.verse(), "booknum", v.book(),
                "chapter", v.chapter(), "zchapter", "第" + v.chapter() + "章", "zversedetail_en", v.en(),
                "audio_file", audioFile(v), "sttm", v.sttm(), "audio_url", base + "/files/" + audioFile(v));
    }

    /** A verse with its book's ztitle and zvolume (search and favorite items). */
    private Map<String, Object> bookVerseJson(Verse v, String base) {
        Map<String, Object> m = verseJson(v, base);
        Book b = book(v.book());
        m.put("ztitle", b == null ? "" : b.title());
        m.put("zvolume", b == null ? "" : b.volume());
        return m;
    }

    private Map<String, Object> songJson(Song s, String base) {
        return obj("seq", s.seq(), "title", s.title(), "title_en", s.titleEn(), "artist", s.artist(),
                "ranking", s.ranking(), "image_url", base + "/files/" + s.seq() + ".png",
                "audio_file", songAudio(s), "audio_url", base + "/files/" + songAudio(s));
    }

    private Map<String, Object> detail(String seq, String base) {
        Item i = item(seq);
        List<Map<String, Object>> found = new ArrayList<>();
        if (i != null) {
            String magnet;
            try {
                magnet = mcrypt.encrypt(i.magnet());
            } catch (Exception e) {
                throw new IllegalStateException("cannot encrypt the magnet link of " + seq, e);
            }
            found.add(obj("seq", i.seq(), "no", i.no(), "actor", i.actor(), "release_date", i.release(),
                    "title", i.title(), "status", i.status(), "img_url", base + "/files/" + cover(i),
                    "magnet_url", magnet, "video_url", base + "/files/" + i.video(),
                    "rating_p", votes(seq, "p"), "rating_m", votes(seq, "m")));
        }
        return page(found, Map.of("pageNo", "0"), PAGE_SIZE);
    }

    private long votes(String seq, String type) {
        return ratings.entrySet().stream()
                .filter(e -> e.getKey().endsWith("\n" + seq) && e.getValue().equals(type)).count();
    }

    private Map<String, Object> search(Map<String, String> p, String base) {
        String key = p.getOrDefault("search_key", "").trim().toLowerCase(Locale.ROOT);
        String book = has(p, "zbookid") ? p.get("zbookid").trim() : null;
        return page(verses.stream()
                .filter(v -> !key.isEmpty() && (book == null || v.book().equals(book)))
                .filter(v -> v.cn().toLowerCase(Locale.ROOT).contains(key) || v.en().toLowerCase(Locale.ROOT).contains(key))
                .map(v -> bookVerseJson(v, base)).toList(), p, PAGE_SIZE);
    }

    /** With z_pk a verse favourite, with seq a detail-item favourite; once per device. */
    private Map<String, Object> addFavorite(String uuid, Map<String, String> p) {
        String zpk = has(p, "z_pk") ? p.get("z_pk") : null;
        String seq = zpk == null && has(p, "seq") ? p.get("seq") : null;
        if (uuid.isEmpty() || (zpk == null && seq == null)) {
            return result("fail");
        }
        if (zpk != null ? verse(zpk) == null : item(seq) == null) {
            return result("not_found");
        }
        boolean already = favorites.stream().anyMatch(f -> f.uuid().equals(uuid)
                && (zpk != null ? zpk.equals(f.zpk()) : seq.equals(f.itemSeq())));
        if (already) {
            return result("already");
        }
        favorites.add(new Favorite(nextFavoriteSeq++, uuid, zpk, seq));
        return result("ok");
    }

    /** downtorrent / checkdirectview: refuses a device that bought nothing. */
    private Map<String, Object> purchaseCheck(String uuid, String seq) {
        Item i = item(seq);
        if (i == null) {
            return result("not_found");
        }
        List<Map<String, String>> bought = purchases.getOrDefault(uuid, List.of());
        if (bought.isEmpty()) {
            return result("no");
        }
        if (bought.stream().anyMatch(b -> b.get("product").startsWith("sub_"))) {
            return result("vip");
        }
        if (!unlocks.add(uuid + "\n" + seq)) {
            return result("al");
        }
        return obj("result", "ok", "product_price", i.price());
    }
}
