/*
 * Decodes encoded frames delivered by the network threads and paints the newest one, scaled to fit
 * a centred area. addImageTcp and addImageUdp append raw bytes to the imgs queue under its lock
 * and notify. The run loop takes only the newest buffer, counts the rest as skipped, decodes it,
 * stores the result under m_curImageLock, and repaints. setStatus lets the clients report
 * connection state; any state other than connected resets the statistics and drops the current
 * frame. In debug mode, rolling windows of frame intervals and sizes feed an FPS and Mbps overlay.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class L2Image extends Component implements Runnable {
	/**
	 * Raw encoded frames queued by the network threads and drained by run(); the object is also
	 * the monitor for the wait and notify handshake.
	 */
	LinkedList imgs;
	/**
	 * Used only as a monitor guarding m_curImage between the decode thread and paint.
	 */
	Boolean m_curImageLock = null;
	Image m_curImage = null;
	int m_recvImage,m_unrecvImage,m_unrecvPacket,m_skipImage;
	Dimension m_Size;
	/**
	 * m_X and m_Y are the drawing area size; m_sX and m_sY are its offset from the component's
	 * top-left corner.
	 */
	int m_X,m_Y,m_sX,m_sY;
	int m_nFPSAverage;
	long m_nPrevTime;
	/**
	 * Ring buffers of m_nFPSAverage entries with running sums, so each new sample costs one
	 * subtraction and one addition.
	 */
	long m_LapTime[],m_LapSum;
	int m_ImageSize[],m_ImageSum;
	int m_LapPos;
	String m_Msg;
	boolean m_bTcp;
	NumberFormat m_dFormat;
    ImageReader m_Reader;
    ImageReadParam m_ReadParam;
    Toolkit m_Toolkit;
    /**
     * Stays null while running; done() sets it, and both the loop and waitImage test it against
     * null.
     */
    Boolean m_Done;
    int m_nDebugMode;
    float m_fDrawArea;
    public L2UdpClient m_Udp;
    public static final int MsgTcpConnect = 0;
	public static final int MsgTcpDisconnect = 1;
	public static final int MsgTcpCreateErr = 2;
	public static final int MsgUdpCreateErr = 3;
	public static final int MsgUdpBindErr = 4;
	public static final int MsgUdpRecvErr = 5;
	public static final int MsgTcpRecvErr = 6;
    int m_Status;
    
    public L2Image(int nFPSAverage,float fDrawArea, int nDebugMode) {
    	m_Status = MsgTcpDisconnect;
    	m_nFPSAverage = nFPSAverage;
    	m_fDrawArea = fDrawArea;
    	m_nDebugMode = nDebugMode;
    	m_curImageLock = new Boolean(false);
    	m_curImage = null;
    	imgs=new LinkedList();
    	m_recvImage=0;
    	m_unrecvImage=0;
    	m_unrecvPacket=0;
    	m_skipImage=0;
    	m_sX=m_sY=m_X=m_Y=0;
    	m_LapTime = new long[m_nFPSAverage];
    	m_LapSum = 0;
    	m_ImageSize = new int[m_nFPSAverage];
    	m_ImageSum = 0;
    	m_LapPos = 0;
    	m_Msg=null;
    	m_bTcp = false;
    	m_dFormat = NumberFormat.getInstance(); 
    	m_dFormat.setMaximumFractionDigits(1);
    	m_dFormat.setMinimumFractionDigits(1);
    	m_Reader = null;
    	m_ReadParam = null;
    	m_Toolkit = null; 
    	try {
	        // The first registered JPEG reader is used; if there is none, run() falls back to the
	        // Toolkit.
	        Iterator iter = ImageIO.getImageReadersBySuffix("jpg");
	        if (iter.hasNext()) {
	            m_Reader = (ImageReader)iter.next();
	            m_ReadParam = m_Reader.getDefaultReadParam();
	        }
    	} catch (Exception e) {
    	}
    	try {
    		m_Toolkit = Toolkit.getDefaultToolkit();
    	} catch (Exception e) {
    	}
    	m_Done = null;
    	setBackground(Color.white);
    }
    public void setStatus(int nStatus) {
    	m_Status = nStatus;
    	// Leaving the connected state clears the frame, so paint shows the status text on an empty
    	// area.
    	if (m_Status != MsgTcpConnect) {
        	clear();
    		synchronized (m_curImageLock) {
            	m_curImage = null;
    		}
    	}
    	repaint();
    }
    public void setSize(int iWidth, int iHeight) {
    	// Overrides the component setSize without calling super, so only the drawing rectangle
    	// changes; for example, 800x600 with fDrawArea 0.9 gives a 720x540 area at offset (40,30).
    	m_X = (int)(iWidth * m_fDrawArea);
    	m_Y = (int)(iHeight * m_fDrawArea);
    	m_sX = (iWidth - m_X) / 2;
    	m_sY = (iHeight - m_Y) / 2;
    	System.out.print("setSize m_sX = ");
    	System.out.print(m_sX);
    	System.out.print(" m_sY = ");
    	System.out.print(m_sY);
    	System.out.print(" m_X = ");
    	System.out.print(m_X);
    	System.out.print(" m_Y = ");
    	System.out.println(m_Y);
    }
    
    public void addImageTcp(int nUnrecvImage, int nUnrecvPacket,byte[] img){
    	m_bTcp = true;
    	addImage(nUnrecvImage, nUnrecvPacket, img);
    }
    public void addImageUdp(int nUnrecvImage, int nUnrecvPacket,byte[] img){
    	m_bTcp = false;
    	addImage(nUnrecvImage, nUnrecvPacket, img);
    }
    private void addImage(int nUnrecvImage, int nUnrecvPacket,byte[] img){
        // Counters are updated before the queue lock is taken; only the append and notify are
        // synchronized.
        m_recvImage++;
        m_unrecvImage+=nUnrecvImage;
        m_unrecvPacket+=nUnrecvPacket;
        synchronized(imgs){
        	imgs.addLast(img);
        	imgs.notify();
        }
    }
    public void done(){
    	// The notify wakes a run() blocked in waitImage so it sees m_Done and leaves the loop.
    	m_Done = true;
        synchronized(imgs){
        	imgs.notify();
        }
    }
    public void waitImage(){
        synchronized(imgs){
        	try{
        		// The emptiness test and the wait share the lock with addImage, so a frame queued
        		// after getImage() still wakes the loop.
        		if(m_Done == null && imgs.isEmpty()) imgs.wait();
        	}catch(Exception e){
        	}
        }
    }
    
    private synchronized byte[] getImage(){
    	byte[] ret=null;
    	synchronized(imgs){
    		int len=imgs.size();
			
			// 最新の１画像のみを変換
    		if(len>0)
    		{
    			// Only the newest frame is taken; for example, with three queued frames the last
    			// is decoded, and m_skipImage grows by 2 when the other two are discarded.
    			ret=((byte[])imgs.removeLast());
    			len--;
    		}
			if(len>0)
			{
				m_skipImage+=len;
				imgs.clear();
			}
    	}
    	return ret;
    }

	public void run() {
		// Sets the initial drawing area; paint compares against m_Size afterwards to detect later
		// resizes.
		m_Size = getSize();
		setSize(m_Size.width, m_Size.height);
		while(m_Done == null){
			try{
				byte[] buf=getImage();
				if(buf==null){
					waitImage();
					continue;
				}
				long nTime = System.currentTimeMillis();
				if(m_Reader != null){
					MemoryCacheImageInputStream iin=new MemoryCacheImageInputStream(new ByteArrayInputStream(buf));
					// The stream is marked seek-forward-only and metadata is ignored, so the
					// reader needs no backward access into the memory stream.
					m_Reader.setInput(iin,true,true);
					synchronized(m_curImageLock){
						m_curImage = m_Reader.read(0,null); 
					}
					iin.close();
				}else{
					synchronized(m_curImageLock){
						// Toolkit images may load asynchronously, which is why paint passes this
						// component as the image observer.
						m_curImage = m_Toolkit.createImage(buf);
					}
				}

				if (m_nDebugMode > 0) {
					long nCurTime = System.currentTimeMillis();
					// The first decoded frame only records its timestamp, because an interval
					// needs two frames.
					if (m_nPrevTime != 0) {
						StringBuffer sbMsg = new StringBuffer();
						sbMsg.append("Recv ");
						if (m_bTcp) {
							sbMsg.append("TCP");
						} else {
							sbMsg.append("UDP");
						}
						sbMsg.append(" Mode ");
						// getFPS must run before getMBPS because getMBPS uses the m_LapSum that
						// getFPS just updated and then advances m_LapPos.
						sbMsg.append(m_dFormat.format(getFPS(nCurTime - m_nPrevTime)));
						sbMsg.append("FPS, ");
						sbMsg.append(m_dFormat.format(getMBPS(buf.length)));
						sbMsg.append("Mbps, UnRecvImage=");
						sbMsg.append(m_unrecvImage);
						sbMsg.append(", SkipImage=");
						sbMsg.append(m_skipImage);
						sbMsg.append(", Decode=");
						sbMsg.append(nCurTime - nTime);
						sbMsg.append("ms");
						m_Msg = sbMsg.toString();
					}
					m_nPrevTime = nCurTime;
				}
				repaint();
			}catch(Exception e){
			}
		}
	}
	private float getFPS(long nLaptime){
		// The wrap happens here because getMBPS, called after this, is the one that increments the
		// shared position.
		if (m_LapPos == m_nFPSAverage) {
			m_LapPos = 0;
		}
		m_LapSum -= m_LapTime[m_LapPos];
		m_LapSum += nLaptime;
		m_LapTime[m_LapPos] = nLaptime;
		// Averages over the full window; for example, a window of 10 laps summing to 500 ms gives
		// 50 ms per frame, or 20 FPS.
		return 1000.0f / ((float)m_LapSum / m_nFPSAverage);
	}
	private float getMBPS(int nfilesize){
		m_ImageSum -= m_ImageSize[m_LapPos];
		m_ImageSum += nfilesize;
		m_ImageSize[m_LapPos++] = nfilesize;
		// Converts bytes to bits and divides by 1024*1024 and by the window time in seconds;
		// 1,048,576 bytes over a 1000 ms lap sum gives 8.0.
		return (((float)m_ImageSum * 8) / (1024.0f * 1024.0f)) / (m_LapSum / 1000.0f);
	}
	private void clear() {
		for (int i = 0; i < m_nFPSAverage; i++) {
			m_LapTime[i] = 0;
			m_ImageSize[i] = 0;
		}
		m_LapSum = 0;
		m_ImageSum = 0;
		m_LapPos = 0;
	}
    public void update(Graphics g) {
        // Calls paint directly, and paint clears its own rectangle.
        if (isShowing()) {
            paint(g);
        }
    }
    
    public void paint(Graphics g) {
        Dimension d=getSize();
        
        // Picks up layout-driven resizes that never pass through setSize.
        if (!m_Size.equals(d)) {
        	setSize(d.width, d.height);
        	m_Size.setSize(d);
        }
        g.clearRect(0, 0, d.width, d.height);

        int X = m_X;
        int Y = m_Y; 
       	boolean bDraw = false;
        synchronized (m_curImageLock){
            if(m_curImage!=null)
            {
            	// 表示サイズ決定
        		bDraw = true;
            	int Restore_X = m_curImage.getWidth(this);
            	int Restore_Y = m_curImage.getHeight(this);
            	// Fits the frame into the area while keeping its aspect ratio; a 640x360 frame in
            	// a 720x540 area gives X1=960 and Y1=405, so it is drawn 720x405 at the top-left
            	// of the area.
            	if (m_Y != Restore_Y || m_X != Restore_X) {
                	int X1 = (int)((double)m_Y * Restore_X / Restore_Y);
                	int Y1 = (int)((double)m_X * Restore_Y / Restore_X);
            		if (Y1 < m_Y) {
            			Y = Y1;
            		}
            		if (X1 < m_X) {
            			X = X1;
            		}
	                g.drawImage(m_curImage, m_sX, m_sY, m_sX + X, m_sY + Y, 0, 0, Restore_X, Restore_Y, this);
            	}else{
	                // A frame that already matches the area is drawn unscaled.
	                g.drawImage(m_curImage, m_sX, m_sY, this);
            	}
            }
        }
       	// The overlay reads m_Udp, so it depends on the applet having set that field.
       	if(m_nDebugMode > 0)
        {
	        if(m_Msg!=null){
	            // Text is centred on the fitted width X, not on the full component.
	            g.drawString(m_Msg, m_sX + X / 2 - g.getFontMetrics().stringWidth(m_Msg)/2, m_sY + 10);
	        }
	        StringBuffer buf = new StringBuffer();
	        buf.append("TCP ");
	        if(m_Udp.IsConnected()){
	        	buf.append(" Connected");
	        }else{
	        	buf.append(" NoServer");
	        }
	        buf.append(", RecvCount ");
	        buf.append(m_Udp.getRecvCount());
	        buf.append(", UnRecvCount ");
	        buf.append(m_Udp.getUnRecvCount());
	        buf.append(", W ");
	        buf.append(X);
	        buf.append(", H ");
	        buf.append(Y);
	        String szMsg = buf.toString();            	
	        g.drawString(szMsg, m_sX + X / 2 - g.getFontMetrics().stringWidth(szMsg)/2, m_sY + Y - 20);
	        String szStatus = "";
	        switch (m_Status) {
	        case MsgTcpConnect: 
		       	// Connected but no frame decoded yet.
		       	if(!bDraw){
		       		szStatus = "New Image Receive Wait";
		       	}
		       	break;
			case MsgTcpDisconnect:
				szStatus = "Connecting Server";
				break;
			case MsgTcpCreateErr:
				szStatus = "Socket Create Error";
				break;
			case MsgUdpCreateErr:
				szStatus = "Socket Create Error(UDP)";
				break;
			case MsgUdpBindErr:
				szStatus = "UDP bind Error";
				break;
			case MsgUdpRecvErr:
				szStatus = "Receive Error(UDP)";
				break;
			case MsgTcpRecvErr:
				szStatus = "Receive Error";
				break;
	        }
	        if (szStatus.length() > 0) {
	        	g.drawString(szStatus, m_sX + X / 2 - g.getFontMetrics().stringWidth(szStatus)/2, m_sY + Y / 2);
	        }
	    }
    }
}
