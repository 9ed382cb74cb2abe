/*
 * Stand-in for the publisher's web service, which can't be had here: a small HTTPS server on
 * 127.0.0.1 that answers the app's hosts (mapped to it by a hosts file) from the data files beside
 * it. It serves the journal list, the ASAP feed, abstracts, graphics, full-text pages and PDFs, the
 * news feed and its pages, the publications site and the tracking URL, each computed from the
 * request. Run: java stubs/StubServer.java <stubs dir> <run dir> [port]; the run dir holds
 * keystore.jks (made by server.sh) and gets tracking.log.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    record Article(String coden, String date, String doi, String title, String authors, String graphic,
            String width, String height, String imageFile, String abstractText) {
        String manuscript() {
            return doi.substring(doi.indexOf('/') + 1);
        }
    }

    record News(String slug, String pubDate, String title, String description) {
    }

    private final Path stubs;
    private final Path run;
    private final Map<String, String[]> journals = new LinkedHashMap<>();
    private final List<Article> articles = new ArrayList<>();

    StubServer(Path stubs, Path run) throws IOException {
        this.stubs = stubs;
        this.run = run;
        for (String line : Files.readAllLines(stubs.resolve("data/journals.txt"))) {
            String[] j = line.split("\\|");
            journals.put(j[0], j);
        }
        for (String[] f : rows(stubs.resolve("data/articles.tsv"))) {
            articles.add(new Article(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]));
        }
        // Newest first: the dates share one zone, so their text sorts as time does.
        articles.sort(Comparator.comparing(Article::date).reversed());
    }

    /** The news items, read at each request: run/news.tsv, where present, replaces data/news.tsv. */
    private List<News> news() throws IOException {
        List<News> news = new ArrayList<>();
        for (String[] f : rows(Files.exists(run.resolve("news.tsv")) ? run.resolve("news.tsv") : stubs.resolve("data/news.tsv"))) {
            news.add(new News(f[0], f[1], f[2], f[3]));
        }
        return news;
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.startsWith("#") && !line.isBlank()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Path.of(args[0]), Path.of(args[1]));
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(stub.run.resolve("keystore.jks").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        if (path.equals("/iapps/MobileDelivery/GetJournals")) {
            StringBuilder sb = new StringBuilder("CODEN|NAME|ANAME\n");
            for (String[] j : journals.values()) {
                sb.append(String.join("|", j)).append('\n');
            }
            send(exchange, 200, "text/plain; charset=utf-8", sb.append("END|END|END\n").toString());
        } else if (path.equals("/iapps/MobileDelivery/GetASAPs")) {
            send(exchange, 200, "text/xml; charset=utf-8", asapFeed(query));
        } else if (path.equals("/iapps/MobileDelivery/GetAbstract")) {
            Article a = byManuscript(first(query, "doi"));
            if (a == null || !a.coden().equals(first(query, "coden"))) {
                send(exchange, 404, "text/plain", "no such article");
            } else {
                send(exchange, 200, "text/html; charset=utf-8", abstractPage(a));
            }
        } else if (path.equals("/iapps/MobileDelivery/GetGraphic")) {
            Article a = byGraphic(first(query, "id"));
            if (a == null) {
                send(exchange, 404, "text/plain", "no such graphic");
            } else {
                send(exchange, 200, "image/gif", Files.readAllBytes(stubs.resolve("graphics").resolve(a.imageFile())));
            }
        } else if (path.equals("/iapps/MobileDelivery/q")) {
            String hit = "c=" + first(query, "c") + " a=" + first(query, "a") + " l=" + first(query, "l")
                    + " v=" + first(query, "v") + " d=" + first(query, "d") + "\n";
            Files.writeString(run.resolve("tracking.log"), hit, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/cen/rss/latestnews.xml")) {
            send(exchange, 200, "application/rss+xml; charset=utf-8", rss());
        } else if (path.startsWith("/cen/news/") && path.endsWith(".html")) {
            News n = news().stream().filter(x -> path.equals("/cen/news/" + x.slug() + ".html")).findFirst().orElse(null);
            if (n == null) {
                send(exchange, 404, "text/plain", "no such news");
            } else {
                send(exchange, 200, "text/html; charset=utf-8", newsPage(n));
            }
        } else if (path.startsWith("/doi/")) {
            Article a = byManuscript(path.substring(path.lastIndexOf('/') + 1));
            if (a == null) {
                send(exchange, 404, "text/plain", "no such article");
            } else if (path.startsWith("/doi/pdf/")) {
                send(exchange, 200, "application/pdf", pdf(a.title()));
            } else {
                send(exchange, 200, "text/html; charset=utf-8", page(a.title(), "<p>" + esc(a.authors()) + "</p><p>"
                        + esc(a.abstractText()) + "</p><p><a href=\"/doi/pdf/" + a.doi() + "\">PDF</a></p>"));
            }
        } else if (path.equals("/") || path.equals("/search")) {
            send(exchange, 200, "text/html; charset=utf-8", searchPage(first(query, "q")));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The articles of the asked codens, newest first, from start, at most len of them. */
    String asapFeed(Map<String, List<String>> query) {
        Set<String> codens = new TreeSet<>(query.getOrDefault("coden", List.of()));
        int start = Integer.parseInt(firstOr(query, "start", "0"));
        int len = Integer.parseInt(firstOr(query, "len", "1000"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<articles>\n");
        articles.stream().filter(a -> codens.contains(a.coden())).skip(start).limit(len).forEach(a -> {
            sb.append("<article><title>").append(esc(a.title())).append("</title><date>").append(a.date())
                    .append("</date><doi>").append(a.doi()).append("</doi><authors>").append(esc(a.authors()))
                    .append("</authors>");
            if (!a.graphic().isEmpty()) {
                sb.append("<graphic width=\"").append(a.width()).append("\" height=\"").append(a.height())
                        .append("\">").append(a.graphic()).append("</graphic>");
            }
            sb.append("<name>").append(esc(journals.get(a.coden())[2])).append("</name><coden>").append(a.coden())
                    .append("</coden></article>\n");
        });
        return sb.append("</articles>\n").toString();
    }

    String abstractPage(Article a) {
        String graphic = a.graphic().isEmpty() ? ""
                : "<img src=\"/iapps/MobileDelivery/GetGraphic?id=" + a.coden() + "/" + a.graphic() + "\" />";
        return "<html><head><title>" + esc(a.title()) + "</title>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/iapps/mobile/mobile.css\" /></head>"
                + "<body><h1>" + esc(a.title()) + "</h1><p class=\"authors\">" + esc(a.authors()) + "</p>"
                + "<p class=\"journal\">" + esc(journals.get(a.coden())[2]) + ", DOI: " + a.doi() + "</p>" + graphic
                + "<h2>Abstract</h2><p class=\"abstract\">" + esc(a.abstractText()) + "</p></body></html>";
    }

    String rss() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Chemistry news</title><link>https://pubs.obvario.org/cen/</link>\n");
        for (News n : news()) {
            sb.append("<item><title>").append(esc(n.title())).append("</title><link>https://pubs.obvario.org/cen/news/")
                    .append(n.slug()).append(".html</link><description>").append(esc(n.description()))
                    .append("</description><pubDate>").append(n.pubDate()).append("</pubDate><guid>")
                    .append(n.slug()).append("</guid></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** A news page with a script and the style sheets that the app's article screen drops. */
    String newsPage(News n) {
        String body = n.description().replaceAll("<.*", "");
        return "<html><head><title>" + esc(n.title()) + "</title>\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" media=\"print\" href=\"/cen/_css/print.css\" />\n"
                + "<link rel=\"alternate stylesheet\" type=\"text/css\" media=\"screen\" href=\"/cen/_css/screenMain.css\" />\n"
                + "<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"/cen/_css/large.css\" title=\"A++\" />\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"/cen/_css/interstitial.css\" />\n"
                + "<script type=\"text/javascript\">document.title = 'x';</script>\n"
                + "</head><body><h1>" + esc(n.title()) + "</h1><p class=\"date\">" + n.pubDate() + "</p><p>" + esc(body)
                + "</p></body></html>";
    }

    /** The publications site: a search box, and the articles whose title or authors hold the words. */
    String searchPage(String q) {
        StringBuilder sb = new StringBuilder("<form action=\"/search\"><input name=\"q\" value=\"")
                .append(q == null ? "" : esc(q)).append("\" /><input type=\"submit\" value=\"Search\" /></form>");
        if (q != null) {
            String word = q.toLowerCase();
            articles.stream().filter(a -> (a.title() + " " + a.authors()).toLowerCase().contains(word))
                    .forEach(a -> sb.append("<p><a href=\"/doi/abs/").append(a.doi()).append("\">").append(esc(a.title()))
                            .append("</a></p>"));
        }
        return page("Publications search", sb.toString());
    }

    static String page(String title, String body) {
        return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body
                + "</body></html>";
    }

    /** A one-page PDF that shows the title. */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "").replace("(", "").replace(")", "");
        String stream = "BT /F1 14 Tf 40 740 Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    Article byManuscript(String manuscript) {
        return articles.stream().filter(a -> a.manuscript().equals(manuscript)).findFirst().orElse(null);
    }

    Article byGraphic(String id) {
        return articles.stream().filter(a -> !a.graphic().isEmpty() && (a.coden() + "/" + a.graphic()).equals(id))
                .findFirst().orElse(null);
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    static String first(Map<String, List<String>> query, String key) {
        return firstOr(query, key, null);
    }

    static String firstOr(Map<String, List<String>> query, String key, String otherwise) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() ? otherwise : values.get(0);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
