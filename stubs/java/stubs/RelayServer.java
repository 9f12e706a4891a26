// Stand-in for the relay server (the maker's server, which commands other machines): it answers the app's
// login in the packet format of the connection package (PacketWriter writes the answers, CryptoUtil
// decrypts what the app sends) and tells it where the classroom PC is.
// Run: java -cp target/classes stubs.RelayServer <port> <teacher IDs, comma-separated> <PC host> <PC port> [mode]
// (mode as in ClientComm: 1 TCP, the default, 2 UDP, 3 relay).
package stubs;

import com.alledex.uclassremoconlogin.connection.CryptoUtil;
import com.alledex.uclassremoconlogin.connection.PacketWriter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelayServer implements Closeable {
    private final ServerSocket server;
    private final Set<String> teacherIds;
    private final String pcHost;
    private final int pcPort;
    private final int mode;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final Thread acceptThread = new Thread(this::acceptLoop, "RelayServer");

    /** Listens on 127.0.0.1 (port 0: any free port). */
    public RelayServer(int port, Collection<String> teacherIds, String pcHost, int pcPort, int mode) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.teacherIds = new HashSet<>(teacherIds);
        this.pcHost = pcHost;
        this.pcPort = pcPort;
        this.mode = mode;
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "RelayServer client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    /**
     * The app's handshake ([xxxxxxx]0,abcd) gets result 0; its user packet ([US00001]3,ID,...) gets the
     * login answer for a known teacher ID and result 5 for any other; [UDP0001] gets a session and the UDP
     * info. Other packets get no answer.
     */
    private void serve(Socket socket) {
        PacketWriter writer = new PacketWriter();
        String self = socket.getInetAddress().getHostAddress();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String packet = readPacket(in);
                System.out.println("RS received " + packet);
                String[] field = packet.substring(Math.min(9, packet.length())).split(",", -1);
                if (packet.startsWith("[US00001]") && field.length > 1 && teacherIds.contains(field[1])) {
                    // the tablet as this server sees it, then the PC twice, then the mode
                    answer(writer, out, "[UR00002]" + self + "," + s.getPort() + "," + pcHost + "," + pcPort + ","
                            + pcHost + "," + pcPort + "," + mode);
                } else if (packet.startsWith("[US00001]")) {
                    answer(writer, out, "[UR00001]5");
                } else if (packet.startsWith("[UDP0001]")) {
                    answer(writer, out, "[UR00004]" + s.getPort() + "," + Long.toHexString(System.nanoTime()));
                    answer(writer, out, "[UDPINFO]" + field[0] + "," + s.getPort() + "," + self);
                } else if (packet.startsWith("[xxxxxxx]")) {
                    answer(writer, out, "[UR00001]0");
                }
            }
        } catch (IOException | RuntimeException end) {
            System.out.println("RS: link ended, " + end);
        }
    }

    private static void answer(PacketWriter writer, OutputStream out, String command) throws IOException {
        writer.writePacket(out, command);
        System.out.println("RS sent " + command);
    }

    /** Packet index and length, command byte, hash length and hash (UTF-16), then the encrypted text. */
    private static String readPacket(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        byte[] body = new byte[intLE(head, 4) - 4];
        in.readFully(body);
        int at = 5 + 2 * intLE(body, 1);
        return CryptoUtil.decryptToString(body, at + 4, intLE(body, at));
    }

    private static int intLE(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        RelayServer rs = new RelayServer(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")), args[2],
                Integer.parseInt(args[3]), args.length > 4 ? Integer.parseInt(args[4]) : 1);
        System.out.println("relay server on 127.0.0.1:" + rs.getPort());
        rs.acceptThread.join();
    }
}
