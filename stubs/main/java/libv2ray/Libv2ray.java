// Stand-in for libv2ray (the xray core's gomobile binding, liblibv2ray.so): see V2RayPoint.
package libv2ray;

public abstract class Libv2ray {
    private static String envPath;

    public static void initV2Env(String path, String key) {
        envPath = path;
    }

    public static String checkVersionX() {
        return "stand-in core";
    }

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet support, boolean asyncDns) {
        return new V2RayPoint(support);
    }
}
