/*
 * Runs a streaming-video test plugin for the speed-test server. It declares the per-test result
 * columns, the test-spec parameters and the applet text and threshold settings, and hands them to
 * the host through the IPlugin getters. setServerConfig stores the enable flag and port in
 * VideoINI. startServer, getServerConfig and reconfigureServer read them back, while startup and
 * shutdown create and drop the RTSPServer they drive. getHttpResponse serves two views of a stored
 * detail file: a tab-separated per-packet table, and a GIF delay graph drawn by VideoGraph, with
 * the private helpers centring delays and flagging lost packets.
 */
package lorlalor.video;

import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;

public class video extends IPlugin
{

	/**
	 * Returned as this plugin's database mask by getDatabaseMask.
	 */
	public static final short DB_VIDEO = 4;

	/**
	 * Created in startup and set to null in shutdown, so it is null before startup and after
	 * shutdown; startServer, stopServer and reconfigureServer check for null before using it.
	 */
	private RTSPServer m_videoServer;
	/**
	 * Each column passes this plugin as owner, then a key, a label, a description and a unit; the
	 * key is the name the column is stored under, and the remaining numeric arguments are passed
	 * through to DatabaseField as written.
	 */
	private final DatabaseField m_fieldAJitter = new DatabaseField(this, "ajitter", "Audio Jitter", "The jitter affecting the audio stream", "ms", (short) 5, 10, 100, false, 1);
	private final DatabaseField m_fieldVJitter = new DatabaseField(this, "vjitter", "Video Jitter", "The jitter affecting the video stream", "ms", (short) 5, 10, 100, false, 1);
	private final DatabaseField m_fieldASJitter = new DatabaseField(this, "asjitter", "Server Audio Jitter", "The server jitter affecting the audio stream", "ms", (short) 5, 10, 100, false, 1);
	private final DatabaseField m_fieldVSJitter = new DatabaseField(this, "vsjitter", "Server Video Jitter", "The server jitter affecting the video stream", "ms", (short) 5, 10, 100, false, 1);
	private final DatabaseField m_fieldALoss = new DatabaseField(this, "aloss", "Audio packet loss", "The packet loss affecting the audio stream", "%", (short) 5, 5, 10, false, 0);
	private final DatabaseField m_fieldVLoss = new DatabaseField(this, "vloss", "Video packet loss", "The packet loss affecting the video stream", "%", (short) 5, 5, 10, false, 0);
	private final DatabaseField m_fieldADiscards = new DatabaseField(this, "adiscards", "Audio packet discards", "Packets discarded from the audio stream", "%", (short) 5, 5, 10, false, 0);
	private final DatabaseField m_fieldVDiscards = new DatabaseField(this, "vdiscards", "Video packet discards", "Packets discarded from the video stream", "%", (short) 5, 5, 10, false, 0);
    private final DatabaseField m_fieldMaxDelay = new DatabaseField(this, "maxdelay", "Max delay", "Max Delay (ms) between packets in stream", "ms", (short) 2, 70, 150, false, 0);
    private final DatabaseField m_fieldRTT = new DatabaseField(this, "rtt", "Trip time", "Round trip time to server", "ms", (short) 2, 60, 150, false, 0);
    private final DatabaseField m_fieldSetupTime = new DatabaseField(this, "setuptime", "SETUP time", "Time taken to perform a SETUP request", "ms", (short) 2, 600, 1000, false, 0);
    private final DatabaseField m_fieldDescribeTime = new DatabaseField(this, "describetime", "DESCRIBE time", "Time taken to perform a DESCRIBE request", "ms", (short) 2, 600, 1000, false, 0);
    private final DatabaseField m_fieldPlayTime = new DatabaseField(this, "playtime", "PLAY time", "Time taken to action a PLAY request", "ms", (short) 2, 600, 1000, false, 0);

	/**
	 * getDatabaseFields returns this array, so a newly declared DatabaseField is exposed only if
	 * it is also listed here; it holds all 13 fields above.
	 */
	private final DatabaseField[] m_fields = {
		m_fieldAJitter, m_fieldVJitter, m_fieldASJitter, m_fieldVSJitter,
		m_fieldALoss, m_fieldVLoss, m_fieldADiscards, m_fieldVDiscards,
        m_fieldMaxDelay, m_fieldRTT, m_fieldSetupTime, m_fieldDescribeTime, m_fieldPlayTime
	};

