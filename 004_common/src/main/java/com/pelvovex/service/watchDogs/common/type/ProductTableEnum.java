/*
 * Distinguishes tables from views by an index: TABLE is 0 and VIEW is 1.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum ProductTableEnum {
    TABLE(0),
    VIEW(1);

    private int index;

    ProductTableEnum(int idx) {
        index = idx;
    }

    public int getIndex() {
        return index;
    }
}
