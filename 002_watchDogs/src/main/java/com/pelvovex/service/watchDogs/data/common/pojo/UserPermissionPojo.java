/*
 * Converts a JDBC result set into permission records, and the type code decides which columns are
 * read; the cursor is consumed but the result set is not closed here.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import com.pelvovex.service.watchDogs.common.type.Constant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UserPermissionPojo {
    private String user;
    private String privilegeType;
    private Boolean isGrant;

    public static List<UserPermissionPojo> getUserPojo(ResultSet resultSet, Integer type) throws SQLException {
        List<UserPermissionPojo> pojoList = new ArrayList<>();
        // Reads grantee, privilegeType and isGrant; JDBC getBoolean gives false when isGrant is
        // SQL NULL.
        if (Constant.Number.INT_1.equals(type)) {
            while (resultSet.next()) {
                UserPermissionPojo pojo = new UserPermissionPojo();
                pojo.setUser(resultSet.getString("grantee"));
                pojo.setPrivilegeType(resultSet.getString("privilegeType"));
                pojo.setIsGrant(resultSet.getBoolean("isGrant"));
                pojoList.add(pojo);
            }
        }
        // Only privilege_type is read, so user and isGrant stay null; a type matching neither
        // constant, or null, returns an empty list without moving the cursor.
        if (Constant.Number.INT_2.equals(type)) {
            while (resultSet.next()) {
                UserPermissionPojo pojo = new UserPermissionPojo();
                pojo.setPrivilegeType(resultSet.getString("privilege_type"));
                pojoList.add(pojo);
            }
        }
        return pojoList;
    }

}
