/*
 * Renders a jitter, packet loss and dropped-bytes chart into an image and returns it as GIF bytes.
 * The constructor stores per-packet jitter and loss arrays, dropped-byte times and sizes, and a
 * packets-per-second rate. drawVoIPGraph scales the times into packet numbers, then drawGraph
 * paints the background, axes and colour scales (via drawColourBar and midColour), loss bars, and
 * the averaged jitter and dropped-byte curves, using timeTo to match byte records to packet
 * groups. drawVoIPGraph mutates the stored times, so each further call scales them again.
 */
package lorlalor.video;

import com.visualware.awt.GIF;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import myspeedserver.server.Util;

public class VideoGraph
{
	
	/**
	 * Jitter per packet in ms; its length sets how many packets the x axis spans.
	 */
	private float[] m_voipJitter;
	/**
	 * Parallel to the jitter array: true marks a lost packet, which counts toward the loss bars
	 * and is left out of jitter averages.
	 */
	private boolean[] m_voipLoss;
	/**
	 * Times of dropped-byte records, converted to packet numbers by drawVoIPGraph; the bucket sums
	 * and timeTo both assume they ascend.
	 */
	private int[] m_xms;
	/**
	 * Byte counts, one per entry of m_xms.
	 */
	private int[] m_xbytes;
	private int m_pps;
	
	/**
	 * Packed RGB endpoints of the red-orange-green scales painted by drawColourBar.
	 */
	private static final int C_RED=0xee9a8f;
	private static final int C_ORANGE=0xe5e88a;
	private static final int C_GREEN=0x92d46a;
	
	/**
	 * The arrays are kept by reference, so the conversion in drawVoIPGraph also changes the
	 * caller's xms array.
	 */
	public VideoGraph(float[] voipJitter,boolean[] voipLoss,int[] xms,int[] xbytes,int pps, int sampleSize)
	{
		m_voipJitter=voipJitter;
		m_voipLoss=voipLoss;
		m_xms=xms;
		m_xbytes=xbytes;
		m_pps=pps;
	}
	
	// Draws the jitter, packet loss and dropped bytes graph and returns it encoded as a GIF,
	// or null if no image could be created. Converts m_xms in place.
	public byte[] drawVoIPGraph(int width, int height, boolean bDrawJitter, boolean bDrawLoss,String title)
	{
		Image image=Util.createImage(width,height);
		if (image!=null)
		{
			Graphics g=image.getGraphics();
			// If we are using droppedbytes grouped by ms then convert them to packets
			for (int i=0;m_xms!=null&&i<m_xms.length;++i)
				m_xms[i]=m_xms[i]*m_pps/1000;
			drawGraph(g,width,height,bDrawJitter,bDrawLoss,title);
			byte[] b=GIF.encode(image);
			image.flush();
			return b;
		}
		return null;
	}

