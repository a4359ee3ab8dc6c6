/*
 * Declares a one-method callback that returns an Object for a receiver and a Property.
 */
package app.value;

import app.reflect.Property;

public interface ValueGetter {
    Object getValue(Object thisRef, Property property);
}
