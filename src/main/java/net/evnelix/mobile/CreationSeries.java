/*
 * Reads the five per-element description texts from a Series.ini resource, first through the
 * native resource call on the pc-data folder and, when that throws or returns nothing, from the
 * bundled asset. Lines are parsed as INI: a section named like one of the elements, in any case,
 * selects its slot, and the PropText value in that section becomes the slot's text. Elements
 * without text stay as empty strings.
 */
package net.evnelix.mobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class CreationSeries {
    private native static byte[] resource(String root);

    static String[] load(PreviewActivity context) {
        String[] series = {"", "", "", "", ""};
        byte[] data = null;
        try {
            data = resource(new File(context.getExternalFilesDir(null), "pc-data").getAbsolutePath());
        } catch (Exception error) {
            Log.w("JX_ROLE", "Cannot read ui/Series.ini", error);
        }
        if (data == null || data.length == 0) {
            try (InputStream input = context.getAssets().open("Series.ini");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                data = output.toByteArray();
            } catch (IOException error) {
                Log.w("JX_ROLE", "Missing bundled Series.ini", error);
            }
        }
        if (data == null) {
            return series;
        }
        String[] elements = {"Gold", "Wood", "Water", "Fire", "Earth"};
        int current = -1;
        // ISO-8859-1 maps each byte to exactly one char, so getBytes below recovers the raw bytes
        // for decodeLegacy.
        for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                String section = line.substring(1, line.length() - 1);
                // Unknown sections reset the slot so their keys are ignored; a repeated PropText
                // overwrites the earlier one.
                current = -1;
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i].equalsIgnoreCase(section)) {
                        current = i;
                    }
                }
                continue;
            }
            int equals = line.indexOf('=');
            if (current >= 0 && equals >= 0
                    && line.substring(0, equals).trim().equalsIgnoreCase("PropText")) {
                // <enter> tags become line breaks before every other tag is stripped.
                series[current] = PreviewActivity
                        .decodeLegacy(line.substring(equals + 1).getBytes(StandardCharsets.ISO_8859_1))
                        .replaceAll("(?i)<enter>", "\n")
                        .replaceAll("<[^>]*>", "").trim();
            }
        }
        return series;
    }
}