	private void drawGraph(Graphics g, int width, int height, boolean bDrawJitter, boolean bDrawLoss,String zTitle)
	{
		FontMetrics fm=g.getFontMetrics();
		int textHeight=fm.getHeight();
		int rightMargin=fm.stringWidth("XXXXXX.X");
		// Leaves a label-width margin on both sides, two text lines above for headings and three
		// below for tic labels and the title.
		Rectangle rectGraph=new Rectangle(rightMargin,textHeight*2,width-rightMargin*2,height-textHeight*5);
		int numPacketsTotal=m_voipJitter==null?0:m_voipJitter.length;
		float[] voipJitter=m_voipJitter;
		boolean[] voipLoss=m_voipLoss;
		int[] xms=m_xms;
		int[] xbytes=m_xbytes;
		Color colJitter=new Color(0x7f7fff);
		Color colLoss=new Color(0xff7f7f);
		Color colDroppedBytes=new Color(C_RED);
		
		// Bucket size used when summing dropped bytes.
		int msPerBucket=20;
		// Pixels per packet; below 4, packets are grouped so each group gets 4 pixels, e.g. width
		// 500 and 1000 packets give 0.5, so groups of ceil(4/0.5)=8 packets.
		double xpixels=(double)rectGraph.width/numPacketsTotal;
		int xSpacingPackets=1;
		
		final double MIN_PIXELS_PER_SAMPLE=4.0;
		if (xpixels<MIN_PIXELS_PER_SAMPLE)
		{
			xSpacingPackets=(int)Math.ceil(MIN_PIXELS_PER_SAMPLE/xpixels);
			xpixels=MIN_PIXELS_PER_SAMPLE;
		}

		int xLeft=0;

		g.setColor(Color.white);
		g.fillRect(0,0,width,height);
		g.setColor(Color.gray);
		g.drawRect(rectGraph.x,rectGraph.y,rectGraph.width,rectGraph.height);
		// From here on draw relative to the graph area
		g.clipRect(rectGraph.x,rectGraph.y,rectGraph.width,rectGraph.height);
		g.translate(rectGraph.x,rectGraph.y);
		Point ptPrevious=null;
		int[] anCurrentDroppedIdx=null;
		
		// Get the jitter range
		int maxJitterMs=1;
		int minJitterMs=0;
		int maxDroppedBytes=1;

		for (int i=0; m_voipJitter!=null&&i<m_voipJitter.length;++i)
		{
			maxJitterMs=Math.max(maxJitterMs,(int)Math.ceil(m_voipJitter[i]));
			minJitterMs=Math.min(minJitterMs,(int)Math.floor(m_voipJitter[i]));
		}

		
		// Find the maximum number of dropped bytes within one bucket.
		int sumBytes=0;
		int lastTime=-1;

		// Adjacent records whose value rounds down to the same multiple of 20 are summed, e.g. 3,
		// 17 and 25 give buckets 0, 0 and 20, so the first two add up and the third starts a new
		// sum.
		for (int i=0;xms!=null&&i<xms.length;++i)
		{
			int xSpacingMS=xms[i]-xms[i]%msPerBucket;
			if (xSpacingMS!=lastTime)
			{
				lastTime=xSpacingMS;
				sumBytes=0;
			}
			sumBytes+=xbytes[i];
			maxDroppedBytes=Math.max(maxDroppedBytes,sumBytes);
		}

		
		// Negative or zero offset, so the zero line sits at height+yZeroJitter: min -5, max 15,
		// height 200 gives -50, a zero line at y=150.
		int yZeroJitter=(minJitterMs*rectGraph.height)/(maxJitterMs-minJitterMs);

		int premultiplier=1;
		
		// Draw the zero line
		g.setClip(-rectGraph.x,-rectGraph.y,width,height);
		g.setColor(Color.gray);
		g.drawLine(0,(yZeroJitter+premultiplier*rectGraph.height),rectGraph.width,(yZeroJitter+premultiplier*rectGraph.height));
		
		
		int startIdx=(int)((-xLeft*xSpacingPackets)/xpixels);

		int visibleWidthPixels=rectGraph.width;
		// Packets covered by the width, e.g. 500 px at 4 px per group of 8 gives 1000.
		int visibleNumPackets=(int)(((visibleWidthPixels)*xSpacingPackets)/xpixels);
		int endIdx=startIdx+visibleNumPackets;
		// Picks the first nice step larger than the raw spacing, e.g. 12 tics over 1000 packets
		// gives 83, snapped to 100; if none is larger the raw spacing stays.
		int[] anBest={1,2,5,10,20,50,100,200,500,1000,2000,5000};
		int MIN_PIXELS_BETWEEN_TICS=fm.stringWidth("XXXX");	
		int numTics=visibleWidthPixels/MIN_PIXELS_BETWEEN_TICS;
		int ticSpacing=visibleNumPackets/numTics;
		int ticPackets=ticSpacing;
		for (int i=0;i<anBest.length;++i)
			if (anBest[i]>ticSpacing)
			{
				ticPackets=anBest[i];
				break;
			}
		// Rounds the first tic up to a multiple of the step.
		startIdx=Math.max(0,ticPackets*(int)Math.ceil((double)startIdx/ticPackets));
		for (int t=startIdx;t<=endIdx;t+=ticPackets)
		{
			int x=xLeft+(int)((t*xpixels)/xSpacingPackets);
			int xTicWidth=fm.stringWidth(t+"");
			g.drawLine(x,rectGraph.height,x,rectGraph.height+2);
			g.drawString(t+"",x-xTicWidth/2,rectGraph.height+fm.getAscent()+2);
		}
		int zTitleWidth=fm.stringWidth(zTitle);
		g.drawString(zTitle,rectGraph.width/2-zTitleWidth/2,rectGraph.height+(fm.getAscent()+2)+(fm.getHeight()));

		
		if (bDrawJitter)
		{
			// Y positions of +30, +15 and +3 ms feed the upper colour scale; the minus values
			// below mirror them for the scale under the zero line.
			int yPlus30ms=yZeroJitter+premultiplier*rectGraph.height-(premultiplier*rectGraph.height*30)/(maxJitterMs-minJitterMs);
			int yPlus15ms=yZeroJitter+premultiplier*rectGraph.height-(premultiplier*rectGraph.height*15)/(maxJitterMs-minJitterMs);
			int yPlus3ms=yZeroJitter+premultiplier*rectGraph.height-(premultiplier*rectGraph.height*3)/(maxJitterMs-minJitterMs);
			drawColourBar(g,-rectGraph.x,0,rectGraph.x-1,Math.min((yZeroJitter+premultiplier*rectGraph.height),(rectGraph.height)),yPlus3ms,yPlus15ms,yPlus30ms);
			int yMinus30ms=yZeroJitter+premultiplier*rectGraph.height+(rectGraph.height*30)/(maxJitterMs-minJitterMs);
			int yMinus15ms=yZeroJitter+premultiplier*rectGraph.height+(rectGraph.height*15)/(maxJitterMs-minJitterMs);
			int yMinus3ms=yZeroJitter+premultiplier*rectGraph.height+(rectGraph.height*3)/(maxJitterMs-minJitterMs);
			drawColourBar(g,-rectGraph.x,Math.min((yZeroJitter+premultiplier*rectGraph.height),(rectGraph.height)),rectGraph.x-1,rectGraph.height-Math.min((yZeroJitter+premultiplier*rectGraph.height),(rectGraph.height)),yMinus3ms,yMinus15ms,yMinus30ms);

			String zDBNotice="Jitter (ms)";
			g.setColor(colJitter);
			int zDBNoticeWidth=fm.stringWidth(zDBNotice);
			g.drawString(zDBNotice,Math.max(-rectGraph.x,-zDBNoticeWidth/2),(-fm.getHeight()+fm.getAscent()/2));

			// Jitter axis tics with a dotted guide line across the graph
			double[] adBest={0.1,0.2,0.5,1.0,2.0,5.0,10.0,20.0,50.0,100.0,200.0,500.0,1000.0,2000.0,5000.0,10000.0,20000.0,50000.0,100000.0,200000.0,500000.0,1E06,2E06,5E06,1E07};
			// Raw step is the jitter range divided by how many label rows (text height plus 10 px)
			// fit, then snapped up to a nice value.
			double jitterTicSpacing=(double)(maxJitterMs-minJitterMs)/(rectGraph.height/(textHeight+10));
			for (int i=0;i<adBest.length;++i)
				if (adBest[i]>jitterTicSpacing)
				{
					jitterTicSpacing=adBest[i];
					break;
				}
			// Starts at minJitterMs plus the remainder of the step, e.g. min -5 with step 2 starts
			// at -4.
			for (double t=minJitterMs+Math.abs(minJitterMs%jitterTicSpacing);t<=maxJitterMs;t+=jitterTicSpacing)
			{
				// Integer labels for steps of 1 ms or more, otherwise truncated to two decimals.
				String zTic=jitterTicSpacing>=1.0?(int)t+"":(int)(100.0*t)/100.0+"";
				g.setColor(colJitter);
				int y=yZeroJitter+premultiplier*rectGraph.height-(int)((rectGraph.height*t)/(maxJitterMs-minJitterMs));
				g.drawString(zTic,-3-fm.stringWidth(zTic),y+fm.getAscent()/2);
				g.drawLine(-2,y,0,y);
				if (y<rectGraph.height)
				{
					g.setColor(new Color(0xeeeeff));
					// Dot length 0 and gap 1 draw single pixels on every other column.
					drawHorzDottedLine(g,1,rectGraph.width,y,1,0,1);
				}
			}
		}
		
		
		if (bDrawLoss)
		{
			// Non-zero puts the loss axis on the left when jitter is not drawn
			int gxBytesStart;
			// 1 moves the loss axis and scale to the left margin, which is free when jitter is not
			// drawn; 0 puts them right of the graph.
			if (bDrawJitter) gxBytesStart=0; else gxBytesStart=1;
			int gxBytesMax=100;
			// The scale runs green at 0%, orange at 5% and red at 15% loss.
			int xyBytes15=rectGraph.height-((rectGraph.height*15)/gxBytesMax);
			int xyBytes5=rectGraph.height-((rectGraph.height*5)/gxBytesMax);
			int xyBytes0=rectGraph.height;
			drawColourBar(g,gxBytesStart!=0?-rectGraph.x:rectGraph.width+1,0,gxBytesStart!=0?rectGraph.x-1:width-rectGraph.width,rectGraph.height,xyBytes0,xyBytes5,xyBytes15);
			g.setColor(Color.red);
			String zDBNotice="Packet loss (%)";
			int zDBNoticeWidth=fm.stringWidth(zDBNotice);
			g.drawString(zDBNotice,gxBytesStart!=0?Math.max(-rectGraph.x,-zDBNoticeWidth/2):Math.min(rectGraph.x+width-zDBNoticeWidth,rectGraph.width-zDBNoticeWidth/2),(-fm.getHeight()+fm.getAscent()/2));

			anBest=new int[]{1,2,5,10,20,50,100,200,500,1000,2000,5000};
			MIN_PIXELS_BETWEEN_TICS=10;
			// E.g. height 200 and font height 15 give 8 tics, a raw step of 12, snapped to 20.
			numTics=rectGraph.height/(fm.getHeight()+MIN_PIXELS_BETWEEN_TICS);
			ticSpacing=gxBytesMax/numTics;
			ticPackets=ticSpacing;
			for (int i=0;i<anBest.length;++i)
				if (anBest[i]>ticSpacing)
				{
					ticPackets=anBest[i];
					break;
				}
			for (int t=0;t<=gxBytesMax;t+=ticPackets)
			{
				int y=rectGraph.height-((rectGraph.height*t)/gxBytesMax);
				g.setColor(Color.red);
				g.drawString(t+"",(gxBytesStart!=0?(-3-fm.stringWidth(t+"")):(rectGraph.width+3)),(y+fm.getAscent()/2));
				g.drawLine((gxBytesStart!=0?(-2):rectGraph.width),y,gxBytesStart!=0?0:(rectGraph.width+2),y);
				if (y<rectGraph.height)
					g.setColor(new Color(0xffeeee));
			}

		}

		g.setColor(colLoss);
		// Each group's bar height is its lost-packet share of the full group size, e.g. 2 of 8
		// lost gives 25%; bars are centred on the group's x by subtracting half a group width.
		for (int i=0; m_voipJitter!=null&&i<numPacketsTotal;i+=xSpacingPackets)
		{
			int noLoss=0;
			for (int p=i;p<Math.min(i+xSpacingPackets,numPacketsTotal);++p)
				if (voipLoss[p])
					noLoss++;
			int lossPercent=noLoss*100/xSpacingPackets;
			g.fillRect(xLeft+(int)((i*xpixels)/xSpacingPackets)-(int)(xpixels/2),(rectGraph.height*(100-lossPercent))/100,Math.max(1,(int)xpixels-1),(rectGraph.height*lossPercent)/100);

		}
		
		// Draw a background curve for the slabs of droppedbytes
		if (xms!=null&&xbytes!=null)
		{			
			// Scaled to the largest bucket sum, with colour levels at 0, 75 and 1000 bytes.
			int gyMax=maxDroppedBytes;
			int xyBytes1000=rectGraph.height-((rectGraph.height*1000)/(gyMax));
			int xyBytes75=rectGraph.height-((rectGraph.height*75)/(gyMax));
			int xyBytes0=rectGraph.height-((rectGraph.height*0)/(gyMax));
			drawColourBar(g,rectGraph.width+1,0,width-rectGraph.width,rectGraph.height,xyBytes0,xyBytes75,xyBytes1000);
			g.setColor(Color.red);
			String zDBNotice="Bytes lost";
			int zDBNoticeWidth=fm.stringWidth(zDBNotice);
			g.drawString(zDBNotice,Math.min(rectGraph.x+width-zDBNoticeWidth,rectGraph.width-zDBNoticeWidth/2),(-fm.getHeight()+fm.getAscent()/2));

			anBest=new int[]{1,2,5,10,20,50,100,200,500,1000,2000,5000};
			MIN_PIXELS_BETWEEN_TICS=10;
			numTics=rectGraph.height/(fm.getHeight()+MIN_PIXELS_BETWEEN_TICS);
			ticSpacing=gyMax/numTics;
			ticPackets=ticSpacing;
			for (int i=0;i<anBest.length;++i)
				if (anBest[i]>ticSpacing)
				{
					ticPackets=anBest[i];
					break;
				}
			for (int t=0;t<=gyMax;t+=ticPackets)
			{
				int y=rectGraph.height-((rectGraph.height*t)/(gyMax));
				g.setColor(Color.red);
				g.drawString(t+"",(rectGraph.width+3),(y+fm.getAscent()/2));
				g.drawLine(rectGraph.width,y,rectGraph.width+2,y);
				if (y<rectGraph.height)
					g.setColor(new Color(0xffeeee));
			}
		}

		// i holds the start of the current group and becomes p plus the group size each pass, so
		// it tracks p; the loop stops once i reaches the last packet.
		int i=0;
		if (bDrawJitter)
		{
			Point ptPreviousBytes=null;
			for (int p=0;m_voipJitter!=null&&i<m_voipJitter.length-1;p+=xSpacingPackets)
			{
				double sumJitter=0;
				int count=0;
				int end=p+xSpacingPackets;
				// Lost packets add nothing to the average; a group with none received gets no
				// point, and the line joins across it to the next one.
				for (int t=i;end>=0&&t<Math.min(numPacketsTotal,end);++t)
				{
					sumJitter+=voipLoss[t]?0:(double)voipJitter[t];
					count+=voipLoss[t]?0:1;
				}
				if (count>0)
				{
					double jitter=sumJitter/Math.max(count,1);
					Point pt=new Point(xLeft+(int)((i*xpixels)/xSpacingPackets),(yZeroJitter+premultiplier*rectGraph.height)-(int)((jitter*premultiplier*rectGraph.height)/(maxJitterMs-minJitterMs)));
					if (ptPrevious!=null)
					{
						g.setColor(colJitter);
						g.drawLine(ptPrevious.x,ptPrevious.y,pt.x,pt.y);
					}
					ptPrevious=pt;
				}
				
				if (xms!=null&&xbytes!=null)
				{
					// Resumes from the previous end index to take the records at or before the
					// group's end; as xms now holds packet numbers, this groups dropped bytes by
					// packet group.
					anCurrentDroppedIdx=timeTo(xms,anCurrentDroppedIdx==null?0:anCurrentDroppedIdx[1],p+xSpacingPackets);
					int sumBytes2=0;
					if (anCurrentDroppedIdx!=null&&anCurrentDroppedIdx.length>0&&anCurrentDroppedIdx[1]-anCurrentDroppedIdx[0]>0)// We currently have some dropped packets data for this region on the graph.
					{
						for (int t1=anCurrentDroppedIdx[0];t1<anCurrentDroppedIdx[1];++t1)
							sumBytes2+=xbytes[t1];
					}
					// Point at the group's midpoint, scaled to maxDroppedBytes.
					Point ptBytes=new Point(xLeft+(int)(((p+xSpacingPackets/2)*xpixels)/xSpacingPackets),(rectGraph.height)-(int)((sumBytes2*(rectGraph.height))/(maxDroppedBytes)));
					if (ptPreviousBytes!=null)
					{
						g.setColor(colDroppedBytes);
						g.drawLine(ptPreviousBytes.x,ptPreviousBytes.y,ptBytes.x,ptBytes.y);
					}
					ptPreviousBytes=ptBytes;
				}
				i=end==-1?i:end;
			}
		}
	}
	
