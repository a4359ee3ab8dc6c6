/*
 * Declares an empty abstract base type in the SDK package, with no members.
 */
package cc.evrofen.sdk;

public abstract class SdkBase {
}
