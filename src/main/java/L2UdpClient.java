/*
 * Drives the connection cycle and receives the UDP side of the frame stream. run() repeatedly
 * creates a TCP client; when connect() succeeds it starts that thread and receives datagrams in
 * this thread until the TCP thread ends or done() is called, then closes and joins the TCP client.
 * When connect() fails it waits 500 ms and tries again. Frames are reassembled into 256 slots
 * selected by the header's slot byte, shared with the TCP thread, and handed to L2Image when
 * complete. close() resets all slots and counters after every cycle.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class L2UdpClient extends Thread {
	protected L2Image m_Image;
	protected String m_szAddr;
	protected int m_nPort;
	protected Boolean m_Done;
	/**
	 * Per-slot frame bytes, per-chunk received flags, and per-slot received byte counts.
	 */
	protected byte[][] m_Buffer;
	protected byte[][] m_Recved;
	protected int[] m_RecvLen;
	protected final int MAX_PACKET = 1280;
	protected int m_RecvCount;// packets received
	protected int m_UnRecvCount;// packets lost
	private DatagramSocket m_Socket;
	private L2TcpClient m_Tcp;
	private String m_szServer;
	private int m_nConnPort;
	
	L2UdpClient(String Addr,int ServerPort,int LocalPort, L2Image image){
		m_szAddr = Addr;
		// Here m_nPort is the local UDP port, while the server port is kept in m_nConnPort for the
		// TCP client.
		m_nPort = LocalPort;
		m_Image = image;
		m_Done = null;
		m_Buffer = new byte[256][];
		m_Recved = new byte[256][];
		m_RecvLen = new int[256];
		m_szServer = Addr;
		m_nConnPort = ServerPort;
		m_RecvCount = 0;
		m_UnRecvCount = 0;
	}
	/**
	 * The slot arrays and counters are left unset on this path; the TCP subclass writes into its
	 * UDP client's arrays instead.
	 */
	L2UdpClient(String Addr,int Port, L2Image image){
		m_szAddr = Addr;
		m_nPort = Port;
		m_Image = image;
		m_Done = null;
	}
	public boolean IsConnected(){
		// m_Tcp is copied to a local variable because run() may set it to null from another thread
		// while paint calls this.
		L2TcpClient tcp = m_Tcp;
		if (tcp != null) {
			return tcp.IsConnected();
		}
		return false;
	}
	public int getRecvCount(){
		int nRecvCount = m_RecvCount;
		L2TcpClient tcp = m_Tcp;
		if (tcp != null) {
			nRecvCount += tcp.m_RecvCount;
		}
		return nRecvCount;
	}
	public int getUnRecvCount(){
		int nUnRecvCount = m_UnRecvCount;
		L2TcpClient tcp = m_Tcp;
		if (tcp != null) {
			nUnRecvCount += tcp.m_UnRecvCount;
		}
		return nUnRecvCount;
	}
	protected short readByte(byte[] buf,int idx){
		return (short)(0xff & buf[idx]);
	}
	protected short readShort(byte[] buf,int idx){
		// Little-endian: bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above become negative
		// and fail the length checks.
		return (short)(buf[idx+1]<<8&0xff00 | buf[idx]&0xff);
	}
	protected int readInt(byte[] buf,int idx){
		return (buf[idx+3]<<24&0xff000000 | buf[idx+2]<<16&0x00ff0000
				| buf[idx+1]<<8&0x0000ff00 | buf[idx]&0x000000ff);
	}

	public void close()
	{
        try
        {
        	if(m_Socket!=null){
        		try{
        			m_Socket.close();
        		}catch(Exception e){
        		}
        		m_Socket = null;
    	    }
        } catch (Exception exception) {
        }
		// Every slot is cleared, so partial frames never carry over into the next connection.
		for (int i = 0; i < 256; i++) {
			m_Buffer[i] = null;
			m_Recved[i] = null;
			m_RecvLen[i] = 0;
		}
		m_RecvCount = 0;
		m_UnRecvCount = 0;
	}
	
	public void done(){
	    	m_Done = true;
	    	// Closing the socket ends a blocking receive, which lets the recvUdp loop exit.
	    	close();
	}

    public void run(){
    	while(m_Done == null){
    		m_Image.setStatus(L2Image.MsgTcpDisconnect);
    		m_Tcp = new L2TcpClient(m_szServer, m_nConnPort, m_Image, this);
    	    if(m_Tcp.connect()){
		    	m_Image.setStatus(L2Image.MsgTcpConnect);
    			m_Tcp.start();
    			// Blocks this thread for the lifetime of the connection.
    			recvUdp();
    			// Closing first clears the TCP connected flag and shuts its socket, so its blocked
    			// read fails, the thread ends without reporting an error, and the join returns.
    			m_Tcp.close();
    			try{
    				m_Tcp.join();
    			}catch(Exception e){
    			}
    			m_Tcp = null;
    		}else{
		    	try{
	    			sleep(500);
	    		}catch(Exception e){
	    		}
    		}
    		close();
    	}
	}
    
    public void recvUdp(){
		int nType;
		int nLen;
		int nSlot;
		int nSendId;
		int nPacketLen = 0;
		// Room for a header plus one full payload; a longer datagram is cut to this size.
		byte W_Buf[] = new byte[MAX_PACKET+12];
		DatagramPacket W_Packet = new DatagramPacket(W_Buf, W_Buf.length);

		if (m_Done != null) return;
		
    		try{
            	if(m_Socket!=null){
            		m_Socket.close();
        	    }

    			try{
	    			m_Socket = new DatagramSocket(m_nPort); 
	    		}catch(Exception e){
			    	// On a bind failure the method returns after a pause, and run() then closes
			    	// the TCP client and starts a new cycle.
			    	m_Image.setStatus(L2Image.MsgUdpBindErr);
			    	try{
			    		sleep(500);
			    	}catch(Exception e2){
			    	}
	    			return;
	    		}
    			// The condition is tested only between datagrams; receive blocks, so stopping
    			// depends on the socket being closed.
    			for(;m_Done == null && m_Tcp.isAlive();){
    				m_Socket.receive(W_Packet);
    				nPacketLen = readShort(W_Buf, 0);
    				nType = readByte(W_Buf, 2);
    				nSlot = readByte(W_Buf, 3);
    				nLen = readInt(W_Buf, 4);
    				nSendId = readInt(W_Buf, 8);
    				if (nType == 1 && nLen > 0 && nLen <= MAX_PACKET*4096
    						&& nSendId >= 0 && nSendId < (nLen + MAX_PACKET - 1) / MAX_PACKET
    						&& nPacketLen >= 12 && nPacketLen <= W_Packet.getLength()) {
    					if (m_Buffer[nSlot] == null || m_Buffer[nSlot].length != nLen) {
    						m_Buffer[nSlot] = new byte[nLen];
    						m_Recved[nSlot] = new byte[(nLen + MAX_PACKET - 1) / MAX_PACKET];
    						m_RecvLen[nSlot] = 0;
    					}
    					// Duplicates, including chunks already received over TCP, are ignored.
    					if (m_Recved[nSlot][nSendId] > 0) continue;
    					nPacketLen -= 12;
    					if (m_Buffer[nSlot].length < (nPacketLen + nSendId * MAX_PACKET)) {
    						nPacketLen = m_Buffer[nSlot].length - nSendId * MAX_PACKET;
    					}
    					m_RecvCount++;
        		    	// The payload is copied to offset nSendId * MAX_PACKET in the frame
        		    	// buffer.
        		    	for (int i = 0; i < nPacketLen; i++) {
		    				m_Buffer[nSlot][i + nSendId * MAX_PACKET] = W_Buf[i + 12];
        		    	}
    					m_Recved[nSlot][nSendId] = 1;
    					m_RecvLen[nSlot] += nPacketLen;
    					if (m_RecvLen[nSlot] == nLen) {
    						// Drop older frames that were never completed
							int nSkip = 0;
    						for (int i = 10; i < 60; i++) {
    							int nPos2 = (nSlot + i) & 255;
    							if (m_Buffer[nPos2] != null) {
    								nSkip++;
    								m_UnRecvCount += (m_Buffer[nPos2].length - m_RecvLen[nPos2] + MAX_PACKET - 1) / MAX_PACKET;
    								m_Buffer[nPos2] = null;
    								m_Recved[nPos2] = null;
    								m_RecvLen[nPos2] = 0;
    							}
    						}
    						// Draw
    						m_Image.addImageUdp(nSkip, m_UnRecvCount, m_Buffer[nSlot]);
    						m_Buffer[nSlot] = null;
							m_Recved[nSlot] = null;
							m_RecvLen[nSlot] = 0;
    					}
    				}
				}
            	try{
            		m_Socket.close();
            	}catch(Exception e){
            	}
	    		m_Socket = null;
    		} catch (Exception e) {
    			e.printStackTrace();
    			// The error is shown only while TCP is still alive, because a socket closed at the
    			// end of a cycle also lands here.
    			if (m_Tcp.isAlive()) {
	    			m_Image.setStatus(L2Image.MsgUdpRecvErr);
    			}
    		}
    }
}