	/**
	 * Each default is a string; the four packets-per-second and bytes-per-packet defaults here
	 * (20, 32, 20, 160) are the same numbers the graph code falls back to when a detail file lacks
	 * vpps, apps, vbpp or abpp.
	 */
	private final TestSpecConfigField m_testAudioPps = new TestSpecConfigField(this, "audiopps", 1, "20");
	private final TestSpecConfigField m_testAudioBpp = new TestSpecConfigField(this, "audiobpp", 1, "32");
	private final TestSpecConfigField m_testAudioCdt = new TestSpecConfigField(this, "audiocdt", 1, "100");
	private final TestSpecConfigField m_testAudioSdt = new TestSpecConfigField(this, "audiosdt", 1, "500");
	private final TestSpecConfigField m_testVideoPps = new TestSpecConfigField(this, "videopps", 1, "20");
	private final TestSpecConfigField m_testVideoBpp = new TestSpecConfigField(this, "videobpp", 1, "160");
	private final TestSpecConfigField m_testVideoCdt = new TestSpecConfigField(this, "videocdt", 1, "100");
	private final TestSpecConfigField m_testVideoSdt = new TestSpecConfigField(this, "videosdt", 1, "500");
	private final TestSpecConfigField m_testOmitMs = new TestSpecConfigField(this, "omitms", 1, "0");
	private final TestSpecConfigField m_testNumSecs = new TestSpecConfigField(this, "numsecs", 1, "10");

	/**
	 * getTestSpecConfigFields returns these ten fields in this order, which interleaves audio and
	 * video rather than following the declaration order.
	 */
	private final TestSpecConfigField[] m_testFields = {
		m_testAudioPps, m_testVideoPps, m_testAudioBpp, m_testVideoBpp,
		m_testOmitMs, m_testNumSecs, m_testAudioCdt, m_testAudioSdt,
		m_testVideoCdt, m_testVideoSdt
	};

