/*
 * Reads the figures of the host this service runs on for SystemInfoCache, using the JDK
 * management beans and, on Linux, /proc and /sys: JVM details, OS and host details with the boot
 * time, CPU usage (0-1) and frequencies, memory and swap, file stores and network interfaces
 * with their byte counters. A figure the platform does not offer is left empty or 0.
 */
package com.pelvovex.service.watchDogs.common.util;

import com.pelvovex.service.watchDogs.common.dto.DisksInfo;
import com.pelvovex.service.watchDogs.common.dto.JvmInfo;
import com.pelvovex.service.watchDogs.common.dto.NetworkInfo;
import com.pelvovex.service.watchDogs.common.dto.OSInfo;
import com.pelvovex.service.watchDogs.common.dto.OSRuntimeInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static readers with no shared state besides constant tables. Each call reads the current figures
 * fresh.
 */
public class SystemInfoUtil {

    /**
     * Shared by the JVM start time and the boot time. Both are formatted in the JVM's default time
     * zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 不统计的伪文件系统
     */
    private static final Set<String> PSEUDO_FS = new HashSet<>(Arrays.asList(
            "tmpfs", "devtmpfs", "squashfs", "proc", "sysfs", "cgroup", "cgroup2", "devpts", "mqueue",
            "overlay", "nsfs", "tracefs", "debugfs", "securityfs", "pstore", "bpf", "autofs",
            "hugetlbfs", "fusectl", "configfs", "binfmt_misc", "ramfs", "efivarfs", "rpc_pipefs"));

