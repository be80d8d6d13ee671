/*
 * Serves one RTSP control connection on a thread that the constructor starts. run reads each
 * request's line and headers, skips any body and any '$'-framed packet from the client, and hands
 * the request to doRequest, which answers through writeAnswer and keeps sessions in the server's
 * table. Answers and the framed bytes of writeInterleavedPacket share m_out and lock it, so their
 * bytes never mix. m_out is set only once run starts, and run calls kill however its loop ends.
 */
package lorlalor.video;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class RTSPClient implements Runnable
{
	// a connection with no request and no packet for this long is killed by the watchdog
	private static final long IDLE_LIMIT = 300000;
	private static long s_lastSessionId;
	private RTSPServer m_server;
	private Socket m_socket;
	private OutputStream m_out;
	private Thread m_thread;
	private boolean m_bRun = true;
	/**
	 * Starts at construction, so a connection that never sends anything is still due for killing
	 * after IDLE_LIMIT.
	 */
	private long m_lastActivity = System.currentTimeMillis();

	public RTSPClient(RTSPServer aServer,Socket aSocket)
	{
		m_server = aServer;
		m_socket = aSocket;

		m_thread = new Thread(this,"MSS-RTSPClient");
		m_thread.start();
	}

	/**
	 * aBuf goes out unchanged, so the caller must already have framed it.
	 */
	public void writeInterleavedPacket(RTSPSession aSession,byte[] aBuf) throws IOException
	{
		synchronized(m_out)
		{
			m_out.write(aBuf);
			m_out.flush();
		}

		// Sending counts as activity, so a client that only watches a stream is not killed for
		// sending no requests.
		m_lastActivity = System.currentTimeMillis();
	}

	public long getWatchdogKillTime()
	{
		return(m_lastActivity + IDLE_LIMIT);
	}

	public void kill()
	{
		m_bRun = false;

		try
		{
			// Closing the socket also makes a read blocked in run fail, so run leaves its loop and
			// its finally calls kill once more.
			m_socket.close();
		}
		catch(Exception ex)
		{
			// ignore
		}

		m_server.removeClient(this);
	}

	private static synchronized String newSessionId()
	{
		// Ids only rise: with the last id 5000 and the clock at 4990 the next is 5001, with the
		// clock at 9000 it is 9000; the class lock keeps two clients from getting one id.
		s_lastSessionId = Math.max(s_lastSessionId + 1, System.currentTimeMillis());

		return(Long.toString(s_lastSessionId));
	}

	private void writeAnswer(int aCode,String aReason,String aCSeq,String aHeaders,String aBody) throws IOException
	{
		StringBuffer answer = new StringBuffer("RTSP/1.0 " + aCode + " " + aReason + "\r\n");

		answer.append("CSeq: " + aCSeq + "\r\n");
		// Each header in aHeaders must end in \r\n, since it is appended as is before the blank
		// line.
		answer.append(aHeaders);

		if(aBody != null)
		{
			// Only DESCRIBE passes a body; its length counts chars, which equal bytes in
			// ISO-8859-1.
			answer.append("Content-Type: application/sdp\r\nContent-Length: " + aBody.length() + "\r\n\r\n" + aBody);
		}
		else
		{
			answer.append("\r\n");
		}

		synchronized(m_out)
		{
			m_out.write(answer.toString().getBytes("ISO-8859-1"));
			m_out.flush();
		}
	}

	private void doRequest(String aLine,Hashtable aHeaders) throws IOException
	{
		String[] request = aLine.split(" ");
		String cseq = (String)aHeaders.get("cseq");
		String sessionId = (String)aHeaders.get("session");
		RTSPSession session = null;

		cseq = cseq == null ? "0" : cseq;

		// The line must split on single spaces into exactly three parts; "GET /" gives two and a
		// doubled space four, so both get 400.
		if(request.length != 3 || !request[2].startsWith("RTSP/"))
		{
			writeAnswer(400,"Bad Request",cseq,"",null);
			return;
		}

		String method = request[0];
		String url = request[1];

		if(sessionId != null)
		{
			// drop a ";timeout=..." the client may echo
			sessionId = sessionId.split(";")[0].trim();
			// An unknown id leaves session null, so PLAY and TEARDOWN with it get 454.
			session = m_server.getSession(sessionId);
		}

		if(session != null)
		{
			session.lastContact = System.currentTimeMillis();
		}

		if("OPTIONS".equals(method))
		{
			writeAnswer(200,"OK",cseq,"Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n",null);
		}
		else if("DESCRIBE".equals(method))
		{
			String sdp = "v=0\r\n"
				+ "o=- 0 0 IN IP4 " + m_socket.getLocalAddress().getHostAddress() + "\r\n"
				+ "s=MySpeed Streaming Video\r\n"
				+ "t=0 0\r\n"
				+ "m=audio 0 RTP/AVP 96\r\n"
				+ "a=control:trackID=0\r\n"
				+ "m=video 0 RTP/AVP 97\r\n"
				+ "a=control:trackID=1\r\n";

			// The trailing slash makes trackID=0 resolve to url/trackID=0, the URL that the test's
			// SETUP uses.
			writeAnswer(200,"OK",cseq,"Content-Base: " + url + "/\r\n",sdp);
		}
		else if("SETUP".equals(method))
		{
			if(session == null)
			{
				// A later SETUP naming this session reuses it, so both tracks share one session.
				session = new RTSPSession(newSessionId());
				m_server.putSession(session);
			}

			session.sessionState = RTSPSession.STATE_READY;

			// The transport answered is always TCP interleaved on channels 0 and 1, whatever the
			// client asked for.
			writeAnswer(200,"OK",cseq,"Session: " + session.sessionId + "\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n",null);
		}
		else if(!"PLAY".equals(method) && !"TEARDOWN".equals(method))
		{
			writeAnswer(501,"Not Implemented",cseq,"",null);
		}
		else if(session == null)
		{
			writeAnswer(454,"Session Not Found",cseq,"",null);
		}
		else if("PLAY".equals(method))
		{
			// The 200 is on the socket before the stream exists.
			writeAnswer(200,"OK",cseq,"Session: " + session.sessionId + "\r\n",null);

			session.sessionStream = new RTSPStream(url,session,this);
			session.sessionState = RTSPSession.STATE_PLAYING;
		}
		else
		{
			if(session.sessionStream != null)
			{
				session.sessionStream.shutdown();
			}

			// Removed before answering, so a later PLAY or TEARDOWN with this id gets 454.
			m_server.removeSession(session);

			writeAnswer(200,"OK",cseq,"Session: " + session.sessionId + "\r\n",null);
		}
	}

	// Runnable

	public void run()
	{
		try
		{
			m_out = m_socket.getOutputStream();

			// ISO-8859-1 maps each byte to one char, so read() returns the raw bytes of '$'
			// frames.
			BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(),"ISO-8859-1"));
			String line;

			while(m_bRun)
			{
				// 2: the read may first pass the \n of the last line's \r\n
				in.mark(2);

				if(in.read() == '$')
				{
					// an interleaved packet from the client: channel, 16-bit length, then the data
					in.read();
					// Operands are evaluated left to right, so the first length byte is the high
					// one: bytes 0 and 4 skip 4 data bytes.
					in.skip((in.read() << 8) | in.read());
					continue;
				}

				in.reset();

				if((line = in.readLine()) == null)
				{
					break;
				}

				if(line.length() == 0)
				{
					continue;
				}

				Hashtable headers = new Hashtable();
				String header;

				// Names are lowercased so the cseq, session and content-length lookups match any
				// case; a line without a colon, or with one at position 0, is dropped, and a
				// repeated name keeps its last value.
				while((header = in.readLine()) != null && header.length() > 0)
				{
					int i = header.indexOf(':');

					if(i > 0)
					{
						headers.put(header.substring(0,i).trim().toLowerCase(),header.substring(i + 1).trim());
					}
				}

				// A Content-Length that is not a number throws, which ends the connection.
				if(headers.get("content-length") != null)
				{
					// a body is not used by any method served here
					in.skip(Integer.parseInt((String)headers.get("content-length")));
				}

				m_lastActivity = System.currentTimeMillis();

				doRequest(line,headers);
			}
		}
		catch(Exception ex)
		{
			// ignore
		}
		finally
		{
			// Reached on end of stream, on any exception and after kill stops the loop, so every
			// exit deregisters the client.
			kill();
		}
	}
}
