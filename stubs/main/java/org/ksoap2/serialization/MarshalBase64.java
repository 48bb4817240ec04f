/*
 * Stand-in for the ksoap2 library, which no registry serves: the members that FIO and FPS call.
 * Once registered, byte[] values are written as base64.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		envelope.marshalled.add(byte[].class);
	}
}
