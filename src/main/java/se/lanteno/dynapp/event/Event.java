/*
 * Immutable event carrying a topic, a scope, a text value, a sticky flag and a list index. It is
 * parcelable, so it can be stored in a Bundle. The value is parsed as JSON lazily on the first
 * resolveValue call and cached for later path lookups.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;

public class Event implements Parcelable {

    private static final String TAG = Event.class.getSimpleName();

    /**
     * Rebuilds events through the Parcel constructor, which must read fields in the exact order
     * writeToParcel writes them.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private final String topic;
    private final String value; // json or text value
    private final boolean sticky;
    private final int index; // used as index for list items.
    private final Scope scope;

    /**
     * Cached JSON form of value; stays null when value is null or not valid JSON.
     */
    private ContentNode parsedValue;

    public Event(Scope scope, String topic, String value, boolean isSticky) {
        this.scope = scope;
        this.topic = topic;
        this.value = value;
        this.sticky = isSticky;
        this.index = 0;
    }

    public Event(Scope scope, String topic, String value, boolean isSticky, int index) {
        this.scope = scope;
        this.topic = topic;
        this.value = value;
        this.sticky = isSticky;
        this.index = index;
    }

    protected Event(Parcel in) {
        scope = Scope.valueOf(in.readString());
        topic = in.readString();
        value = in.readString();
        sticky = in.readByte() != 0;
        index = in.readInt();
    }

    /**
     * Synchronized together with the null check, so once a parse succeeds later callers return at
     * once. A failed parse leaves the cache empty and is retried on the next call.
     */
    private synchronized void parseValue() {
        if (parsedValue != null) {
            return;
        }
        if (value != null) {
            try {
                parsedValue = new JsonNode(value);
            } catch (JSONException e) {
                Log.e(TAG, "Could not inflate value", e);
            }
        }
    }

    public Scope getScope() {
        return scope;
    }

    public int getIndex() {
        return index;
    }

    public String getTopic() {
        return topic;
    }

    public String getValue() {
        return value;
    }

    public boolean isSticky() {
        return sticky;
    }

    /**
     * Returns null when the value is missing or unparsable; otherwise returns the string at
     * valuePath, resolved against the parsed JSON.
     */
    public String resolveValue(Context context, String valuePath) {
        if (parsedValue == null) {
            parseValue();
        }
        if (parsedValue != null) {
            return ValueResolver.resolveString(context, parsedValue, valuePath);
        }
        return null;
    }

    @Override
    public String toString() {
        String tmpValue;
        // Shortens long values for logs: a 25-character value prints as its first 19 characters
        // plus "...", while one of 20 characters prints whole.
        if (value != null && value.length() > 20) {
            tmpValue = value.substring(0, 19) + "...";
        } else {
            tmpValue = value;
        }
        return "Scope: " + scope + " topic: " + topic + " value: " + tmpValue + " sticky: " + sticky;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: scope name, topic, value, sticky
        // byte, index.
        dest.writeString(scope.name());
        dest.writeString(topic);
        dest.writeString(value);
        dest.writeByte((byte) (sticky ? 1 : 0));
        dest.writeInt(index);
    }
}