	/**
	 * Draws dots of dotLength pixels separated by gapLength, repeated over height rows centred on
	 * y; a dot length of 0 paints one pixel.
	 */
	private void drawHorzDottedLine(Graphics g,int xLeft, int xRight, int y, int height, int dotLength, int gapLength)
	{
		for (int i=xLeft;i<xRight;i+=(dotLength+gapLength))
		{
			for (int t=0;t<height;++t)
				g.drawLine(i,y+height/2-t,i+dotLength,y+height/2-t);
		}
	}

	/**
	 * Fills rows y to y+height-1 with horizontal lines: solid beyond the y100 and yZero levels,
	 * blended through orange at y10 between them; the red and green ends swap when y100 is below
	 * yZero, as for the scale under the zero line.
	 */
	private void drawColourBar(Graphics g,int x,int y,int width,int height,int yZero,int y10,int y100)
	{
		int yZeroColour=y100>yZero?C_RED:C_GREEN;
		int yMidColour=C_ORANGE;
		int y10Colour=y100>yZero?C_GREEN:C_RED;

		for (int i=y;i<y+height;++i)
		{
			int from,to,max,mid,min;
			max=y100>yZero?y100:yZero;
			mid=y10;
			min=y100>yZero?yZero:y100;
			if (i<min)
				g.setColor(new Color(y10Colour));
			else if (i>max)
				g.setColor(new Color(yZeroColour));
			else if (i<=mid&&i>=min)
			{
				from=y10Colour;
				to=yMidColour;
				g.setColor(midColour(from,to,((double)(i-min)/(mid-min))));
			}
			else if (i<=max&&i>=mid)
			{
				from=yMidColour;
				to=yZeroColour;
				g.setColor(midColour(from,to,((double)(i-mid)/(max-mid))));
			}
			g.drawLine(x,i,x+width,i);
		}
	}

