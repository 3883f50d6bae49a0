/*
 * Compares dot-separated numeric version strings and selects the versions that lie strictly
 * between an old and a new version, returned in ascending order. getCompare relies on getNew for
 * both the range test and the sort.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.ArrayList;
import java.util.List;

public class VersionUtils {

    public static String getNew(String v1,String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        // Segments are compared as integers from the left, so "1.10.0" beats "1.9.3" at the second
        // segment. The loop runs over v1's length, so v2 needs at least as many segments. If every
        // segment of v1 matches, v1 is returned.
        for (int i = 0; i < parts1.length; i++) {
            if(Integer.parseInt(parts1[i]) == Integer.parseInt(parts2[i])){
                continue;
            }else if(Integer.parseInt(parts1[i]) > Integer.parseInt(parts2[i])){
                return v1;
            }else {
                return v2;
            }
        }
        return v1;
    }

    public static List<String> getCompare(String newVersion, String oldVersion, List<String> versionList){
        List<String> result = new ArrayList<>();
        versionList.forEach(version -> {
            String o = getNew(version, oldVersion);
            String n = getNew(version, newVersion);
            // Keeps a version only if it is newer than oldVersion and older than newVersion. With
            // old "1.0.0", new "1.3.0" and list ["1.0.0", "1.1.0", "1.2.5", "1.3.0", "1.4.0"], the
            // result is ["1.1.0", "1.2.5"].
            if(o.equals(version) && !o.equals(oldVersion) && n.equals(newVersion) && !n.equals(version)){
                result.add(version);
            }
        });
        // 从小到大排序
        result.sort((o1, o2) -> {
            // Returns 1 when o1 is newer or equal and -1 otherwise, which sorts the list from
            // oldest to newest.
            if (VersionUtils.getNew(o1,o2).equals(o1)) {
                return 1;
            } else {
                return -1;
            }
        });
        return result;
    }

}
