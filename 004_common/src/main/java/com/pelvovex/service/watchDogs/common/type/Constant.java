/*
 * Named numeric constants that callers compare with boxed Integer values (status, type and flag
 * codes) or use as counts and waits.
 */
package com.pelvovex.service.watchDogs.common.type;

public interface Constant {

    interface Number {
        Integer INT_0 = 0;
        Integer INT_1 = 1;
        Integer INT_2 = 2;
        Integer INT_3 = 3;
        Integer INT_4 = 4;
        Integer INT_5 = 5;
        Integer INT_6 = 6;
        Integer INT_7 = 7;
        Integer INT_8 = 8;
        Integer INT_9 = 9;
        Integer INT_10 = 10;
        Integer INT_11 = 11;
        Integer INT_100 = 100;
        Integer INT_60000 = 60000;
    }
}
