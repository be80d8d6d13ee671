// Stand-in for MySpeed Server's description of a client (applet) setting that a plug-in adds.
package myspeedserver.server;

public class AppletConfigField
{
	private final String m_name;
	private final byte m_nType;
	private final String m_default;
	private final boolean m_bFlag;

	public AppletConfigField(String aName, byte aType, String aDefault, boolean aFlag)
	{
		m_name = aName;
		m_nType = aType;
		m_default = aDefault;
		m_bFlag = aFlag;
	}
}
