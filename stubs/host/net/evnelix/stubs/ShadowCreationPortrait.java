package net.evnelix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/** Answers CreationPortrait's native through the engine stand-in (Engine): a placeholder frame. */
@Implements(className = "net.evnelix.mobile.CreationPortrait")
public class ShadowCreationPortrait extends ShadowView {
    @Implementation protected static int[] frame(String root, int sprite, int frame) {
        return (int[]) Engine.call("frame", root, sprite, frame);
    }
}
