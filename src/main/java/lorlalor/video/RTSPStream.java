/*
 * Generates synthetic audio and video traffic for one session, sending random-filled packets
 * interleaved over the client's RTSP connection. The constructor parses rates from the URL's last
 * path segment and starts two threads on this same Runnable; run routes each to doDataStream by
 * identity, audio on channel 0 and video on channel 1. Each stream paces packets to a fixed rate,
 * drops those late beyond a threshold, and ends with a marker packet whose sequence number is -1.
 * shutdown clears m_bRun, interrupts both threads and waits for them to null their fields.
 */
package lorlalor.video;

import com.visualware.util.U;

import java.util.StringTokenizer;

import myspeedserver.server.Boot;

public class RTSPStream implements Runnable
{
	private int m_nVideoPps;
	private int m_nVideoBpp;
	private int m_nVideoSdt;
	private int m_nAudioPps;
	private int m_nAudioBpp;
	private int m_nAudioSdt;
	private int m_nMs;
	private RTSPClient m_client;
	private RTSPSession m_session;
	private Thread m_tVideo;
	private Thread m_tAudio;
	private boolean m_bRun = true;

	public RTSPStream(String aUrl,RTSPSession aSession,RTSPClient aClient)
	{
		int i = aUrl.lastIndexOf('/');

		// Only the text after the last slash is parsed; a slash at index 0 is left in place.
		if(i > 0)
		{
			aUrl = aUrl.substring(i + 1);
		}

		// Commands are dot-separated: "v.30.1000.50.t.5000" sets video pps 30, bpp 1000, drop
		// threshold 50 ms and duration 5000 ms; a missing or non-numeric value leaves that field
		// at 0.
		StringTokenizer st = new StringTokenizer(aUrl,".");

		while(st.hasMoreTokens())
		{
			String cmd = st.nextToken();

			if("v".equals(cmd))
			{
				try { m_nVideoPps = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
				try { m_nVideoBpp = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
				try { m_nVideoSdt = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
			}
			else if("a".equals(cmd))
			{
				try { m_nAudioPps = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
				try { m_nAudioBpp = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
				try { m_nAudioSdt = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
			}
			else if("t".equals(cmd))
			{
				try { m_nMs = Integer.parseInt(st.nextToken()); } catch(Exception ex) {}
			}
		}

		// These are assigned before the threads start because run uses them at once.
		m_session = aSession;
		m_client = aClient;

		m_tVideo = new Thread(this,"MSS-RTSPVideoClient");
		m_tAudio = new Thread(this,"MSS-RTSPAudioClient");

		m_tVideo.start();
		m_tAudio.start();
	}

	public void shutdown()
	{
		m_bRun = false;

		try
		{
			m_tAudio.interrupt();
		}
		catch(Exception ex)
		{
			// ignore
		}

		try
		{
			m_tVideo.interrupt();
		}
		catch(Exception ex)
		{
			// ignore
		}

		long timeStart = System.currentTimeMillis();

		// Waits up to 2000 ms for both threads to clear their fields in run's finally blocks
		// before ending them forcibly.
		while((m_tAudio != null || m_tVideo != null) && System.currentTimeMillis() < timeStart + 2000)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception ex)
			{
				// ignore
			}
		}

		if(m_tAudio != null)
		{
			try
			{
				m_tAudio.stop();
			}
			catch(Exception ex)
			{
				//ignore
			}

			m_tAudio = null;
		}

		if(m_tVideo != null)
		{
			try
			{
				m_tVideo.stop();
			}
			catch(Exception ex)
			{
				//ignore
			}

			m_tVideo = null;
		}
	}

	private byte[] buildPacket(int channel, short dataLength, int seqNumber, long timeStart, long timeToProcess)
	{
		// Packets are at least 18 bytes to hold the header: '$', channel, big-endian length
		// excluding the first 4 bytes, sequence at 4, timestamp at 8, fixed SSRC at 12, processing
		// time at 16, random filler after; dataLength 100 gives a length field of 96.
		short buildLength = (short)Math.max(18, dataLength);
		int nSSRC = 0x12345678;
		byte[] buf = new byte[buildLength];

		// '$' marks an interleaved packet
		buf[0] = (byte)'$';
		buf[1] = (byte)channel;

		putShort(buf, 2, (short)(buildLength - 4));
		putInt(buf, 4, seqNumber);
		putInt(buf, 12, nSSRC);
		// The processing time is truncated to 16 bits.
		putShort(buf, 16, (short)timeToProcess);

		for(int i = 18;i<buf.length;i++)
		{
			buf[i] = (byte)(Math.random() * 256);
		}

		// The timestamp is milliseconds since the stream started, taken after the filler is
		// generated.
		int nTimeStamp = (int)(U.time() - timeStart);

		putInt(buf, 8, nTimeStamp);

		return(buf);
	}

	private void putShort(byte[] aBuf, int i, short s)
	{
		aBuf[i+0] = (byte)((s>>8)&0xff);
		aBuf[i+1] = (byte)(s&0xff);
	}

	private void putInt(byte[] aBuf, int i, int d)
	{
		aBuf[i+0] = (byte)((d>>24)&0xff);
		aBuf[i+1] = (byte)((d>>16)&0xff);
		aBuf[i+2] = (byte)((d>>8)&0xff);
		aBuf[i+3] = (byte)(d&0xff);
	}

	private void doDataStream(int streamId, int pps, int bpp, int ms, int sdt)
	{
		// tot uses whole seconds only: ms 2500 with pps 30 gives 30 * 2 = 60 packets, each due
		// 33.33 ms after the previous.
		float	msPerPacket = 1000f / pps;         // ms per packet
		int	tot    = pps * (ms / 1000);        // total count of packets
		int	count  = 0;
		long	timeStart = U.time();
		long	timeStop = timeStart + ms;
		long	timeNow = 0;
		long	missed = 0;

		// The loop ends on whichever comes first: shutdown, the time budget, or tot packets.
		for(;m_bRun && U.time() < timeStop && count < tot;count++)
		{
			// Due times are computed from the start, not from the previous send, so lateness does
			// not accumulate as drift.
			long timeToSend = timeStart + (long)(count*msPerPacket);
			timeNow = U.time();
			long timeToWait = timeToSend - timeNow;
			boolean send = true;

			// Early packets sleep until due; late ones go out at once unless sdt is positive and
			// the lateness reaches it, so with sdt 50 a packet 60 ms late is dropped.
			if(timeToWait > 0)
			{
				try
				{
					Thread.sleep(timeToWait);
				}
				catch(Exception ex)
				{
					// ignore
				}
			}
			else if(timeToWait < 0 && sdt > 0 && -timeToWait >= sdt)
			{
				// too late beyond the drop threshold
				send = false;
				missed++;
			}

			if(send)
			{
				// The last argument is the time spent sleeping and building since timeNow, carried
				// in header bytes 16-17.
				byte[] buf = buildPacket(streamId, (short)bpp, count, timeStart, U.time() - timeNow);

				if(m_bRun)
				{
					try
					{
						// Write failures are ignored so the stream keeps its schedule.
						m_client.writeInterleavedPacket(m_session, buf);
					}
					catch(Exception ex)
					{
						// ignore
					}
				}
			}
		}

		if(m_bRun)
		{
			// The end marker has sequence -1; its requested length of 4 is raised to the 18-byte
			// minimum.
			byte[] buf = buildPacket(streamId, (short)4, -1, timeStart, U.time() - timeNow);

			try
			{
				m_client.writeInterleavedPacket(m_session, buf);
			}
			catch(Exception ex)
			{
				// ignore
			}
		}

		if(missed > 0)
		{
			// count also includes dropped packets, and the +1 counts the end marker.
			Boot.appLog("Video.doDataStream id=" + streamId + " pps=" + pps + " bpp=" + bpp + " serverdropthreshold=" + sdt
					+ " dropcount=" + missed + " total to send=" + tot + " indeed sent=" + (count + 1));
		}
	}

	// Runnable

	public void run()
	{
		Thread currentThread = Thread.currentThread();

		if(currentThread == m_tAudio)
		{
			try
			{
				// A stream whose pps parsed as 0 or less sends nothing, not even the end marker.
				if(m_nAudioPps > 0)
				{
					doDataStream(0, m_nAudioPps, m_nAudioBpp, m_nMs, m_nAudioSdt);
				}
			}
			finally
			{
				// Clearing the field tells shutdown this thread has finished.
				m_tAudio = null;
			}
		}
		else if(currentThread == m_tVideo)
		{
			try
			{
				if(m_nVideoPps > 0)
				{
					doDataStream(1, m_nVideoPps, m_nVideoBpp, m_nMs, m_nVideoSdt);
				}
			}
			finally
			{
				m_tVideo = null;
			}
		}
	}
}
