package ru.zendavex.data.profile;

/**
 * Types of profile attributes; the schema's "type" is the constant's name in any case, e.g.
 * "option_single".
 */
public enum EProfileType {
    INT, STRING, DATE, OPTION_SINGLE, OPTION_SINGLE_GENDER, OPTION_MULTI;

    public boolean equal(String serverType) {
        return name().equalsIgnoreCase(serverType);
    }
}
