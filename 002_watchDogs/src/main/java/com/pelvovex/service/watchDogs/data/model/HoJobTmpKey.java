/*
 * Extends the job row with lists of source and target column names, key column names and a key
 * type code, which are filled through the constructor or Lombok-generated accessors.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class HoJobTmpKey extends HoJobTmp {

    private List<String> srcolumnName = new ArrayList<>();

    private List<String> tarcolumnName = new ArrayList<>();

    private String srcMajorKey;

    private String targetMajorKey;

    private List<String> defaultTargetColumnName;

    private List<String> defaultColumnName;

    private Integer keyType;

    private String randSrcColumnName;

    private String randTarColumnName;

    /**
     * Stores the given lists by reference with no null check, so passing null replaces the
     * empty-list defaults.
     */
    public HoJobTmpKey(List<String> srcolumnName, List<String> tarcolumnName, String srcMajorKey, String targetMajorKey, List<String> defaultTargetColumnName, List<String> defaultColumnName, Integer keyType, String randSrcColumnName, String randTarColumnName) {
        this.srcolumnName = srcolumnName;
        this.tarcolumnName = tarcolumnName;
        this.srcMajorKey = srcMajorKey;
        this.targetMajorKey = targetMajorKey;
        this.defaultTargetColumnName = defaultTargetColumnName;
        this.defaultColumnName = defaultColumnName;
        this.keyType = keyType;
        this.randSrcColumnName = randSrcColumnName;
        this.randTarColumnName = randTarColumnName;
    }

    public HoJobTmpKey() {
    }
}
