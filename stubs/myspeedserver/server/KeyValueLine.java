// Stand-in for MySpeed Server's key/value line: the URL-decoded pairs of a query string such as a=1&b=x.
package myspeedserver.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class KeyValueLine
{
	private final Hashtable m_values = new Hashtable();

	public KeyValueLine(String aLine)
	{
		for(StringTokenizer st = new StringTokenizer(aLine == null ? "" : aLine, "&");st.hasMoreTokens();)
		{
			String pair = st.nextToken();
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			m_values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public String get(String aKey)
	{
		return((String)m_values.get(aKey));
	}

	public String get(String aKey, String aDefault)
	{
		String value = get(aKey);
		return(value == null ? aDefault : value);
	}

	public long get(String aKey, long aDefault)
	{
		try
		{
			return(Long.parseLong(get(aKey)));
		}
		catch(Exception ex)
		{
			return(aDefault);
		}
	}
}
