// Stand-in for a utility class of MySpeed Server's maker: only what the video plug-in calls.
package com.visualware.util;

public class U
{
	// the time in ms
	public static long time()
	{
		return(System.currentTimeMillis());
	}
}
