/*
 * Runs the viewer through init and destroy with parameters from a map, plays the image server on
 * loopback, and checks what the viewer shows and counts. setUp opens a listener on a free port and
 * picks a free receive port, then start() makes the viewer connect to that listener and the test
 * accepts the connection. Frames go out through sendFrame and send, either as datagrams to
 * RecvPort or as fixed-size records on the connection. Decoding runs on the viewer's own thread,
 * so results are polled with waitFor, and tearDown destroys the last viewer that start() made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Starts the viewer as its host does (an AppletStub hands in the parameters, then init and destroy)
// and plays the image server on loopback ports that are free.
public class L2AppletTest {
	/**
	 * Payload bytes per chunk: a 3000-byte frame goes out as chunks of 1280, 1280 and 440 bytes.
	 */
	static final int MAX_PACKET = 1280;
	@Rule
	public Timeout m_Timeout = Timeout.seconds(60);
	/**
	 * Read by the stub's getParameter, so a key that is absent reaches the viewer as null.
	 */
	HashMap<String, String> m_Params = new HashMap<String, String>();
	ServerSocket m_Server;
	Socket m_Conn;
	DatagramSocket m_Sender;
	int m_nRecvPort;
	/**
	 * The viewer that start() made last; tearDown destroys it.
	 */
	L2Applet m_Applet;
	OutputStream m_TcpOut = null;// where send() writes TCP packets instead of the connection

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which the ServerPort parameter then carries.
		listen(0);
		m_Sender = new DatagramSocket();
		// Binding port 0 and closing it at once yields a port number that was free, which the
		// viewer binds itself.
		DatagramSocket free = new DatagramSocket(0);
		m_nRecvPort = free.getLocalPort();
		free.close();
		m_Params.put("ServerAddress", "127.0.0.1");
		m_Params.put("ServerPort", "" + m_Server.getLocalPort());
		m_Params.put("RecvPort", "" + m_nRecvPort);
	}

	@After
	public void tearDown() throws Exception {
		// Only a viewer whose init created a client is destroyed, which releases its threads and
		// RecvPort before the next test.
		if (m_Applet != null && m_Applet.udp != null) m_Applet.destroy();
		m_Server.close();
		m_Sender.close();
		if (m_Conn != null) m_Conn.close();
	}

	@Test
	public void missingEmptyOrNonNumericParametersFallBackToDefaults() throws Exception {
		// Clearing drops RecvPort as well, so the defaults checked below come from absent, empty
		// or non-numeric values alike.
		m_Params.clear();
		m_Params.put("ServerAddress", "");
		m_Params.put("ServerPort", "port");
		m_Params.put("FPSAverage", "");
		m_Params.put("DrawArea", "wide");
		L2Applet applet = start();
		// The connection port is private, hence the reflection.
		java.lang.reflect.Field connPort = L2UdpClient.class.getDeclaredField("m_nConnPort");
		connPort.setAccessible(true);
		assertEquals("127.0.0.1", applet.udp.m_szAddr);
		assertEquals(12101, connPort.getInt(applet.udp));
		assertEquals(12102, applet.udp.m_nPort);
		assertEquals(10, applet.image.m_nFPSAverage);
		assertEquals(1.0f, applet.image.m_fDrawArea, 0);
		assertEquals(0, applet.image.m_nDebugMode);
	}

	@Test
	public void connectingRetriesEvery500msUntilTheServerAnswers() throws Exception {
		int nPort = m_Server.getLocalPort();
		// With the listener closed, the viewer's connects are refused, so after 700 ms it must
		// report the disconnect.
		m_Server.close();
		L2Applet applet = start();
		Thread.sleep(700);
		assertEquals(L2Image.MsgTcpDisconnect, applet.image.m_Status);
		assertFalse(applet.udp.IsConnected());
		long nStart = System.currentTimeMillis();
		listen(nPort);
		m_Conn = accept();
		// Reopening the same port must be answered within a second, which a retry every 500 ms
		// satisfies.
		assertTrue(System.currentTimeMillis() - nStart < 1000);
		waitFor(() -> applet.image.m_Status == L2Image.MsgTcpConnect && applet.udp.IsConnected());
		assertNull(applet.image.m_curImage);
	}

	@Test
	public void showsTheFramesReceivedOverUdp() throws Exception {
		showsTheFrames(false, "Recv UDP Mode");
	}

	@Test
	public void showsTheFramesReceivedOverTcp() throws Exception {
		showsTheFrames(true, "Recv TCP Mode");
	}

	// The stream comes in pieces: the header split, then the body that is passed over and the padding
	@Test
	public void tcpPacketsThatArriveInPiecesKeepTheStreamInStep() throws Exception {
		L2Applet applet = start();
		m_Conn = accept();
		byte[] first = jpeg(640, 480, Color.BLUE, false);
		byte[] second = jpeg(320, 240, Color.RED, false);
		// Byte 2 is the packet type, so this record is of another type and must be consumed whole,
		// padding included, without being assembled.
		byte[] passedOver = chunk(0, first, 0);
		passedOver[2] = 2;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		m_TcpOut = stream;
		send(true, passedOver);
		sendFrame(true, 0, first);
		// One byte past the last payload byte of the first frame: if the frame is 3000 bytes, the
		// stream holds 4 records of 1292 bytes (5168), the last payload ends at 3876+12+440 =
		// 4328, and the cut is 5168-1280+441 = 4329.
		int nPaddingCut = stream.size() - MAX_PACKET + first.length % MAX_PACKET + 1;
		sendFrame(true, 1, second);
		byte[] bytes = stream.toByteArray();
		// The cuts split the first header after 5 bytes, the passed-over body at 700, and the
		// first frame's padding.
		int[] cuts = {0, 5, 700, nPaddingCut, bytes.length};
		for (int i = 1; i < cuts.length; i++) {
			m_Conn.getOutputStream().write(bytes, cuts[i - 1], cuts[i] - cuts[i - 1]);
			Thread.sleep(50);
		}
		waitFor(() -> shownWidth() == 320);
		// Two pictures counted means the passed-over record and both frames stayed aligned across
		// the cuts.
		assertEquals(2, applet.image.m_recvImage);
	}

	void showsTheFrames(boolean bTcp, String szMode) throws Exception {
		// DebugMode 1 makes the viewer fill m_Msg, whose opening words name the receive mode.
		m_Params.put("DebugMode", "1");
		L2Applet applet = start();
		m_Conn = accept();
		sendUntilShown(bTcp, jpeg(320, 240, Color.RED, false));
		sendFrame(bTcp, 1, jpeg(640, 480, Color.BLUE, false));
		waitFor(() -> shownWidth() == 640 && applet.image.m_Msg != null);
		assertEquals(480, applet.image.m_curImage.getHeight(null));
		assertTrue(applet.image.m_Msg, applet.image.m_Msg.startsWith(szMode));
	}

	@Test
	public void assemblyRulesOverUdp() throws Exception {
		assemblyRules(false);
	}

	@Test
	public void assemblyRulesOverTcp() throws Exception {
		assemblyRules(true);
	}

	// Passes over bad packets and a repeated chunk; a completed frame drops the unfinished ones 10 to 59 slots ahead.
	void assemblyRules(boolean bTcp) throws Exception {
		L2Applet applet = start();
		m_Conn = accept();
		// A shown frame first confirms that RecvPort is bound and sets the baseline for the
		// counters.
		sendUntilShown(bTcp, jpeg(8, 8, Color.RED, false));
		int nRecv = applet.udp.getRecvCount();
		int nUnRecv = applet.udp.getUnRecvCount();
		int nUnRecvImage = applet.image.m_unrecvImage;
		int nImages = applet.image.m_recvImage;
		byte[] frame = jpeg(640, 480, Color.BLUE, false);
		// Rounds up: 3000 bytes gives (3000+1279)/1280 = 3 chunks.
		int nChunks = (frame.length + MAX_PACKET - 1) / MAX_PACKET;
		// byte offset and value: another type, a chunk index past the frame, a frame and a packet too long
		int[][] faults = {{2, 2}, {8, nChunks}, {7, 1}, {1, 6}};
		// Byte 7 set to 1 adds 1<<24 to the frame length; byte 1 set to 6 adds 6*256 = 1536 to the
		// packet length.
		for (int[] fault : faults) {
			byte[] packet = chunk(30, frame, 0);
			packet[fault[0]] = (byte) fault[1];
			send(bTcp, packet);
		}
		// A zero frame of 3 chunks of which only chunk 0 goes to slots 14 and 15, leaving both
		// unfinished.
		byte[] stale = new byte[3 * MAX_PACKET];
		send(bTcp, chunk(14, stale, 0));
		send(bTcp, chunk(15, stale, 0));
		// Chunk 0 of slot 5 arrives twice: here and again in sendFrame.
		send(bTcp, chunk(5, frame, 0));
		sendFrame(bTcp, 5, frame);
		waitFor(() -> shownWidth() == 640);
		assertEquals(nImages + 1, applet.image.m_recvImage);
		// Only the two stale chunks and one copy of each frame chunk count as received, not the
		// faulted packets or the repeat.
		assertEquals(nRecv + 2 + nChunks, applet.udp.getRecvCount());
		assertEquals(nUnRecvImage + 1, applet.image.m_unrecvImage);
		assertEquals(nUnRecv + 2, applet.udp.getUnRecvCount());
	}

	@Test
	public void framesQueuedWhileOneDecodesAreSkipped() throws Exception {
		L2Applet applet = start();
		m_Conn = accept();
		// Holding this lock stalls the decoder after it has taken frame 0 off the queue, so frames
		// 1 to 3 pile up meanwhile.
		synchronized (applet.image.m_curImageLock) {
			sendFrame(true, 0, jpeg(100, 100, Color.RED, false));
			waitFor(() -> applet.image.m_recvImage == 1 && applet.image.imgs.isEmpty());
			for (int i = 1; i <= 3; i++) {
				sendFrame(true, i, jpeg(100 + i, 100, Color.RED, false));
			}
			waitFor(() -> applet.image.m_recvImage == 4);
		}
		waitFor(() -> shownWidth() == 103);
		// Once the lock is released only the newest, 103 wide, is decoded, and frames 1 and 2
		// count as skipped.
		assertEquals(2, applet.image.m_skipImage);
	}

	@Test
	public void pictureFitsTheCentredDrawAreaKeepingItsAspectAndFollowsAResize() throws Exception {
		m_Params.put("DrawArea", "0.5");
		L2Applet applet = start();
		Frame window = new Frame();
		// With no layout manager the applet keeps the size set below; a visible window gives it a
		// real size to paint at.
		window.setLayout(null);
		window.add(applet);
		window.setSize(900, 500);
		applet.setSize(400, 400);
		window.setVisible(true);
		try {
			m_Conn = accept();
			sendFrame(true, 0, jpeg(200, 100, Color.RED, false));
			waitFor(() -> shownWidth() == 200);
			// draw area (100,100)-(300,300): the picture fills its width, 100 high
			BufferedImage drawn = paint(applet);
			assertTrue(isRed(drawn, 200, 150));
			assertFalse(isRed(drawn, 200, 250));
			assertFalse(isRed(drawn, 50, 50));
			applet.setSize(800, 400);
			// validate lets the viewer's image component follow the applet's new size before the
			// next paint.
			applet.validate();
			// draw area (200,100)-(600,300), which the picture fills
			drawn = paint(applet);
			assertTrue(isRed(drawn, 400, 250));
			assertFalse(isRed(drawn, 150, 150));
		} finally {
			window.dispose();
		}
	}

	@Test
	public void debugLineAveragesFpsAndMbpsOverFPSAverageFrames() throws Exception {
		m_Params.put("DebugMode", "1");
		m_Params.put("FPSAverage", "2");
		start();
		m_Conn = accept();
		// Random pixels make a large frame of many chunks, so the Mbps figure is well above zero.
		byte[] frame = jpeg(100, 100, null, true);
		sendUntilShown(true, frame);
		float[] debug = sendPaced(true, frame);
		// Frames 100 ms apart give about 10 FPS.
		assertTrue("FPS " + debug[0], debug[0] > 8 && debug[0] < 12);
		// Mbps is FPS times bits per frame over 2^20: 10 FPS of 40000 bytes gives
		// 10*320000/1048576 = 3.05.
		assertEquals(debug[0] * frame.length * 8 / (1024 * 1024), debug[1], 0.1);
		assertEquals(0, debug[2], 0);
		assertEquals(0, debug[3], 0);
	}

	@Test
	public void takenRecvPortAndLostServerShowTheirErrorsAndItReconnects() throws Exception {
		m_Params.put("DebugMode", "1");
		m_Params.put("FPSAverage", "2");
		int nPort = m_Server.getLocalPort();
		// Holding RecvPort makes the viewer's bind fail once it has connected.
		DatagramSocket taken = new DatagramSocket(m_nRecvPort);
		L2Applet applet = start();
		ArrayList<Socket> conns = new ArrayList<Socket>();
		m_Server.setSoTimeout(100);
		// Accepts for 1.5 s, collecting every connection the viewer opens while its bind fails.
		for (long nEnd = System.currentTimeMillis() + 1500; System.currentTimeMillis() < nEnd;) {
			try {
				conns.add(m_Server.accept());
			} catch (SocketTimeoutException e) {
			}
		}
		waitFor(() -> applet.image.m_Status == L2Image.MsgUdpBindErr);
		// At most 4 connections in 1.5 s bounds how fast the viewer may reconnect after a bind
		// error.
		assertTrue("connections " + conns.size(), conns.size() <= 4);
		taken.close();
		m_Server.close();
		for (Socket conn : conns) conn.close();
		listen(nPort);
		m_Conn = accept();
		byte[] frame = jpeg(64, 64, Color.RED, false);
		sendUntilShown(false, frame);
		sendPaced(false, frame);

		// Losing the server must bring back the disconnect status and clear the picture; the later
		// reconnect must again reach about 10 FPS.
		m_Conn.close();
		m_Server.close();
		waitFor(() -> applet.image.m_Status == L2Image.MsgTcpDisconnect);
		assertFalse(applet.udp.IsConnected());
		assertNull(applet.image.m_curImage);
		listen(nPort);
		m_Conn = accept();
		sendUntilShown(false, frame);
		float fFps = sendPaced(false, frame)[0];
		assertTrue("FPS " + fFps, fFps > 8 && fFps < 12);
	}

	@Test
	public void destroyAndASecondInitCloseTheEarlierClient() throws Exception {
		byte[] frame = jpeg(8, 8, Color.RED, false);
		L2Applet first = start();
		Socket firstConn = accept();
		sendUntilShown(false, frame);
		// A second init must end the first client's thread and close its connection, which the
		// server then reads as end of stream.
		L2Applet second = start();
		assertFalse(first.udp.isAlive());
		assertEquals(-1, read(firstConn));
		m_Conn = accept();
		sendUntilShown(false, frame);
		L2UdpClient udp = second.udp;
		second.destroy();
		assertFalse(udp.isAlive());
		assertFalse(second.imageThread.isAlive());
		assertEquals(-1, read(m_Conn));
		// This bind succeeds only if destroy released RecvPort; otherwise it throws and the test
		// fails.
		new DatagramSocket(m_nRecvPort).close();
		first.destroy();
	}

	// destroy comes after the decoder has found no picture and before it waits for one
	@Test
	public void destroyEndsTheDecoderThatHasNotYetStartedToWait() throws Exception {
		L2Applet applet = start();
		L2Image image = applet.image;
		// The decoder first sits in a wait on imgs with nothing queued.
		waitFor(() -> applet.imageThread.getState() == Thread.State.WAITING);
		// Holding the image's monitor while waking the decoder leaves it BLOCKED after it has
		// found no picture, and done() runs at that moment.
		synchronized (image) {
			synchronized (image.imgs) {
				image.imgs.notify();
			}
			Thread.sleep(100);
			waitFor(() -> applet.imageThread.getState() == Thread.State.BLOCKED);
			image.done();
		}
		applet.imageThread.join(5000);
		assertFalse(applet.imageThread.isAlive());
	}

	L2Applet start() {
		L2Applet applet = new L2Applet();
		// Answers only getParameter from the map; init reads the parameters through it.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String szName) { return m_Params.get(szName); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int nWidth, int nHeight) { }
		});
		applet.init();
		m_Applet = applet;
		return applet;
	}

	void listen(int nPort) throws Exception {
		m_Server = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
		// A 5-second accept timeout makes a viewer that never connects fail the test.
		m_Server.setSoTimeout(5000);
	}

	Socket accept() throws Exception {
		Socket conn = m_Server.accept();
		// Without Nagle delay each piece written by the piece test leaves at once, 50 ms from the
		// next.
		conn.setTcpNoDelay(true);
		return conn;
	}

	static byte[] jpeg(int nWidth, int nHeight, Color color, boolean bNoise) throws Exception {
		BufferedImage img = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
		// A fixed seed makes every noise frame byte-identical.
		Random random = new Random(1);
		for (int y = 0; y < nHeight; y++) {
			for (int x = 0; x < nWidth; x++) {
				img.setRGB(x, y, bNoise ? random.nextInt() : color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// The packet format that L2UdpClient.recvUdp() reads, little-endian
	static byte[] chunk(int nSlot, byte[] frame, int nId) {
		int nLen = Math.min(MAX_PACKET, frame.length - nId * MAX_PACKET);
		byte[] packet = new byte[12 + nLen];
		// Twelve header bytes: total length (2), type 1, slot (1), frame length (4), chunk index
		// (4); chunk 2 of a 3000-byte frame has total length 452.
		int[] header = {12 + nLen, 1, nSlot, frame.length, nId};
		int[] sizes = {2, 1, 1, 4, 4};
		for (int i = 0, nPos = 0; i < header.length; nPos += sizes[i++]) {
			// Low byte first, one shift of 8 bits per byte.
			for (int j = 0; j < sizes[i]; j++) packet[nPos + j] = (byte) (header[i] >> (8 * j));
		}
		System.arraycopy(frame, nId * MAX_PACKET, packet, 12, nLen);
		return packet;
	}

	void send(boolean bTcp, byte[] packet) throws Exception {
		// A TCP record is always 12+1280 bytes, zero-padded after a short last chunk; a datagram
		// carries only its own length.
		if (bTcp) (m_TcpOut != null ? m_TcpOut : m_Conn.getOutputStream()).write(Arrays.copyOf(packet, 12 + MAX_PACKET));
		else m_Sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), m_nRecvPort));
	}

	void sendFrame(boolean bTcp, int nSlot, byte[] frame) throws Exception {
		for (int i = 0; i * MAX_PACKET < frame.length; i++) send(bTcp, chunk(nSlot, frame, i));
	}

	// The viewer binds RecvPort once it is connected: the frame goes again until one is shown.
	void sendUntilShown(boolean bTcp, byte[] frame) throws Exception {
		int nImages = m_Applet.image.m_recvImage;
		// Up to 100 tries 50 ms apart, stopping as soon as the picture count moves.
		for (int i = 0; i < 100 && m_Applet.image.m_recvImage == nImages; i++) {
			sendFrame(bTcp, 0, frame);
			Thread.sleep(50);
		}
		waitFor(() -> m_Applet.image.m_curImage != null);
	}

	// Six frames 100 ms apart; returns the debug line's FPS, Mbps, UnRecvImage and SkipImage.
	float[] sendPaced(boolean bTcp, byte[] frame) throws Exception {
		for (int i = 1; i <= 6; i++) {
			sendFrame(bTcp, i, frame);
			Thread.sleep(100);
		}
		// The number groups accept a comma as the decimal mark, which the locale may print, and it
		// is turned into a point for parsing.
		Matcher m = Pattern.compile("Mode ([\\d.,]+)FPS, ([\\d.,]+)Mbps, UnRecvImage=(\\d+), SkipImage=(\\d+), Decode=\\d+ms")
				.matcher(m_Applet.image.m_Msg);
		assertTrue(m_Applet.image.m_Msg, m.find());
		float[] values = new float[4];
		for (int i = 0; i < 4; i++) values[i] = Float.parseFloat(m.group(i + 1).replace(',', '.'));
		return values;
	}

	int shownWidth() {
		java.awt.Image img = m_Applet.image.m_curImage;
		// Gives -1 while no picture is shown, so width checks fail until one is.
		return img == null ? -1 : img.getWidth(null);
	}

	static BufferedImage paint(L2Applet applet) {
		// Paints the image component into an offscreen picture of its current size so pixels can
		// be checked.
		Dimension size = applet.image.getSize();
		BufferedImage drawn = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		applet.image.paint(drawn.getGraphics());
		return drawn;
	}

	static boolean isRed(BufferedImage drawn, int x, int y) {
		Color color = new Color(drawn.getRGB(x, y));
		// Loose thresholds allow for the colour drift of JPEG compression.
		return color.getRed() > 200 && color.getGreen() < 80 && color.getBlue() < 80;
	}

	static int read(Socket conn) throws Exception {
		conn.setSoTimeout(5000);
		// -1 means the viewer closed the connection; a silent but open connection throws after 5
		// s.
		return conn.getInputStream().read();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 10 ms for up to 5 s, then asserts the final check.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}
}