	/**
	 * For each measurement there is a badnum and warnnum pair holding numeric thresholds as
	 * strings, followed by good, warn, bad and none messages where %0 is filled with the measured
	 * value; multi-value entries such as jitter2c, showstats and label separate items with
	 * newlines, and the entries whose value is yes are the ones declared with byte type 3.
	 */
	private final AppletConfigField[] m_appletFields = {
		new AppletConfigField("video.ajitterbadnum", (byte) 2, "50", false),
		new AppletConfigField("video.ajitterwarnnum", (byte) 2, "10", false),
		new AppletConfigField("video.ajittergood", (byte) 2, "Your <b><a href=tab_video>audio jitter</a></b> is %0 ms, which is low enough to support a high-quality audio stream", false),
		new AppletConfigField("video.ajitterwarn", (byte) 2, "Your <b><a href=tab_video>audio jitter</a></b> is %0 ms, which is low enough to support a medium-quality audio stream. If you attempt to use a high-quality stream you may experience broken sound", false),
		new AppletConfigField("video.ajitterbad", (byte) 2, "Your <b><a href=tab_video>audio jitter</a></b> is %0 ms, which can only support a low-quality audio stream", false),
		new AppletConfigField("video.ajitternone", (byte) 2, "Your <b><a href=tab_video>audio jitter</a></b> could not be measured", false),

		new AppletConfigField("video.vjitterbadnum", (byte) 2, "50", false),
		new AppletConfigField("video.vjitterwarnnum", (byte) 2, "10", false),
		new AppletConfigField("video.vjittergood", (byte) 2, "Your <b><a href=tab_video>video jitter</a></b> is %0 ms, which is low enough to support a high-quality video stream", false),
		new AppletConfigField("video.vjitterwarn", (byte) 2, "Your <b><a href=tab_video>video jitter</a></b> is %0 ms, which is low enough to support a medium-quality video stream. If you attempt to use a high-quality stream you may experience picture imperfections", false),
		new AppletConfigField("video.vjitterbad", (byte) 2, "Your <b><a href=tab_video>video jitter</a></b> is %0 ms, which can only support a low-quality video stream", false),
		new AppletConfigField("video.vjitternone", (byte) 2, "Your <b><a href=tab_video>video jitter</a></b> could not be measured", false),

		new AppletConfigField("video.alossbadnum", (byte) 2, "10", false),
		new AppletConfigField("video.alosswarnnum", (byte) 2, "5", false),
		new AppletConfigField("video.alossgood", (byte) 2, "Your <b><a href=tab_video>audio loss</a></b> is %0%, which is low enough to support a high-quality video stream", false),
		new AppletConfigField("video.alosswarn", (byte) 2, "Your <b><a href=tab_video>audio loss</a></b> is %0%, which is low enough to support a medium-quality video stream. If you attempt to use a high-quality stream you may experience picture imperfections", false),
		new AppletConfigField("video.alossbad", (byte) 2, "Your <b><a href=tab_video>audio loss</a></b> is %0%, which can only support a low-quality video stream", false),
		new AppletConfigField("video.alossnone", (byte) 2, "Your <b><a href=tab_video>audio loss</a></b> could not be measured", false),

		new AppletConfigField("video.vlossbadnum", (byte) 2, "10", false),
		new AppletConfigField("video.vlosswarnnum", (byte) 2, "5", false),
		new AppletConfigField("video.vlossgood", (byte) 2, "Your <b><a href=tab_video>video loss</a></b> is %0%, which is low enough to support a high-quality video stream", false),
		new AppletConfigField("video.vlosswarn", (byte) 2, "Your <b><a href=tab_video>video loss</a></b> is %0%, which is low enough to support a medium-quality video stream. If you attempt to use a high-quality stream you may experience picture imperfections", false),
		new AppletConfigField("video.vlossbad", (byte) 2, "Your <b><a href=tab_video>video loss</a></b> is %0%, which can only support a low-quality video stream", false),
		new AppletConfigField("video.vlossnone", (byte) 2, "Your <b><a href=tab_video>video loss</a></b> could not be measured", false),

		new AppletConfigField("video.adiscardsbadnum", (byte) 2, "10", false),
		new AppletConfigField("video.adiscardswarnnum", (byte) 2, "5", false),
		new AppletConfigField("video.adiscardsgood", (byte) 2, "Your <b><a href=tab_video>audio discards</a></b> is %0, which is low enough to support a high-quality video stream", false),
		new AppletConfigField("video.adiscardswarn", (byte) 2, "Your <b><a href=tab_video>audio discards</a></b> is %0, which is low enough to support a medium-quality video stream. If you attempt to use a high-quality stream you may experience picture imperfections", false),
		new AppletConfigField("video.adiscardsbad", (byte) 2, "Your <b><a href=tab_video>audio discards</a></b> is %0, which can only support a low-quality video stream", false),
		new AppletConfigField("video.adiscardsnone", (byte) 2, "Your <b><a href=tab_video>audio discards</a></b> could not be measured", false),

		new AppletConfigField("video.vdiscardsbadnum", (byte) 2, "10", false),
		new AppletConfigField("video.vdiscardswarnnum", (byte) 2, "5", false),
		new AppletConfigField("video.vdiscardsgood", (byte) 2, "Your <b><a href=tab_video>video discards</a></b> is %0, which is low enough to support a high-quality video stream", false),
		new AppletConfigField("video.vdiscardswarn", (byte) 2, "Your <b><a href=tab_video>video discards</a></b> is %0, which is low enough to support a medium-quality video stream. If you attempt to use a high-quality stream you may experience picture imperfections", false),
		new AppletConfigField("video.vdiscardsbad", (byte) 2, "Your <b><a href=tab_video>video discards</a></b> is %0, which can only support a low-quality video stream", false),
		new AppletConfigField("video.vdiscardsnone", (byte) 2, "Your <b><a href=tab_video>video discards</a></b> could not be measured", false),

		new AppletConfigField("video.apacketspersecond", (byte) 2, "20", false),
		new AppletConfigField("video.abytesperpacket", (byte) 2, "50", false),
		new AppletConfigField("video.aclientdiscardthreshold", (byte) 2, "100", false),
		new AppletConfigField("video.aserverdropthreshold", (byte) 2, "500", false),
		new AppletConfigField("video.vpacketspersecond", (byte) 2, "70", false),
		new AppletConfigField("video.vbytesperpacket", (byte) 2, "160", false),
		new AppletConfigField("video.vclientdiscardthreshold", (byte) 2, "100", false),
		new AppletConfigField("video.vserverdropthreshold", (byte) 2, "500", false),
		new AppletConfigField("video.simulationseconds", (byte) 2, "10", false),
		new AppletConfigField("video.dotest", (byte) 3, "yes", false),
		new AppletConfigField("video.hijitter", (byte) 2, "10000", false),
		new AppletConfigField("video.showrequesttimes", (byte) 3, "yes", false),
		new AppletConfigField("video.jitter2c", (byte) 2, "1=00FF80\n10=C0FFC0\n100=FFFFC0\n1000=FFC0C0\n10000=FF8080", false),
		new AppletConfigField("video.conclusions", (byte) 2, "ajitter,vjitter,aloss,vloss,adiscards,vdiscards", false),
		new AppletConfigField("video.showstats", (byte) 2, "header/Streaming video statistics\najitter\nvjitter\naloss\nvloss\nadiscards\nvdiscards", false),
		new AppletConfigField("video.adv_ajitter", (byte) 2, "Audio stream jitter", false),
		new AppletConfigField("video.adv_vjitter", (byte) 2, "Video stream jitter", false),
		new AppletConfigField("video.adv_aloss", (byte) 2, "Audio stream packet loss", false),
		new AppletConfigField("video.adv_vloss", (byte) 2, "Video stream packet loss", false),
		new AppletConfigField("video.adv_adiscards", (byte) 2, "Audio stream packet discards", false),
		new AppletConfigField("video.adv_vdiscards", (byte) 2, "Video stream packet discards", false),
		new AppletConfigField("videobackgroundoverlay", (byte) 2, "", false),
		new AppletConfigField("video.isjitter", (byte) 2, "Is your video jitter %0 ms?", false),
		new AppletConfigField("video.vjitter", (byte) 2, "Your video jitter is %0 ms", false),
		new AppletConfigField("video.ajitter", (byte) 2, "Your audio jitter is %0 ms", false),
		new AppletConfigField("video.error", (byte) 2, "ERROR: Could not perform video test", false),
		new AppletConfigField("video.showextra", (byte) 2, "vjitter,ajitter,vloss,aloss,vdiscards,adiscards,mssid", false),
		new AppletConfigField("video.aloss", (byte) 2, "Audio packet loss: %0%", false),
		new AppletConfigField("video.vloss", (byte) 2, "Video packet loss: %0%", false),
		new AppletConfigField("video.adiscards", (byte) 2, "Audio packet discards: %0%", false),
		new AppletConfigField("video.vdiscards", (byte) 2, "Video packet discards: %0%", false),
		new AppletConfigField("video.mssid", (byte) 2, "Test result: #%0", false),
		new AppletConfigField("video.label", (byte) 2, "1,1 ms,High quality\n10,10 ms,Fair quality\n100,100 ms,Poor quality\n1000,1000 ms,Unsupported", false),
		new AppletConfigField("video.graphvideo", (byte) 2, "Video Jitter", false),
		new AppletConfigField("video.graphaudio", (byte) 2, "Audio Jitter", false),
	};

