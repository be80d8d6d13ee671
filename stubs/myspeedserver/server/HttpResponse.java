// Stand-in for MySpeed Server's HTTP response: the status, content type and body that the host sends.
package myspeedserver.server;

import java.nio.charset.StandardCharsets;

public class HttpResponse
{
	// bytes already written to the client by the host itself (e.g. a sign-in page)
	public int bytesWritten;
	private int m_nStatus;
	private String m_contentType;
	private byte[] m_body;

	public HttpResponse()
	{
	}

	public HttpResponse(int aStatus)
	{
		this(aStatus, "text/plain", new byte[0]);
	}

	public HttpResponse(int aStatus, String aContentType, String aBody)
	{
		this(aStatus, aContentType, aBody.getBytes(StandardCharsets.ISO_8859_1));
	}

	public HttpResponse(int aStatus, String aContentType, byte[] aBody)
	{
		m_nStatus = aStatus;
		m_contentType = aContentType;
		m_body = aBody;
	}

	public int getStatus()
	{
		return(m_nStatus);
	}

	public String getContentType()
	{
		return(m_contentType);
	}

	public byte[] getBody()
	{
		return(m_body);
	}
}
