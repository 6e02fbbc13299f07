package net.evnelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.evnelix.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityLifecycleTest {
    @Test
    public void runsFromCreateToDestroyOnTheEngineStandIn() {
        GameRun.start();
        // onStart handed the options to the engine and started the HUD; 650 ms later, with no
        // session, the gateway dialog opened.
        assertEquals(1, Engine.calls("visualOptions").size());
        assertNotNull(Engine.last("setHudReady"));
        assertFalse(Engine.calls("sessionOnline").isEmpty());
        assertTrue(GameRun.gateway().isShowing());

        // Pausing and stopping must dismiss the gateway; the idle lets posted work reach the stub
        // before checking.
        GameRun.controller().pause().stop();
        GameRun.idle(100);
        assertNotNull(Engine.last("gatewayDismiss"));
        GameRun.controller().destroy();
        GameRun.idle(100);
        // onDestroy closes the session on the network thread before shutting it down.
        assertNotNull(Engine.last("gatewayClose"));
    }
}