	// IPlugin

	@Override
	public String getName()
	{
		// The same string is also returned as the applet tab and applet test name further down.
		return "video";
	}

	@Override
	public String getDescription()
	{
		return "The Streaming Video plugin allows you to perform tests which simulate streaming video applications.";
	}

	@Override
	public String getDisplayName()
	{
		return "Streaming Video";
	}

	@Override
    public String getShortDisplayName()
    {
    	return "MyVideo";
    }

	@Override
	public short getDatabaseMask()
	{
		// Uses the shared constant so the mask stays in one place.
		return DB_VIDEO;
	}

	@Override
	public String getAppletConfigText()
	{
		// Returns an empty string; the applet settings are exposed through getAppletConfigFields.
		return "";
	}

	@Override
	public void setServerConfig(KeyValueLine config)
	{
		// The test server counts as enabled only when the config value is exactly "yes" and the
		// plugin itself is enabled; a missing key or any other value turns it off.
		VideoINI.setVideoServerEnabled("yes".equals(config.get("allowvideotest")) && isEnabled());
		// Reads videoport with a default of 20000 and clamps it to 1..65535, so 70000 becomes
		// 65535 and 0 becomes 1.
		VideoINI.setVideoServerPort(Math.max(1, Math.min(65535, (int) config.get("videoport", 20000L))));
	}

