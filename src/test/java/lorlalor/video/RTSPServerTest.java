/*
 * Tests the RTSP server over a real socket. The first test loads the video plug-in through the
 * stub host, runs DESCRIBE, SETUP and PLAY, reads interleaved packets until each channel sends its
 * closing one, then checks that TEARDOWN ends the session. The second starts RTSPServer's main in
 * its own JVM and checks OPTIONS, the 501 and 400 answers, and that client packets and request
 * bodies are skipped. freePort and connect are also used by VideoPluginTest.
 */
package lorlalor.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;

import org.junit.jupiter.api.Test;

class RTSPServerTest
{
	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed before returning, so
	 * the port is only free at that moment.
	 */
	static int freePort() throws IOException
	{
		try(ServerSocket socket = new ServerSocket(0))
		{
			return(socket.getLocalPort());
		}
	}

	// connects once the server listens, within 5 s
	static Socket connect(int aPort) throws Exception
	{
		// Retries every 50 ms; once the deadline has passed the last connection failure is
		// rethrown.
		for(long stop = System.currentTimeMillis() + 5000;;Thread.sleep(50))
		{
			try
			{
				return(new Socket("127.0.0.1", aPort));
			}
			catch(IOException ex)
			{
				if(System.currentTimeMillis() > stop)
				{
					throw ex;
				}
			}
		}
	}

	// sends a request and reads its answer: the status line, the headers, then the body
	private static Vector request(Socket aSocket, DataInputStream aIn, String aRequest) throws IOException
	{
		Vector answer = new Vector();
		String line;
		int length = 0;

		// The added blank line ends the headers; after a request that already carries a body, the
		// extra \r\n pairs reach the server as blank lines, which it skips.
		aSocket.getOutputStream().write((aRequest + "\r\n\r\n").getBytes("ISO-8859-1"));

		while((line = aIn.readLine()).length() > 0)
		{
			answer.addElement(line);
			// "Content-Length: " is 16 chars, so the number starts at index 16.
			length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
		}

		byte[] body = new byte[length];
		aIn.readFully(body);
		// The body is always the last element, empty when no length was given.
		answer.addElement(new String(body, "ISO-8859-1"));
		return(answer);
	}

	@Test
	void streamsThePacketsThatPlayAsksFor() throws Exception
	{
		int port = freePort();
		IPlugin plugin = Boot.loadPlugin("lorlalor.video.video", new KeyValueLine("allowvideotest=yes&videoport=" + port));
		String url = "rtsp://127.0.0.1:" + port + "/v.20.160.0.a.10.32.0.t.2000";

		try(Socket socket = connect(port))
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());

			Vector describe = request(socket, in, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1");
			assertEquals("RTSP/1.0 200 OK", describe.get(0));
			assertTrue(describe.contains("CSeq: 1") && describe.contains("Content-Type: application/sdp"));
			assertTrue(((String)describe.lastElement()).contains("m=audio") && ((String)describe.lastElement()).contains("m=video"));

			Vector setup = request(socket, in, "SETUP " + url + "/trackID=0 RTSP/1.0\r\nCSeq: 2\r\nTransport: RTP/AVP/TCP;interleaved=0-1");
			assertTrue(setup.contains("Transport: RTP/AVP/TCP;interleaved=0-1"));
			// Status, CSeq, then Session: the order in which writeAnswer writes them.
			assertTrue(((String)setup.get(2)).startsWith("Session: "));
			String session = ((String)setup.get(2)).substring("Session: ".length());

			assertEquals("RTSP/1.0 200 OK", request(socket, in, "PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\nSession: " + session).get(0));

			// channel 0 audio, 1 video: packets counted up from 0, then a short one with sequence -1
			int[] counts = new int[2];
			// Expected sizes include the 4 bytes of '$', channel and 16-bit length, which
			// packet.length leaves out; the closing packet is 18 with them.
			int[] sizes = {32, 160};
			boolean[] closed = new boolean[2];

			while(!closed[0] || !closed[1])
			{
				assertEquals('$', in.readUnsignedByte());
				int channel = in.readUnsignedByte();
				byte[] packet = new byte[in.readUnsignedShort()];
				in.readFully(packet);
				// The first 4 bytes as a big-endian int, so bytes all 0xff read as -1.
				int sequence = ((packet[0] & 0xff) << 24) | ((packet[1] & 0xff) << 16) | ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);

				// No packet may follow its channel's closing one.
				assertTrue(!closed[channel]);
				closed[channel] = sequence == -1;
				assertEquals(closed[channel] ? 18 : sizes[channel], packet.length + 4);
				// A sequence must equal the running count, so packets come in order with no gap,
				// and counts ends as the number of regular packets.
				assertEquals(closed[channel] ? -1 : counts[channel]++, sequence);
			}

			assertTrue(counts[0] >= 18 && counts[0] <= 20, "audio packets " + counts[0]);
			assertTrue(counts[1] >= 38 && counts[1] <= 40, "video packets " + counts[1]);

			assertEquals("RTSP/1.0 200 OK", request(socket, in, "TEARDOWN " + url + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session).get(0));
			Vector play = request(socket, in, "PLAY " + url + " RTSP/1.0\r\nCSeq: 5\r\nSession: " + session);
			// After TEARDOWN the id is unknown, and the answer still echoes the request's CSeq.
			assertEquals("RTSP/1.0 454 Session Not Found", play.get(0));
			assertEquals("CSeq: 5", play.get(1));
		}
		finally
		{
			plugin.stopServer();
		}
	}

	@Test
	void mainServesRequestsAloneOnTheConfiguredPort() throws Exception
	{
		int port = freePort();
		// Runs the compiled classes with system properties for the port and bind address;
		// inheritIO shows the server's output here.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/classes",
			"-DVideoServerPort=" + port, "-DServerAddress=127.0.0.1", "lorlalor.video.RTSPServer").inheritIO().start();

		try(Socket socket = connect(port))
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());

			Vector options = request(socket, in, "OPTIONS * RTSP/1.0\r\nCSeq: 1");
			assertEquals("RTSP/1.0 200 OK", options.get(0));
			assertEquals("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN", options.get(2));
			assertEquals("RTSP/1.0 501 Not Implemented", request(socket, in, "RECORD * RTSP/1.0\r\nCSeq: 2").get(0));
			// "GET /" has two parts, so it is a bad request line.
			assertEquals("RTSP/1.0 400 Bad Request", request(socket, in, "GET /\r\nCSeq: 3").get(0));

			// an interleaved packet and a request's body are skipped, not read as requests
			socket.getOutputStream().write(new byte[] {'$', 1, 0, 4, 'x', '\r', '\n', '\n'});
			// The frame before this declares 4 data bytes, so 'x', '\r', '\n', '\n' are skipped
			// whole; "x-timeout: 60" is the 13-byte body, and the CSeq 5 answer that follows shows
			// neither was read as a request.
			assertEquals("RTSP/1.0 501 Not Implemented", request(socket, in, "SET_PARAMETER * RTSP/1.0\r\nCSeq: 4\r\nContent-Length: 13\r\n\r\nx-timeout: 60").get(0));
			assertEquals("CSeq: 5", request(socket, in, "OPTIONS * RTSP/1.0\r\nCSeq: 5").get(1));
		}
		finally
		{
			// Ends the server's JVM whether or not the assertions passed.
			server.destroy();
		}
	}
}
