// Stand-in for the ksoap2 SOAP client library: only the members this app calls.
package org.ksoap2.serialization;

/**
 * Carries the request to the transport and the parsed response back. With dotNet set the
 * parameters are written in the operation's namespace, as an ASMX service expects.
 */
public class SoapSerializationEnvelope
{
	public final int version;
	public boolean dotNet;
	/** The object to send, set by setOutputSoapObject. */
	public Object request;
	/** Body > XResponse > XResult, parsed; set by the transport. */
	public Object response;

	public SoapSerializationEnvelope(int version)
	{
		this.version = version;
	}

	public void setOutputSoapObject(Object request)
	{
		this.request = request;
	}

	/** A SoapObject when the result element has children or is empty, else its text. */
	public Object getResponse()
	{
		// Returns the field as the transport left it and never throws, unlike ksoap2, whose
		// getResponse throws a SoapFault when the reply body holds a fault.
		return response;
	}
}
