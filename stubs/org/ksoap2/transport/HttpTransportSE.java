// Stand-in for the ksoap2 SOAP client library: only the members this app calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * POSTs a SOAP 1.1 envelope over HttpURLConnection and parses the reply with the JDK DOM parser
 * into SoapObjects (elements with children, or empty ones named "anyType") and Strings (text,
 * untrimmed).
 */
public class HttpTransportSE
{
	private static final int TIMEOUT_MS = 20000;
	private final String url;
	/**
	 * Nothing reads this flag here, while in ksoap2 setting it makes call keep the request and
	 * reply text in requestDump and responseDump.
	 */
	public boolean debug;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception
	{
		byte[] body = requestXml((SoapObject) envelope.request, envelope.dotNet).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		byte[] reply;
		int status;
		try
		{
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			con.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = con.getOutputStream())
			{
				out.write(body);
			}
			status = con.getResponseCode();
			reply = readAll(status >= 400 ? con.getErrorStream() : con.getInputStream());
		}
		finally
		{
			con.disconnect();
		}
		Element soapBody;
		try
		{
			soapBody = parseBody(reply);
		}
		catch (Exception e)
		{
			if (status >= 400)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			throw e;
		}
		Element first = firstChild(soapBody);
		if (first != null && "Fault".equals(first.getLocalName()))
		{
			Element fs = null;
			for (Element c : children(first))
				if ("faultstring".equals(c.getLocalName()))
					fs = c;
			// A fault comes out of call as a plain Exception carrying the faultstring text, while
			// ksoap2 reports a SOAP fault as a SoapFault.
			throw new Exception((fs != null ? fs : first).getTextContent());
		}
		if (status >= 400)
			throw new IOException("HTTP request failed, HTTP status: " + status);
		Element result = first == null ? null : firstChild(first);
		envelope.response = result == null ? null : convert(result);
	}

	private static String requestXml(SoapObject op, boolean dotNet)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
		sb.append('<').append(op.getName()).append(" xmlns=\"").append(escape(op.getNamespace())).append("\">");
		writeProperties(sb, op, dotNet);
		sb.append("</").append(op.getName()).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static void writeProperties(StringBuilder sb, SoapObject o, boolean dotNet)
	{
		for (int i = 0; i < o.getPropertyCount(); i++)
		{
			String n = o.getPropertyName(i);
			Object v = o.getProperty(i);
			sb.append('<').append(n).append(dotNet ? ">" : " xmlns=\"\">");
			if (v instanceof SoapObject)
				writeProperties(sb, (SoapObject) v, dotNet);
			else if (v != null)
				sb.append(escape(v.toString()));
			sb.append("</").append(n).append('>');
		}
	}

	private static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
			return new byte[0];
		try (InputStream is = in)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; )
				bos.write(buf, 0, n);
			return bos.toByteArray();
		}
	}

	/** The soap:Body element of the reply; throws if the reply is not a SOAP envelope. */
	private static Element parseBody(byte[] reply) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new DefaultHandler()); // fail on bad XML without printing to stderr
		Element root = b.parse(new ByteArrayInputStream(reply)).getDocumentElement();
		for (Element c : children(root))
			if ("Body".equals(c.getLocalName()))
				return c;
		throw new IOException("No SOAP Body in response");
	}

	private static Object convert(Element e)
	{
		List<Element> kids = children(e);
		if (kids.isEmpty())
		{
			String text = e.getTextContent();
			// Leaf text comes back as a plain String here, while ksoap2 wraps such a value in a
			// SoapPrimitive whose toString gives that text.
			return text == null || text.trim().isEmpty() ? new SoapObject(e.getNamespaceURI(), "anyType") : text;
		}
		SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Element k : kids)
			o.addProperty(k.getLocalName(), convert(k));
		return o;
	}

	private static Element firstChild(Element e)
	{
		List<Element> kids = children(e);
		return kids.isEmpty() ? null : kids.get(0);
	}

	private static List<Element> children(Element e)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) n);
		return list;
	}
}
