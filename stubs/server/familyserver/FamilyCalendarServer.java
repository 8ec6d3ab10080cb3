// Stand-in for the family calendar web server, which is not part of this code: a small working
// replacement that serves only the calls the app makes, computed from a plain-text data file.
// JDK only; it binds to loopback. Start: FamilyCalendarServer.start(port, dataFile), or
// java familyserver.FamilyCalendarServer [port] [data file].
package familyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FamilyCalendarServer {
    /** One line of the data file: {@code event START END COLOR FLAGS TITLE}. */
    private record Event(LocalDate start, LocalDate end, String color, boolean birthday, boolean red,
                         boolean outline, String title) {
    }

    private final Map<String, String> accounts = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private String app = "{}";
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;

    private FamilyCalendarServer(int port, Path data) throws IOException {
        for (String raw : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 6);
            switch (f[0]) {
                case "account" -> accounts.put(f[1], f[2]);
                case "app" -> app = "{\"versionCode\":" + Integer.parseInt(f[1]) + ",\"versionName\":"
                        + quote(f[2]) + ",\"url\":" + quote(f[3]) + "}";
                case "event" -> {
                    List<String> flags = List.of(f[4].split(","));
                    events.add(new Event(LocalDate.parse(f[1]), LocalDate.parse(f[2]), f[3],
                            flags.contains("birthday"), flags.contains("red"), flags.contains("outline"), f[5]));
                }
                default -> throw new IOException("Unknown line in " + data + ": " + line);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static FamilyCalendarServer start(int port, Path data) throws IOException {
        return new FamilyCalendarServer(port, data);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/familyserver/family.txt");
        System.out.println("Family calendar stand-in at " + start(port, data).url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The path and query of each request so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try (exchange) {
            if (path.equals("/api/widget-month")) {
                if (!accounts.containsKey(exchange.getRequestHeaders().getFirst("X-Widget-Token"))) {
                    send(exchange, 401, "application/json", "{\"error\":\"unknown token\"}");
                    return;
                }
                YearMonth month;
                try {
                    month = YearMonth.parse(parameter(query, "month"));
                } catch (RuntimeException e) {
                    send(exchange, 400, "application/json", "{\"error\":\"bad month\"}");
                    return;
                }
                send(exchange, 200, "application/json", month(month));
            } else if (path.equals("/api/app-version")) {
                send(exchange, 200, "application/json", app);
            } else {
                send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><title>우리집 달력</title><p>"
                        + exchange.getRequestURI().toString().replace("&", "&amp;").replace("<", "&lt;") + "</p>");
            }
        }
    }

    /** The 42 days shown for the month, from the Sunday on or before the 1st. */
    private String month(YearMonth month) {
        LocalDate first = month.atDay(1);
        LocalDate start = first.minusDays(first.getDayOfWeek().getValue() % 7);
        LocalDate end = start.plusDays(41);
        Map<LocalDate, StringBuilder> items = new TreeMap<>();
        Map<LocalDate, Boolean> red = new TreeMap<>();
        StringBuilder spans = new StringBuilder();
        for (Event e : events) {
            if (e.end.isBefore(start) || e.start.isAfter(end)) continue;
            for (LocalDate d = e.start.isBefore(start) ? start : e.start; !d.isAfter(e.end) && !d.isAfter(end); d = d.plusDays(1)) {
                if (e.red) red.put(d, true);
            }
            if (e.start.equals(e.end)) {
                StringBuilder day = items.computeIfAbsent(e.start, d -> new StringBuilder());
                if (day.length() > 0) day.append(',');
                day.append("{\"title\":").append(quote(e.title)).append(",\"color\":").append(quote(e.color))
                        .append(",\"kind\":").append(quote(e.birthday ? "birthday" : "event"))
                        .append(",\"outline\":").append(e.outline).append('}');
            } else {
                if (spans.length() > 0) spans.append(',');
                spans.append("{\"title\":").append(quote(e.title))
                        .append(",\"start\":\"").append(e.start.isBefore(start) ? start : e.start)
                        .append("\",\"end\":\"").append(e.end.isAfter(end) ? end : e.end)
                        .append("\",\"color\":").append(quote(e.color)).append(",\"outline\":").append(e.outline)
                        .append(",\"cont_left\":").append(e.start.isBefore(start))
                        .append(",\"cont_right\":").append(e.end.isAfter(end)).append('}');
            }
        }
        StringBuilder days = new StringBuilder();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            if (!items.containsKey(d) && !red.containsKey(d)) continue;
            if (days.length() > 0) days.append(',');
            days.append('"').append(d).append("\":{\"red\":").append(red.containsKey(d))
                    .append(",\"items\":[").append(items.getOrDefault(d, new StringBuilder())).append("]}");
        }
        return "{\"month\":\"" + month + "\",\"start\":\"" + start + "\",\"today\":\"" + LocalDate.now()
                + "\",\"days\":{" + days + "},\"spans\":[" + spans + "]}";
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
