/*
 * Stand-in for the app's audio server, which can't be reached from here: serves the files of one
 * folder over HTTP on 127.0.0.1, so that SureDetail downloads <sureID>.mp3 from it once its
 * "audioServer" setting points here. Start: java stubs/audioserver/AudioServer.java <folder> [port]
 */
package audioserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AudioServer {
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8000);
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
