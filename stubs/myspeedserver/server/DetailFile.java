// Stand-in for MySpeed Server's detail file of one test: one key=value a line, int arrays comma-separated.
package myspeedserver.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DetailFile
{
	private final Hashtable m_values = new Hashtable();

	public DetailFile(File aFile) throws IOException
	{
		for(String line : Files.readAllLines(aFile.toPath()))
		{
			int i = line.indexOf('=');

			if(i > 0)
			{
				m_values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
	}

	public int[] getKeyAsIntArray(String aKey)
	{
		String value = (String)m_values.get(aKey);

		if(value == null)
		{
			return(null);
		}

		StringTokenizer st = new StringTokenizer(value, ",");
		int[] values = new int[st.countTokens()];

		for(int i = 0;i < values.length;i++)
		{
			values[i] = Integer.parseInt(st.nextToken().trim());
		}

		return(values);
	}

	public int getKey(String aKey, int aDefault)
	{
		try
		{
			return(Integer.parseInt((String)m_values.get(aKey)));
		}
		catch(Exception ex)
		{
			return(aDefault);
		}
	}
}
