/*
 * Wraps one row's primary key values as a string array.
 */
package com.pelvovex.service.watchDogs.service.horse.check.exchange;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CheckValue {

    private String[] primaryKeys;
}
