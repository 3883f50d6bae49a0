/*
 * Declares the service contract for MoDbHub records keyed by Long, covering paged listing,
 * upload-backed create and update, deletion and download. Create and update take the acting user's
 * id and the file as a plain Object. Download writes to the supplied HttpServletResponse while
 * still returning a ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.mybatis.extend.generic.service.GenericService;

public interface MoDbHubService extends GenericService<MoDbHub, Long> {
    ResultResponse<?> list(Integer pageNum,Integer pageSize,String column, String order, String operatSystem);

    ResultResponse<?> create(MoDbHub moDbHub, Long userId, Object fileObject);

    ResultResponse<?> delete(Long id);

    ResultResponse<?> deleteSelected(List<Long> idList);

    ResultResponse<?> update(MoDbHub moDbHub, Long userId, Object fileObject);

    ResultResponse<?> findAll(Long userId);

    ResultResponse<?> getVersionList();

    ResultResponse<?> checkSystemVersion(MoDbHub moDbHub, String fileFolderName);

    /**
     * Returns a boxed Boolean, so null is a possible result besides true and false.
     */
    Boolean checkFileName(String fileName,Long dbFileId);

    void removeFile(Long id,Long dbFileId);

    boolean isValidZipFileName(String fileName);

    ResultResponse<?> download(Long fileId,Long userId, HttpServletResponse response);

    ResultResponse<?> getCpuTypeList();

    ResultResponse<?> getDBVersionEnum();
}
