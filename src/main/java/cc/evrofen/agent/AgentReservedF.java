/*
 * Declares an empty abstract class with no members in this package.
 */
package cc.evrofen.agent;

public abstract class AgentReservedF {
}
