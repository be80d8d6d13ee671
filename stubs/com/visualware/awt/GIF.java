// Stand-in for the GIF encoder of MySpeed Server's maker, through javax.imageio.
package com.visualware.awt;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GIF
{
	// the image's GIF bytes, or null when it can't be encoded
	public static byte[] encode(Image aImage)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			return(ImageIO.write((RenderedImage)aImage, "gif", out) ? out.toByteArray() : null);
		}
		catch(IOException ex)
		{
			return(null);
		}
	}
}
