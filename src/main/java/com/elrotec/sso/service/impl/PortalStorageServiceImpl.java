/*
 * Sends files and lookups to a remote portal through RestTemplate, building each endpoint from the
 * configured base URL and taking the Authorization header from OdinTokenHolder. The two upload
 * methods first require a logged-in user from PortalSSOService and then share doUpload. doUpload
 * copies the multipart content into its own UUID temp directory, posts it as a form, and deletes
 * the file and that directory afterwards. Remote failures are logged and returned as an empty
 * Optional, while a missing login throws. download simply opens a stream on a full http(s) URL.
 */
package com.elrotec.sso.service.impl;

import com.alibaba.fastjson2.JSON;
import com.elrotec.sso.config.OdinPortalClientProperty;
import com.elrotec.sso.domain.SsoAjaxResult;
import com.elrotec.sso.domain.entity.SsoSysUser;
import com.elrotec.sso.domain.model.SsoStorageLoginInfoVO;
import com.elrotec.sso.domain.model.SsoStorageVO;
import com.elrotec.sso.holder.OdinTokenHolder;
import com.elrotec.sso.service.PortalSSOService;
import com.elrotec.sso.service.PortalStorageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ResourceUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered as a Spring service; all three collaborators arrive through the constructor at the
 * end of the class.
 */
@Service
public class PortalStorageServiceImpl implements PortalStorageService {

    private static final Logger log = LoggerFactory.getLogger(PortalStorageServiceImpl.class);

    private OdinPortalClientProperty clientProperty;
    private PortalSSOService portalSSOService;

    private RestTemplate restTemplate;

    @Override
    @SneakyThrows
    public Optional<SsoStorageVO> upload(MultipartFile file) {
        // The login check runs before any disk or network work, so an anonymous caller never
        // leaves a temp file behind.
        Optional<SsoSysUser> userInfo = portalSSOService.getUserInfo();
        if (!userInfo.isPresent()) {
            throw new RuntimeException("当前用户没有登录");
        }
        String url = clientProperty.getBaseUrl() + "/common/upload";
        return doUpload(file, url);
    }

    @Override
    @SneakyThrows
    public Optional<SsoStorageVO> uploadData(MultipartFile file) {
        Optional<SsoSysUser> userInfo = portalSSOService.getUserInfo();
        if (!userInfo.isPresent()) {
            throw new RuntimeException("当前用户没有登录");
        }
        // Identical to upload except for the endpoint path.
        String url = clientProperty.getBaseUrl() + "/common/uploadData";
        return doUpload(file, url);
    }

    @Override
    @SneakyThrows
    public String saveTmpFile(String fileName, InputStream inputStream) {
        // The root is the directory that the classpath root "/" resolves to; requireNonNull throws
        // if that resource cannot be found.
        String path = Objects.requireNonNull(this.getClass().getResource("/")).getPath();
        // Every call gets a fresh UUID folder, so two uploads of "a.png" land in
        // tmpFile/<uuid1>/a.png and tmpFile/<uuid2>/a.png and never overwrite each other.
        String targetPath = path + "tmpFile" + File.separator + UUID.randomUUID();
        //文件夹不存在，创建一个
        Files.createDirectories(Paths.get(targetPath));
        // 只保留文件名部分，防止路径穿越
        String safeName = fileName == null ? null : new File(fileName).getName();
        String targetFile = targetPath + File.separator + safeName;
        Files.copy(inputStream, Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);
        // The returned path always has the UUID folder as its parent, which deleteTmpFileWithPath
        // relies on.
        return targetFile;
    }

    @Override
    public boolean deleteTmpFile(String filePath) {
        try {
            // A file that is already gone still counts as success; only an I/O or path error
            // yields false.
            Files.deleteIfExists(Paths.get(filePath));
            return true;
        } catch (Exception e) {
            log.error("删除临时文件失败", e);
            return false;
        }
    }

    @Override
    public boolean deleteTmpFileWithPath(String filePath) {
        try {
            Files.deleteIfExists(Paths.get(filePath));
            // Cuts at the last separator to recover the UUID folder, e.g. ".../tmpFile/abc/x.png"
            // becomes ".../tmpFile/abc". A path without a separator makes substring throw, which
            // the catch turns into false.
            String dest = filePath.substring(0, filePath.lastIndexOf(File.separator));
            // Must run after the file is removed, because deleting a non-empty directory fails.
            Files.deleteIfExists(Paths.get(dest));
            return true;
        } catch (Exception e) {
            log.error("删除临时文件失败", e);
            return false;
        }
    }

