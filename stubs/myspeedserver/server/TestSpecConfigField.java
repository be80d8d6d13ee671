// Stand-in for MySpeed Server's description of a test specification setting that a plug-in adds.
package myspeedserver.server;

public class TestSpecConfigField
{
	private final IPlugin m_plugin;
	private final String m_name;
	private final int m_nType;
	private final String m_default;

	public TestSpecConfigField(IPlugin aPlugin, String aName, int aType, String aDefault)
	{
		m_plugin = aPlugin;
		m_name = aName;
		m_nType = aType;
		m_default = aDefault;
	}
}
