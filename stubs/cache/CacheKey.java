// Stand-in for the image-loading library's cache key (its members do not match the real library's).
package cache;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Identifies cached data: adds what makes it unique to a digest. */
public interface CacheKey {
    Charset CHARSET = Charset.forName("UTF-8");

    void updateDigest(MessageDigest messageDigest);
}
