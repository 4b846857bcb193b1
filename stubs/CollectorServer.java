// Stand-in for the analytics collector that the SDK posts its batches to; the real server is not
// part of this project. Run: java stubs/CollectorServer.java PORT (listens on 127.0.0.1).
// Each POST body is undone as the SDK encodes it (XOR with the SDK's key, then gzip) and printed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CollectorServer {
    private static final byte[] KEY = "YOUR_XOR_KEY".getBytes(StandardCharsets.UTF_8);
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CollectorServer::receive);
        server.start();
        System.out.println("collector stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static void receive(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            for (int index = 0; index < body.length; index++) {
                body[index] ^= KEY[index % KEY.length];
            }
            try {
                print(new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(),
                        StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException exception) {
                System.out.println("refused a body that does not decode: " + exception);
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // The batch is {"pid":"…","save_type":N,"data":[["device","name","params","timestamp","time"],…]}:
    // every row holds five JSON strings, read here in order.
    private static void print(String json) {
        int data = json.indexOf("\"data\":[");
        Matcher pid = STRING.matcher(json);
        if (!json.startsWith("{\"pid\":") || data < 0 || !pid.find(7)) {
            throw new IllegalArgumentException("not a batch");
        }
        System.out.println("batch pid=" + unescape(pid.group(1)) + " save_type="
                + json.replaceAll("(?s).*\"save_type\":(-?\\d+).*", "$1"));
        Matcher value = STRING.matcher(json);
        value.region(data + 8, json.length());
        StringBuilder row = new StringBuilder();
        for (int count = 1; value.find(); count++) {
            row.append("  ").append(unescape(value.group(1)));
            if (count % 5 == 0) {
                System.out.println(row);
                row.setLength(0);
            }
        }
    }

    private static String unescape(String value) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            if (next == '\\') {
                next = value.charAt(++index);
                if (next == 'u') {
                    next = (char) Integer.parseInt(value.substring(index + 1, index + 5), 16);
                    index += 4;
                } else if (next == 'n' || next == 't' || next == 'r') {
                    next = next == 'n' ? '\n' : next == 't' ? '\t' : '\r';
                }
            }
            result.append(next);
        }
        return result.toString();
    }
}
