package config;

import util.EnumUtils;

// The kind of app: scripture (SAB) or reading (RAB)
public enum CollectionType {
    SAB,
    RAB;

    public static CollectionType fromString(String value) {
        return EnumUtils.fromString(values(), value);
    }
}
