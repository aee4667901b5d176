package style;

import java.util.EnumSet;

// The style of a marker: the kinds of block it makes (none for a character style)
public class ElementTypes {

    private final String marker;
    private final EnumSet<BlockType> types;

    public ElementTypes(String marker, EnumSet<BlockType> types) {
        this.marker = marker;
        this.types = types.clone();
    }

    public String getMarker() {
        return marker;
    }

    public boolean contains(BlockType type) {
        return types.contains(type);
    }

    // The block types of the style, or none when there is no style
    public static EnumSet<BlockType> getTypes(ElementTypes style) {
        return style != null ? style.types.clone() : EnumSet.noneOf(BlockType.class);
    }

    public static EnumSet<BlockType> getBlockTypes(ElementTypes style) {
        return getTypes(style);
    }

    public static EnumSet<BlockType> of(ElementTypes style) {
        return getTypes(style);
    }

    public static EnumSet<BlockType> parse(ElementTypes style) {
        return getTypes(style);
    }
}
