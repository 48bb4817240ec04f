/*
 * Stand-in for the ksoap2 library, which no registry serves: the members that FIO and FPS call.
 * A SOAP element: a request's operation with its properties, or the element a response holds.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo property) {
		properties.add(property);
		return this;
	}

	/** The text of the child element; an empty element reads "anyType{}", as ksoap2 renders it. */
	public String getPropertyAsString(String name) {
		for (PropertyInfo property : properties) {
			if (property.name.equals(name)) {
				return property.value == null ? "anyType{}" : property.value.toString();
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}
}
