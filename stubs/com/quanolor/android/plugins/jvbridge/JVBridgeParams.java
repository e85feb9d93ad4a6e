package com.quanolor.android.plugins.jvbridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JVBridge Gideros plug-in's parameter list: the ordered values (numbers as Double,
 * strings as String) passed between Lua and Java. Like Lua, a number is read as a string in its
 * tostring form ("3", "2.5") and a numeric string is read as a number.
 */
public class JVBridgeParams {

	private final List<Object> values = new ArrayList<Object>();

	public JVBridgeParams addNumber(double value) {
		values.add(Double.valueOf(value));
		return this;
	}

	public JVBridgeParams addString(String value) {
		values.add(value);
		return this;
	}

	public int getNumParams() {
		return values.size();
	}

	public double getNumber(int index) {
		Object value = values.get(index);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.parseDouble(((String) value).trim());
	}

	public String getString(int index) {
		Object value = values.get(index);
		if (value instanceof Double) {
			double d = ((Double) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
			return Double.toString(d);
		}
		return (String) value;
	}
}
