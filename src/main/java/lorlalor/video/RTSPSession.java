/*
 * Holds one RTSP session's id, state, last-contact time and stream; the server's watchdog drops
 * sessions whose lastContact is over ten minutes old.
 */
package lorlalor.video;

public class RTSPSession
{
	public static final int STATE_INIT = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_PLAYING = 2;
	public String sessionId;
	public int sessionState;
	public long lastContact;
	public RTSPStream sessionStream;

	public RTSPSession(String aSessionId)
	{
		sessionId = aSessionId;
		sessionState = STATE_INIT;
		lastContact = System.currentTimeMillis();
	}
}
