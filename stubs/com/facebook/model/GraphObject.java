package com.facebook.model;

/** Stand-in for the Facebook Android SDK 3.x GraphObject: an object answered by the Graph API. */
public interface GraphObject {
}
