package app.key;

import cache.CacheKey;

import java.security.MessageDigest;

/**
 * A {@link CacheKey} that adds nothing to the digest.
 */
public final class EmptySignature implements CacheKey {
  /**
   * There is only one instance, so identity equality is enough and equals is not overridden.
   */
  private static final EmptySignature INSTANCE = new EmptySignature();

  private EmptySignature() {}

  public static EmptySignature getInstance() {
    return INSTANCE;
  }

  @Override
  public void updateDigest(MessageDigest messageDigest) {
    // no-op
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }
}
