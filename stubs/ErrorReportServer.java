// Stand-in for the game's error-report server, another host that no machine here has. It listens
// on 127.0.0.1 at the port given on its command line and, for each POST to /client-error, prints
// the dcportal header and the decoded form body and answers 200. Start it with: java stubs/ErrorReportServer.java 8765
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ErrorReportServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/client-error", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println("dcportal: " + exchange.getRequestHeaders().getFirst("dcportal"));
                System.out.println(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/client-error");
    }
}