    @Override
    @SneakyThrows
    public InputStream download(String url) {
        Assert.notNull(url, "url路径不能为空");
        // Assert throws IllegalArgumentException; the prefix check also admits https URLs.
        Assert.isTrue(url.startsWith("http"), "url必须是http全路径格式");
        URLConnection urlConnection = ResourceUtils.getURL(url).openConnection();
        // The caller owns the returned stream and must close it.
        return urlConnection.getInputStream();
    }

    /**
     * 将文件暂存后以表单方式上传到指定地址，完成后删除临时文件
     *
     * @param file 文件
     * @param url  上传地址
     * @return 存储对象信息
     */
    private Optional<SsoStorageVO> doUpload(MultipartFile file, String url) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("Authorization", OdinTokenHolder.getToken());
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        String targetFile;
        // The upload stream is closed as soon as the copy finishes; the request reads the copy
        // from disk instead.
        try (InputStream inputStream = file.getInputStream()) {
            targetFile = saveTmpFile(file.getOriginalFilename(), inputStream);
        }
        // FileSystemResource reads the file only when the body is written, so the temp file must
        // survive until postForObject returns.
        body.add("file", new FileSystemResource(targetFile));
        //将请求头部和参数合成一个请求
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);
        try {
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, requestEntity, SsoAjaxResult.class);
            // The whole response wrapper is serialized and re-parsed, so SsoStorageVO is filled by
            // matching the wrapper's own field names.
            String res = JSON.toJSONString(ajaxResult);
            if (ajaxResult == null || !ajaxResult.isSuccess()) {
                log.info("上传失败，原因={}", res);
                return Optional.empty();
            }
            return Optional.of(JSON.parseObject(res, SsoStorageVO.class));
        } catch (Exception e) {
            log.error("上传文件失败，跳过", e);
            return Optional.empty();
        } finally {
            // Runs after success, failure and exceptions alike; a failed delete is only logged and
            // does not change the returned result.
            deleteTmpFileWithPath(targetFile);
        }
    }

    @Override
    public Optional<SsoStorageVO> getUploadInfo(Long fileId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", OdinTokenHolder.getToken());
        String url = clientProperty.getBaseUrl() + "/common/getUploadInfo";
        Map<String, Object> body = new HashMap<>();
        // The id goes out as a JSON body, not as a query parameter; a null id is sent as a null
        // value.
        body.put("fileId", fileId);
        //将请求头部和参数合成一个请求
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(body, headers);
        try {
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, requestEntity, SsoAjaxResult.class);
            String res = JSON.toJSONString(ajaxResult);
            if (ajaxResult == null || !ajaxResult.isSuccess()) {
                log.info("上传失败，原因={}", res);
                return Optional.empty();
            }
            return Optional.of(JSON.parseObject(res, SsoStorageVO.class));
        } catch (Exception e) {
            log.error("上传文件失败，跳过", e);
            return Optional.empty();
        }
    }


    @Override
    public Optional<SsoStorageLoginInfoVO> getLoginInfo() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", OdinTokenHolder.getToken());
        String url = clientProperty.getBaseUrl() + "/common/getLoginInfo";
        Map<String, Object> body = new HashMap<>();
        // Each call sends the current epoch milliseconds as "timestamp".
        body.put("timestamp", System.currentTimeMillis());
        body.put("ssoId", "YOUR_SSO_ID");
        //将请求头部和参数合成一个请求
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(body, headers);
        try {
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, requestEntity, SsoAjaxResult.class);
            if (ajaxResult == null || !ajaxResult.isSuccess()) {
                log.info("上传失败，原因={}", ajaxResult);
                return Optional.empty();
            }
            // Unlike the other two calls, only the "data" entry is re-parsed into the view object.
            String res = JSON.toJSONString(ajaxResult.get("data"));
            return Optional.of(JSON.parseObject(res, SsoStorageLoginInfoVO.class));
        } catch (Exception e) {
            log.error("上传文件失败，跳过", e);
            return Optional.empty();
        }
    }

    public PortalStorageServiceImpl(OdinPortalClientProperty clientProperty,
                                    PortalSSOService portalSSOService,
                                    RestTemplate restTemplate) {
        this.clientProperty = clientProperty;
        this.portalSSOService = portalSSOService;
        this.restTemplate = restTemplate;
    }
}
