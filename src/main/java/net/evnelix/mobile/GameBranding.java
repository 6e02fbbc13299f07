/*
 * Rewrites fixed Vietnamese title phrases in display text to replacement names, and passes null
 * through as null.
 */
package net.evnelix.mobile;

final class GameBranding {
    static String display(String value) {
        if (value == null) {
            return null;
        }
        // Combined phrases come first, so "Bình Dương Vô Tận" yields "Kiếm Hiệp Cày Chay" and not
        // "Cày Chay Vô Tận". Matching is case-sensitive, so other casings stay as they are.
        return value
                .replace("VL Bình Dương", "Kiếm Hiệp Cày Chay")
                .replace("VL Binh Duong", "Kiem Hiep Cay Chay")
                .replace("Bình Dương Vô Tận", "Kiếm Hiệp Cày Chay")
                .replace("VÕ LÂM • BÌNH DƯƠNG", "KIẾM HIỆP • CÀY CHAY")
                .replace("Võ Lâm", "Kiếm Hiệp")
                .replace("Võ lâm", "Kiếm hiệp")
                .replace("võ lâm", "kiếm hiệp")
                .replace("VÕ LÂM", "KIẾM HIỆP")
                .replace("Bình Dương", "Cày Chay")
                .replace("bình dương", "cày chay")
                .replace("võ Lâm", "kiếm Hiệp")
                .replace("BÌNH DƯƠNG", "CÀY CHAY");
    }
}
