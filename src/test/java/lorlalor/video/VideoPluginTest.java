/*
 * Tests the video plug-in through the stub host: its /videotable and /graph.gif pages built from a
 * detail file written to a temporary folder, how getServerConfig reports the allowvideotest and
 * videoport settings, and moving the RTSP server to a new port with reconfigureServer.
 */
package lorlalor.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoPluginTest
{
	private static HttpResponse get(IPlugin aPlugin, String aResource, String aQuery)
	{
		// A fresh client, no headers or cookies, and false for outsidePermissions.
		return(aPlugin.getHttpResponse(new MySpeedClient(), aResource, new KeyValueLine(aQuery), new Vector(), new Vector(), false));
	}

	@Test
	void pagesShowTheStoredTestOrNotFound(@TempDir Path aFolder) throws Exception
	{
		// The Database stub reads <id>.txt from DetailFolder, so this id is what the requests
		// below name.
		Files.write(aFolder.resolve("1700000000000.txt"), Arrays.asList("vdel=20,22,0,19", "vby=160,160,0,160", "adel=50,48", "aby=32,32"));
		// A system property, so it stays set for later tests in the same JVM.
		System.setProperty("DetailFolder", aFolder.toString());
		IPlugin plugin = Boot.loadPlugin("lorlalor.video.video", new KeyValueLine("allowvideotest=no"));

		HttpResponse table = get(plugin, "/videotable", "id=1700000000000");
		assertEquals(200, table.getStatus());
		assertEquals("text/plain", table.getContentType());
		// The entries that are 0 in both video lists show as "-" in row 2.
		assertEquals("Video Packet #\tDelta\tBytes\r\n0\t20\t160\r\n1\t22\t160\r\n2\t-\t-\r\n3\t19\t160\r\n"
			+ "Audio Packet #\tDelta\tBytes\r\n0\t50\t32\r\n1\t48\t32\r\n", new String(table.getBody(), "ISO-8859-1"));
		assertEquals("application/vnd.ms-excel", get(plugin, "/videotable", "id=1700000000000&format=excel").getContentType());
		assertEquals(404, get(plugin, "/videotable", "id=1700000000001").getStatus());

		for(String type : new String[] {"a", "v"})
		{
			HttpResponse graph = get(plugin, "/graph.gif", "id=1700000000000&type=" + type);
			assertEquals(200, graph.getStatus());
			assertEquals("image/gif", graph.getContentType());
			// Only the GIF signature is checked, not the image.
			assertArrayEquals("GIF8".getBytes(), Arrays.copyOf(graph.getBody(), 4));
		}

		assertEquals(404, get(plugin, "/graph.gif", "id=1700000000000&type=x").getStatus());
		// An unknown resource gives null, which Boot's handler turns into 404.
		assertEquals(null, get(plugin, "/other", ""));
	}

	@Test
	void settingsClampThePortAndKeepTheServerOffUnlessAllowed() throws Exception
	{
		int port = RTSPServerTest.freePort();
		// "on" is not taken as allowed: the checkbox reads back empty and nothing listens on the
		// port.
		IPlugin plugin = Boot.loadPlugin("lorlalor.video.video", new KeyValueLine("allowvideotest=on&videoport=" + port));

		assertArrayEquals(new String[] {"", "" + port}, plugin.getServerConfig()[1]);
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());

		// Out-of-range ports are clamped: 70000 reads back as 65535 and 0 as 1.
		plugin.setServerConfig(new KeyValueLine("allowvideotest=yes&videoport=70000"));
		assertArrayEquals(new String[] {"checked", "65535"}, plugin.getServerConfig()[1]);
		plugin.setServerConfig(new KeyValueLine("allowvideotest=yes&videoport=0"));
		assertEquals("1", plugin.getServerConfig()[1][1]);
	}

	@Test
	void reconfigureMovesTheServerToTheNewPort() throws Exception
	{
		int first = RTSPServerTest.freePort();
		int second = RTSPServerTest.freePort();
		IPlugin plugin = Boot.loadPlugin("lorlalor.video.video", new KeyValueLine("allowvideotest=yes&videoport=" + first));

		try
		{
			RTSPServerTest.connect(first).close();
			plugin.setServerConfig(new KeyValueLine("allowvideotest=yes&videoport=" + second));
			// The new port takes effect here, and the old one stops listening.
			plugin.reconfigureServer();
			RTSPServerTest.connect(second).close();

			// Row 0 of getMSSOptions holds option names and row 1 their values.
			assertEquals("video.port", plugin.getMSSOptions()[0][0]);
			assertEquals(second, plugin.getMSSOptions()[1][0]);
			assertThrows(IOException.class, () -> new Socket("127.0.0.1", first).close());
		}
		finally
		{
			plugin.stopServer();
		}
	}
}
