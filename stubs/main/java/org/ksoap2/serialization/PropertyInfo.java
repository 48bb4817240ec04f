/*
 * Stand-in for the ksoap2 library, which no registry serves: the members that FIO and FPS call.
 * One named, typed value of a SOAP request.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
