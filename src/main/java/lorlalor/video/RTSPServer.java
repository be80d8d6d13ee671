/*
 * Runs an RTSP listener on one thread and a watchdog on another, both driven by this same
 * Runnable, which routes each thread by identity in run. The accept loop wraps each accepted
 * socket in an RTSPClient and records it, while sessions are registered by id through putSession.
 * Each watchdog pass, aligned to whole minutes, kills clients past their kill time and, on every
 * tenth pass, sessions idle over ten minutes. Each thread clears its own field on exit, which stop
 * polls for before ending the thread forcibly.
 */
package lorlalor.video;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class RTSPServer implements Runnable
{
	private Thread m_serverThread;
	private Thread m_watchdogThread;
	private ServerSocket m_socket;
	private boolean m_bRun;
	private Hashtable m_sessions = new Hashtable();
	private Vector m_clients = new Vector();
	private String m_bindip;
	private int m_bindport;

	public synchronized void start()
	{
		// Restarting with a live server first tears it down, so two listeners never compete for
		// the port.
		if(m_serverThread != null)
		{
			stop();
		}

		if(VideoINI.isVideoServerEnabled())
		{
			m_bRun = true;
			// Both fields are set before either thread starts, so run can tell the threads apart
			// by comparing Thread.currentThread against them.
			m_serverThread = new Thread(this, "MSS-RTSPServer");
			m_watchdogThread = new Thread(this, "MSS-RTSPServerWatchdog");
			m_serverThread.start();
			m_watchdogThread.start();
		}
	}

	public synchronized void stop()
	{
		m_bRun = false;

		try
		{
			// Closing the socket makes a blocked accept throw, which ends the accept loop; the
			// exception is swallowed when no socket was ever opened.
			m_socket.close();
		}
		catch(Exception ex)
		{
			// ignore
		}

		try
		{
			// Interrupting wakes the watchdog from its sleep so it sees m_bRun false.
			m_watchdogThread.interrupt();
		}
		catch(Exception ex)
		{
			// ignore
		}

		long stopTime = System.currentTimeMillis();

		// Waits up to 5000 ms, polling every 100 ms, for both threads to null their fields in
		// their finally blocks.
		while((m_serverThread != null || m_watchdogThread != null) && System.currentTimeMillis() < stopTime + 5000)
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

		// Any thread still set after the wait is ended forcibly and its field cleared.
		if(m_serverThread != null)
		{
			try
			{
				m_serverThread.stop();
			}
			catch(Exception ex)
			{
				// ignore
			}

			m_serverThread = null;
		}

		if(m_watchdogThread != null)
		{
			try
			{
				m_watchdogThread.stop();
			}
			catch(Exception ex)
			{
				// ignore
			}

			m_watchdogThread = null;
		}
	}

	public RTSPSession getSession(String aSessionId)
	{
		return((RTSPSession)m_sessions.get(aSessionId));
	}

	public void putSession(RTSPSession aSession)
	{
		m_sessions.put(aSession.sessionId, aSession);
	}

	public void removeSession(RTSPSession aSession)
	{
		m_sessions.remove(aSession.sessionId);
	}

	public void removeClient(RTSPClient aClient)
	{
		m_clients.removeElement(aClient);
	}

	public int getBindPort()
	{
		return(m_bindport);
	}

	public void reconfigure()
	{
		// Restarts when the configured port changed or when "server thread present" differs from
		// the enabled flag; enabled with no thread starts it, and disabled with a thread stops it,
		// after which start does nothing.
		if(m_bindport != VideoINI.getVideoServerPort() || m_serverThread != null != VideoINI.isVideoServerEnabled())
		{
			stop();
			start();
		}
	}

	// Runnable

	public void run()
	{
		Thread currentThread = Thread.currentThread();

		if(currentThread == m_serverThread)
		{
			runServerThread();
		}
		else if(currentThread == m_watchdogThread)
		{
			runWatchdogThread();
		}
	}

	private void runServerThread()
	{
		try
		{
			m_bindport = VideoINI.getVideoServerPort();
			m_bindip = INI.getServerAddress();
			// A null address becomes the "any/all" marker, which binds on every local interface.
			m_bindip = m_bindip == null ? "any/all" : m_bindip;

			if("any/all".equals(m_bindip))
			{
				// The second argument allows a backlog of 5 pending connections.
				m_socket = new ServerSocket(m_bindport, 5);
			}
			else
			{
				m_socket = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
			}

			Boot.appLog("Video RTSP Server started successfully (ip=" + m_bindip + ", port=" + m_bindport + ")");

			while(m_bRun)
			{
				Socket clientSocket = m_socket.accept();
				Boot.setSendBufferSize(clientSocket, 65536);

				RTSPClient client = new RTSPClient(this,clientSocket);

				m_clients.addElement(client);
			}
		}
		catch(Exception ex)
		{
			// Reached both when the socket cannot be opened and when stop closes the socket during
			// accept.
			Boot.appLog("ERROR starting Video RTSP Server (ip=" + m_bindip + ", port=" + m_bindport + ")");
			ex.printStackTrace();
		}
		finally
		{
			// Clearing the field signals stop that this thread has ended.
			m_serverThread = null;
		}
	}

	private void runWatchdogThread()
	{
		try
		{
			int counter = 0;

			while(m_bRun)
			{
				try
				{
					// Rounds the next check down to a whole-minute boundary: at 125000 ms, 185000
					// is cut to 180000, so the wait ends at the next full minute.
					long watchdogTime = System.currentTimeMillis() + 60000;

					watchdogTime = watchdogTime - (watchdogTime % 60000);

					while(System.currentTimeMillis() < watchdogTime && m_bRun)
					{
						try
						{
							// Each sleep is at least 5000 ms, so the wait can run up to five
							// seconds past the boundary.
							Thread.sleep(Math.max(5000, watchdogTime - System.currentTimeMillis()));
						}
						catch(Exception ex)
						{
							// ignore
						}
					}

					if(m_bRun)
					{
						// Sessions are checked on the first pass and then on every tenth, roughly
						// every ten minutes; clients are checked on every pass.
						if(counter % 10 == 0)
						{
							doSessionsWatchdog();
						}

						doClientsWatchdog();

						counter++;
					}
				}
				catch(Exception ex)
				{
					// An error in one pass is printed and the loop goes on, keeping the watchdog
					// alive.
					ex.printStackTrace();
				}
			}
		}
		finally
		{
			m_watchdogThread = null;
		}
	}

	private void doSessionsWatchdog()
	{
		for(Enumeration e = m_sessions.elements();e.hasMoreElements();)
		{
			RTSPSession session = (RTSPSession)e.nextElement();

			// Sessions with no contact for over 600000 ms (ten minutes) have their stream shut
			// down and are dropped from the table.
			if(session.lastContact + 600000 < System.currentTimeMillis())
			{
				Boot.appLog("video WATCHDOG: kill session " + session.sessionId);

				if(session.sessionStream != null)
				{
					session.sessionStream.shutdown();
				}

				removeSession(session);
			}
		}
	}

	private void doClientsWatchdog()
	{
		for(Enumeration e = m_clients.elements();e.hasMoreElements();)
		{
			RTSPClient client = (RTSPClient)e.nextElement();

			if(client.getWatchdogKillTime() < System.currentTimeMillis())
			{
				Boot.appLog("video WATCHDOG: kill client " + client);

				// The client is only killed here; it stays in m_clients until removeClient is
				// called.
				client.kill();
			}
		}
	}

	public static void main(String[] args)
	{
		new RTSPServer().start();
	}
}
