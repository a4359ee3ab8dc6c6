// Stand-in for the device's media projection, which Robolectric lacks: MediaProjectionManager hands
// out a projection for a granted result, and the projection's virtual display draws the screen of
// the activity that asked into the given Surface (an ImageReader's), as a mirroring display would;
// stop and release end nothing real. SurfaceImage gives the reader's image the drawn frame's pixels.
package android.media.projection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

public class MediaProjectionShadows {
    private static Bitmap frame;
    private static Object screen;

    @Implements(MediaProjectionManager.class)
    public static class ManagerShadow {
        @RealObject
        private MediaProjectionManager manager;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            screen = ReflectionHelpers.getField(manager, "mContext");
            return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ProjectionShadow {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Draws a single frame, once, after this call returns, whereas a real mirroring
            // display keeps pushing frames as the screen changes.
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (screen instanceof Activity) {
                    ((Activity) screen).getWindow().getDecorView().draw(new Canvas(frame));
                }
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(frame, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            });
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        @Implementation
        protected void stop() {
        }
    }

    @Implements(VirtualDisplay.class)
    public static class VirtualDisplayShadow {
        @Implementation
        protected void release() {
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImageShadow extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Image.Plane[] nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // Each image gets the pixels of the frame most recently drawn by any display, as one
            // plane with pixel stride 4, whatever plane count or format the reader asked for. A
            // real reader's image carries its own buffer.
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane"), 1);
            planes[0] = ReflectionHelpers.callConstructor(planes.getClass().getComponentType(),
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, frame.getRowBytes()), ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, pixels));
            return (Image.Plane[]) planes;
        }
    }
}
