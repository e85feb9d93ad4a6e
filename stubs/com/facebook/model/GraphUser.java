package com.facebook.model;

/** Stand-in for the Facebook Android SDK 3.x GraphUser: a Graph API user. */
public interface GraphUser extends GraphObject {
}
