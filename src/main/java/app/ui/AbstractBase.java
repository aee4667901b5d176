/*
 * Declares an empty abstract class with no fields or methods to extend.
 */
package app.ui;

public abstract class AbstractBase {
}
