package net.evnelix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Answers GameConnectionService's native through the engine stand-in (Engine): whether Auto runs. */
@Implements(className = "net.evnelix.mobile.GameConnectionService")
public class ShadowGameConnectionService extends ShadowService {
    @Implementation protected static boolean autoRunning() {
        return Engine.action("autoRunning");
    }
}
