/*
 * Stand-in for the unavailable com.pelvovex.metadata library: one index of a Xugu table as
 * ObjectParsing reads it, with its name and its full CREATE INDEX statement.
 */
package com.pelvovex.metadata;

import lombok.Data;

@Data
public class IndexMeta {

    private String indexName;

    private String sql;
}
