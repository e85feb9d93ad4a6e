/*
 * One tracking event: category, action (kept in the field interaction), label, numeric value,
 * creation date and optional JSON extras, plus an internalId kept apart from id. It can travel
 * through a Parcel, where the reading constructor must take values in the exact order that
 * writeToParcel writes them. A null date travels as -1 and the extras travel as JSON text.
 */
package com.jaldatec.game.sdk.core.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jaldatec.game.sdk.utils.Ln;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SquarTrackingEvent implements Serializable, Parcelable {
	
	/**
	 * Set only by its own constructor or from a Parcel; there is no setter.
	 */
	private long internalId;

	private String id;
	private String category;
	private String interaction;
	private String label;
	private long value;
	private Date created_at;
	private JSONObject extras;
	
	public SquarTrackingEvent() {
		
	}
	
	public SquarTrackingEvent(long internalId) {
		this.internalId = internalId;
	}
	
	public SquarTrackingEvent(String category, String action, String label, long value, JSONObject extras) {
		this.category = category;
		this.interaction = action;
		this.label = label;
		this.value = value;
		this.extras = extras;
	}

	public SquarTrackingEvent(Parcel in) {
		this.internalId = in.readLong();

		this.id = in.readString();
		this.category = in.readString();
		this.interaction = in.readString();
		this.label = in.readString();
		this.value = in.readLong();

		long ts = in.readLong();
		// A negative timestamp means no date, so a date before 1970 also comes back as null.
		if (ts >= 0) {
			this.created_at = new Date(ts);
		}

		try {
			// Text that is not valid JSON is logged and leaves extras null, and the rest of the
			// event is still read.
			setExtras(in.readString());
		} catch (JSONException e) {
			Ln.w(e, "Couldn't parse extras for the SquarTrackingEvent");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(internalId);

		dest.writeString(id);
		dest.writeString(category);
		dest.writeString(interaction);
		dest.writeString(label);
		dest.writeLong(value);

		// Example: a null created_at writes -1 and reads back as null; a date at time 1000 writes
		// 1000 and reads back as an equal Date.
		dest.writeLong(created_at == null ? -1 : created_at.getTime());

		dest.writeString(getExtrasAsString());
	}

	public long getInternalId() {
		return internalId;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getAction() {
		return interaction;
	}
	
	public void setAction(String action) {
		this.interaction = action;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public long getValue() {
		return value;
	}
	
	public void setValue(long value) {
		this.value = value;
	}
	
	public Date getCreatedAt() {
		return created_at;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.created_at = createdAt;
	}
	
	public JSONObject getExtras() {
		return extras;
	}
	
	public void setExtras(JSONObject extras) {
		this.extras = extras;
	}

	public void setExtras(String extras) throws JSONException {
		// Null or empty text clears extras. Other text must parse, or JSONException is thrown and
		// the old extras stay.
		this.extras = TextUtils.isEmpty(extras) ? null : new JSONObject(extras);
	}

	public String getExtrasAsString() {
		return extras == null ? null : extras.toString();
	}

	public static final Creator<SquarTrackingEvent> CREATOR = new Creator<SquarTrackingEvent>() {

		@Override
		public SquarTrackingEvent createFromParcel(Parcel in) {
			return new SquarTrackingEvent(in);
		}

		@Override
		public SquarTrackingEvent[] newArray(int size) {
			return new SquarTrackingEvent[size];
		}
	};

}
