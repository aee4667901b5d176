/*
 * Lists CSS length units with their suffixes and maps a suffix back to its unit.
 */
package font;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LengthUnit {
    PIXELS("px"),
    POINTS("pt"),
    PERCENT("%"),
    RELATIVE_EM("em"),
    RELATIVE_REM("rem"),
    RELATIVE_VW("vw"),
    RELATIVE_VH("vh");

    private static final Map<String, LengthUnit> bySuffix = new HashMap<>();

    // fill the map
    static {
        // Filled once when the enum loads; every suffix is distinct, so no entry overwrites
        // another.
        for (LengthUnit unit : EnumSet.allOf(LengthUnit.class))
            bySuffix.put(unit.getSuffix(), unit);
    }

    public static LengthUnit fromSuffix(String suffix) {
        // The lookup is exact and case-sensitive, so a null or unknown suffix such as "PX" gives
        // null.
        return suffix != null ? bySuffix.get(suffix) : null;
    }

    private String suffix;

    LengthUnit(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
