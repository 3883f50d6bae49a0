/*
 * Builds the SshService for a monitored resource. It works on a shallow copy of the resource,
 * turns an optional key file id into a file path through RaFileService, and decrypts a non-empty
 * password with AESUtils. It returns SshWinService when the operating system code equals the
 * Windows code, and SshLinuxService otherwise.
 */
package com.pelvovex.service.watchDogs.service.monkey.ssh;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaFile;

import java.io.File;

import org.springframework.beans.BeanUtils;

public class SshFactory {
    public static SshService newInstance(MoResource resource) {
        MoResource moResourceNew = new MoResource();
        // The copy keeps the caller's resource unchanged when its password is replaced by the
        // decrypted form below.
        BeanUtils.copyProperties(resource, moResourceNew);
        String privateKey = null;
        // A null or non-positive key file id means no key file, so privateKey stays null.
        if (moResourceNew.getEncryptedKeyFileId() != null && moResourceNew.getEncryptedKeyFileId() > 0) {
            RaFileService raFileService = SpringUtil.getBean(RaFileService.class);
            RaFile raFile = raFileService.selectByPrimaryKey(moResourceNew.getEncryptedKeyFileId());
            privateKey = raFile.getFilePath() + File.separator + raFile.getFileName();
        }
        if (StringUtils.isNotEmpty(moResourceNew.getUserPassword())){
            moResourceNew.setUserPassword(AESUtils.decrypt(moResourceNew.getUserPassword()));
        }
        if (moResourceNew.getOperatSystem().equals(ResourceEnum.System.WINDOWS.getCode())) {
            return new SshWinService(moResourceNew,privateKey);
        }
        return new SshLinuxService(moResourceNew,privateKey);
    }
}