    /**
     * Heap figures are in bytes. maxMemory is the heap limit, totalMemory the heap reserved now,
     * and freeMemory the free part of totalMemory.
     */
    public static JvmInfo getJvmInfo() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        Runtime rt = Runtime.getRuntime();
        JvmInfo info = new JvmInfo();
        info.setName(runtime.getVmName());
        info.setVersion(System.getProperty("java.version"));
        info.setVendor(runtime.getVmVendor());
        info.setHome(System.getProperty("java.home"));
        // A new SimpleDateFormat is made each time; instances of that class are not thread-safe.
        info.setStartTime(new SimpleDateFormat(DATE_PATTERN).format(new Date(runtime.getStartTime())));
        info.setMaxMemory(rt.maxMemory());
        info.setTotalMemory(rt.totalMemory());
        info.setFreeMemory(rt.freeMemory());
        return info;
    }

    public static OSInfo getSystemInfo() {
        OSInfo info = new OSInfo();
        info.setOs(System.getProperty("os.name") + " " + System.getProperty("os.version"));
        info.setOsArch(System.getProperty("os.arch"));
        info.setUserDir(System.getProperty("user.dir"));
        info.setCpuCount(Runtime.getRuntime().availableProcessors());
        // If the local host cannot be resolved, host and host name are set to empty strings
        // instead of being left null.
        try {
            InetAddress local = InetAddress.getLocalHost();
            info.setHost(local.getHostAddress());
            info.setHostName(local.getHostName());
        } catch (IOException e) {
            info.setHost("");
            info.setHostName("");
        }
        // Empty on systems without /proc/stat.
        info.setBootTime(getBootTime());
        return info;
    }

    public static OSRuntimeInfo getOSRuntimeInfo() {
        OSRuntimeInfo info = new OSRuntimeInfo();
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        // CPU, memory and swap figures are filled only when the JVM's bean is the com.sun subtype.
        // Otherwise these fields keep the defaults OSRuntimeInfo gives them.
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) bean;
            // getCpuLoad is a fraction from 0 to 1 for the whole system and is negative when
            // unavailable. A negative value is stored as 0.0.
            double load = os.getCpuLoad();
            info.setCpuUsage(load < 0 ? 0.0 : load);
            long total = os.getTotalMemorySize();
            info.setTotalMemory(total);
            // Used memory is total minus free, in bytes. Swap is worked out the same way.
            info.setUsedMemory(total - os.getFreeMemorySize());
            long swapTotal = os.getTotalSwapSpaceSize();
            info.setSwapTotalMemory(swapTotal);
            info.setSwapUsedMemory(swapTotal - os.getFreeSwapSpaceSize());
        }
        // Both frequencies come from cpu0 only. A missing max frequency file leaves the maximum as
        // an empty string.
        info.setCpuMaxFreq(readFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
        String current = readFreq("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        // When cpufreq has no current frequency, the first "cpu MHz" line of /proc/cpuinfo is
        // used. If that is missing too, the value is empty.
        info.setCpuCurrentFreq(current.isEmpty() ? readCpuInfoMhz() : current);
        info.setDisksList(getDisks());
        return info;
    }

    /**
     * 比率保留两位小数，固定使用"."作小数点，例如0.256返回"0.26"
     */
    public static String formatRate(double rate) {
        // No scaling is done: a fraction in gives a fraction out, for example 1.0 gives "1.00".
        return String.format(Locale.ROOT, "%.2f", rate);
    }

    public static List<NetworkInfo> getNetworkInfo() {
        List<NetworkInfo> result = new ArrayList<>();
        // Counters are read once, before the interfaces are walked. On systems without
        // /proc/net/dev the map is empty, and accept and send stay unset.
        Map<String, long[]> counters = readNetDev();
        // Every entry of one call carries the same timestamp, taken before the walk.
        long now = System.currentTimeMillis();
        List<NetworkInterface> interfaces;
        try {
            // If the interfaces cannot be listed at all, an empty list is returned.
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            return result;
        }
        for (NetworkInterface ni : interfaces) {
            try {
                // Interfaces that are down, loopback interfaces and virtual sub-interfaces are
                // left out.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                NetworkInfo info = new NetworkInfo();
                info.setNetworkName(ni.getName());
                for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                    InetAddress ip = address.getAddress();
                    // Only the first IPv4 and the first IPv6 address of an interface are kept.
                    if (ip instanceof Inet4Address && info.getIpv4Address() == null) {
                        info.setIpv4Address(ip.getHostAddress());
                    } else if (ip instanceof Inet6Address && info.getIpv6Address() == null) {
                        String text = ip.getHostAddress();
                        int scope = text.indexOf('%');
                        // The scope suffix is cut off. For example, "fe80::1%eth0" becomes
                        // "fe80::1".
                        info.setIpv6Address(scope > 0 ? text.substring(0, scope) : text);
                    }
                }
                // A missing hardware address gives an empty string.
                info.setMacAddress(formatMac(ni.getHardwareAddress()));
                // Counters are matched by interface name. An interface missing from /proc/net/dev
                // keeps accept and send unset.
                long[] c = counters.get(ni.getName());
                if (c != null) {
                    info.setAccept(c[0]);
                    info.setSend(c[1]);
                }
                info.setTimeStamp(now);
                result.add(info);
            } catch (SocketException e) {
                // 单个网卡读取失败时跳过
            }
        }
        return result;
    }

    /**
     * Linux取/proc/stat中的btime；其它系统无此信息，返回空串
     */
    private static String getBootTime() {
        for (String line : readLines("/proc/stat")) {
            if (line.startsWith("btime ")) {
                long seconds = Long.parseLong(line.substring(6).trim());
                // btime counts seconds since the epoch, so it is multiplied by 1000 for Date.
                return new SimpleDateFormat(DATE_PATTERN).format(new Date(seconds * 1000L));
            }
        }
        return "";
    }

    private static List<DisksInfo> getDisks() {
        List<DisksInfo> disks = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            try {
                long total = store.getTotalSpace();
                // Stores of size zero, pseudo file systems and repeats are skipped. A repeat has
                // the same name and total size, so one device mounted twice is listed once.
                if (total <= 0 || PSEUDO_FS.contains(store.type()) || !seen.add(store.name() + "|" + total)) {
                    continue;
                }
                // Usable space is what this JVM may write. Used is total minus usable, so space
                // the store holds back from this user counts as used.
                long free = store.getUsableSpace();
                DisksInfo disk = new DisksInfo();
                disk.setName(store.name());
                String text = store.toString();
                int paren = text.lastIndexOf(" (");
                // The text before the last " (" of the store's description is kept. On Linux that
                // is the mount point, for example "/home (/dev/sda2)" gives "/home".
                disk.setMount(paren > 0 ? text.substring(0, paren) : text);
                disk.setType(store.type());
                disk.setTotal(total);
                disk.setFree(free);
                disk.setUsed(total - free);
                // Usage is a fraction from 0 to 1. The check above guarantees total is above zero,
                // so there is no division by zero.
                disk.setUsage((total - free) * 1.0 / total);
                disks.add(disk);
            } catch (IOException e) {
                // 无权限读取的存储跳过
            }
        }
        return disks;
    }

    /**
     * 读取kHz频率文件，格式化为GHz文本；不可读时返回空串
     */
    private static String readFreq(String file) {
        List<String> lines = readLines(file);
        if (lines.isEmpty()) {
            return "";
        }
        try {
            // The file holds kHz, divided by 1,000,000 for GHz. For example, 2400000 gives "2.40
            // GHz".
            return String.format(Locale.ROOT, "%.2f GHz", Long.parseLong(lines.get(0).trim()) / 1_000_000.0);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static String readCpuInfoMhz() {
        for (String line : readLines("/proc/cpuinfo")) {
            if (line.startsWith("cpu MHz")) {
                try {
                    // The text after the colon is MHz, divided by 1000. For example, "cpu MHz :
                    // 2394.374" gives "2.39 GHz". Only the first such line is read.
                    double mhz = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
                    return String.format(Locale.ROOT, "%.2f GHz", mhz / 1000.0);
                } catch (NumberFormatException e) {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * /proc/net/dev：网卡名 -> {接收字节, 发送字节}
     */
    private static Map<String, long[]> readNetDev() {
        Map<String, long[]> map = new HashMap<>();
        for (String line : readLines("/proc/net/dev")) {
            int colon = line.indexOf(':');
            // The two header lines of /proc/net/dev have no colon and are skipped here.
            if (colon < 0) {
                continue;
            }
            String[] fields = line.substring(colon + 1).trim().split("\\s+");
            if (fields.length < 9) {
                continue;
            }
            try {
                // After the name, field 0 is received bytes and field 8 is sent bytes. That is why
                // a row needs at least 9 fields.
                map.put(line.substring(0, colon).trim(), new long[]{Long.parseLong(fields[0]), Long.parseLong(fields[8])});
            } catch (NumberFormatException e) {
                // 格式不符的行跳过
            }
        }
        return map;
    }

    private static String formatMac(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                sb.append('-');
            }
            // Each byte is written as two upper-case hex digits, with negative bytes printed as
            // their unsigned value (-1 gives "FF"). Joined with dashes this gives text like
            // "00-1A-2B-3C-4D-5E".
            sb.append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }

    private static List<String> readLines(String file) {
        Path path = Paths.get(file);
        // A missing or unreadable file gives an empty list. This is how every /proc and /sys
        // reader above falls back to empty values on other systems.
        if (!Files.isReadable(path)) {
            return Collections.emptyList();
        }
        try {
            return Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }
}
