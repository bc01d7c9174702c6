package ru.zendavex.data.cover;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of covers of the constant dictionary; img_cover_url_base is its "covers.img".
 */
public class CoverSet {
    public static String img_cover_url_base = "";

    private final int id;
    private final List<Cover> covers = new ArrayList<>();

    public CoverSet(int id) {
        this.id = id;
    }

    public void addCover(Cover cover) {
        covers.add(cover);
    }
}
