/*
 * Stand-in for the ksoap2 library, which no registry serves: the members that FIO and FPS call.
 * The SOAP envelope: its version and the bodies sent and received.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	public static final int VER12 = 120;

	public final int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
