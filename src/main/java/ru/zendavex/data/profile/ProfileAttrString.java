package ru.zendavex.data.profile;

/**
 * A string attribute; its value is shown as the server sends it.
 */
public class ProfileAttrString extends ProfileAttrAbstract {

    public ProfileAttrString(String parentBlockName, String name, String description, String icon, String format) {
        super(parentBlockName, name, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.STRING;
    }
}
