// Stand-in for the image-loading library's request type: its callers only hold it.
package request;

/** A load of a resource into a target. */
public interface Request {
}
