package ru.zendavex.data.location;

/**
 * The country part of a Location: the server's code and name.
 */
public class Country {
    public int id;
    private String name = "";

    public Country(int id) {
        this.id = id;
    }

    public Country(int id, String name) {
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
