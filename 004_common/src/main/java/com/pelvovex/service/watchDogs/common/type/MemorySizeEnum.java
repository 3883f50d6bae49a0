/*
 * Formats a size as a two-decimal string by stepping up through the units B, KB, MB, GB and TB.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum MemorySizeEnum {

    B(0),
    KB(1),
    MB(2),
    GB(3),
    TB(4),
    ;

    /**
     * Divides by 1024 until the value is below 1024 or TB is reached: convert(1536L, B) gives
     * "1.50KB", while 2048 at TB stays "2048.00TB"; a null size gives "0" plus the unit, with no
     * decimals.
     */
    public static String convert(Long size, MemorySizeEnum unit) {

        if (size == null) {
            return "0" + unit.name();
        }

        double result = size;
        MemorySizeEnum currentUnit = unit;

        while (result >= 1024 && currentUnit.ordinal() < values().length - 1) {
            result /= 1024;
            currentUnit = values()[currentUnit.ordinal() + 1];
        }

        if (result < 1024 || currentUnit == B) {
            return String.format("%.2f%s", result, currentUnit.name());
        }

        return String.format("%.2f%s", result, currentUnit.name());
    }


    public int getOrder() {
        return order;
    }

    MemorySizeEnum(int order) {
        this.order = order;
    }

    private int order;
}
