/*
 * Replacement for the feedback server that FeedbackActivity posts to. It listens on 127.0.0.1
 * port 10316, takes the form POST to /lock4whatsapp/feedback, prints each mail and content,
 * appends them to a file and answers 200. The hosts file beside it maps feedback.example here.
 * Start: java stubs/feedback/FeedbackServer.java [file]
 */
package feedback;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FeedbackServer {

    public static void main(String[] args) throws IOException {
        start(10316, new File(args.length > 0 ? args[0] : "feedback.txt"));
        System.out.println("feedback server on http://127.0.0.1:10316/lock4whatsapp/feedback");
    }

    public static HttpServer start(int port, final File file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lock4whatsapp/feedback", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String entry = "mail: " + form.get("mail") + "\ncontent: " + form.get("content") + "\n";
            System.out.print(entry);
            synchronized (FeedbackServer.class) {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    out.write(entry);
                }
            }
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
