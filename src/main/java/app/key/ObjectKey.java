/*
 * Wraps a non-null object as a cache key. The digest uses the bytes of its toString in the
 * interface's CHARSET, while equality and hash code delegate to the object itself.
 */
package app.key;

import cache.CacheKey;

import check.Checks;

import java.security.MessageDigest;

/** A {@link CacheKey} implementation that uses the result of {@link Object#toString()}. */
public final class ObjectKey implements CacheKey {
  private final Object object;

  public ObjectKey(Object object) {
    this.object = Checks.notNull(object);
  }

  @Override
  public void updateDigest(MessageDigest messageDigest) {
    messageDigest.update(object.toString().getBytes(CHARSET));
  }

  @Override
  public boolean equals(Object o) {
    // Only another ObjectKey can be equal, so comparing a key with the raw wrapped object returns
    // false.
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return object.equals(other.object);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return object.hashCode();
  }

  @Override
  public String toString() {
    return "ObjectKey{" + "object=" + object + '}';
  }
}
