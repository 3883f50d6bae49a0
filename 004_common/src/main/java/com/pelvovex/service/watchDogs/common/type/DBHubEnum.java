/*
 * Enums of the database package hub. DB_VERSION lists the major versions a stored database
 * package can have; the stored dbVersion text is compared with getName (for example "V12").
 */
package com.pelvovex.service.watchDogs.common.type;

public interface DBHubEnum {

    enum DB_VERSION {
        V11("V11"),
        V12("V12");

        private final String name;

        DB_VERSION(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
