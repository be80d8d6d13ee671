// Stand-in for MySpeed Server's utility class: only what the video plug-in calls.
package myspeedserver.server;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class Util
{
	// an off-screen image to draw on
	public static Image createImage(int aWidth, int aHeight)
	{
		return(new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_RGB));
	}
}
