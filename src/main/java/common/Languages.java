package common;

public class Languages {

    // The language of a text that names none
    public static final String DEFAULT = "default";
}
