package net.evnelix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers CreationSeries's native through the engine stand-in (Engine): null until a run sets it. */
@Implements(className = "net.evnelix.mobile.CreationSeries")
public class ShadowCreationSeries {
    @Implementation protected static byte[] resource(String root) {
        return (byte[]) Engine.call("resource", root);
    }
}
