// Stand-in for MySpeed Server's settings store: a value set here wins, else the Java system property
// of the same name, else the caller's default.
package myspeedserver.server;

import java.util.Hashtable;

public class INI
{
	private static final Hashtable s_values = new Hashtable();

	private static String getValue(String aKey)
	{
		Object value = s_values.get(aKey);
		return(value != null ? value.toString() : System.getProperty(aKey));
	}

	public static boolean getValue(String aKey, boolean aDefault)
	{
		String value = getValue(aKey);
		return(value == null ? aDefault : Boolean.parseBoolean(value));
	}

	public static int getValue(String aKey, int aDefault)
	{
		try
		{
			return(Integer.parseInt(getValue(aKey)));
		}
		catch(Exception ex)
		{
			return(aDefault);
		}
	}

	public static void setValue(String aKey, boolean aValue)
	{
		s_values.put(aKey, Boolean.valueOf(aValue));
	}

	public static void setValue(String aKey, int aValue)
	{
		s_values.put(aKey, Integer.valueOf(aValue));
	}

	// the address the servers bind to, or null for any/all
	public static String getServerAddress()
	{
		return(getValue("ServerAddress"));
	}
}