	@Override
	public String[][] getServerConfig()
	{
		if(isEnabled())
		{
			String[][] table = new String[2][3];
			table[0] = new String[] {"ALLOWVIDEOTESTCHECKED", "VIDEOPORT"};
			// Row 0 holds the placeholder names and row 1 their values by position; the checkbox
			// value is "checked" or an empty string, and the port is turned into a string.
			table[1] = new String[] {VideoINI.isVideoServerEnabled() ? "checked" : "", ""+VideoINI.getVideoServerPort()};
			return table;
		}else
		{
			// A disabled plugin contributes no server settings.
			return null;
		}
	}

	@Override
	protected boolean startup()
	{
		// The server is only built here; it starts serving when startServer is called.
		m_videoServer = new RTSPServer();
		return true;
	}

	@Override
	protected boolean shutdown()
	{
		// Stops the server before dropping the reference, so a running server is not left behind
		// without a handle.
		stopServer();
		m_videoServer = null;
		return true;
	}

	@Override
	public boolean startServer()
	{
		// Starts the server only when both the plugin and the VideoINI flag are enabled; the
		// method still returns true when nothing was started.
		if(isEnabled() && VideoINI.isVideoServerEnabled())
		{
			if(m_videoServer != null)
			{
				m_videoServer.start();
			}
		}
		return true;
	}

	@Override
	public boolean stopServer()
	{
		if(m_videoServer != null)
		{
			m_videoServer.stop();
		}
		return true;
	}

	@Override
	public void reconfigureServer()
	{
		// Reconfigures only an enabled plugin whose server exists, so a call before startup or
		// after shutdown does nothing.
		if(isEnabled())
		{
			if(m_videoServer != null)
			{
				m_videoServer.reconfigure();
			}
		}
	}

	@Override
	public Object[][] getMSSOptions()
	{
		if(isEnabled())
		{
			// Row 0 holds option names and row 1 the matching values; this expects startup to have
			// run, because m_videoServer is read here without a null check.
			Object[][] options = new Object[2][1];
			options[0] = new String[] {"video.port"};
			options[1] = new Object[] {new Integer(m_videoServer.getBindPort())  };
			return options;
		}else
		{
			return null;
		}
	}

	@Override
	public int getBuildNumber()
	{
		return 1;
	}

	@Override
	public int getMinRequiredServerVersion()
	{
		return -1;
	}

	@Override
	public DatabaseField[] getDatabaseFields()
	{
		return m_fields;
	}

	@Override
	public TestSpecConfigField[] getTestSpecConfigFields()
	{
		return m_testFields;
	}

	@Override
	public String[][] getDatabaseResultSubstitutions(DetailFile detail, boolean publicOnly, Hashtable tls)
	{
		// An enabled plugin returns two empty rows, meaning no substitutions, and a disabled one
		// returns null.
		if(isEnabled())
		{
			String[][] subs = new String[2][];

			subs[0] = new String[] {};
			subs[1] = new String[] {};

			return subs;
		}
		return null;
	}

