/*
 * Stand-in for the maker's update server, which can't be had here. Not part of the program.
 * It answers the program's version check (UpdateChecker asks
 * http://www.updates.example/updatecheck.php?prog_id=9 through the configured HTTP proxy)
 * with a properties answer "latestversion=<version>" for the program id asked, and 404 for an
 * unknown program id or another path.
 *
 * Start: java stubs/UpdateServer.java <port> <prog_id>=<latestversion>...,
 * e.g. java stubs/UpdateServer.java 8099 9=2.01
 * Then in the program: Options, version check on, proxy server localhost, port 8099.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, String> latestVersions = Arrays.stream(args, 1, args.length)
                                                   .map(arg -> arg.split("=", 2))
                                                   .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            Optional<String> version = Optional.of(uri)
                                               .filter(u -> "/updatecheck.php".equals(u.getPath()))
                                               .map(URI::getQuery)
                                               .flatMap(query -> Arrays.stream(query.split("&"))
                                                                       .filter(param -> param.startsWith("prog_id="))
                                                                       .map(param -> latestVersions.get(param.substring("prog_id=".length())))
                                                                       .filter(Objects::nonNull)
                                                                       .findFirst());
            if (version.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] answer = ("latestversion=" + version.get() + "\n").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Update server stand-in on port " + port + ", latest versions " + latestVersions);
    }
}
