/*
 * Static accessors for the video server's enabled flag and port, defaulting to enabled and 556.
 */
package lorlalor.video;

import myspeedserver.server.INI;

public class VideoINI extends INI
{
	public static boolean isVideoServerEnabled()
	{
		return getValue("VideoServerEnabled",true);
	}

	public static void setVideoServerEnabled(boolean b)
	{
		setValue("VideoServerEnabled",b);
	}

	public static int getVideoServerPort()
	{
		return getValue("VideoServerPort",556);
	}

	public static void setVideoServerPort(int port)
	{
		// Clamps to 1..65535, e.g. 0 is stored as 1.
		setValue("VideoServerPort",Math.min(65535,Math.max(1,port)));
	}
}
