/*
 * Lists the entries of a folder on this server for the folder picker. With a path, its direct
 * children are returned (folders first, then files, each sorted by name); with no path, the
 * file-system roots. A path that is not a readable folder gives an empty list.
 */
package com.pelvovex.service.watchDogs.common.util;

import com.pelvovex.service.watchDogs.common.entity.Dir;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DirUtils {

    public static List<Dir> listChild(Dir dir) {
        List<Dir> result = new ArrayList<>();
        File[] children;
        if (dir == null || StringUtils.isBlank(dir.getPath())) {
            children = File.listRoots();
        } else {
            children = new File(dir.getPath()).listFiles();
        }
        if (children == null) {
            return result;
        }
        for (File child : children) {
            Dir d = new Dir();
            // 根目录的getName()为空，此时用路径作名称
            d.setName(child.getName().isEmpty() ? child.getPath() : child.getName());
            d.setPath(child.getAbsolutePath());
            d.setDirectory(child.isDirectory());
            result.add(d);
        }
        result.sort(Comparator.comparing((Dir d) -> !d.getDirectory()).thenComparing(Dir::getName));
        return result;
    }
}
