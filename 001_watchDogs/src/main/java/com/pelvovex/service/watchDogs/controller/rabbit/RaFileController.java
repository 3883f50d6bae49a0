/*
 * Handles upload, lookup, listing, deletion and download of stored files, each tracked by an
 * RaFile row holding the original name, size, storage directory and stored name. Upload creates
 * the row first so its id can go into the stored file name, writes the bytes under FileConfig's
 * location, then fills in path and name. Delete and download read those two fields back to find
 * the file on disk. Lookups return FileVo pairs of id and original name.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbHubService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.rabbit.file.FileVo;
import com.pelvovex.service.watchDogs.service.config.FileConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rabbit/file")
@Api(tags = "字段配置",description = "字段配置")
public class RaFileController {
    @Resource
    private RaFileService raFileService;
    @Resource
    private MoDbHubService moDbHubService;
    @Resource
    private FileConfig fileConfig;

    @ApiOperation("上传")
    @PostMapping(value = "/upload")
    public ResultResponse<?> upload(@RequestParam("file") MultipartFile file) throws Exception {
        //判断是否有文件上传
        if(file.isEmpty()){
            return ResultResponse.failed("文件为空，请选择一个文件上传。");
        }
        try {
            String srcFileName = file.getOriginalFilename();
            if(StringUtils.isEmpty(srcFileName)){
                return ResultResponse.failed("文件名获取失败");
            }

            //创建初始化文件记录
            RaFile raFile = new RaFile();
            raFile.setSrcName(srcFileName);
            raFile.setFileSize(file.getSize());
            // The row is inserted before the stored name is generated because generateFileName
            // takes raFile.getId(), which is read from this object right after the insert.
            raFileService.insertSelective(raFile);

            String destFileName = fileConfig.generateFileName(srcFileName, raFile.getId());
            FileUtils.write(file.getInputStream(),fileConfig.getAbsoluteName(destFileName));

            //更新文件存储名称
            raFile.setFilePath(fileConfig.getFilePath());
            raFile.setFileName(destFileName);
            // Records where the bytes were written, so delete and download can rebuild the full
            // path from filePath and fileName.
            raFileService.updateByPrimaryKeySelective(raFile);

            FileVo fileVo = FileVo.builder().id(raFile.getId()).name(srcFileName).build();
            return ResultResponse.success(fileVo);
        } catch (Exception e) {
            // Any exception from the insert, the write or the update becomes a failure response
            // carrying the exception message instead of propagating.
            return ResultResponse.failed("文件上传失败："+e.getMessage());
        }
    }

    @ApiOperation(value = "获取")
    @PostMapping("/get")
    public ResultResponse<?> get(@RequestBody @Valid FileVo fileVo) throws Exception {
        // A null id is not an error: the body is echoed back unchanged. With an id, the name is
        // replaced by the stored original name, or a failure is returned if no row exists.
        if(fileVo.getId()!=null){
            RaFile raFile = raFileService.selectByPrimaryKey(fileVo.getId());
            if(raFile==null){
                return ResultResponse.failed("文件数据不存在");
            }
            fileVo.setName(raFile.getSrcName());
        }
        return ResultResponse.success(fileVo);
    }

    @ApiOperation(value = "列表")
    @PostMapping("/list")
    public ResultResponse<?> get(@RequestParam("ids") List<Long> ids) throws Exception {
        if(CollectionUtils.isEmpty(ids)){
            return ResultResponse.success();
        }
        List<FileVo> res = new ArrayList<>();

        // Ids without a row are skipped silently, so for ids [3, 7] where only 3 exists the result
        // holds one entry. Each id costs one primary-key lookup.
        ids.forEach( id-> {
            RaFile raFile = raFileService.selectByPrimaryKey(id);
            if(raFile != null){
                FileVo fileVo = new FileVo();
                fileVo.setId(id);
                fileVo.setName(raFile.getSrcName());
                res.add(fileVo);
            }
        });
        return ResultResponse.success(res);
    }

    @ApiOperation(value = "删除")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestBody @Valid FileVo fileVo) throws Exception {
        // A null id or an unknown id both return success without touching disk, so repeating a
        // delete does not fail.
        if(fileVo.getId()==null){
            return ResultResponse.success();
        }
        RaFile raFile = raFileService.selectByPrimaryKey(fileVo.getId());
        if(raFile==null){
            return ResultResponse.success();
        }
        FileUtils.deleteFile(raFile.getFilePath()+File.separator+raFile.getFileName());
        raFileService.deleteByPrimaryKey(fileVo.getId());
        return ResultResponse.success("message","删除成功");
    }

    @ApiOperation(value = "下载")
    @PostMapping("/download")
    public ResultResponse<?> download(@RequestParam("id") Long id, HttpServletRequest request, HttpServletResponse response) {
        RaFile raFile = raFileService.selectByPrimaryKey(id);
        if(raFile==null){
            return ResultResponse.failed("文件数据不存在");
        }
        String filePath = raFile.getFilePath() + "/" + raFile.getFileName();

        File file = new File(filePath);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            ServletOutputStream outputStream = response.getOutputStream();
            response.setContentType("text/plain");

            // URLEncoder turns spaces into '+', so each one is rewritten as %20; for example "a
            // b.txt" becomes "a%20b.txt". The name sent is the stored name, not the original
            // upload name.
            String encodedFileName = URLEncoder.encode(raFile.getFileName(), "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
            // Lets cross-origin browser scripts read the Content-Disposition header.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");

            // Copies the file in 1024-byte chunks until read returns -1, so the buffer size stays
            // fixed whatever the file size.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = fileInputStream.read(bytes)) != -1) {
                outputStream.write(bytes,0,len);
            }
            outputStream.flush();
            fileInputStream.close();
            outputStream.close();
            // Null is returned because the body has already been written to the servlet stream.
            return null;
        } catch (IOException e) {
            // I/O failures, including a file missing from disk, are rethrown unchecked instead of
            // being returned as a failure response.
            throw new RuntimeException(e);
        }
    }
}
