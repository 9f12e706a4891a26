// Stand-in for the version server that MainActivity.NetworkCheckThread asks: on a loopback port it
// answers each check with the MD5 of the request's val1 + "_" and the version and market id it was
// given. Run it alone with: java -cp target/classes server.VersionServer PORT VERSION MARKET_ID
package server;

import com.alledex.common.Digest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class VersionServer {
    private final HttpServer server;

    public VersionServer(int port, final String version, final String marketId) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String val1 = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("val1=")) val1 = pair.substring(5);
            }
            String answer = val1.isEmpty() ? "result:false\n"
                    : "result:true\ncode:0\nhash:" + Digest.digest(val1 + "_").toLowerCase() + "\nversion:" + version + "\nurl:" + marketId + "\n";
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VersionServer server = new VersionServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("version server on 127.0.0.1:" + server.getPort() + "/ (version " + args[1] + ", id " + args[2] + ")");
    }
}
