package cc.evrofen.mode;

public enum VpnStatus {
    Off,
    Connecting,
    On,
    Disconnecting
}
