// Stand-in for MySpeed Server's host: it loads one plug-in as the host would, hands it the server
// settings, starts it and serves its HTTP pages. Nothing more of the host is here.
// Use: Boot <plug-in class> "allowvideotest=yes&videoport=5554&httpport=8080"
package myspeedserver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public class Boot
{
	private static final Database s_database = new Database();

	public static void appLog(String aLine)
	{
		System.out.println(aLine);
	}

	public static void setSendBufferSize(Socket aSocket, int aSize)
	{
		try
		{
			aSocket.setSendBufferSize(aSize);
		}
		catch(Exception ex)
		{
			// ignore
		}
	}

	public static Database getDatabase()
	{
		return(s_database);
	}

	// loads, enables, configures and starts a plug-in
	public static IPlugin loadPlugin(String aClassName, KeyValueLine aConfig) throws Exception
	{
		IPlugin plugin = (IPlugin)Class.forName(aClassName).getDeclaredConstructor().newInstance();
		plugin.m_bEnabled = true;
		plugin.setServerConfig(aConfig);
		plugin.startup();
		plugin.startServer();
		return(plugin);
	}

	private static void handle(IPlugin aPlugin, HttpExchange aExchange) throws IOException
	{
		Vector headers = new Vector();
		aExchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.addElement(name + ": " + value)));
		Vector cookies = new Vector(aExchange.getRequestHeaders().getOrDefault("Cookie", new Vector()));
		HttpResponse response = aPlugin.getHttpResponse(new MySpeedClient(), aExchange.getRequestURI().getPath(), new KeyValueLine(aExchange.getRequestURI().getRawQuery()), headers, cookies, false);
		byte[] body = response == null ? "Not Found".getBytes() : response.getBody();

		aExchange.getResponseHeaders().set("Content-Type", response == null ? "text/plain" : response.getContentType());
		aExchange.sendResponseHeaders(response == null ? 404 : response.getStatus(), body.length == 0 ? -1 : body.length);

		try(OutputStream out = aExchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception
	{
		KeyValueLine config = new KeyValueLine(args.length > 1 ? args[1] : "");
		IPlugin plugin = loadPlugin(args[0], config);
		String address = INI.getServerAddress();
		int port = (int)config.get("httpport", 8080L);
		HttpServer server = HttpServer.create(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port), 10);

		server.createContext("/", exchange -> handle(plugin, exchange));
		server.start();
		appLog("Stand-in host serving " + plugin.getDisplayName() + " pages on HTTP port " + port);

		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			server.stop(0);
			plugin.stopServer();
			plugin.shutdown();
		}));
	}
}
