package ru.zendavex.data.location;

/**
 * The region part of a Location: the server's code and name.
 */
public class Region {
    public int id;
    private String name = "";

    public Region(int id) {
        this.id = id;
    }

    public Region(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
