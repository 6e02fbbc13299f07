/*
 * Tests the low-level rules the login depends on: ReconnectPolicy's retry waits and how it reads
 * status and role names from gateway packets, and LoginVault's encrypted store of the saved login.
 * Engine builds role packets and records each gateway call by name. The last test shows how
 * startup handles a stored login that cannot be read.
 */
package net.evnelix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.evnelix.mobile.preview.R;
import net.evnelix.stubs.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the login rests on: ReconnectPolicy's waits and role packet checks, and LoginVault. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    @Test public void reconnectWaitsDoubleFromOneSecondUpToThirtyAndOnlyBusyStatusesRetry() {
        long[] waits = new long[8];
        // The loop index runs from -1 to 6, filling waits[0..7]. Attempts -1 and 0 both give 1000
        // ms. Each later attempt doubles the wait until attempt 5, where 32000 is capped to 30000.
        for (int attempt = -1; attempt < 7; attempt++) waits[attempt + 1] = ReconnectPolicy.delay(attempt);
        assertArrayEquals(new long[] {1000, 1000, 2000, 4000, 8000, 16000, 30000, 30000}, waits);
        // A packet shorter than four bytes, or null, has no status and yields -1.
        assertEquals(-1, ReconnectPolicy.status(new byte[3]));
        assertEquals(-1, ReconnectPolicy.status(null));
        // The status is the first four bytes read little-endian: 12 + (2 << 8) + (3 << 16) + (4 <<
        // 24) = 0x0403020c.
        assertEquals(0x0403020c, ReconnectPolicy.status(new byte[] {12, 2, 3, 4}));
        // Of the statuses tried, only 4 and 12 lead to another attempt. 3, 11 and 1 end the
        // reconnect.
        assertTrue(ReconnectPolicy.retryStatus(4) && ReconnectPolicy.retryStatus(12));
        assertFalse(ReconnectPolicy.retryStatus(3) || ReconnectPolicy.retryStatus(11) || ReconnectPolicy.retryStatus(1));
    }

    @Test public void rolePacketGivesNamesOnlyWhenStatusLengthAndTerminatorHold() {
        byte[] packet = Engine.roles("Alpha", "Beta");
        assertEquals("Beta", new String(ReconnectPolicy.role(packet, 1), StandardCharsets.UTF_8));
        assertEquals(1, ReconnectPolicy.findRole(packet, "Beta".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-1, ReconnectPolicy.findRole(packet, "Gamma".getBytes(StandardCharsets.UTF_8)));
        assertEquals(-1, ReconnectPolicy.findRole(packet, new byte[0]));
        // An index past the role count yields an empty array rather than an exception.
        assertEquals(0, ReconnectPolicy.role(packet, 2).length);
        // One trailing byte makes the packet length disagree with its role count, so even role 0
        // is refused.
        assertEquals(0, ReconnectPolicy.role(Arrays.copyOf(packet, packet.length + 1), 0).length);
        byte[] refused = packet.clone();
        // Byte 0 is the low byte of the status. Status 3 is a refusal, so no names are read even
        // though the rest of the packet is intact.
        refused[0] = 3;
        assertEquals(0, ReconnectPolicy.role(refused, 0).length);
        byte[] unterminated = Engine.roles("Alpha");
        // Filling bytes 5 to 36 with 'x' removes the zero byte that should end the first name, so
        // the name is refused.
        Arrays.fill(unterminated, 5, 37, (byte) 'x');
        assertEquals(0, ReconnectPolicy.role(unterminated, 0).length);
    }

    @Test public void vaultKeepsTheLoginEncryptedAndRefusesAChangedOne() throws Exception {
        PreviewActivity activity = GameRun.start();
        LoginVault vault = new LoginVault(activity);
        // With nothing stored, read gives null rather than throwing.
        assertNull(vault.read());
        vault.save(new JSONObject().put("user", "tester").put("password", "secret"));
        SharedPreferences saved = activity.getSharedPreferences("login-vault", Context.MODE_PRIVATE);
        String encoded = saved.getString("encrypted", "");
        // Neither the account nor the password may appear in the stored text.
        assertFalse(encoded.contains("secret") || encoded.contains("tester"));
        assertEquals("secret", vault.read().getString("password"));

        // The stored value is two Base64 parts joined by ':'. The test tries a value with no
        // separator and a copy whose second part has one bit flipped, and read must throw on each.
        String[] parts = encoded.split(":");
        byte[] body = android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP);
        body[0] ^= 1;
        for (String changed : new String[] {"no-separator",
                parts[0] + ":" + android.util.Base64.encodeToString(body, android.util.Base64.NO_WRAP)}) {
            saved.edit().putString("encrypted", changed).commit();
            try {
                vault.read();
                fail("read " + changed);
            } catch (Exception expected) {
                // A changed value fails, and is never parsed.
            }
        }
    }

    @Test public void corruptSavedLoginIsDroppedAtStartWithAMessage() {
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("login-vault", Context.MODE_PRIVATE);
        // "AAAA:AAAA" has the stored value's shape but cannot be decrypted. Startup must show the
        // message, remove the key, leave the account field empty and send no gateway request.
        saved.edit().putString("encrypted", "AAAA:AAAA").commit();
        PreviewActivity activity = GameRun.start();
        assertEquals(activity.getString(R.string.ui_khong_doc_duoc_dang_nhap_da_luu_hay_dang_nhap_lai),
                ShadowToast.getTextOfLatestToast());
        assertFalse(saved.contains("encrypted"));
        View form = GameRun.gateway().getWindow().getDecorView();
        List<EditText> fields = GameRun.views(form, EditText.class);
        assertEquals("", fields.get(0).getText().toString());
        assertTrue(Engine.calls("gatewayRequest").isEmpty());
    }
}
