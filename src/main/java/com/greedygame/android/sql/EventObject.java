/*
 * Holds one stored event, with its id, name, creation and sync times, try count and extras, and
 * turns it into a JSONObject for sending. Values come in through the constructor or the setters.
 * getJSONObject reads them back through the accessors, several of which are private and used only
 * there, and renames count to "tries".
 */
package com.greedygame.android.sql;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class saves the information as needed
 * for a single event.
 */
public class EventObject {
    private int id, count;
    private long created, synced;
    private String event, extras;

    /**
     * Arguments are stored unchanged. The order of the two longs (created, then synced) and the
     * count after them must match the caller's.
     */
    public EventObject(int _id, String event, long created, long synced,int count, String extras ) {
        id = _id;
        this.event = event;
        this.created = created;
        this.synced = synced;
        this.count = count;
        this.extras = extras;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    private String getEvent() {
        return this.event;
    }

    public void setId(int _id) {
        this.id = _id;
    }

    public int getId() {
        return id;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return created;
    }

    public void setSynced(long synced) {
        this.synced = synced;
    }

    private long getSynced() {
        return this.synced;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private int getCount() {
        return this.count;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    private String getExtras() {
        return this.extras;
    }

    /* This function interprets the object and converts
     * it to a JSON Object.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject object = new JSONObject();

        // JSONObject.put with a null value removes the key, so a null event or extras leaves that
        // key out of the output.
        object.put("event", getEvent());
        object.put("created_at", getCreated());
        object.put("synced_at", getSynced());
        object.put("tries", getCount());
        object.put("_id", getId());
        // Extras is put as a plain string, not parsed, so any JSON inside it is serialized as an
        // escaped string value.
        object.put("extras",getExtras());

        return object;
    }
}
