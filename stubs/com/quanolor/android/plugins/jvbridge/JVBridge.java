package com.quanolor.android.plugins.jvbridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the JVBridge Gideros plug-in, which links Lua and Java: Java registers callbacks by
 * name, Lua calls them (here through callJava, the one entry the Lua side would use), and Java calls
 * Lua functions by name (here recorded in order, since no Lua runs).
 */
public class JVBridge {

	private static final JVBridge sInstance = new JVBridge();

	private final Map<String, JVBridgeCallback> callbacks = new LinkedHashMap<String, JVBridgeCallback>();
	private final List<String> luaCalls = new ArrayList<String>();

	private JVBridge() {
	}

	public static JVBridge getInstance() {
		return sInstance;
	}

	public synchronized void register(String name, JVBridgeCallback callback) {
		callbacks.put(name, callback);
	}

	/** The registered names, in registration order. */
	public synchronized List<String> getRegisteredNames() {
		return new ArrayList<String>(callbacks.keySet());
	}

	/** Calls the Lua function by name: recorded, in order. */
	public void callLua(String function, JVBridgeParams params) {
		synchronized (luaCalls) {
			luaCalls.add(function);
		}
	}

	/** A copy of the Lua function names called so far, in order. */
	public List<String> getLuaCalls() {
		synchronized (luaCalls) {
			return new ArrayList<String>(luaCalls);
		}
	}

	/** What Lua does to call a registered name: runs that callback and returns its result. */
	public JVBridgeParams callJava(String name, JVBridgeParams params) {
		JVBridgeCallback callback;
		synchronized (this) {
			callback = callbacks.get(name);
		}
		if (callback == null)
			throw new IllegalArgumentException("No JVBridge callback registered as " + name);
		return callback.run(params);
	}

	/** Forgets the registrations and the recorded Lua calls. */
	public void reset() {
		synchronized (this) {
			callbacks.clear();
		}
		synchronized (luaCalls) {
			luaCalls.clear();
		}
	}
}
