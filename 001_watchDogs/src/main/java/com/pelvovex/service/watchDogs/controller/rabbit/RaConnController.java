/*
 * Handles the /rabbit/connection endpoints that create, check, delete, update, list, look up and
 * test stored data source connections, with nearly all work done by RaDataSourceService. Before a
 * password reaches the service it is re-encoded with AESUtils.encryptWeb. Update and preTest first
 * RSA-decrypt the field to detect the placeholder "identification"; when it appears, the password
 * already saved for that id is used instead. The horse and hippo lookups reuse find, and the hippo
 * one narrows the result to XUGUDB sources.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtil;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceCreateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.DataSourceUpdateVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionGetVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.connect.ConnectionReqVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rabbit/connection")
@Api(tags = "连接管理", description = "管理连接")
public class RaConnController {

    @Resource
    private RaDataSourceService dataSourceService;


    /**
     * 创建连接
     */
    @ApiOperation(value = "创建链接", position = 0)
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid DataSourceCreateVO dataSourceCreateVO, Long userId) throws Exception {
        // The password is re-encoded in place on the request object, and no RSA decryption is
        // attempted here, unlike update and preTest. userId is bound from a request parameter of
        // that name and is null when absent.
        dataSourceCreateVO.setUserPassword(AESUtils.encryptWeb(dataSourceCreateVO.getUserPassword()));
        return dataSourceService.createConnection(dataSourceCreateVO, userId);
    }

    /**
     * 校验删除
     */
    @ApiOperation("校验删除")
    @PostMapping("/delete/check")
    public ResultResponse<?> deleteCheck(@RequestBody ConnectionGetVo deleteDatasourceVO) {
        return dataSourceService.deleteCheckConnection(deleteDatasourceVO);
    }

    /**
     * 删除链接
     */
    @ApiOperation("删除链接")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestBody ConnectionGetVo deleteDatasourceVO) {
        return dataSourceService.deleteConnection(deleteDatasourceVO);
    }

    /**
     * 更新链接
     */
    @ApiOperation("更新链接")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid DataSourceUpdateVO dataSourceUpdateVO) throws  Exception {
        // A null or empty password skips the decrypt-and-replace steps, so updateConnection
        // receives that field exactly as sent.
        if(StringUtils.isNotEmpty(dataSourceUpdateVO.getUserPassword())){
            String password = null;
            try {
                password = RSAUtil.decrypt(dataSourceUpdateVO.getUserPassword());
            } catch (Exception e) {
                // Any decryption error, including malformed input, becomes a ServiceException with
                // a fixed message, and the original exception is dropped.
                throw new ServiceException("解密失败");
            }
            // 占位密码表示沿用已保存的密码
            if ("identification".equals(password)) {
                // The saved record is fetched by the request's id, and its password is copied over
                // as is, without passing through encryptWeb.
                RaDataSource tmp = this.dataSourceService.selectByPrimaryKey(dataSourceUpdateVO.getId());
                dataSourceUpdateVO.setUserPassword(tmp.getUserPassword());
            } else {
                // For a real new password, the field as received, not the decrypted text, is
                // passed through encryptWeb.
                dataSourceUpdateVO.setUserPassword(AESUtils.encryptWeb(dataSourceUpdateVO.getUserPassword()));
            }
        }
        return dataSourceService.updateConnection(dataSourceUpdateVO);
    }

    /**
     * 获取所有的链接
     */
    @GetMapping("/list")
    public ResultResponse<?> getList(@RequestParam("pageNum") Integer pageNum,
                                     @RequestParam("pageSize") Integer pageSize,
                                     @RequestParam(value = "column", required = false) String column,
                                     @RequestParam(value = "order", required = false) String order,
                                     @RequestParam(value = "selectType", required = false) String selectType,
                                     @RequestParam(value = "selectName", required = false) String selectName,
                                     Long userId) {
        // Sorting, filtering and the optional userId are passed through unchanged, and any of them
        // may be null.
        return dataSourceService.getConnectionList(pageNum, pageSize, column, order, selectType, selectName, userId);
    }

    @GetMapping("/find")
    public ResultResponse<?> find(@RequestParam("databaseType") String databaseType) {
        return dataSourceService.findByDatabaseType(databaseType);
    }

    @ApiOperation("查询评估支持数据库")
    @GetMapping("/findMigration")
    public ResultResponse<?> findMigration(@RequestParam("databaseTypes") List<String> databaseTypes) {
        return dataSourceService.findMigration(databaseTypes);
    }

    @GetMapping("/horse/find")
    public ResultResponse<?> horseFind(@RequestParam("databaseType") String databaseType) {
        // Returns exactly what find returns, with no filtering.
        return find(databaseType);
    }

    @GetMapping("/hippo/find")
    public ResultResponse<?> hippoFind(@RequestParam("databaseType") String databaseType) {
        ResultResponse<?> response = find(databaseType);
        // An absent or empty data entry is returned as is, so the cast and filter below only run
        // on a non-empty collection.
        if(response.get("data") == null || CollectionUtil.isEmpty((Collection<?>) response.get("data"))) {
            return response;
        }
        List<RaDataSource> dataSourceList = (List<RaDataSource>) response.get("data");
        // Keeps only sources whose databaseType equals XUGUDB ignoring case: "xugudb" stays and
        // "MYSQL" is dropped.
        dataSourceList = dataSourceList.stream().filter(
                dataSource -> "XUGUDB".equalsIgnoreCase(dataSource.getDatabaseType())).collect(Collectors.toList());
        return ResultResponse.success(dataSourceList);
    }

    /**
     * 数据源预测试
     */
    @PostMapping(value = "/preTest", produces = MediaType.APPLICATION_JSON_VALUE)
    @NotNull(field = "userPassword", name = "密码")
    public ResultResponse<?> preTest(@RequestBody @Valid ConnectionReqVo connectionReqVo) throws Exception {
        String password = "";
        try {
            // Unlike update, nothing checks for an empty value before decrypting; the @NotNull
            // annotation on this method names userPassword as required.
            password = RSAUtil.decrypt(connectionReqVo.getUserPassword());
        } catch (Exception e) {
            throw new ServiceException("解密失败");
        }
        // The same placeholder rule as in update applies: "identification" pulls the saved
        // password for connectionReqVo.getId(), and anything else is re-encoded from the received
        // field.
        if ("identification".equals(password)) {
            RaDataSource tmp = this.dataSourceService.selectByPrimaryKey(connectionReqVo.getId());
            connectionReqVo.setUserPassword(tmp.getUserPassword());
        } else {
            connectionReqVo.setUserPassword(AESUtils.encryptWeb(connectionReqVo.getUserPassword()));
        }

        return dataSourceService.preTest(connectionReqVo);
    }

    /**
     * 数据源测试
     */
    @GetMapping(value = "/test/{id}",produces = MediaType.APPLICATION_JSON_VALUE)
    public ResultResponse<?> test(@PathVariable("id") Long id) {
        // Tests a connection that is already saved, looked up by id, with no password handling in
        // the controller.
        return dataSourceService.test(id);
    }
}
