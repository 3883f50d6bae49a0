/*
 * Keeps shared counters for the import: a running line total and, per file name, how many
 * processed parts have finished. When every part of a file is done, the file is renamed with a
 * done suffix.
 */
package com.pelvovex.service.watchDogs.service.config.exp.util;

import com.pelvovex.service.watchDogs.service.config.exp.etl.imp.prepar.ReadFile;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

public class InsertUtil {

    private static long num = 0;
    private static HashMap<String, Integer> fileFlag = new HashMap<String, Integer>();

    public static synchronized void printInfo(int lineNum, String tableName) {
        num += lineNum;
        if (num / 100000 >= 0) {

        }
    }

    public static synchronized void doneFile(File file) {
        // Keyed by file name only, so files with the same name in different directories share one
        // counter.
        if (fileFlag.get(file.getName()) != null) {
            fileFlag.put(file.getName(), fileFlag.get(file.getName()) + 1);
        } else {
            fileFlag.put(file.getName(), 1);
        }
        // Rename once every part of the file has been processed
        if (Objects.equals(fileFlag.get(file.getName()), ReadFile.readFileFlag.get(file.getName()))) {
            file.renameTo(new File(file.getAbsolutePath() + "done"));
        }
    }
}
