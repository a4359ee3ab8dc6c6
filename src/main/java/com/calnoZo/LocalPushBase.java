/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.calnoZo;

public abstract class LocalPushBase {
}
