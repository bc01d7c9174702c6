package ru.zendavex.data.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A block (section) of the profile schema with its attribute descriptions in schema order.
 */
public class ProfileBlock {
    public final String name;
    private String description;
    private String icon;
    private String chapterHeader;
    private final Map<String, ProfileAttrAbstract> elements = new LinkedHashMap<>();

    public ProfileBlock(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setChapterHeader(String chapterHeader) {
        this.chapterHeader = chapterHeader;
    }

    /**
     * An attribute of unknown type arrives as null and is left out.
     */
    public void putElement(ProfileAttrAbstract element) {
        if (element != null) {
            elements.put(element.name, element);
        }
    }

    /**
     * Keyed by attribute name; the live map.
     */
    public Map<String, ProfileAttrAbstract> getElements() {
        return elements;
    }
}
