package net.evnelix.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Calls the engine shadows' @Resetter after each test. Robolectric resets only through shadow
 * providers, which its annotation processor writes for its own shadows; this build runs no processor,
 * so this one is written by hand (registered in META-INF/services of the test resources).
 */
public class EngineShadows implements ShadowProvider {
    @Override public void reset(ClassTracker tracker) {
        ShadowPreviewActivity.reset();
    }

    @Override public String[] getProvidedPackageNames() {
        return new String[0];
    }

    /**
     * Lists no shadows, unlike a generated provider; this one only resets.
     */
    @Override public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
