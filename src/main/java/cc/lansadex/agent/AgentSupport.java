package cc.lansadex.agent;

/**
 * Declares no members, so subclasses inherit nothing from it.
 */
public abstract class AgentSupport {
}
