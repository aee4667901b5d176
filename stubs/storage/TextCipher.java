package storage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import util.TextDecoder;

/**
 * Stands in for the maker's text cipher, which decodes the app's encoded asset files and settings with a key.
 * Its algorithm is not known here: this one reads Base64 text whose bytes were XORed with the key's, so it
 * decodes what was encoded the same way (and gives text that is not Base64 back as it is).
 */
public class TextCipher implements TextDecoder {

    private final byte[] key;

    public TextCipher(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String decode(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return text;
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
