// Stand-in for the image-loading library's data source enum: no caller names a constant.
package cache;

/** Where loaded data came from. */
public enum LoadSource {
}
