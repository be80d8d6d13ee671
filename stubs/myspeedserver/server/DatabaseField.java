// Stand-in for MySpeed Server's description of a result field that a plug-in adds to the database.
package myspeedserver.server;

public class DatabaseField
{
	private final IPlugin m_plugin;
	private final String m_name;
	private final String m_displayName;
	private final String m_description;
	private final String m_units;
	private final short m_nType;
	private final int m_nWarn;
	private final int m_nBad;
	private final boolean m_bFlag;
	private final int m_nDecimals;

	public DatabaseField(IPlugin aPlugin, String aName, String aDisplayName, String aDescription, String aUnits, short aType, int aWarn, int aBad, boolean aFlag, int aDecimals)
	{
		m_plugin = aPlugin;
		m_name = aName;
		m_displayName = aDisplayName;
		m_description = aDescription;
		m_units = aUnits;
		m_nType = aType;
		m_nWarn = aWarn;
		m_nBad = aBad;
		m_bFlag = aFlag;
		m_nDecimals = aDecimals;
	}
}
