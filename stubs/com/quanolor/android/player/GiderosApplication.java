package com.quanolor.android.player;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Gideros player's GiderosApplication (the engine that runs the game's Lua code
 * through native libraries): no rendering and no Lua here. The single instance keeps the external
 * class names it was created with and records every call it is handed, in order, as a readable
 * event ("onStart", "onSurfaceChanged 320x480", "onTouchesBegin 1 [0:10,20] 0", "onKeyDown 4").
 */
public class GiderosApplication {

	private static volatile GiderosApplication sInstance;

	private final String[] externalClasses;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private GiderosApplication(String[] externalClasses) {
		this.externalClasses = externalClasses == null ? new String[0] : externalClasses.clone();
	}

	public static synchronized void onCreate(String[] externalClasses) {
		sInstance = new GiderosApplication(externalClasses);
	}

	public static synchronized void onDestroy() {
		sInstance = null;
	}

	public static GiderosApplication getInstance() {
		return sInstance;
	}

	/** The external class names handed to onCreate. */
	public List<String> getExternalClasses() {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, externalClasses);
		return list;
	}

	/** A copy of the calls received so far, in order. */
	public List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	private void event(String e) {
		events.add(e);
	}

	private static String touches(int size, int[] id, int[] x, int[] y) {
		StringBuilder sb = new StringBuilder();
		sb.append(size).append(" [");
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(id[i]).append(':').append(x[i]).append(',').append(y[i]);
		}
		return sb.append(']').toString();
	}

	public void onPause() {
		event("onPause");
	}

	public void onResume() {
		event("onResume");
	}

	public void onLowMemory() {
		event("onLowMemory");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		event("onActivityResult " + requestCode + " " + resultCode);
	}

	public void onSurfaceCreated() {
		event("onSurfaceCreated");
	}

	public void onSurfaceChanged(int w, int h) {
		event("onSurfaceChanged " + w + "x" + h);
	}

	public void onDrawFrame() {
		event("onDrawFrame");
	}

	public void onStart() {
		event("onStart");
	}

	public void onRestart() {
		event("onRestart");
	}

	public void onStop() {
		event("onStop");
	}

	public void onTouchesBegin(int size, int[] id, int[] x, int[] y, int actionIndex) {
		event("onTouchesBegin " + touches(size, id, x, y) + " " + actionIndex);
	}

	public void onTouchesMove(int size, int[] id, int[] x, int[] y) {
		event("onTouchesMove " + touches(size, id, x, y));
	}

	public void onTouchesEnd(int size, int[] id, int[] x, int[] y, int actionIndex) {
		event("onTouchesEnd " + touches(size, id, x, y) + " " + actionIndex);
	}

	public void onTouchesCancel(int size, int[] id, int[] x, int[] y) {
		event("onTouchesCancel " + touches(size, id, x, y));
	}

	/** The engine does not consume keys here: always false. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		event("onKeyDown " + keyCode);
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		event("onKeyUp " + keyCode);
		return false;
	}
}
