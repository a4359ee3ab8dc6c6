/*
 * Declares an empty abstract class with no declared members.
 */
package cc.evrofen.agent;

public abstract class AgentStub {
}
