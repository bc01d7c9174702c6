package ru.zendavex.data.location;

/**
 * The city part of a Location: the server's code and name.
 */
public class City {
    public int id;
    private String name = "";

    public City(int id) {
        this.id = id;
    }

    public City(int id, String name) {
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
