package com.elrotec.sso.service;

import com.elrotec.sso.domain.model.SsoStorageLoginInfoVO;
import com.elrotec.sso.domain.model.SsoStorageVO;

import java.io.InputStream;
import java.util.Optional;

import org.springframework.web.multipart.MultipartFile;

/**
 * Lookups return Optional, so callers must handle an empty result rather than expect null. The
 * path returned by saveTmpFile can be passed as-is to deleteTmpFileWithPath.
 */
public interface PortalStorageService {

    /**
     * 上传文件
     *
     * @param file 入参
     * @return 上传结果对象
     */
    Optional<SsoStorageVO> upload(MultipartFile file);

    /**
     * 上传文件,仅仅上传不入库
     *
     * @param file 入参
     * @return 上传结果对象
     */
    Optional<SsoStorageVO> uploadData(MultipartFile file);

    /**
     * 保存临时文件，提供门户上传服务
     *
     * @param fileName    文件名
     * @param inputStream 入参
     * @return 门户中存储的文件全路径
     */
    String saveTmpFile(String fileName, InputStream inputStream);

    /**
     * 删除临时文件
     *
     * @param filePath 文件地址
     */
    boolean deleteTmpFile(String filePath);

    /**
     * 根据路径删除临时文件
     *
     * @param filePath 文件地址（可通过saveTmpFile()返回值,含中间路径也可以传入文件名）
     * @return 是否成功 -> true 代表成功 false 代表失败
     */
    boolean deleteTmpFileWithPath(String filePath);

    /**
     * 下载文件
     *
     * @param url 入参
     * @return 文件流
     */
    InputStream download(String url);

    /**
     * 根据uploadId查询上传地址
     *
     * @param uploadId UploadId
     * @return url
     */
    Optional<SsoStorageVO> getUploadInfo(Long uploadId);

    /**
     * 获取门户文件上传所需信息
     */
    Optional<SsoStorageLoginInfoVO> getLoginInfo();
}
