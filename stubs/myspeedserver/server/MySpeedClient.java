// Stand-in for MySpeed Server's client: it has no sign-in, so every request is allowed.
package myspeedserver.server;

import java.util.Vector;

public class MySpeedClient
{
	// 0 lets the request through; more than 0 is the bytes of a refusal the host has sent
	public int doPermission(Vector aCookies, String aResource, int aLevel)
	{
		return(0);
	}
}
