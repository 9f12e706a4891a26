// Stand-in for the classroom PC (the teacher's program, which commands the tablet): it takes the tablet's
// link (the native stand-in's TCP link), prints and counts each 4-byte little-endian message code the tablet sends
// and sends the codes it is told (typed lines, codes given after the port, sent on each new link, or
// send() in a test), e.g. 29 forced end, 157 user exit.
// Run: java -cp target/classes stubs.TeacherPc <port> [codes]
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TeacherPc implements Closeable {
    private final ServerSocket server;
    private volatile Socket tablet;
    private volatile int links;
    private volatile int[] onLink = new int[0];
    private final Map<Integer, Integer> received = new ConcurrentHashMap<>();
    private final Thread acceptThread = new Thread(this::acceptLoop, "TeacherPc");

    /** Listens on 127.0.0.1 (port 0: any free port). */
    public TeacherPc(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** How many times the tablet has connected. */
    public int getLinks() {
        return links;
    }

    /** How many times the tablet has sent this code. */
    public int getReceived(int code) {
        return received.getOrDefault(code, 0);
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                tablet = s;
                links++;
                System.out.println("PC: tablet connected");
                Thread t = new Thread(() -> print(s), "TeacherPc reader");
                t.setDaemon(true);
                t.start();
                try {
                    for (int code : onLink) send(code);
                } catch (IOException e) {
                    System.out.println("PC: not sent, " + e);
                }
            }
        } catch (IOException closed) {
        }
    }

    private void print(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int code = Integer.reverseBytes(in.readInt());
                received.merge(code, 1, Integer::sum);
                System.out.println("PC received " + code);
            }
        } catch (IOException end) {
            System.out.println("PC: tablet link closed");
        }
    }

    public synchronized void send(int code) throws IOException {
        tablet.getOutputStream().write(new byte[] {(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)});
        System.out.println("PC sent " + code);
    }

    /** Drops the tablet's link, as a lost network would. */
    public void dropTablet() throws IOException {
        tablet.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (tablet != null) tablet.close();
    }

    public static void main(String[] args) throws Exception {
        TeacherPc pc = new TeacherPc(Integer.parseInt(args[0]));
        pc.onLink = Arrays.stream(args).skip(1).mapToInt(Integer::parseInt).toArray();
        System.out.println("PC on 127.0.0.1:" + pc.getPort() + "; type a message code to send it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                pc.send(Integer.parseInt(line.trim()));
            } catch (Exception e) {
                System.out.println("PC: not sent, " + e);
            }
        }
        pc.acceptThread.join();
    }
}
