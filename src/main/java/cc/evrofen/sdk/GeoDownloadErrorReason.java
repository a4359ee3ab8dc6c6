package cc.evrofen.sdk;

public enum GeoDownloadErrorReason {
    Canceled,
    Network,
    Other
}
