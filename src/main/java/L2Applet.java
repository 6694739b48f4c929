/*
 * Reads the applet parameters, turns missing or unparsable values into defaults, and builds the
 * frame display component and the network client thread, linking them both ways. The static
 * Opera_udp keeps the most recent client across applet instances, so a later init stops the
 * earlier one before opening its own. destroy signals both threads to finish and then joins them.
 */
import javax.swing.JApplet;

public class L2Applet extends JApplet {
	L2Image image;
	Thread imageThread;
	L2UdpClient udp = null;
	static L2UdpClient Opera_udp = null;
    @Override
    public void init() {
    	String ServerAddr;
    	// Each parse failure leaves its variable at 0, which the checks below then replace with a
    	// default; for example, a missing ServerPort ends up as 12101.
    	int ServerPort=0,RecvPort=0,FPSAverage=0;
    	int nDebugMode = 0;
    	float fDrawArea = 1.0f;
    	ServerAddr=getParameter("ServerAddress");
    	try {
    		ServerPort=Integer.parseInt(getParameter("ServerPort"));
    	} catch (Exception e) {
    	}
    	try {
    		RecvPort=Integer.parseInt(getParameter("RecvPort"));
    	} catch (Exception e) {
    	}
    	try {
    		FPSAverage=Integer.parseInt(getParameter("FPSAverage"));
    	} catch (Exception e) {
    	}
    	try {
    		fDrawArea = Float.parseFloat(getParameter("DrawArea"));
    	} catch (Exception e) {
    	}
    	try {
    		nDebugMode = Integer.parseInt(getParameter("DebugMode"));
    	} catch (Exception e) {
    	}
    	if(ServerAddr==null || ServerAddr.length() == 0) ServerAddr="127.0.0.1";
    	if(ServerPort==0) ServerPort=12101;
    	if(RecvPort==0) RecvPort=12102;
    	if(FPSAverage==0) FPSAverage=10;
    	if(fDrawArea==0) fDrawArea=1;
    	image = new L2Image(FPSAverage,fDrawArea, nDebugMode);
    	// A client left running from an earlier init is stopped and joined first, because done()
    	// closes its UDP socket and the new client binds the same receive port.
    	if (Opera_udp != null) {
    		Opera_udp.done();
    		try {
    			Opera_udp.join();
    			Opera_udp = null;
    		} catch (Exception e) {
    		}
    	}
    	udp = new L2UdpClient(ServerAddr,ServerPort,RecvPort,image);
    	Opera_udp = udp;
    	// The image needs this reference because its debug overlay reads connection state and
    	// counters from the client.
    	image.m_Udp = udp;
    	this.getContentPane().add(image);
    	imageThread = new Thread(image);
    	imageThread.start();
    	udp.start();
    }
    public void destroy() {
    	System.out.println("destroy start");
    	// Both done() calls come before any join, and image.done() wakes its waitImage(), so the
    	// image thread can exit before it is joined.
    	image.done();
    	udp.done();
    	try {
    		imageThread.join();
    	} catch (Exception e) {
    	}
    	try {
    		udp.join();
    		udp = null;
    		Opera_udp = null;
    	} catch (Exception e) {
    	}
    	super.destroy();
    }
    
    public void setSize(int iWidth, int iHeight) {
    	super.setSize(iWidth,iHeight);
    	// The image is sent the same size so it recomputes its centred drawing area.
    	image.setSize(iWidth,iHeight);
    }
}
