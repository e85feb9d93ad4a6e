package com.facebook;

import com.facebook.model.GraphObject;

/** Stand-in for the Facebook Android SDK 3.x Response: the outcome of a Request. */
public class Response {

	private final Request request;
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	public Response(Request request, GraphObject graphObject, FacebookRequestError error) {
		this.request = request;
		this.graphObject = graphObject;
		this.error = error;
	}

	public Request getRequest() {
		return request;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