	@Override
	public HttpResponse getHttpResponse(MySpeedClient client, String resource, KeyValueLine request, Vector headers, Vector cookies, boolean outsidePermissions)
	{
		// Serves the per-packet delay and size table for one stored test result.
		if(resource.equals("/videotable"))
		{
			// Requests from outside the permission context get null, so the table is only served
			// after the permission check below.
			if(outsidePermissions)
			{
				return null;
			}

			// check permissions
			int ret = client.doPermission(cookies, resource, 16);
			// A positive result is copied into bytesWritten on an otherwise empty response and
			// returned, so no table data is produced.
			if(ret > 0)
			{
				HttpResponse response = new HttpResponse();
				response.bytesWritten = ret;
				return response;
			}

			// A missing or unparsable id or serverid leaves the value at 0; an id of 0 skips the
			// database lookup, and the request ends in a 404.
			long timestamp = 0L;
			int serverId = 0;
			try
			{
				timestamp = Long.parseLong(request.get("id"));
			}catch(Exception e) {}
			try
			{
				serverId = Integer.parseInt(request.get("serverid"));
			}catch(Exception e) {}
			DetailFile detail = timestamp == 0 ? null : Boot.getDatabase().getDetailFile(timestamp, serverId);

			// The detail keys hold per-packet arrays indexed by packet number, vdel and adel being
			// the delta column and vby and aby the byte column of the table.
			int[] vdel = detail == null ? null : detail.getKeyAsIntArray("vdel");
			int[] vby = detail == null ? null : detail.getKeyAsIntArray("vby");
			int[] adel = detail == null ? null : detail.getKeyAsIntArray("adel");
			int[] aby = detail == null ? null : detail.getKeyAsIntArray("aby");
			boolean excel = "excel".equals(request.get("format"));

			// At least one complete pair of arrays is needed; a stream with only one of its two
			// arrays is left out.
			if((vdel != null && vby != null) || (adel != null && aby != null))
			{
				StringBuffer body = new StringBuffer();

				if(vdel != null && vby != null)
				{
					body.append("Video Packet #\tDelta\tBytes\r\n");
					// The loop runs over the delta array and also indexes the byte array at the
					// same position, so both must be at least as long as vdel.
					for(int i = 0; i < vdel.length; i++)
					{
						// A packet with zero or negative bytes prints "-" in both columns, so for
						// vby[3] = 0 the row is "3\t-\t-"; rows are tab-separated and end in CRLF.
						body.append(i+"\t"+ (vby[i] <= 0 ? "-" : ""+vdel[i]) +"\t"+ (vby[i] <= 0 ? "-" : ""+ vby[i]) +"\r\n");
					}
				}

				if(adel != null && aby != null)
				{
					body.append("Audio Packet #\tDelta\tBytes\r\n");
					for(int i = 0; i < adel.length; i++)
					{
						body.append(i+"\t"+ (aby[i] <= 0 ? "-" : ""+ adel[i]) +"\t"+ (aby[i] <= 0 ? "-" : ""+aby[i]) +"\r\n");
					}
				}

				// The excel format changes only the content type; the body is the same
				// tab-separated text.
				return new HttpResponse(HttpURLConnection.HTTP_OK, excel ? "application/vnd.ms-excel" : "text/plain", body.toString());
			}
			else
			{
				return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);
			}
		}
		else if(resource.equals("/graph.gif"))
		{
			// Unlike the table, the graph returns null only from inside this else branch, and the
			// permission check follows the same pattern.
			if(!outsidePermissions)
			{
				// check permissions
				int ret = client.doPermission(cookies, resource, 16);
				if(ret > 0)
				{
					HttpResponse response = new HttpResponse();
					response.bytesWritten = ret;
					return response;
				}

				long timestamp = 0L;
				int serverId = 0;
				try
				{
					timestamp = Long.parseLong(request.get("id"));
				}catch(Exception e) {}
				try
				{
					serverId = Integer.parseInt(request.get("serverid"));
				}catch(Exception e) {}
				DetailFile detail = timestamp == 0 ? null : Boot.getDatabase().getDetailFile(timestamp, serverId);

				int[] vdel = detail == null ? null : detail.getKeyAsIntArray("vdel");
				int[] vby = detail == null ? null : detail.getKeyAsIntArray("vby");
				int[] adel = detail == null ? null : detail.getKeyAsIntArray("adel");
				int[] aby = detail == null ? null : detail.getKeyAsIntArray("aby");
				int[] xms = detail == null ? null : detail.getKeyAsIntArray("xms");
				int[] xby = detail == null ? null : detail.getKeyAsIntArray("xby");
				// Each rate and size falls back to 20, 20, 160 and 32 when there is no detail file
				// or the key is absent.
				int vpps = detail == null ? 20 : detail.getKey("vpps", 20);
				int apps = detail == null ? 20 : detail.getKey("apps", 20);
				int vbpp = detail == null ? 160 : detail.getKey("vbpp", 160);
				int abpp = detail == null ? 32 : detail.getKey("abpp", 32);
				// The image defaults to 640 by 480 when w or h is missing or unparsable.
				int w = 640;
				int h = 480;
				try
				{
					w = Integer.parseInt(request.get("w"));
				}catch(Exception e) {}
				try
				{
					h = Integer.parseInt(request.get("h"));
				}catch(Exception e) {}

				// type=a needs both audio arrays; any other type, or missing arrays, falls through
				// to the video check and then to a 404.
				if("a".equals(request.get("type")) && adel != null && aby != null)
				{
					// Shifts each delta by minus the mean delta of received packets, so the graph
					// shows deviation from the average; for adel {10, 30, 7} and aby {50, 50, 0}
					// the mean is 20 and the times are {-10, 10, -13}, the last being flagged
					// lost.
					float[] times = intArrayToFloatArray(adel, -1.0d * avg(adel, aby));
					boolean[] loss = bytesArrayToLossArray(aby);
					// The left graph defaults to on ("y") and the right graph to off ("n"); only
					// the exact value "y" enables either.
					boolean graphLeft = "y".equals(request.get("l", "y"));
					boolean graphRight = "y".equals(request.get("r", "n"));
					// xms and xby are passed through as read and may be null when the detail file
					// lacks them.
					VideoGraph graph = new VideoGraph(times, loss, xms, xby, apps, abpp);
					byte[] image = graph.drawVoIPGraph(w, h, graphLeft, graphRight, "Packet #");
					// A null image from VideoGraph becomes a 404 rather than an empty GIF.
					if(image == null)
					{
						return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);
					}else
					{
						return new HttpResponse(HttpURLConnection.HTTP_OK, "image/gif", image);
					}
				}
				else if("v".equals(request.get("type")) && vdel != null && vby != null)
				{
					// Same centring as the audio branch, using the video arrays and the video rate
					// and packet size.
					float[] times = intArrayToFloatArray(vdel, -1.0d * avg(vdel, vby));
					boolean[] loss = bytesArrayToLossArray(vby);
					boolean graphLeft = "y".equals(request.get("l", "y"));
					boolean graphRight = "y".equals(request.get("r", "n"));
					VideoGraph graph = new VideoGraph(times, loss, xms, xby, vpps, vbpp);
					byte[] image = graph.drawVoIPGraph(w, h, graphLeft, graphRight, "Packet #");
					if(image == null)
					{
						return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);
					}else
					{
						return new HttpResponse(HttpURLConnection.HTTP_OK, "image/gif", image);
					}
				}else
				{
					// Reached for an unknown type or when the requested stream's arrays are
					// absent.
					return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND);
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	@Override
	public AppletConfigField[] getAppletConfigFields()
	{
		return m_appletFields;
	}

