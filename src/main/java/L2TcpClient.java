/*
 * Reads the TCP side of the frame stream and reassembles chunks into the slot arrays owned by the
 * UDP client it was given. This means a single frame's chunks may arrive over either transport,
 * from two threads. Each record is a 12-byte header followed by a payload field of exactly
 * MAX_PACKET bytes, and the unused tail is read and discarded. L2UdpClient.run creates it, calls
 * connect(), starts it only if connect() succeeded, and later calls close() and joins it.
 */
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;

class L2TcpClient extends L2UdpClient {
	private Socket m_Socket = null;
	private boolean m_IsConnected;
	public L2UdpClient m_Udp;
	L2TcpClient(String Addr,int ServerPort, L2Image image, L2UdpClient udp){
		super(Addr,ServerPort,image);
		m_Udp = udp;
		m_IsConnected=false;
	}
	public boolean IsConnected(){
		return m_IsConnected;
	}
	public void close()
	{
		// Clearing this flag first lets run() tell a deliberate close apart from a receive
		// failure.
		m_IsConnected = false;
		try{
	    	if(m_Socket!=null){
	    		try{
					m_Socket.close();
				}catch(Exception e){
				}
	    		m_Socket = null;
	        }
		}catch(Exception e){
		}
	}

	public boolean connect()    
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
	        // m_nPort holds the server port here, because this class is built through the
	        // three-argument parent constructor.
	        m_Socket = new Socket(m_szAddr, super.m_nPort);
	        m_IsConnected = true;
        }
        catch(Exception exception)
        {
			m_Socket = null;
        	return false;
        }
        return true;
    }
    public void run(){
		int nPacketLen;
		int nType;
		int nLen;
		int nSlot;
		int nSendId;
		int nChunkLen = 0;
		byte W_Buf[] = new byte[12];
		
		try{
			InputStream in = new BufferedInputStream(m_Socket.getInputStream());

			for (;;) {
				// Header layout, little-endian: bytes 0-1 are the record length including the
				// header, byte 2 the type, byte 3 the slot, bytes 4-7 the frame length, and bytes
				// 8-11 the chunk index.
				if(in.readNBytes(W_Buf, 0, 12)!=12) throw new Exception();
				nPacketLen = readShort(W_Buf,0);
				nType = readByte(W_Buf,2);
				nSlot = readByte(W_Buf,3);
				nLen = readInt(W_Buf,4);
				nSendId = readInt(W_Buf,8);
				// For example, a frame length of 3000 allows chunk indices 0 to 2, and the payload
				// may not exceed MAX_PACKET.
				if (nType == 1 && nLen > 0 && nLen <= MAX_PACKET*4096
						&& nSendId >= 0 && nSendId < (nLen + MAX_PACKET - 1) / MAX_PACKET
						&& nPacketLen >= 12 && nPacketLen - 12 <= MAX_PACKET) {
					// A length mismatch means the slot now holds a different frame, so it restarts
					// empty.
					if (m_Udp.m_Buffer[nSlot] == null || m_Udp.m_Buffer[nSlot].length != nLen) {
						m_Udp.m_Buffer[nSlot] = new byte[nLen];
						m_Udp.m_Recved[nSlot] = new byte[(nLen + MAX_PACKET - 1) / MAX_PACKET];
						m_Udp.m_RecvLen[nSlot] = 0;
					}
					if (m_Udp.m_Recved[nSlot][nSendId] <= 0) {
						nChunkLen = nPacketLen - 12;
						// The last chunk is clipped to the bytes remaining; for a 3000-byte frame,
						// chunk 2 starts at 2560 and keeps at most 440 bytes.
						if (m_Udp.m_Buffer[nSlot].length < (nChunkLen + nSendId * MAX_PACKET)) {
							nChunkLen = m_Udp.m_Buffer[nSlot].length - nSendId * MAX_PACKET;
						}
						m_Udp.m_RecvCount++;
						int nRead = 0;
						// read may return fewer bytes than asked for, so the loop repeats until
						// the whole chunk is copied or the stream ends.
						while (nRead != nChunkLen) {
							int nReadLen = in.read(m_Udp.m_Buffer[nSlot], nSendId * MAX_PACKET + nRead, nChunkLen - nRead);
							if (nReadLen < 1) {
								throw new Exception();
							}
							nRead += nReadLen;
						}
						
						m_Udp.m_Recved[nSlot][nSendId] = 1;
						m_Udp.m_RecvLen[nSlot] += nChunkLen;
						// Padding to MAX_PACKET is consumed so that the next read starts at a
						// header.
						if (nChunkLen != MAX_PACKET) {
							byte D_Buf[] = new byte[MAX_PACKET - nChunkLen];
							in.readNBytes(D_Buf, 0, D_Buf.length);
						}
						if (m_Udp.m_RecvLen[nSlot] == nLen) {
							// Drop older frames that were never completed
							int nSkip = 0;
							// Slots 10 to 59 positions ahead, modulo 256, are discarded;
							// completing slot 250 clears slots 4 to 53.
							for (int i = 10; i < 60; i++) {
								int nPos2 = (nSlot + i) & 255;
								if (m_Udp.m_Buffer[nPos2] != null) {
									nSkip++;
									// Lost chunks are counted as the missing bytes rounded up to
									// whole chunks.
									m_Udp.m_UnRecvCount += (m_Udp.m_Buffer[nPos2].length - m_Udp.m_RecvLen[nPos2] + MAX_PACKET - 1) / MAX_PACKET;
									m_Udp.m_Buffer[nPos2] = null;
									m_Udp.m_Recved[nPos2] = null;
									m_Udp.m_RecvLen[nPos2] = 0;
								}
							}
							// Draw
							this.m_Image.addImageTcp(nSkip, nSkip, m_Udp.m_Buffer[nSlot]);
							m_Udp.m_Buffer[nSlot] = null;
							m_Udp.m_Recved[nSlot] = null;
							m_Udp.m_RecvLen[nSlot] = 0;
						}
					} else {
						// A duplicate chunk still occupies a full payload field, which is read and
						// thrown away.
						byte D_Buf[] = new byte[MAX_PACKET];
						in.readNBytes(D_Buf, 0, D_Buf.length);
					}
				} else {
					byte D_Buf[] = new byte[MAX_PACKET];
					in.readNBytes(D_Buf, 0, D_Buf.length);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			// Closing the UDP client shuts its socket, which ends its blocking receive, and clears
			// every slot, so run() can start a fresh connection cycle.
			m_Udp.close();
			// The flag is false after a deliberate close(), so only an unexpected end is reported.
			if (m_IsConnected) {
				m_Image.setStatus(L2Image.MsgTcpRecvErr);
			}
		}
    }
}
