// Ersatz des AssistNode-Kerns, eines eigenen Programms: der Hof über HTTP auf 127.0.0.1, NEO:-Aufträge
// auf stdout, die Antwort aus der Frage gerechnet. Er endet, wenn die Hülle seine Standardeingabe schließt.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Core {
    static int busy;

    public static void main(String[] args) throws Exception {
        var token = new byte[16];
        new SecureRandom().nextBytes(token);
        var t = HexFormat.of().formatHex(token);
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            try {
                serve(x, t);
            } catch (Exception e) {
                reply(x, 500, e.toString());
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        System.out.println("Kern-Ersatz hört auf 127.0.0.1:" + port);
        say("url", "http://127.0.0.1:" + port + "/?t=" + t);
        System.in.transferTo(java.io.OutputStream.nullOutputStream());
        System.exit(0);
    }

    static void serve(HttpExchange x, String t) throws Exception {
        var q = new HashMap<String, String>();
        var raw = x.getRequestURI().getRawQuery();
        for (var p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        if (!t.equals(q.get("t"))) {
            reply(x, 403, "Kein Zutritt");
            return;
        }
        var body = x.getRequestBody().readAllBytes();
        var answer = switch (x.getRequestURI().getPath()) {
            case "/" -> "<!doctype html><meta charset=utf-8><h1>AssistNode</h1><textarea id=q></textarea><button "
                    + "onclick=\"fetch('/ask?t=" + t + "',{method:'POST',body:q.value}).then(r=>r.text())"
                    + ".then(s=>a.textContent=s)\">Fragen</button><p id=a></p>";
            case "/ask" -> {
                var question = new String(body, UTF_8).trim();
                say("busy", ++busy);
                Files.writeString(new File(System.getenv("ASSISTNODE_DATA"), "fragen.txt").toPath(),
                        question + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                say("busy", --busy);
                yield "Deine Frage hat " + (question.isEmpty() ? 0 : question.split("\\s+").length)
                        + " Wörter; rückwärts: " + new StringBuilder(question).reverse();
            }
            case "/save" -> {
                var f = File.createTempFile("dokument", null, new File(System.getenv("TMPDIR")));
                Files.write(f.toPath(), body);
                yield say("save", f.getPath(), "name", q.get("name"), "mime", q.get("mime")) + f.getName();
            }
            case "/open" -> say("open", q.get("u"));
            case "/bg" -> say("bg", q.get("c"), "dark", Boolean.parseBoolean(q.get("dark")));
            case "/update" -> say("update", true);
            case "/quit" -> {
                reply(x, 200, say("fatal", q.get("fatal")));
                System.exit(Integer.parseInt(q.getOrDefault("code", "0")));
                yield "";
            }
            default -> null;
        };
        reply(x, answer == null ? 404 : 200, answer == null ? "Unbekannt" : answer);
    }

    /** NEO:{…} aus Schlüsseln und Werten, ohne die fehlenden. */
    static synchronized String say(Object... kv) {
        var j = new StringJoiner(",", "NEO:{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) j.add(quote(kv[i]) + ":" + (kv[i + 1] instanceof String s ? quote(s) : kv[i + 1]));
        }
        System.out.println(j);
        System.out.flush();
        return "";
    }

    static String quote(Object s) {
        var b = new StringBuilder("\"");
        for (char c : s.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return b.append('"').toString();
    }

    static void reply(HttpExchange x, int code, String text) throws java.io.IOException {
        var b = text.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
