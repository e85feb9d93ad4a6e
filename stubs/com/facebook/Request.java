package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3.x Request (a Graph API call): no network here. Executing a
 * request records it (getExecutedRequests, clearExecutedRequests) and completes it without error:
 * its callback gets a Response, posted to the main thread.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final List<Request> sExecuted = new ArrayList<Request>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters = new Bundle();
	private final Bitmap bitmap;
	private final Callback callback;

	private Request(Session session, String graphPath, Bitmap bitmap, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.bitmap = bitmap;
		this.callback = callback;
	}

	/** A photo upload to me/photos; the image is also the "picture" parameter. */
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", image, callback);
		request.parameters.putParcelable("picture", image);
		return request;
	}

	/** A status update to me/feed: "message", and "place" and "tags" when given. */
	public static Request newStatusUpdateRequest(Session session, String message, String placeId, List<String> tagIds, Callback callback) {
		Request request = new Request(session, "me/feed", null, callback);
		request.parameters.putString("message", message);
		if (placeId != null)
			request.parameters.putString("place", placeId);
		if (tagIds != null && !tagIds.isEmpty())
			request.parameters.putString("tags", TextUtils.join(",", tagIds));
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public Session getSession() {
		return session;
	}

	public String getGraphPath() {
		return graphPath;
	}

	/** The photo of an upload request, else null. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public Callback getCallback() {
		return callback;
	}

	public void executeAsync() {
		executeBatchAsync(this);
	}

	/**
	 * Returns nothing, unlike the SDK's, which returns the RequestAsyncTask running the batch.
	 */
	public static void executeBatchAsync(Request... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			synchronized (sExecuted) {
				sExecuted.add(request);
			}
			if (request.callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Every call looks successful but carries no graph object, unlike a real
						// answer, which holds the returned JSON.
						request.callback.onCompleted(new Response(request, null, null));
					}
				});
			}
		}
	}

	/** A copy of the requests executed so far, in order. */
	public static List<Request> getExecutedRequests() {
		synchronized (sExecuted) {
			return new ArrayList<Request>(sExecuted);
		}
	}

	public static void clearExecutedRequests() {
		synchronized (sExecuted) {
			sExecuted.clear();
		}
	}
}
