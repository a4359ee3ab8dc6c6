package app.reflect;

/**
 * The property a ValueGetter is asked for.
 */
public interface Property {
}
