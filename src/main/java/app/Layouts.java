/*
 * Maps every layout mode to its own Layout and records which mode is the default, single pane
 * until changed.
 */
package app;

import java.util.EnumMap;

import layouts.LayoutMode;

// A layout for each layout mode, one of them the default
public class Layouts extends EnumMap<LayoutMode, Layout> {

    private LayoutMode defaultLayout = LayoutMode.SINGLE_PANE;

    public Layouts() {
        super(LayoutMode.class);
        // Filling every mode here means get never returns null for a real mode.
        for (LayoutMode mode : LayoutMode.values()) {
            put(mode, new Layout());
        }
    }

    public Layout getLayout(LayoutMode mode) {
        return mode != null ? get(mode) : null;
    }

    public LayoutMode getDefaultLayout() {
        return defaultLayout;
    }

    public void setDefaultLayout(LayoutMode mode) {
        defaultLayout = mode;
    }
}
