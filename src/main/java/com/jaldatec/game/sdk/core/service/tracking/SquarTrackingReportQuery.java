/*
 * Builds a tracking report query as a flat list of name/value request parameters and passes it
 * between components as a Parcelable. Builder collects an optional limit, a time range, equality
 * filters and sort orders, and turns each one that is present into one parameter. Filter and
 * OrderBy render themselves through toString and are joined with commas. Parceling writes the
 * pairs as one list alternating name and value, and the Parcel constructor reads them back two at
 * a time.
 */
package com.jaldatec.game.sdk.core.service.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaldatec.game.sdk.utils.IsoDate;
import com.jaldatec.game.sdk.utils.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SquarTrackingReportQuery implements Parcelable {

    /**
     * The constant names appear verbatim in filter and sort strings, because toString of an enum
     * returns its name.
     */
    public static enum FieldName {category, interaction, label, value}
    /**
     * Stays null after the no-arg constructor until build assigns it, so getParams can return
     * null.
     */
    private List<NameValuePair> params;

    public SquarTrackingReportQuery() {
    }

    /**
     * Reads the list two entries at a time; a trailing odd entry is ignored because the loop stops
     * at size - 1. Example: [limit, 10, sort] gives the single pair limit=10. An empty list gives
     * an empty, non-null params list.
     */
    public SquarTrackingReportQuery(Parcel in) {
        this.params = new ArrayList<NameValuePair>();
        List<String> paramList = new ArrayList<String>();
        in.readStringList(paramList);
        for (int i = 0; i < paramList.size() - 1; i += 2) {
            String name = paramList.get(i);
            String value = paramList.get(i + 1);
            this.params.add(new BasicNameValuePair(name, value));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null params are written as an empty list, so the receiving side gets empty params rather
        // than null.
        List<String> paramList = new ArrayList<String>();
        if (this.params != null) {
            for (NameValuePair nameValuePair : this.params) {
                paramList.add(nameValuePair.getName());
                paramList.add(nameValuePair.getValue());
            }
        }
        dest.writeStringList(paramList);

    }

    public static final Parcelable.Creator<SquarTrackingReportQuery> CREATOR = new Parcelable.Creator<SquarTrackingReportQuery>() {

        @Override
        public SquarTrackingReportQuery createFromParcel(Parcel in) {
            return new SquarTrackingReportQuery(in);
        }

        @Override
        public SquarTrackingReportQuery[] newArray(int size) {
            return new SquarTrackingReportQuery[size];
        }
    };

    public List<NameValuePair> getParams() {
        return params;
    }

    public static class OrderBy {
        private FieldName fieldName;
        private String ordering;

        /**
         * Package-private; code outside the package creates instances through ascend or descend.
         */
        OrderBy(FieldName fieldName, String ordering) {
            this.fieldName = fieldName;
            this.ordering = ordering;
        }

        public static OrderBy ascend(FieldName fieldName) {
            return new OrderBy(fieldName, "asc");
        }

        public static OrderBy descend(FieldName fieldName) {
            return new OrderBy(fieldName, "desc");
        }

        @Override
        public String toString() {
            // Example: ascend(FieldName.value) renders as "value:asc".
            return fieldName + ":" + ordering;
        }
    }

    public static class Filter {
        private FieldName fieldName;
        private String op;
        private Object value;

        Filter(FieldName fieldName, String op, Object value) {
            this.fieldName = fieldName;
            this.op = op;
            this.value = value;
        }

        /**
         * Equality is the only operator offered. Example: equal(category, "shop") renders as
         * "category=shop", using the value's toString with no quoting or escaping.
         */
        public static Filter equal(FieldName fieldName, Object value) {
            return new Filter(fieldName, "=", value);
        }

        @Override
        public String toString() {
            return fieldName + op + value;
        }
    }

    /**
     * Each setter returns this for chaining; filter and order append in call order, so repeated
     * calls add up instead of replacing earlier ones.
     */
    public static class Builder {
        private Date startTime;
        private Date endTime;
        private Integer limit;
        private List<Filter> filterList = new ArrayList<Filter>();
        private List<OrderBy> orderByList = new ArrayList<OrderBy>();

        public Builder startTime(Date startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(Date endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder filter(Filter filter) {
            this.filterList.add(filter);
            return this;
        }

        public Builder order(OrderBy orderBy) {
            this.orderByList.add(orderBy);
            return this;
        }

        public Builder limit(int limit) {
            // Stored as Integer so that an unset limit stays null and build leaves it out.
            this.limit = limit;
            return this;
        }

        /**
         * Adds the parameters in a fixed order: limit, start_time, end_time, filters, sort.
         * Example: limit(10).filter(equal(category, "a")).order(descend(value)) gives limit=10,
         * filters=category=a, sort=value:desc. Dates go through IsoDate.format with a null second
         * argument.
         */
        public SquarTrackingReportQuery build() {
            SquarTrackingReportQuery result = new SquarTrackingReportQuery();
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            if (limit != null) {
                params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
            }
            if (startTime != null) {
                params.add(new BasicNameValuePair("start_time", IsoDate.format(startTime, null)));
            }
            if (endTime != null) {
                params.add(new BasicNameValuePair("end_time", IsoDate.format(endTime, null)));
            }
            if (!filterList.isEmpty()) {
                params.add(new BasicNameValuePair("filters", Strings.join(",", filterList)));
            }
            if (!orderByList.isEmpty()) {
                params.add(new BasicNameValuePair("sort", Strings.join(",", orderByList)));
            }
            result.params = params;
            return result;
        }

    }
}
