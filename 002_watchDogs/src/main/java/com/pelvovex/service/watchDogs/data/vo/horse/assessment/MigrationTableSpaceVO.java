/*
 * Holds one tablespace row for the assessment view, with every attribute, including sizes and
 * flags, kept as a String that is passed through as given, without parsing or unit conversion.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import lombok.Data;

@Data
@ApiOperation(value = "表空间")
public class MigrationTableSpaceVO {

    @ApiModelProperty(value = "表空间名称")
    private String tableSpaceName;

    @ApiModelProperty(value = "表空间占用空间")
    private String occupiesSpace;

    @ApiModelProperty(value = "表空间数据文件")
    private String dataFile;

    @ApiModelProperty(value = "表空间文件大小")
    private String fileSize;

    @ApiModelProperty(value = "表空间自动扩充")
    private String autoExtend;

    @ApiModelProperty(value = "表空间扩展尺寸")
    private String extentSize;

    @ApiModelProperty(value = "表空间扩展上限")
    private String extendMax;
    
    /**
     * Nothing here derives this from occupiesSpace or fileSize, so the caller must fill each field
     * itself.
     */
    @ApiModelProperty(value = "表空间使用空间")
    private String usedSpace;
    
    @ApiModelProperty(value = "表空间联机状态")
    private String onlineStatus;

}
