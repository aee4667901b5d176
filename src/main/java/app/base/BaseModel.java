/*
 * Abstract base type with no members that other types can extend.
 */
package app.base;

public abstract class BaseModel {
}
