package ru.zendavex.data.profile;

/**
 * A whole-number attribute. No screen checks the schema's min and max (-1 when absent).
 */
public class ProfileAttrInt extends ProfileAttrAbstract {
    public ProfileAttrInt(String parentBlockName, String name, String description, String icon, String format, int min, int max) {
        super(parentBlockName, name, description, icon, format);
    }

    @Override
    public EProfileType getType() {
        return EProfileType.INT;
    }
}
