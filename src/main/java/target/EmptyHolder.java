/*
 * Declares an empty concrete class with no fields or methods.
 */
package target;

public class EmptyHolder {
}
