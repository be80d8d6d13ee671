// Stand-in for MySpeed Server's results database: each test's detail file is <timestamp>.txt
// in the folder that the DetailFolder setting names (default "detail").
package myspeedserver.server;

import java.io.File;
import java.io.IOException;

public class Database
{
	public DetailFile getDetailFile(long aTimestamp, int aServerId)
	{
		File file = new File(System.getProperty("DetailFolder", "detail"), aTimestamp + ".txt");

		try
		{
			return(file.isFile() ? new DetailFile(file) : null);
		}
		catch(IOException ex)
		{
			return(null);
		}
	}
}
