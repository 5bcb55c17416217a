/*
 * Stand-in for the maker's update server, which can't be had here. Not part of the program.
 * It answers the program's version check (UpdateChecker asks
 * http://www.updates.example/updatecheck.php?prog_id=9 through the configured HTTP proxy)
 * with a properties answer "latestversion=<version>".
 *
 * Start: java stubs/UpdateServer.java <port> <latestversion>, e.g. java stubs/UpdateServer.java 8099 2.01
 * Then in the program: Options, version check on, proxy server localhost, port 8099.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] answer = ("latestversion=" + args[1] + "\n").getBytes(StandardCharsets.ISO_8859_1);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updatecheck.php", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Update server stand-in on port " + port + ", latestversion=" + args[1]);
    }
}
