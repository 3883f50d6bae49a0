/*
 * Manages database package records: it lists, creates, updates, deletes and downloads them, and
 * prepares uploaded ZIP archives on the host. On upload, the code saves an RaFile row and writes
 * the archive under a folder named by the record id. It then calls checkSystemVersion, which acts
 * only when the record's operating-system code matches the host. In that case it unzips the
 * archive, runs each matching bin executable with --init-setup, copies the resulting SETUP folder
 * beside the archive and sets configureTags to 1. Records whose version is not V12 carry no file
 * and are stored with configureTags 1 directly.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.DBHubEnum;
import com.pelvovex.service.watchDogs.common.type.DbFolderPathEnum;
import com.pelvovex.service.watchDogs.common.type.DbStringMatchesEnum;
import com.pelvovex.service.watchDogs.common.type.OSTypeEnum;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.IoUtil;
import com.pelvovex.service.watchDogs.common.util.OSinfo;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbHubService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.MoDBVersion;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.monkey.DbVersionsVo;
import com.pelvovex.service.watchDogs.data.vo.monkey.dbhub.MoDbHubCpuTypeEnumVO;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbHubCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDBVersionMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbHubMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.service.config.FileConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.Lists;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 服务实现类
 * </p>
 */
@Service
public class MoDbHubServiceImpl extends GenericServiceImpl<MoDbHub, Long, MoDbHubMapper> implements MoDbHubService {

    private static final Logger log = LoggerFactory.getLogger(MoDbHubServiceImpl.class);

    @Autowired
    private MoDbHubMapper moDbHubMapper;
    @Resource
    private MoDBVersionMapper moDBVersionMapper;
    @Autowired
    private RaFileService raFileService;
    /**
     * Custom mapper that supplies the joined, sortable list used for paging and the name lookups
     * used for uniqueness checks.
     */
    @Autowired
    private MoDbHubCustomMapper moDbHubCustomMapper;
    /**
     * Read in checkVersion for the "file_path" key, which gives the base directory scanned for
     * archives; it is looked up separately from fileConfig.
     */
    @Resource
    private RaConfigMapper raConfigMapper;
    /**
     * Supplies the upload base path, the stored file names and the absolute write path used during
     * create and update.
     */
    @Resource
    private FileConfig fileConfig;

    /**
     * Returned to the generic base class so that its inherited CRUD methods run against the same
     * mapper this class uses directly.
     */
    @Override
    public MoDbHubMapper getGenericMapper() {
        return moDbHubMapper;
    }

