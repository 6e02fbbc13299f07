/*
 * Loads a tab-separated crafting table into name and icon arrays, a group list and a recipe map,
 * then answers lookups and craft calculations from it. Recipes are keyed by key(parti, level), the
 * same colon-joined form used for material ids in the map that maximum receives. group finds a
 * profession, recipe fetches its entry for a level, level turns raw proficiency into a level,
 * maximum bounds a craft count by coin and materials, and command packs a craft request into one
 * integer.
 */
package net.evnelix.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PcLifeRecipes {
    static final class Group { int category, index, parti, task; String name; }
    static final class Recipe {
        int parti, level, cost, exp, row, genre, detail, stack, param;
        /**
         * Each of the five material slots holds two id parts, which key joins, and a required
         * quantity; a quantity of zero or less marks the slot as unused.
         */
        int[][] materials = new int[5][3];
    }
    final String[] names = new String[8], shortNames = new String[8];
    final int[][] icons = new int[8][2];
    final List<Group> groups = new ArrayList<>();
    final Map<String, Recipe> recipes = new LinkedHashMap<>();
    final int[] experience = new int[10], seriesIcons = new int[5];
    final int[][][] tiers = new int[10][3][3];

    // Reads tab-separated records whose first field selects the record type.
    PcLifeRecipes(Reader source) throws IOException {
        BufferedReader reader = new BufferedReader(source);
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so field indexes stay fixed. Short lines,
            // out-of-range indexes or non-numeric values throw, and unknown record types are
            // skipped.
            String[] field = line.split("\t", -1);
            switch (field[0]) {
                case "C":
                    int index = n(field[1]);
                    names[index] = field[2];
                    shortNames[index] = field[3];
                    icons[index][0] = (int) Long.parseLong(field[4]);
                    icons[index][1] = (int) Long.parseLong(field[5]);
                    break;
                case "G":
                    Group group = new Group();
                    group.category = n(field[1]);
                    group.index = n(field[2]);
                    group.parti = n(field[3]);
                    group.task = n(field[4]);
                    group.name = field[5];
                    groups.add(group);
                    break;
                case "R":
                    Recipe recipe = new Recipe();
                    recipe.parti = n(field[1]);
                    recipe.level = n(field[2]);
                    recipe.cost = n(field[3]);
                    recipe.exp = n(field[4]);
                    recipe.row = n(field[5]);
                    recipe.genre = n(field[6]);
                    recipe.detail = n(field[7]);
                    recipe.stack = n(field[8]);
                    recipe.param = n(field[9]);
                    for (int material = 0; material < 5; material++) {
                        for (int part = 0; part < 3; part++) {
                            int fieldIndex = 10 + material * 3 + part;
                            recipe.materials[material][part] = n(field[fieldIndex]);
                        }
                    }
                    // A later R record with the same parti and level replaces the earlier one, and
                    // the LinkedHashMap keeps the first insertion position.
                    recipes.put(key(recipe.parti, recipe.level), recipe);
                    break;
                case "E":
                    experience[n(field[1])] = n(field[2]);
                    break;
                case "T":
                    int series = n(field[1]);
                    int column = n(field[2]);
                    for (int row = 0; row < 3; row++) {
                        tiers[series][column][row] = n(field[3 + row]);
                    }
                    break;
                case "S":
                    seriesIcons[n(field[1])] = (int) Long.parseLong(field[2]);
                    break;
            }
        }
        // Loading fails unless exactly 56 groups and at least one recipe were read.
        if (groups.size() != 56 || recipes.isEmpty()) {
            throw new IOException("Incomplete PC life recipes");
        }
    }

    static int n(String value) {
        return Integer.parseInt(value);
    }

    Group group(int category, int index) {
        for (Group group : groups) if (group.category == category && group.index == index) return group;
        throw new IllegalArgumentException("Unknown profession");
    }
    Recipe recipe(Group group, int level) { return recipes.get(key(group.parti, level)); }
    static int level(Integer proficiency) {
        // Null or out-of-range proficiency yields -1. Otherwise the level is the quotient by
        // 10,000,000, so 35,000,000 gives level 3 and the range is 0 to 99.
        return proficiency == null || proficiency < 0 || proficiency > 999999999 ? -1
                : proficiency / 10000000;
    }
    static String key(int category, int index) { return category + ":" + index; }
    // How many times the recipe can be crafted with the given coin and available materials.
    static int maximum(Recipe recipe, int currentLevel, int coin, Map<String, int[]> available) {
        // A recipe may be at most one level above currentLevel; a zero or negative cost also
        // yields 0, which avoids dividing by the cost.
        if (recipe == null || currentLevel + 1 < recipe.level || currentLevel < 0
                || recipe.cost <= 0 || coin < recipe.cost) return 0;
        Map<String, Integer> required = new HashMap<>();
        for (int[] item : recipe.materials) {
            // Slots naming the same material are summed, so the limit uses the total needed per
            // craft.
            if (item[2] > 0) required.merge(key(item[0], item[1]), item[2], Integer::sum);
        }
        if (required.isEmpty()) return 0;
        int result = Math.min(9999, coin / recipe.cost);
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            int[] owned = available.get(entry.getKey());
            // Example: cost 50 and coin 420 allow 8 crafts; a material needing 3 per craft with
            // owned[0] = 10 allows 3, so the result is 3. A missing entry allows 0.
            result = Math.min(result, (owned == null ? 0 : owned[0]) / entry.getValue());
        }
        return result;
    }
    static int command(Recipe recipe, int mode, int count) {
        if (recipe == null || mode < 0 || mode > 4 || count < 1 || count > 9999) throw new IllegalArgumentException("Invalid craft");
        // Example: mode 2, level 5, parti 60 and count 3 give 200 + 5 + 3000 = 3205; for parti
        // below 60 the count is left out and the result is 205.
        return mode * 100 + recipe.level + (recipe.parti >= 60 ? count * 1000 : 0);
    }
}
