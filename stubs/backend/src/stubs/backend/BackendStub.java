// Stand-in for the app's backend (BFF): a small HTTP/HTTPS server answering from a ContentStore.
package stubs.backend;

/*
 * The TLS certificate (CN=localhost, SAN localhost and 127.0.0.1) was made once with:
 *
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
 *     -ext "SAN=dns:localhost,ip:127.0.0.1" -storetype PKCS12 \
 *     -keystore stubs/backend/stub-keystore.p12 -storepass stubstub -keypass stubstub
 *
 * A client trusts it with -Djavax.net.ssl.trustStore=stubs/backend/stub-keystore.p12
 * -Djavax.net.ssl.trustStorePassword=stubstub -Djavax.net.ssl.trustStoreType=PKCS12.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Endpoints (GET; other query parameters such as siteName or anonId are ignored):
 * /frontpageMap?frontpageId=a&frontpageId=b  {"a": Frontpage, ...} for the ids that exist
 * /capi/menu                                 Menu
 * /capi/articleMap?articleId=a&articleId=b   {"a": Article, ...} for the ids that exist
 * /capi/articleTemplate                      ArticleTemplate
 * /jobs                                      [JobAd, ...]
 * /capi/servicePage/{id}                     ServicePage {id, bodyText}
 * /search?query=q&offset=n&rows=r            a page of matching articles (SearchStub)
 * /v1/content/programs/{slug}                the audio API's program with its clips; its clips, their audio
 *                                            and the analytics upload: AudioStub
 * /images/{name}.png                         a solid-colour PNG ({name} as six hex digits, or any word)
 * /auth/realms/app/...                       the sign-in server (SignInStub)
 * /readingList..., with PUT and DELETE       each user's reading list (ReadingListStub)
 * /gift, with PUT and POST                   each user's gifts this month (GiftStub)
 * Anything else answers 404.
 */
public final class BackendStub {
    public static final String KEYSTORE_PASSWORD = "stubstub";
    private static final int IMAGE_WIDTH = 320;
    private static final int IMAGE_HEIGHT = 180;

    private final ContentStore store;
    private final SignInStub signIn;
    private final ReadingListStub readingList;
    private final SearchStub search;
    private final AudioStub audio;
    private final GiftStub gift;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });

    public BackendStub(Path contentDir) {
        this.store = new ContentStore(contentDir);
        this.signIn = new SignInStub(store);
        this.readingList = new ReadingListStub(store, signIn);
        this.search = new SearchStub(store);
        this.audio = new AudioStub(store);
        this.gift = new GiftStub(signIn);
    }

    /** Content and keystore are found under stubs/backend of the working directory unless set. */
    public static BackendStub fromDefaultContent() {
        return new BackendStub(Path.of(System.getProperty("stub.backend.content", "stubs/backend/content")));
    }

    public ContentStore store() {
        return store;
    }

    public AudioStub audio() {
        return audio;
    }

    /** How many articles each user may give a month (5 unless set). */
    public void setGiftLimit(int limit) {
        gift.setLimit(limit);
    }

    private volatile long delayMillis;

    /** Each answer waits this long first, as over a slow network (0: at once). */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /** Serves plain HTTP on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public synchronized int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        return serve(server, "http");
    }

    /** Serves HTTPS with the stub keystore on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public synchronized int startTls(int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        return serve(server, "https");
    }

    public synchronized void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
    }

    private int serve(HttpServer server, String scheme) {
        server.createContext("/", exchange -> handle(exchange, scheme));
        server.setExecutor(executor);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static SSLContext sslContext() throws IOException {
        Path file = Path.of(System.getProperty("stub.backend.keystore", "stubs/backend/stub-keystore.p12"));
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + file, e);
        }
    }

    private void handle(HttpExchange exchange, String scheme) throws IOException {
        try {
            if (delayMillis > 0) Thread.sleep(delayMillis);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = scheme + "://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
            Map<String, String> params = params(query);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) params.putAll(params(body));
            String[] answer = signIn.answer(exchange.getRequestMethod(), path, params, base);
            if (answer == null) answer = readingList.answer(exchange.getRequestMethod(), path, params, body, base);
            if (answer == null) answer = gift.answer(exchange.getRequestMethod(), path, params, body, base);
            if (answer == null) answer = audio.answer(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("X-Hash"), body, base);
            if (answer != null) {
                if (answer.length > 3 && answer[3] != null) exchange.getResponseHeaders().set("Location", answer[3]);
                send(exchange, Integer.parseInt(answer[0]), answer[1], answer[2].getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String json = switch (path) {
                case "/frontpageMap" -> documentMap("frontpages/", queryValues(query, "frontpageId"));
                case "/capi/articleMap" -> documentMap("articles/", queryValues(query, "articleId"));
                case "/capi/menu" -> store.get("menu");
                case "/capi/articleTemplate" -> store.get("articleTemplate");
                case "/jobs" -> store.get("jobs");
                default -> path.matches("/capi/servicePage/\\d{1,15}")
                        ? store.get("servicepages/" + path.substring("/capi/servicePage/".length()))
                        : path.matches("/v1/content/programs/[a-z0-9-]+")
                        ? store.get("programs/" + path.substring("/v1/content/programs/".length()))
                        : search.answer(path, params, base);
            };
            byte[] wav = json == null ? audio.audio(path) : null;
            if (wav != null) {
                // Streamed at the pace it plays: a tenth of a second's samples every tenth of a second
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < wav.length; i += AudioStub.SAMPLE_RATE / 10) {
                        out.write(wav, i, Math.min(AudioStub.SAMPLE_RATE / 10, wav.length - i));
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            } else if (json != null) {
                send(exchange, 200, "application/json; charset=utf-8",
                        json.replace("{{base}}", base).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/images/[A-Za-z0-9_-]+\\.png")) {
                String name = path.substring("/images/".length(), path.length() - ".png".length());
                send(exchange, 200, "image/png", png(name));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // A broken document answers 500 instead of a dropped connection.
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** {"id": document, ...} for each requested id that is stored, in request order. */
    private String documentMap(String prefix, Set<String> ids) {
        StringBuilder out = new StringBuilder("{");
        for (String id : ids) {
            if (id.isEmpty() || id.contains("/") || id.contains("..")) continue;
            String doc = store.get(prefix + id);
            if (doc == null) continue;
            if (out.length() > 1) out.append(',');
            out.append('"').append(id.replace("\\", "\\\\").replace("\"", "\\\"")).append("\":").append(doc);
        }
        return out.append('}').toString();
    }

    private static Set<String> queryValues(String rawQuery, String name) {
        Set<String> values = new LinkedHashSet<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            if (URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The first value of each name in a query or form body. */
    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Six hex digits give that colour; any other name gets a colour from its hash. */
    static byte[] png(String name) throws IOException {
        Color color = name.matches("[0-9A-Fa-f]{6}")
                ? new Color(Integer.parseInt(name, 16))
                : Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.45f, 0.8f);
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < IMAGE_HEIGHT; y++) {
            for (int x = 0; x < IMAGE_WIDTH; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [httpPort [httpsPort]], default 8080 and 8443. Run from the project's root. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        BackendStub stub = fromDefaultContent();
        System.out.println("backend stub: http://localhost:" + stub.start(httpPort)
                + "  https://localhost:" + stub.startTls(httpsPort));
        // The server threads are daemons, so main keeps the process alive.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            stub.stop();
        }
    }
}
