/*
 * Stand-in for the device's SurfaceView: Robolectric's holder has no Surface at all, where a phone's
 * holder always has one (SyncDialog's kite animation reads it). This shadow's holder has one; the
 * Robolectric runs register it in robolectric.properties.
 */
package standin.device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewWithSurface extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