    @Override
    public ResultResponse<?> list(Integer pageNum, Integer pageSize, String column, String order, String operatSystem) {
        // The sort column and order are passed to the custom mapper's query as given; this method
        // does no checking on them.
        HashMap<String, Object> queryMap = new HashMap<>();
        queryMap.put("column", column);
        queryMap.put("order", order);
        // An empty value or the literal text "null" (after trimming) means no OS filter; any other
        // value must parse as an integer, or Integer.parseInt throws NumberFormatException.
        if (StringUtils.hasLength(operatSystem) && !"null".equals(operatSystem.trim())) {
            queryMap.put("operatSystem", Integer.parseInt(operatSystem));
        }
        List<DbVersionsVo> dbVersionsVoList = moDbHubCustomMapper.pageList(queryMap);
        // Each row gets a display name looked up from its CPU type code through ResourceEnum, so
        // callers receive both the code and its name.
        for (DbVersionsVo dbVersionsVo : dbVersionsVoList) {
            String nameByCode = ResourceEnum.CPU_TYPE.getNameByCode(dbVersionsVo.getCpuType());
            dbVersionsVo.setCpuTypeName(nameByCode);
        }
        return ResultResponse.success(PageResult.getPageInfo(pageNum, pageSize, dbVersionsVoList));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> create(MoDbHub moDbHub, Long userId, Object fileObject) {
        // Only V12 records carry an uploaded archive; every other version is inserted as metadata
        // alone and never touches the file system.
        boolean isV12 = DBHubEnum.DB_VERSION.V12.getName().equals(moDbHub.getDbVersion());
        // 查询名字是否重复
        MoDbHub moDbHubCheck = new MoDbHub();
        moDbHubCheck.setName(moDbHub.getName());
        // The name must be unique across all records, and this is checked before anything is
        // written.
        List<DbVersionsVo> dbHubName = moDbHubCustomMapper.selectName(moDbHubCheck);
        if (dbHubName.size() > 0) {
            return ResultResponse.failed("该名称已存在");
        }
        if (isV12) {
            moDbHub.getCoreVersion().replaceAll("\\.", "");
            // For V12, the file object must be a MultipartFile; null or any other type falls to
            // the "illegal file type" failure below.
            if (fileObject instanceof MultipartFile) {
                MultipartFile file = (MultipartFile) fileObject;
                try (InputStream fileStream = file.getInputStream()) {
                    // 清洗原始文件名
                    String srcFileName = StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename()));
                    if (com.pelvovex.service.watchDogs.common.util.StringUtils.isEmpty(srcFileName)) {
                        return ResultResponse.failed("无效的文件名");
                    }
                    // 保存文件原始信息
                    RaFile raFile = new RaFile();
                    raFile.setSrcName(srcFileName);
                    raFile.setFileSize(file.getSize());
                    // The RaFile row is inserted first so that its generated id is available to
                    // generateFileName for the stored name.
                    raFileService.insertSelective(raFile);
                    moDbHub.setDbFileId(raFile.getId());
                    // The same probe object is reused: the name is cleared, so the lookup now
                    // matches on core version, OS, CPU type and creator. A hit means this user
                    // already registered the same build.
                    moDbHubCheck.setName(null);
                    moDbHubCheck.setCoreVersion(moDbHub.getCoreVersion());
                    moDbHubCheck.setOperatSystem(moDbHub.getOperatSystem());
                    moDbHubCheck.setCpuType(moDbHub.getCpuType());
                    moDbHubCheck.setCreateId(userId);
                    MoDbHub dbHub = moDbHubMapper.selectOne(moDbHubCheck);
                    if (dbHub != null) {
                        return ResultResponse.failed("该版本已存在");
                    }
                    Path uploadPath = Paths.get(fileConfig.getFilePath());
                    // createDirectories does nothing when the directory already exists, so
                    // repeated uploads are fine.
                    Files.createDirectories(uploadPath);
                    String uuidFileName = UUID.randomUUID() + ".zip";
                    // 生成存储文件名（使用UUID+.zip扩展名）
                    String destFileName = fileConfig.generateFileName(uuidFileName,
                            raFile.getId());
                    moDbHub.setCreateId(userId);
                    moDbHub.setUpdateId(userId);
                    moDbHub.setConfigureTags(0);
                    // The record is inserted before the file is written, because the write path
                    // and the folder later scanned are both built from its generated id.
                    moDbHubMapper.insertSelective(moDbHub);
                    // 使用try-with-resources自动关闭流
                    try (OutputStream outputStream = Files.newOutputStream(
                            Paths.get(fileConfig.getPrefixAbsoluteName(destFileName, String.valueOf(moDbHub.getId()))))) {
                        // Copies in 8 KB chunks until read returns -1, which marks the end of the
                        // upload stream.
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = fileStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    // 更新文件信息（包含存储路径）
                    raFile.setFilePath(fileConfig.getFilePath());
                    raFile.setFileName(destFileName);
                    raFileService.updateByPrimaryKeySelective(raFile);
                    // 校验文件版本是否具备执行条件
                    ResultResponse<?> response = checkSystemVersion(moDbHub, String.valueOf(moDbHub.getId()));
                    if (!response.isSucceeded()) {
                        throw new ServiceException(response.getMsg());
                    }
                } catch (IOException e) {
                    // I/O failures are logged and reported as a failed response rather than
                    // thrown.
                    log.error("文件处理异常", e);
                    return ResultResponse.failed("文件上传处理失败，请检查文件格式和内容");
                }
            } else {
                return ResultResponse.failed("非法文件类型");
            }
        } else {
            moDbHub.setCreateId(userId);
            moDbHub.setUpdateId(userId);
            // Records without an archive need no host preparation, so they are marked as already
            // configured.
            moDbHub.setConfigureTags(1);
            moDbHubMapper.insertSelective(moDbHub);
        }
        return ResultResponse.success();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> delete(Long id) {
        // An id with no record counts as success, so deleting twice or deleting a stale id is
        // harmless.
        MoDbHub moDbHub = moDbHubMapper.selectByPrimaryKey(id);
        if (moDbHub == null) {
            return ResultResponse.success();
        }
        // 删除数据库文件
        Long dbFileId = moDbHub.getDbFileId();
        // A record with no attached file, or one whose file row is gone, only needs its own row
        // removed.
        if (dbFileId == null) {
            moDbHubMapper.deleteByPrimaryKey(id);
            return ResultResponse.success();
        }
        // 数据库文件
        RaFile raFile = raFileService.selectByPrimaryKey(dbFileId);
        if (raFile == null) {
            moDbHubMapper.deleteByPrimaryKey(id);
            return ResultResponse.success();
        }
        // 要删除的文件路径
        String filePath = raFile.getFilePath();
        if (com.pelvovex.service.watchDogs.common.util.StringUtils.isBlank(filePath)) {
            // A blank stored path aborts with an exception before any row is deleted, and the
            // transaction rolls back.
            throw new RuntimeException("文件路径为空，id：" + dbFileId);
        }
        // 删除数据库中的文件信息
        raFileService.deleteByPrimaryKey(dbFileId);
        // 删除模块列表中的模块
        moDbHubMapper.deleteByPrimaryKey(id);
        // 删除物理文件系统中的文件
        File targetFile = new File(filePath);
        // If the base directory no longer exists, there is nothing on disk to remove, and the row
        // deletions stand.
        if (!targetFile.exists()) {
            return ResultResponse.success();
        }
        // 删除文件夹文件
        try {
            // Only the subfolder named by the record id is removed. For example, base path
            // /data/db and id 42 give /data/db/42, so other records' folders under the same base
            // are untouched.
            deleteDirectory(targetFile.toPath().resolve(String.valueOf(id)));
        } catch (IOException e) {
            throw new RuntimeException("文件删除失败，路径：" + filePath, e);
        }
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> deleteSelected(List<Long> ids) {
        // Each id is handled through delete in turn. A failed response is ignored, but an
        // exception from any id stops the loop and propagates.
        for (Long id : ids) {
            delete(id);
        }
        return ResultResponse.success();
    }


    /**
     * 更新
     *
     * @param moDbHub
     * @param userId
     * @param fileObject
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ResultResponse<?> update(MoDbHub moDbHub, Long userId, Object fileObject) {
        MoDbHub moDbHubCheck = new MoDbHub();
        // The stored record must exist; its current name is compared with the submitted one so
        // that keeping the same name is not flagged as a duplicate.
        MoDbHub dbHubName = moDbHubMapper.selectByPrimaryKey(moDbHub.getId());
        if (!dbHubName.getName().equals(moDbHub.getName())) {
            moDbHubCheck.setName(moDbHub.getName());
            List<DbVersionsVo> dbVersionsVos = moDbHubCustomMapper.selectName(moDbHub);
            if (dbVersionsVos.size() > 0) {
                return ResultResponse.failed("名称重复");
            }
        }
        // 处理文件对象为空的情况
        if (fileObject == null) {
            return update(moDbHub, userId);
        }
        // 文件类型验证
        if (!(fileObject instanceof MultipartFile)) {
            return ResultResponse.failed("非法文件类型");
        }
        MultipartFile file = (MultipartFile) fileObject;
        try {
            String fileName = file.getOriginalFilename();
            // 文件基础校验
            if (fileName == null || fileName.trim().isEmpty()) {
                return ResultResponse.failed("文件名不能为空");
            }
            // ZIP格式验证
            if (!isValidZipFileName(fileName)) {
                return ResultResponse.failed("仅支持ZIP格式文件");
            }
            // An upload whose original name equals the stored original name is treated as the same
            // archive: only the metadata is updated and the file is not replaced.
            if (checkFileName(fileName, moDbHub.getDbFileId())) {
                return update(moDbHub, userId);
            }
            return processFileUpdate(file, moDbHub, userId);
        } catch (IOException e) {
            log.error("文件读写失败 [用户ID:{}] [模块ID:{}]", userId, moDbHub.getId(), e);
            return ResultResponse.failed("文件处理失败：请检查文件内容");
        } catch (Exception e) {
            log.error("系统错误 [用户ID:{}] [模块ID:{}]", userId, moDbHub.getId(), e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResultResponse.failed("文件处理失败，请联系管理员");
        }
    }

    /**
     * 文件处理事务
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public ResultResponse<?> processFileUpdate(MultipartFile file, MoDbHub moDbHub, Long userId) throws IOException {
        // Held outside the try block so that the finally clause can delete a half-written temp
        // file whatever step fails.
        Path tempFile = null;
        Path newFilePath = null;
        // 删除原有文件
        Long oldFileId = moDbHub.getDbFileId();
        // The old record's extracted folder and archive are removed before the new archive is
        // written into a fresh folder with the same id.
        if (oldFileId != null) {
            removeFile(moDbHub.getId(), oldFileId);
        }
        try (InputStream fileStream = file.getInputStream()) {
            RaFile raFile = new RaFile();
            // The existing RaFile id is reused so its row is updated in place; a new row is
            // inserted only when the record had no file yet.
            raFile.setId(moDbHub.getDbFileId());
            raFile.setSrcName(StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename())));
            raFile.setFileSize(file.getSize());
            if (raFile.getId() == null) {
                raFileService.insertSelective(raFile);
                moDbHub.setDbFileId(raFile.getId());
            }
            Path basePath = Paths.get(fileConfig.getFilePath());
            // The folder is base path plus record id, for example /data/db/42, which matches the
            // folder later scanned by checkVersion when both bases agree.
            Path uploadPath = Files.createDirectories(basePath.resolve(String.valueOf(moDbHub.getId())));
            String destFileName = fileConfig.generateFileName(UUID.randomUUID() + ".zip",
                    raFile.getId());
            // The upload is written first to "<fileId>.tmp" and then moved, so the final .zip name
            // appears only after the copy has completed.
            tempFile = uploadPath.resolve(raFile.getId() + ".tmp");
            Files.copy(fileStream, tempFile,
                    StandardCopyOption.REPLACE_EXISTING);
            newFilePath = uploadPath.resolve(destFileName);
            try {
                // An atomic move is tried first; on file systems without atomic moves, a plain
                // replacing move is used instead.
                Files.move(tempFile, newFilePath,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempFile, newFilePath,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            raFile.setFilePath(fileConfig.getFilePath());
            raFile.setFileName(destFileName);
            raFileService.updateByPrimaryKeySelective(raFile);
            // 校验文件版本是否具备执行条件
            ResultResponse<?> response = checkSystemVersion(moDbHub, String.valueOf(moDbHub.getId()));
            if (!response.isSucceeded()) {
                throw new ServiceException(response.getMsg());
            }
            // The final metadata update also saves a newly assigned dbFileId when a file row was
            // just created.
            return update(moDbHub, userId);
        } finally {
            // 安全清理临时文件（跨平台兼容）
            cleanupTempFile(tempFile);
        }
    }

    /**
     * Tries to delete the file once, then waits 200 ms and tries once more; failures are only
     * logged and never reach the caller.
     */
    private void cleanupTempFile(Path tempFile) {
        if (tempFile != null) {
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
                log.warn("临时文件删除失败，尝试二次清理: {}", tempFile);
                try {
                    Thread.sleep(200);  // 文件锁释放延迟
                    Files.deleteIfExists(tempFile);
                } catch (InterruptedException | IOException ex) {
                    log.error("最终文件清理失败: {}", tempFile, ex);
                }
            }
        }
    }

    /**
     * 更新数据库
     *
     * @param moDbHub
     * @param userId
     * @return
     */
    private ResultResponse<?> update(MoDbHub moDbHub, Long userId) {
        // A null record is a caller error and fails fast, before any database call.
        if (moDbHub == null) {
            throw new IllegalArgumentException("moDbHub cannot be null");
        }
        try {
            moDbHub.setUpdateId(userId);
            // Zero affected rows means no row has this id, and it is reported as a failure instead
            // of a silent success.
            int affectedRows = moDbHubMapper.updateByPrimaryKeySelective(moDbHub);
            if (affectedRows == 0) {
                return ResultResponse.failed("目标记录不存在或未发生变化");
            }
            return ResultResponse.success();
        } catch (Exception e) {
            log.error("模块更新失败 [模块ID:{}]", moDbHub.getId(), e);
            // Exceptions are swallowed into a failed response, so the transaction is marked
            // rollback-only here to keep earlier writes in the same transaction from committing.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResultResponse.failed("系统内部错误");
        }
    }

    @Override
    public ResultResponse<?> findAll(Long userId) {
        MoDbHub moDbHub = new MoDbHub();
        // A null or zero userId adds no creator filter, so every record is returned; any other id
        // limits the result to records that user created.
        Optional.ofNullable(userId)
                .filter(id -> id != 0)
                .ifPresent(moDbHub::setCreateId);
        // A null mapper result becomes an empty list, so the response always carries a list.
        List<MoDbHub> dbHubList = Optional.ofNullable(moDbHubMapper.select(moDbHub))
                .orElse(Collections.emptyList());
        return ResultResponse.success(dbHubList);
    }

    /**
     * 获取数据库数据库版本列表
     *
     * @return
     */
    @Override
    public ResultResponse<?> getVersionList() {
        // An empty probe object puts no condition on the query, so every version row is returned.
        return ResultResponse.success(moDBVersionMapper.select(new MoDBVersion()));
    }

    /**
     * 处理zip二进制文件
     *
     * @param moDbHub
     * @param fileFolderName
     */
    @Override
    public ResultResponse<?> checkSystemVersion(MoDbHub moDbHub, String fileFolderName) {
        // Archives are prepared only on a host whose OS matches the record's OS code. Otherwise
        // configureTags is set to 0 and the call still succeeds, leaving the archive unprocessed.
        OSTypeEnum osTypeEnum = getOSType();
        Integer dbOperatSystem = moDbHub.getOperatSystem();
        if (isSystemMatch(osTypeEnum, dbOperatSystem)) {
            return checkVersion(moDbHub, fileFolderName);
        } else {
            updateConfigureTags(moDbHub, 0);
        }
        return ResultResponse.success();
    }

    /**
     * 判断上传文件名是否与已保存的原始文件名一致
     *
     * @param fileName
     * @param dbFileId
     * @return
     */
    public Boolean checkFileName(String fileName, Long dbFileId) {
        // Returns false when there is no file row or its stored original name is empty; otherwise
        // it is an exact, case-sensitive comparison.
        RaFile raFile = raFileService.selectByPrimaryKey(dbFileId);
        if (raFile == null) {
            return false;
        }
        return StringUtils.hasLength(raFile.getSrcName()) && raFile.getSrcName().equals(fileName);
    }

    /**
     * 删除文件夹逻辑
     *
     * @param id
     * @param dbFileId
     */
    public void removeFile(Long id, Long dbFileId) {
        // 获取文件信息
        RaFile raFile = raFileService.selectByPrimaryKey(dbFileId);
        // Removes the folder "<filePath>/<id>" with everything in it. A missing file row or a
        // missing folder means there is nothing to do, and I/O errors become ServiceException.
        if (raFile != null) {
            // 构建完整文件路径
            String filePath = raFile.getFilePath();
            File file = new File(String.valueOf(Paths.get(filePath).resolve(String.valueOf(id))));
            if (file.exists()) {
                try {
                    deleteDirectory(file.toPath());
                } catch (IOException e) {
                    throw new ServiceException("删除文件夹失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 增强校验逻辑：文件名验证
     */
    public boolean isValidZipFileName(String fileName) {
        // Accepts only names that cleanPath leaves unchanged, that end in ".zip" and that contain
        // no "..". For example, "pkg.zip" passes, "pkg.ZIP" fails because endsWith is
        // case-sensitive, and "dir\\pkg.zip" fails because cleanPath turns the backslash into a
        // slash.
        String cleanName = StringUtils.cleanPath(fileName);
        return cleanName.endsWith(".zip") && cleanName.equals(fileName) &&
                !cleanName.contains("..");
    }

    /**
     * 安全文件下载方法
     */
    @Override
    public ResultResponse<?> download(Long fileId, Long id, HttpServletResponse response) {
        RaFile raFile = raFileService.selectByPrimaryKey(fileId);
        if (raFile == null) {
            // 设置响应状态码
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return ResultResponse.failed("数据库文件记录不存在");
        }
        try {
            // 构造安全文件路径
            Path filePath = Paths.get(
                    raFile.getFilePath(),
                    id.toString(),
                    raFile.getFileName()
            ).normalize();
            File file = filePath.toFile();
            // 验证文件存在性和类型
            if (!file.exists() || !file.isFile()) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return ResultResponse.failed("文件不存在");
            }
            response.setContentType("application/octet-stream");
            // URLEncoder encodes spaces as '+', so they are rewritten to %20, which header file
            // names expect for spaces.
            String encodedFileName = URLEncoder.encode(
                            raFile.getFileName(),
                            StandardCharsets.UTF_8.name())
                    .replace("+", "%20"); // 处理空格转义
            response.setHeader("Content-Disposition",
                    "attachment; filename=\"" + encodedFileName + "\"");
            // Exposing Content-Disposition lets cross-origin browser scripts read the download's
            // file name.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            // 使用NIO读取文件
            try (InputStream inputStream = Files.newInputStream(filePath)) {
                ServletOutputStream outputStream = response.getOutputStream();
                // The byte count returned by the copy is used only for the success log.
                long bytesCopied = IoUtil.copy(inputStream, outputStream);

                log.info("文件下载成功：{}，大小：{}字节", raFile.getFileName(), bytesCopied);
            }
        } catch (IOException e) {
            log.error("文件下载失败，fileId：{}，错误信息：{}", fileId, e.getMessage(), e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            return ResultResponse.failed("文件下载失败");
        }
        // After the bytes have been written to the response stream, null is returned instead of a
        // result body.
        return null;
    }

    @Override
    public ResultResponse<?> getCpuTypeList() {
        // Builds one VO per CPU_TYPE constant, in the enum's declaration order, with its code,
        // name and description.
        List<MoDbHubCpuTypeEnumVO> list = Lists.newArrayList();
        for (ResourceEnum.CPU_TYPE cpuType : ResourceEnum.CPU_TYPE.values()) {
            list.add(MoDbHubCpuTypeEnumVO.builder().code(cpuType.getCode()).name(cpuType.getName()).description(cpuType.getDescription()).build());
        }
        return ResultResponse.success(list);
    }

    @Override
    public ResultResponse<?> getDBVersionEnum() {
        // Returns the name of each DB_VERSION constant in declaration order; create compares these
        // names to pick the V12 path.
        List<String> list = Lists.newArrayList();
        for (DBHubEnum.DB_VERSION dbVersion : DBHubEnum.DB_VERSION.values()) {
            list.add(dbVersion.getName());
        }
        return ResultResponse.success(list);
    }

    /**
     * 获取操作系统类型
     *
     * @return
     */
    private OSTypeEnum getOSType() {
        // Any host that is neither Windows nor Linux maps to UNKNOWN, and such a host never
        // matches a record.
        if (OSinfo.isWindows()) {
            return OSTypeEnum.WINDOWS;
        } else if (OSinfo.isLinux()) {
            return OSTypeEnum.LINUX;
        } else {
            return OSTypeEnum.UNKNOWN;
        }
    }

    /**
     * 匹配平台
     *
     * @param osTypeEnum
     * @return
     */
    private boolean isSystemMatch(OSTypeEnum osTypeEnum, Integer dbOperatSystem) {
        // A Windows host accepts OS code 3, and a Linux host accepts codes 1 and 2. For example, a
        // record with code 2 is prepared only when the service runs on Linux.
        switch (osTypeEnum) {
            case WINDOWS:
                return dbOperatSystem.equals(3);
            case LINUX:
                return dbOperatSystem.equals(1) || dbOperatSystem.equals(2);
            default:
                return false;
        }
    }

    /**
     * 更新配置标记
     *
     * @param moDbHub
     * @param configureTags
     */
    private void updateConfigureTags(MoDbHub moDbHub, Integer configureTags) {
        if (moDbHub == null) {
            throw new IllegalArgumentException("MoDbHub instance cannot be null");
        }
        // Only null, 0 or 1 are accepted; any other value throws before the database is touched.
        if (configureTags != null && (configureTags < 0 || configureTags > 1)) {
            throw new IllegalArgumentException("ConfigureTags must be non-negative");
        }
        moDbHub.setConfigureTags(configureTags);
        // The selective update writes every non-null field of the passed object, not just the tag,
        // so any pending changes on it are saved too.
        moDbHubMapper.updateByPrimaryKeySelective(moDbHub);
    }

    /**
     * 判断当前路径下的所有压缩包并执行命令
     *
     * @param moDbHub
     * @param fileFolderName
     */
    private ResultResponse<?> checkVersion(MoDbHub moDbHub, String fileFolderName) {
        // The scan base comes from the config table's "file_path" entry, not from fileConfig; a
        // missing entry fails before any disk access.
        RaConfig raConfig = raConfigMapper.selectOne(new RaConfig().setConfigKey("file_path"));
        if (raConfig == null) {
            return ResultResponse.failed("文件路径配置不存在");
        }
        // For example, the config value /data/db and folder name "42" give /data/db/42.
        Path dir = Paths.get(raConfig.getConfigValue(), fileFolderName);
        try {
            if (!Files.exists(dir)) {
                return ResultResponse.failed("路径不存在");
            }
            if (!Files.isDirectory(dir)) {
                return ResultResponse.failed("目标路径不是有效目录");
            }
        } catch (SecurityException e) {
            log.error("目录访问权限不足: {}", dir, e);
            return ResultResponse.failed("目录访问被拒绝");
        }
        // Only top-level *.zip files are considered. Every branch inside the loop returns, so the
        // first archive listed decides the result, and an empty folder falls through to the "no
        // ZIP found" failure.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.zip")) {
            for (Path zipFile : stream) {
                // 1. 解压缩文件
                Path unzipDir = unzip(zipFile);
                if (unzipDir == null) {
                    return ResultResponse.failed("解压zip失败,未找到解压后的文件夹");
                }
                // 2. 解压缩后拿到bin目录
                Path binDir = unzipDir.resolve(DbFolderPathEnum.DB_FOLDER_BIN.getPath());
                // OS code 3 goes to the Windows handler, and every other code goes to the Linux
                // handler.
                if (moDbHub.getOperatSystem() == 3) {
                    // 2.1 调用windows
                    return handleWindows(binDir, unzipDir, moDbHub);
                } else {
                    // 2.2 调用linux
                    return handleLinux(binDir, unzipDir, moDbHub);
                }
            }
        } catch (IOException e) {
            log.error("文件处理异常: ", e);
            return ResultResponse.failed("文件处理失败: " + e.getMessage());
        }
        return ResultResponse.failed("未找到有效的ZIP文件");
    }

    /**************************** 操作系统处理方法 ****************************/

    /**
     * 处理windows系统
     *
     * @param binDir
     * @param unzipDir
     */
    private ResultResponse<?> handleWindows(Path binDir, Path unzipDir, MoDbHub moDbHub) {
        // A bin file qualifies only if its name contains every substring in this list; the order
        // of the substrings does not matter.
        String[] requiredSubstrings = DbStringMatchesEnum.DB_WINDOWS_STR.getValues();

        // 1. 处理bin目录下的文件
        try (DirectoryStream<Path> targetStream = Files.newDirectoryStream(binDir)) {
            boolean fileProcessed = false;

            for (Path path : targetStream) {
                Path fileNamePath = path.getFileName();
                if (fileNamePath == null) {
                    continue;
                }
                String fileName = fileNamePath.toString();
                boolean allFound = Arrays.stream(requiredSubstrings)
                        .allMatch(fileName::contains);
                if (allFound) {
                    // Any text written to stderr by the Windows setup counts as failure, because
                    // windowsCmd only logs a non-zero exit code.
                    String errWindowsSetupStr = windowsCmd(path, binDir);
                    if (StrUtil.isNotBlank(errWindowsSetupStr)) {
                        return ResultResponse.failed("执行windows setup命令错误,错误内容为:" + errWindowsSetupStr);
                    }
                    // Several bin files may match, and each is run in directory order; the first
                    // failure stops processing.
                    fileProcessed = true;
                }
            }
            if (!fileProcessed) {
                return ResultResponse.failed("未找到符合条件的可执行文件");
            }
        } catch (Exception e) {
            log.error("Linux处理流程异常", e);
            return ResultResponse.failed("执行linux生成setup命令失败: " + e.getMessage());
        }

        // The extracted SETUP folder is copied into a SETUP folder beside the archive, in the
        // record's folder, before the extracted tree is deleted.
        Path sourceDir = unzipDir.resolve(DbFolderPathEnum.DB_FOLDER_SETUP.getPath());
        Path targetDir = unzipDir.getParent();

        try {
            copyEntireDirectory(sourceDir, targetDir);
        } catch (IOException e) {
            log.error("目录拷贝失败", e);
            return ResultResponse.failed("SETUP文件夹拷贝失败: " + e.getMessage());
        }
        try {
            // The extracted tree is removed only after the copy succeeded, so a failed copy leaves
            // it in place.
            deleteDirectory(unzipDir);
        } catch (IOException e) {
            log.error("目录删除失败", e);
            return ResultResponse.failed("删除解压文件夹失败: " + e.getMessage());
        }
        // configureTags 1 marks the record as prepared on this host; it is set only after every
        // step succeeded.
        updateConfigureTags(moDbHub, 1);
        return ResultResponse.success();
    }

    /**
     * 处理Linux系统
     *
     * @param binDir
     * @param unzipDir
     * @param moDbHub
     */
    private ResultResponse<?> handleLinux(Path binDir, Path unzipDir, MoDbHub moDbHub) {
        // Mirrors the Windows flow, but each matching file goes through chmod and then the setup
        // script via executeLinuxOperations.
        String[] requiredSubstrings = DbStringMatchesEnum.DB_LINUX_STR.getValues();
        try (DirectoryStream<Path> targetStream = Files.newDirectoryStream(binDir)) {
            boolean fileProcessed = false;
            for (Path path : targetStream) {
                Path fileNamePath = path.getFileName();
                if (fileNamePath == null) {
                    continue;
                }
                String fileName = fileNamePath.toString();
                boolean allFound = Arrays.stream(requiredSubstrings)
                        .allMatch(fileName::contains);
                if (allFound) {
                    // A non-null result is an error response to return at once; null means both
                    // steps succeeded.
                    ResultResponse<?> errorResponse = executeLinuxOperations(path, binDir);
                    if (errorResponse != null) {
                        return errorResponse;
                    }
                    fileProcessed = true;
                }
            }
            if (!fileProcessed) {
                return ResultResponse.failed("未找到符合条件的可执行文件");
            }
        } catch (Exception e) {
            log.error("Linux处理流程异常", e);
            return ResultResponse.failed("执行linux生成setup命令失败: " + e.getMessage());
        }

        Path sourceDir = unzipDir.resolve(DbFolderPathEnum.DB_FOLDER_SETUP.getPath());
        Path targetDir = unzipDir.getParent();

        try {
            copyEntireDirectory(sourceDir, targetDir);
        } catch (IOException e) {
            log.error("目录拷贝失败", e);
            return ResultResponse.failed("SETUP文件夹拷贝失败: " + e.getMessage());
        }

        try {
            deleteDirectory(unzipDir);
        } catch (IOException e) {
            log.error("目录删除失败", e);
            return ResultResponse.failed("删除解压文件夹失败: " + e.getMessage());
        }

        updateConfigureTags(moDbHub, 1);
        return ResultResponse.success();
    }

    /**
     * 封装具体操作流程
     */
    private ResultResponse<?> executeLinuxOperations(Path path, Path binDir) throws IOException, InterruptedException {
        // 1. 权限设置
        String errChmod = linuxChmod(path, binDir);
        if (StrUtil.isNotBlank(errChmod)) {
            log.warn("文件权限修改失败: {} 路径: {}", errChmod, path);
            return ResultResponse.failed("执行linux chmod命令错误: " + errChmod);
        }

        // 2. 执行安装程序
        String errSetup = linuxSetup(path, binDir);
        if (StrUtil.isNotBlank(errSetup)) {
            log.warn("安装命令执行失败: {} 路径: {}", errSetup, path);
            return ResultResponse.failed("执行linux setup命令错误: " + errSetup);
        }

        // Returns null on success, which the caller checks instead of a success response.
        return null;
    }


    /**************************** 工具类方法 ****************************/

    /**
     * 解压文件
     *
     * @param zipFile
     * @return
     * @throws IOException
     */
    private Path unzip(Path zipFile) throws IOException {
        // Hutool extracts into the archive's own folder and returns that folder. The first
        // subdirectory that listFiles reports is taken as the package root, and null is returned
        // when there is none.
        File unzipListFile = ZipUtil.unzip(zipFile.toAbsolutePath().toString(), zipFile.getParent().toAbsolutePath().toString());
        for (File file : Objects.requireNonNull(unzipListFile.listFiles())) {
            if (file.isDirectory()) {
                return file.toPath();
            }
        }
        return null;
    }

    /**
     * 执行Linux安装程序
     */
    private String linuxSetup(Path path, Path binPath) throws IOException, InterruptedException {
        // 1. 动态构建初始化脚本路径
        Path commandPath = binPath.resolve(path.getFileName());
        // The script path is passed to bash as $0, after the command string, so the path is never
        // spliced into the command text.
        String command = "\"$0\" --init-setup";

        // 2. 通过bash执行命令（脚本路径以位置参数传入）
        ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", command,
                commandPath.toAbsolutePath().toString());
        // Standard output goes to this service's own output; only stderr is captured and returned.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process process = processBuilder.start();
        StringBuilder errorOutput = new StringBuilder();

        try (BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            String errorLine;
            // Stderr is drained before waitFor, so the child cannot block on a full error pipe.
            while ((errorLine = errorReader.readLine()) != null) {
                log.info("linux error output: {}", errorLine);
                errorOutput.append(errorLine).append("\n");
            }
        }

        // 3. 等待进程完成并处理结果
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // A non-zero exit throws IOException, which handleLinux's catch turns into a failed
            // response.
            throw new IOException("Command failed with exit code " + exitCode +
                    "\nError output: " + errorOutput.toString().trim());
        }

        // Even with exit code 0, any stderr text is returned, and executeLinuxOperations treats
        // non-blank text as failure.
        return errorOutput.toString();
    }

    /**
     * windows 命令执行
     *
     * @param path
     * @param unzipPath
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    private String windowsCmd(Path path, Path unzipPath) throws IOException, InterruptedException {
        // 1. 构建CMD命令
        ProcessBuilder processBuilder = new ProcessBuilder(
                "cmd",
                "/c",  // 关键参数：执行命令后终止
                path.getFileName().toString(),
                "--init-setup"
        );
        // 2. 设置工作目录
        processBuilder.directory(unzipPath.toFile());
        // 3. 启动进程并处理输出
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process process = processBuilder.start();
        StringBuilder errorOutput = new StringBuilder();
        // 4. 使用try-with-resources确保资源关闭
        try (BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {

            // 5. 实时捕获错误流
            String errorLine;
            while ((errorLine = errorReader.readLine()) != null) {
                log.info("cmd error output: {}", errorLine);
                errorOutput.append(errorLine).append("\n");
            }
        }
        // 6. 等待进程完成并处理结果
        int exitCode = process.waitFor();
        // A non-zero exit code is only logged here; failure is detected by the caller from the
        // returned stderr text.
        if (exitCode != 0) {
            log.error("Command execution failed with exit code: {}", exitCode);
        }
        return errorOutput.toString();
    }

    /**
     * 拷贝方法（保持子目录结构）
     *
     * @param sourceDir
     * @param targetDir
     * @throws IOException
     */
    private void copyEntireDirectory(Path sourceDir, Path targetDir) throws IOException {
        // The destination is always targetDir/SETUP. For example, sourceDir/conf/a.cfg is copied
        // to targetDir/SETUP/conf/a.cfg.
        final Path targetSetupPath = targetDir.resolve("SETUP");
        Files.createDirectories(targetSetupPath);

        // If sourceDir does not exist, the walk reports it through visitFileFailed, which turns it
        // into an IOException.
        Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                // Each directory is recreated at the same relative position before its files are
                // visited, so every copy has an existing parent.
                Path relativePath = sourceDir.relativize(dir);
                Path targetPath = targetSetupPath.resolve(relativePath);
                Files.createDirectories(targetPath);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Path relativePath = sourceDir.relativize(file);
                Path targetPath = targetSetupPath.resolve(relativePath);
                // Existing files at the target are overwritten, and timestamps and other
                // attributes are kept where the platform supports it.
                Files.copy(file, targetPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc)
                    throws IOException {
                // Any unreadable entry aborts the whole copy instead of skipping it.
                throw new IOException("Failed to access file: " + file, exc);
            }
        });
    }

    /**
     * 删除目录
     *
     * @param dir
     */
    private void deleteDirectory(Path dir) throws IOException {
        // Deletes in post-order: every file in a directory is removed before the directory itself,
        // because a non-empty directory cannot be deleted.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                    throws IOException {
                // An error while listing a directory is rethrown so the walk stops instead of
                // trying to delete a directory that may still hold entries.
                if (exc != null) throw exc;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private String linuxChmod(Path path, Path binPath) throws IOException, InterruptedException {
        // 1. 构建文件路径（防注入处理）
        Path targetPath = binPath.resolve(path.getFileName());
        String filePath = targetPath.toString();
        // Called with absolute arguments and no shell; mode 555 gives read and execute to owner,
        // group and others.
        ProcessBuilder processBuilder = new ProcessBuilder("/bin/chmod", "555", filePath);
        Process process = processBuilder.start();

        // 2. 添加错误流捕获（防死锁处理）
        StringBuilder errorOutput = new StringBuilder();
        try (BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            String errorLine;
            // Stderr is drained before waiting, for the same pipe-buffer reason as in the setup
            // runners.
            while ((errorLine = errorReader.readLine()) != null) {
                log.info("chmod error output: {}", errorLine);
                errorOutput.append(errorLine).append("\n");
            }
        }
        int exitCode = process.waitFor();
        // A non-zero exit throws; on success, any stderr text is returned and treated as failure
        // by executeLinuxOperations.
        if (exitCode != 0) {
            throw new IOException("chmod failed with exit code " + exitCode +
                    ". Error: " + errorOutput);
        }
        return errorOutput.toString();
    }
}
