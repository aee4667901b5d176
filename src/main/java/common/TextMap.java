package common;

import java.util.HashMap;

// One text in each of several languages, by language code
public class TextMap extends HashMap<String, String> {
}
