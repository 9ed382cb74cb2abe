/*
 * Covers two helpers: decoding image bytes at a reduced size and telling whether the device has a
 * network connection. Native graphics mode makes Bitmap really encode and decode pixels, so the
 * size checked is the size actually decoded.
 */
package org.obvario.pubs.acsmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The thumbnails' scaling, and the connectivity check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void anImageEightTimesTooBigIsDecodedAtAnEighth() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 2560 by 1760 is exactly eight times 320 by 220, so decoding at an eighth gives the
        // target size with no remainder.
        Bitmap.createBitmap(2560, 1760, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only the bytes and the target size are passed, and the bitmap is expected back at
        // exactly 320 by 220.
        Bitmap scaled = ImageUtils.scaleImage(png.toByteArray(), 320, 220);
        assertEquals(320, scaled.getWidth());
        assertEquals(220, scaled.getHeight());
    }

    @Test
    public void aDeviceWithoutMobileNetworkIsOnlineOverWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info at all, isOnline must cope with the missing entry and still
        // find the wifi connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Wifi is set as connected and available, and it is the only network present.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ImageUtils.isOnline(context));
    }
}
