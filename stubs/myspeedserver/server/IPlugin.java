// Stand-in for MySpeed Server's plug-in API: only the members that the video plug-in overrides or calls.
package myspeedserver.server;

import java.util.Hashtable;
import java.util.Vector;

public abstract class IPlugin
{
	boolean m_bEnabled;

	public boolean isEnabled()
	{
		return(m_bEnabled);
	}

	public abstract String getName();

	public abstract String getDescription();

	public abstract String getDisplayName();

	public abstract String getShortDisplayName();

	public abstract short getDatabaseMask();

	public abstract String getAppletConfigText();

	public abstract void setServerConfig(KeyValueLine config);

	public abstract String[][] getServerConfig();

	protected abstract boolean startup();

	protected abstract boolean shutdown();

	public abstract boolean startServer();

	public abstract boolean stopServer();

	public abstract void reconfigureServer();

	public abstract Object[][] getMSSOptions();

	public abstract int getBuildNumber();

	public abstract int getMinRequiredServerVersion();

	public abstract DatabaseField[] getDatabaseFields();

	public abstract TestSpecConfigField[] getTestSpecConfigFields();

	public abstract String[][] getDatabaseResultSubstitutions(DetailFile detail, boolean publicOnly, Hashtable tls);

	public abstract HttpResponse getHttpResponse(MySpeedClient client, String resource, KeyValueLine request, Vector headers, Vector cookies, boolean outsidePermissions);

	public abstract AppletConfigField[] getAppletConfigFields();

	public abstract String[] getAppletTabs();

	public abstract String[] getAppletTests();
}
