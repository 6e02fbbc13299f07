package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Plain stand-in for SDL3's org.libsdl.app.SDLActivity, which is not part of this project. It holds only
 * what PreviewActivity uses: onCreate makes the layout (with a surface in it) and sets it as the content
 * view, getLibraries names the native libraries (which this stand-in does not load, since the native
 * engine is not here), and setOrientationBis is the orientation request that SDL makes from native code.
 */
public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;
    protected static SurfaceView mSurface;
    public static boolean mFullscreenModeActive;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    /**
     * Empty here; SDL's own method derives an orientation from these arguments and sets it on the
     * activity.
     */
    public void setOrientationBis(int width, int height, boolean resizable, String hint) {
    }
}
