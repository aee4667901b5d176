package util;

// Turns an app file's encoded text back into plain text
public interface TextDecoder {

    String decode(String text);
}
