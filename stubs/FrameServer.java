// Stand-in for the image server: outside code, not this project's own. It streams JPEG files to the
// viewer as frames in the packet format that the viewer reads (README), as UDP datagrams or over the TCP connection.
// java stubs/FrameServer.java [-port N] [-recvport N] [-fps N] [-tcp] JPEG...
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FrameServer {
	static final int MAX_PACKET = 1280;

	public static void main(String[] args) throws Exception {
		int nPort = 12101, nRecvPort = 12102, nFps = 10;
		boolean bTcp = false;
		ArrayList<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-port")) nPort = Integer.parseInt(args[++i]);
			else if (args[i].equals("-recvport")) nRecvPort = Integer.parseInt(args[++i]);
			else if (args[i].equals("-fps")) nFps = Integer.parseInt(args[++i]);
			else if (args[i].equals("-tcp")) bTcp = true;
			else {
				try {
					frames.add(Files.readAllBytes(Paths.get(args[i])));
				} catch (Exception e) {
					System.err.println("FrameServer: can't read " + args[i]);
					System.exit(1);
				}
			}
		}
		if (frames.isEmpty()) {
			System.err.println("FrameServer: no JPEG file given: [-port N] [-recvport N] [-fps N] [-tcp] JPEG...");
			System.exit(1);
		}
		ServerSocket server = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		DatagramSocket udp = new DatagramSocket();
		System.out.println("FrameServer: listening on 127.0.0.1:" + nPort + (bTcp ? ", frames over TCP" : ", frames over UDP to port " + nRecvPort));
		for (;;) {
			Socket conn = server.accept();
			System.out.println("FrameServer: viewer connected from " + conn.getInetAddress().getHostAddress());
			try {
				InputStream in = conn.getInputStream();
				OutputStream out = conn.getOutputStream();
				conn.setSoTimeout(1000 / nFps);
				conn.setTcpNoDelay(true);
				for (int nFrame = 0;; nFrame++) {
					byte[] data = frames.get(nFrame % frames.size());
					for (int nId = 0; nId * MAX_PACKET < data.length; nId++) {
						int nLen = Math.min(MAX_PACKET, data.length - nId * MAX_PACKET);
						byte[] packet = new byte[bTcp ? 12 + MAX_PACKET : 12 + nLen];
						put(packet, 0, 12 + nLen, 2);
						packet[2] = 1;
						packet[3] = (byte) nFrame;
						put(packet, 4, data.length, 4);
						put(packet, 8, nId, 4);
						System.arraycopy(data, nId * MAX_PACKET, packet, 12, nLen);
						if (bTcp) out.write(packet);
						else udp.send(new DatagramPacket(packet, packet.length, conn.getInetAddress(), nRecvPort));
					}
					// The viewer never writes: waiting on a read paces the frames and sees it leave.
					try {
						if (in.read() < 0) break;
					} catch (SocketTimeoutException e) {
					}
				}
			} catch (Exception e) {
			}
			conn.close();
			System.out.println("FrameServer: viewer gone, waiting for the next connection");
		}
	}

	// nBytes of n, little-endian, as the viewer reads them
	static void put(byte[] buf, int idx, int n, int nBytes) {
		for (int i = 0; i < nBytes; i++) buf[idx + i] = (byte) (n >> (8 * i));
	}
}
