/*
 * Builds the shop catalog bytes by passing the pc-data directory and three bundled text assets to
 * PreviewActivity.shopCatalogData, turning a null result into an IOException.
 */
package net.evnelix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class ShopCatalog {
  private static byte[] asset(PreviewActivity activity, String name)
      throws IOException {
    try (InputStream input = activity.getAssets().open(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int size; (size = input.read(buffer)) != -1;)
        output.write(buffer, 0, size);
      return output.toByteArray();
    }
  }

  static byte[] load(PreviewActivity activity) throws IOException {
    byte[] catalog = PreviewActivity.shopCatalogData(new File(
            activity.getExternalFilesDir(null), "pc-data").getPath(),
        asset(activity, "item-names.tsv"), asset(activity, "shop-promotions.txt"),
        asset(activity, "shop-buysell.txt"));
    if (catalog == null)
      throw new IOException("Cannot load synchronized shop catalog");
    return catalog;
  }
}
