// Stand-in for go.Seq, the gomobile runtime behind libv2ray; it only takes the Android context,
// which this stand-in core has no use for.
package go;

public abstract class Seq {
    private static Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
