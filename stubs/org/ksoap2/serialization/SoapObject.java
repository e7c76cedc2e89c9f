// Stand-in for the ksoap2 SOAP client library: only the members this app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named XML element holding ordered, named properties (Strings or nested SoapObjects). Used both
 * for the request (operation plus parameters) and for parsed responses.
 */
public class SoapObject
{
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		names.add(name);
		values.add(value);
		return this;
	}

	public String getNamespace() { return namespace; }

	public String getName() { return name; }

	public int getPropertyCount() { return values.size(); }

	public Object getProperty(int index) { return values.get(index); }

	/** Name of the property at index; the transport needs it to write the request. */
	public String getPropertyName(int index) { return names.get(index); }

	/** First property with that name; a name that is absent throws a RuntimeException. */
	public Object getProperty(String name)
	{
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	/** Renders as name{key=value; key=value; }, nested objects the same way. */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++)
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return sb.append('}').toString();
	}
}
