package translator.ui;

import java.awt.Color;

import translator.AppPreferences;

/**
 * Collection of static variables and methods used for colors
 *
 */
public class Colors {

    public static boolean termBorderBright; // An indicator whether the term border color should be bright or dark
    /**
     * Read from AppPreferences once, when the class loads. Later changes to the preference do not
     * update these colors.
     */
    public static Color colorSearchBar = new Color(AppPreferences.searchBarBackground);
    public static Color colorSelectedTab = new Color(AppPreferences.searchBarBackground);
    private static Color iconsColor;

    // HTML color definitions
    public static String colorResourcesHTML = "#515A5A";
    public static String colorFuzzyMatch = "#D35400";
    public static String colorMTHTML = "#117A65";
    public static String colorAIHTML = "#117A65";
    public static String colorProjectHTML = "#515A5A";
    public static String colorMemoryHTML = "#515A5A";
    public static String colorMemoryExactMatchHTML = "#515A5A";
    public static String colorMemoryContextMatchHTML = "#515A5A";
    public static String colorGlossaryHTML = "#515A5A";
    public static String colorTRHTML = "#515A5A";
    public static String colorDSTHTML = "#515A5A";
    public static String colorProZ = "#515A5A";
    public static String colorProZ2 = "#D85D00";
    /**
     * toHexString of an ARGB int followed by substring(2) drops the alpha byte. Example:
     * 0xFF336699 becomes "ff336699", then "#336699". This works only with full alpha; a leading
     * alpha byte below 0x10 shortens the string and cuts into the RGB digits.
     */
    public static String reviewColorHTML = "#" + Integer.toHexString(AppPreferences.reviewColor).substring(2);
    public static String approvedColorHTML = "green";
    public static String rejectedColorHTML = "red";
    public static String highlightColorHTML = "#" + Integer.toHexString(AppPreferences.highlightColor).substring(2);
    public static String trackingAddColorHTML = "#" + Integer.toHexString(AppPreferences.trackingAddColor).substring(2);
    public static String trackingDeleteColorHTML = "#" + Integer.toHexString(AppPreferences.trackingDeleteColor).substring(2);
    public static String currentSegmentBorder = "#FF0000";

    /**
     * Created lazily, so only the preference value present at the first call is ever used.
     */
    public static Color getIconsColor() {
        if (iconsColor == null) {
            iconsColor = new Color(AppPreferences.iconsColor);
        }
        return iconsColor;
    }

    /**
     * Updates the variables for the colors used while displaying HTML text on the basis of parameters saved in app
     * preferences
     */
    public static void setHTMLColors() {
        // Only the project color is refreshed. Every other HTML color keeps the value set when the
        // class loaded.
        colorProjectHTML = "#" + Integer.toHexString(AppPreferences.toolBarsBackground).substring(2);
    }

}
