/*
 * Checks that ObjectKey feeds its object's text into a digest: the key followed by EmptySignature
 * hashes the same as the text's UTF-8 bytes alone. It also checks that equality and hashCode
 * follow the wrapped object and that null is refused.
 */
package app.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class ObjectKeyTest {

    @Test
    public void digestsItsObjectsText() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A StringBuilder is used so the digest must come from the object's text, not from the
        // object being a String.
        new ObjectKey(new StringBuilder("fonts/Andika.ttf")).updateDigest(digest);
        EmptySignature.getInstance().updateDigest(digest);
        byte[] expected = MessageDigest.getInstance("SHA-256")
                .digest("fonts/Andika.ttf".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, digest.digest());

        assertEquals(new ObjectKey("a"), new ObjectKey("a"));
        assertEquals(new ObjectKey("a").hashCode(), "a".hashCode());
        assertNotEquals(new ObjectKey("a"), new ObjectKey("b"));
    }

    @Test(expected = NullPointerException.class)
    public void refusesNoObject() {
        new ObjectKey(null);
    }
}
