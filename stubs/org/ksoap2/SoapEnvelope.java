// Stand-in for the ksoap2 SOAP client library: only the members this app calls.
package org.ksoap2;

/** SOAP envelope versions; the app only asks for SOAP 1.1. */
public class SoapEnvelope
{
	public static final int VER11 = 110;
}
