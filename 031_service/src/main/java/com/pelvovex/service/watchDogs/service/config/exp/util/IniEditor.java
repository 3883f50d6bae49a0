/*
 * Reads and writes an ini file (cfg.ini) for IniManager: load a file, ask whether a section
 * exists, read and set option values, and save the file again. Section and option names are
 * matched without regard to case, so "Thread"/"taskNum" finds what was written as
 * "thread"/"tasknum". Setting an option in a missing section adds the section. Values are kept as
 * written (no escape processing). Built on ini4j.
 */
package com.pelvovex.service.watchDogs.service.config.exp.util;

import java.io.File;
import java.io.IOException;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;

public class IniEditor {

    private final Ini ini = new Ini();

    public IniEditor() {
        Config config = new Config();
        config.setEscape(false);
        config.setEmptyOption(true);
        config.setEmptySection(true);
        ini.setConfig(config);
    }

    /**
     * 加载ini文件，替换已加载的内容
     */
    public void load(String fileName) throws IOException {
        ini.clear();
        ini.load(new File(fileName));
    }

    /**
     * 保存到ini文件
     */
    public void save(String fileName) throws IOException {
        ini.store(new File(fileName));
    }

    public boolean hasSection(String section) {
        return findSection(section) != null;
    }

    /**
     * 读取选项值，节或选项不存在时返回null
     */
    public String get(String section, String option) {
        Profile.Section s = findSection(section);
        if (s == null) {
            return null;
        }
        String key = findOption(s, option);
        return key == null ? null : s.get(key);
    }

    /**
     * 设置选项值，节不存在时新建
     */
    public void set(String section, String option, String value) {
        Profile.Section s = findSection(section);
        if (s == null) {
            s = ini.add(section);
        }
        String key = findOption(s, option);
        s.put(key == null ? option : key, value);
    }

    private Profile.Section findSection(String section) {
        for (String name : ini.keySet()) {
            if (name.equalsIgnoreCase(section)) {
                return ini.get(name);
            }
        }
        return null;
    }

    private static String findOption(Profile.Section s, String option) {
        for (String name : s.keySet()) {
            if (name.equalsIgnoreCase(option)) {
                return name;
            }
        }
        return null;
    }
}
