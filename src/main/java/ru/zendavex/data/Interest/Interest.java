package ru.zendavex.data.Interest;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A user interest (tag): {"id", "name"}. A new one typed by the user has id 0.
 */
@SuppressWarnings("serial")
public class Interest implements Serializable {
    private int id;
    public String name = "";

    public Interest() {
    }

    public Interest(JSONObject json) {
        init(json);
    }

    public void init(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name", "");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
