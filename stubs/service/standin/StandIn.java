/*
 * Starts two HTTPS servers, one per port in PORTS, that share one daemon thread pool and one TLS
 * context built from the PKCS12 key store. Every path on either port goes to answer, which reads a
 * Request (query and POST parameters merged), passes it to Service.handle and writes back the
 * Reply. A runtime failure in the service becomes a JSON reply with an "err" list. start does
 * nothing while servers are running, and if any server fails to start, it stops the ones already
 * started before rethrowing.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the audiobook service, which is not served here: an HTTPS server on
 * 127.0.0.1:443 and 127.0.0.1:8443 that answers every page the app sends, with real state
 * built from catalog.tsv and from the requests.
 *
 * The app's hosts stay in its code; the JVM that runs the app maps them to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts and trusts the stand-in's certificate with
 * -Djavax.net.ssl.trustStore. Both ports answer every page, whatever the host.
 *
 * System properties: standin.keystore (PKCS12 key store with the certificate, required),
 * standin.storepass (its password, default "changeit"), standin.catalog (the data file, default
 * stubs/service/catalog.tsv, relative to the working directory).
 *
 * Run by hand: java -cp CLASSES -Dstandin.keystore=KEYSTORE standin.StandIn
 */
public final class StandIn {

    private static final int[] PORTS = {443, 8443};

    private static final List<HttpsServer> servers = new ArrayList<HttpsServer>();
    private static ExecutorService executor;

    private StandIn() {
    }

    /** Starts the stand-in; a second call while it runs does nothing. */
    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Catalog catalog = Catalog.load(Paths.get(System.getProperty("standin.catalog", "stubs/service/catalog.tsv")));
        final Service service = new Service(catalog);
        SSLContext ssl = sslContext();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "standin");
            t.setDaemon(true);
            return t;
        });
        try {
            for (int port : PORTS) {
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), port);
                HttpsServer server = HttpsServer.create(address, 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", exchange -> answer(service, exchange));
                server.setExecutor(executor);
                server.start();
                servers.add(server);
            }
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Stops the servers and their threads. */
    public static synchronized void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
        System.out.println("Service stand-in listening on 127.0.0.1:443 and 127.0.0.1:8443");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            throw new IllegalStateException("Set -Dstandin.keystore to the stand-in's PKCS12 key store");
        }
        char[] password = System.getProperty("standin.storepass", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private static void answer(Service service, HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = service.handle(Request.read(exchange));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(Json.write(Json.obj("err", Json.list("The service failed: " + e + " "))));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * Parses "a=1&b=x+y" into the map: + is a space, %XX a byte of UTF-8 text. A name that comes
     * again replaces the earlier value, as PHP does.
     */
    static void parseForm(String form, Map<String, String> into) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** A request: its path, host and the query and body parameters merged (the body wins). */
    static final class Request {
        String path;
        String host;
        String range;
        String remote;
        final Map<String, String> params = new LinkedHashMap<String, String>();

        static Request read(HttpExchange exchange) throws IOException {
            Request r = new Request();
            URI uri = exchange.getRequestURI();
            r.path = uri.getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            r.range = exchange.getRequestHeaders().getFirst("Range");
            r.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
            parseForm(uri.getRawQuery(), r.params);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                parseForm(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), r.params);
            }
            return r;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The value, or "" when the parameter is missing. */
        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int getInt(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** An answer: status, content type, extra headers and body. */
    static final class Reply {
        private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        static Reply json(String json) {
            Reply reply = new Reply();
            reply.type = "application/json; charset=utf-8";
            reply.body = json.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply notFound() {
            Reply reply = new Reply();
            reply.status = 404;
            reply.type = "text/plain";
            reply.body = "Not found\n".getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        /** Bytes of the given type; a single "bytes=a-b" range gives that part (206). */
        static Reply bytes(String type, byte[] body, String range) {
            Reply reply = new Reply();
            reply.type = type;
            reply.body = body;
            reply.headers.put("Accept-Ranges", "bytes");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                int from;
                int to;
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
                    to = body.length - 1;
                } else {
                    from = Integer.parseInt(m.group(1));
                    to = m.group(2).isEmpty() ? body.length - 1
                            : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
                }
                if (from > to || from >= body.length) {
                    reply.status = 416;
                    reply.headers.put("Content-Range", "bytes */" + body.length);
                    reply.body = new byte[0];
                } else {
                    reply.status = 206;
                    reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    reply.body = Arrays.copyOfRange(body, from, to + 1);
                }
            }
            return reply;
        }
    }
}
