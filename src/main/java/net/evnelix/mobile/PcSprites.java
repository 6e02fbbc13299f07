/*
 * Turns sprite ids and named sprite-file entries into ARGB Bitmaps for the UI renderer, asking
 * PreviewActivity for pixel arrays read under the app's external "pc-data" directory. An asset
 * table can first redirect an id to another id and frame index. Results are kept in two
 * size-bounded LRU caches, and ids that failed to load are remembered so they are not tried again.
 */
package net.evnelix.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PcSprites implements PcUiRenderer.Sprites {
    private final String root;
    /**
     * Maps a requested id to {source id, frame index}; ids not listed load themselves at index 0.
     */
    private final Map<Integer, int[]> references = new HashMap<>();
    private final Set<Integer> absent = new HashSet<>();
    private final LruCache<Integer, Bitmap> cache =
            new LruCache<Integer, Bitmap>(16 * 1024 * 1024) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    private final LruCache<String, Bitmap> fileCache =
            new LruCache<String, Bitmap>(1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    PcSprites(Context context) throws IOException {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) throw new IOException("Resource directory unavailable");
        root = new File(directory, "pc-data").getAbsolutePath();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("ui-sprite-refs.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length != 3) throw new IOException("UI sprite reference");
                // Fields are parsed as long and then narrowed, so values above Integer.MAX_VALUE
                // wrap; for example, 4294967295 becomes -1.
                references.put((int) Long.parseLong(fields[0]), new int[]{
                        (int) Long.parseLong(fields[1]), Integer.parseInt(fields[2])});
            }
        }
    }

    @Override
    public Bitmap bitmap(int id) {
        if (id == 0 || absent.contains(id)) return null;
        Bitmap cached = cache.get(id);
        if (cached != null) return cached;
        int[] reference = references.get(id);
        int[] pixels = PreviewActivity.pcSpritePixels(root, reference == null ? id : reference[0],
                reference == null ? 0 : reference[1]);
        // The loader's array holds the width, the height, then width × height pixels. A 2×3 sprite
        // needs length 8, and any other shape counts as a failed load.
        if (pixels == null || pixels.length < 3 || pixels[0] <= 0 || pixels[1] <= 0
                || pixels.length != 2 + pixels[0] * pixels[1]) {
            absent.add(id);
            return null;
        }
        // Offset 2 skips the size header, and the stride equals the width.
        cached = Bitmap.createBitmap(pixels, 2, pixels[0], pixels[0], pixels[1],
                Bitmap.Config.ARGB_8888);
        cache.put(id, cached);
        return cached;
    }

    @Override
    public Bitmap bitmapFile(String file, int index) {
        if (file == null || file.isEmpty() || index < 0) return null;
        // The key is lower-cased, so names that differ only in case share a cache entry, while the
        // loader still gets the name as given.
        String key = file.toLowerCase(Locale.ROOT) + "#" + index;
        Bitmap cached = fileCache.get(key);
        if (cached != null) return cached;
        int[] pixels = PreviewActivity.pcSpriteFilePixels(root, file, index);
        // Failures here are not recorded, so a missing file entry is looked up again on every
        // call.
        if (pixels == null || pixels.length < 3 || pixels[0] <= 0 || pixels[1] <= 0
                || pixels.length != 2 + pixels[0] * pixels[1]) return null;
        cached = Bitmap.createBitmap(pixels, 2, pixels[0], pixels[0], pixels[1],
                Bitmap.Config.ARGB_8888);
        fileCache.put(key, cached);
        return cached;
    }
}