	@Override
	public String[] getAppletTabs()
	{
		return new String[] {"video"};
	}

	@Override
	public String[] getAppletTests()
	{
		return new String[] {"video"};
	}

	public String getAgentTestFriendlyName() {
		return "IP Video simulation";
	}

	// Helpers

	private static boolean[] bytesArrayToLossArray(int[] bytes)
	{
		// Marks a packet as lost when its byte count is zero or negative, matching the "-" rule
		// used in the table; the result has the same length as the input.
		boolean[] loss = new boolean[bytes.length];
		for(int i = 0; i < bytes.length; i++)
		{
			loss[i] = bytes[i] <= 0;
		}
		return loss;
	}

	/**
	 * Averages only the entries whose byte count is positive, iterating over the bytes array and
	 * reading ms at the same index; for ms {10, 30, 7} and bytes {50, 50, 0} this gives (10 + 30)
	 * / 2 = 20, and it returns 0 when no packet was received.
	 */
	private static double avg(int[] ms, int[] bytes)
	{
		double tot = 0.0d;
		int cnt = 0;
		for(int i = 0; i < bytes.length; i++)
		{
			if(bytes[i] > 0)
			{
				tot += ms[i];
				cnt++;
			}
		}
		// Avoids dividing by zero when every packet was lost.
		return cnt > 0 ? (tot / cnt) : 0.0d;
	}

	/**
	 * Adds the same offset to every element; null input gives null and an empty array gives an
	 * empty array.
	 */
	private static float[] intArrayToFloatArray(int[] ints, double add)
	{
		if(ints == null) return null;
		if(ints.length == 0) return new float[0];
		float[] floats = new float[ints.length];
		for(int i = 0; i < ints.length; i++)
		{
			// The offset is narrowed to float before the addition, so for ints[i] = 10 and add =
			// -20.0 the result is -10.0f.
			floats[i] = ints[i] + (float) add;
		}
		return floats;
	}

}
