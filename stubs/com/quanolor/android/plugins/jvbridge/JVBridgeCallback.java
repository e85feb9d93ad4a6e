package com.quanolor.android.plugins.jvbridge;

/** Stand-in for the JVBridge Gideros plug-in's callback: Java code that Lua calls by a registered name. */
public interface JVBridgeCallback {
	JVBridgeParams run(JVBridgeParams params);
}
