package ru.zendavex.data.profile;

/**
 * A date attribute; its value is shown as the server sends it.
 */
public class ProfileAttrDate extends ProfileAttrAbstract {

    public ProfileAttrDate(String parentBlockName, String name, String description, String icon, String format) {
        super(parentBlockName, name, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.DATE;
    }
}
