/*
 * Robolectric test that hands AppActivity a granted screen-capture result and checks that the
 * activity then launches a share chooser. The chooser must wrap a PNG send intent whose stream the
 * MediaStore provider can actually open, so the image has to have been stored and not only linked.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionShadows;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The listed MediaProjectionShadows classes take the place of the projection manager, projection,
 * virtual display and image classes, so the capture path can run without a real display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaProjectionShadows.ManagerShadow.class, MediaProjectionShadows.ProjectionShadow.class,
        MediaProjectionShadows.VirtualDisplayShadow.class, MediaProjectionShadows.SurfaceImageShadow.class})
public class ScreenShotShareTest {
    @Test
    public void grantedProjectionSharesAScreenshot() throws Exception {
        // The storage permission is granted before the activity is built, so the activity sees it
        // as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Content resolver calls on MediaStore URIs now reach MediaStoreStandIn, which is what
        // lets the final openInputStream find the saved image.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // setup() drives the activity through create, start and resume before the result is
        // delivered.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // The test expects AppActivity to treat request code 10387 with RESULT_OK as a granted
        // capture and go on to save and share an image.
        activity.onActivityResult(10387, Activity.RESULT_OK, new Intent());
        // Runs everything queued on the main looper, so any step the activity posts there has
        // finished before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Returns the oldest started intent not yet consumed; if nothing was started it is null
        // and the next line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The typed getParcelableExtra overload exists from API 33, so the Robolectric SDK used
        // here must be at least that.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertNotNull(activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }
}
