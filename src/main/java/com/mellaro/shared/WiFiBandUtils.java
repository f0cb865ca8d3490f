package com.mellaro.shared;

import java.util.ArrayList;
import java.util.List;

/** The Wi-Fi regions a device's hotspot can be set to, and the 2.4 GHz channels each allows. */
public class WiFiBandUtils {
    private static final int[] CH_1_11 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] CH_1_13 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    private static final int[] CH_1_14 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    // code, name, channels
    private static final Object[][] REGIONS = {
            {"US", "United States", CH_1_11},
            {"CA", "Canada", CH_1_11},
            {"MX", "Mexico", CH_1_11},
            {"TW", "Taiwan", CH_1_11},
            {"CN", "China", CH_1_13},
            {"GB", "United Kingdom", CH_1_13},
            {"DE", "Germany", CH_1_13},
            {"FR", "France", CH_1_13},
            {"AU", "Australia", CH_1_13},
            {"KR", "South Korea", CH_1_13},
            {"IN", "India", CH_1_13},
            {"JP", "Japan", CH_1_14},
    };

    public static List<String> getRegions() {
        List<String> regions = new ArrayList<>();
        for (Object[] region : REGIONS) {
            regions.add((String) region[0]);
        }
        return regions;
    }

    /** "" for an unknown code. */
    public static String getRegionName(String code) {
        Object[] region = find(code);
        return region == null ? "" : (String) region[1];
    }

    /** Empty for an unknown code. */
    public static int[] getChannels(String code) {
        Object[] region = find(code);
        return region == null ? new int[0] : ((int[]) region[2]).clone();
    }

    public static String getDefaultRegion() {
        return "US";
    }

    private static Object[] find(String code) {
        for (Object[] region : REGIONS) {
            if (region[0].equals(code)) {
                return region;
            }
        }
        return null;
    }
}