	/**
	 * Linear blend per channel, clamped at both ends, e.g. red 0 to 200 at 0.5 gives 100.
	 */
	private static Color midColour(int colour1,int colour2,double fraction)
	{
		if (fraction<0)
			return new Color(colour1);
		if (fraction>1)
			return new Color(colour2);
		int[] afrom={(colour1&0xff0000)>>16,(colour1&0xff00)>>8,(colour1&0xff)};
		int[] ato={(colour2&0xff0000)>>16,(colour2&0xff00)>>8,(colour2&0xff)};
		int r=(int)(afrom[0]+(ato[0]-afrom[0])*fraction);
		int g=(int)(afrom[1]+(ato[1]-afrom[1])*fraction);
		int b=(int)(afrom[2]+(ato[2]-afrom[2])*fraction);
		return new Color(r,g,b);
	}
	
	/**
	 * Returns {idx, first index at or after idx whose time exceeds zTime}, {idx, length} when none
	 * does, or null when xms is null.
	 */
	private int[] timeTo(int[] xms,int idx,long zTime)
	{
		for (int i=idx;xms!=null&&i<xms.length;++i)
		{
			if (xms[i]>zTime)
				return new int[]{idx,i};
		}
		return xms==null?null:new int[]{idx,xms.length};
	}

}
