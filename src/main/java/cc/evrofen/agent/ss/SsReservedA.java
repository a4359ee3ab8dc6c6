package cc.evrofen.agent.ss;

public abstract class SsReservedA {
}
