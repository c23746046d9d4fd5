/*
 * A stand-in for the portal server that sso-client calls; not the real portal. It keeps its users,
 * tokens, logs and files in memory and answers the paths and bodies the library sends.
 */
package com.elrotec.portal;

import com.alibaba.fastjson2.JSON;
import com.elrotec.sso.domain.SsoAjaxResult;
import com.elrotec.sso.domain.entity.SsoSysDept;
import com.elrotec.sso.domain.entity.SsoSysUser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * 门户服务的替身, 数据只保存在内存中
 */
@SpringBootApplication
@RestController
public class PortalStubApplication {

    private final List<SsoSysDept> depts = Arrays.asList(dept("研发部"), dept("销售部"));

    private final List<SsoSysUser> users = Arrays.asList(
        user(1L, "admin", depts.get(0)), user(2L, "alice", depts.get(0)), user(3L, "bob", depts.get(1)));

    private final Map<String, SsoSysUser> tokens = new ConcurrentHashMap<>();

    private final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();

    private final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final Map<Long, SsoAjaxResult> uploads = new ConcurrentHashMap<>();

    private final AtomicLong fileIds = new AtomicLong();

    public static void main(String[] args) {
        SpringApplication.run(PortalStubApplication.class, args);
    }

    @PostMapping("/login")
    public SsoAjaxResult login(@RequestParam String username) {
        return users.stream().filter(u -> u.getUserName().equals(username)).findFirst().map(u -> {
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            return SsoAjaxResult.success().put("token", token);
        }).orElse(SsoAjaxResult.error(401, "用户不存在"));
    }

    @PostMapping("/sso/token/verify")
    public SsoAjaxResult verify(@RequestBody(required = false) String token) {
        return withUser(token, u -> SsoAjaxResult.success());
    }

    @PostMapping("/sso/token/getInfo")
    public SsoAjaxResult getInfo(@RequestBody(required = false) String token) {
        return withUser(token, u -> SsoAjaxResult.success().put("user", u));
    }

    @PostMapping("/sso/token/getLoginUser")
    public SsoAjaxResult getLoginUser(@RequestBody(required = false) String token) {
        return withUser(token, u -> SsoAjaxResult.success(new SsoAjaxResult().put("token", token).put("user", u)));
    }

    @PostMapping("/sso/token/invalidate")
    public SsoAjaxResult invalidate(@RequestBody(required = false) String token) {
        return withUser(token, u -> {
            tokens.remove(token);
            return SsoAjaxResult.success();
        });
    }

    @PostMapping("/sso/dept/listByToken")
    public SsoAjaxResult deptList(@RequestBody Map<String, String> query, @RequestParam(defaultValue = "1") int pageNum,
                                  @RequestParam(defaultValue = "10") int pageSize) {
        return list(query, SsoSysDept.class, depts, SsoSysDept::getDeptName, pageNum, pageSize);
    }

    @PostMapping("/sso/user/listByToken")
    public SsoAjaxResult userList(@RequestBody Map<String, String> query, @RequestParam(defaultValue = "1") int pageNum,
                                  @RequestParam(defaultValue = "10") int pageSize) {
        return list(query, SsoSysUser.class, users, SsoSysUser::getUserName, pageNum, pageSize);
    }

    @PostMapping("/monitor/operlog/add")
    public SsoAjaxResult addLog(@RequestHeader(value = "Authorization", required = false) String token,
                                @RequestBody Map<String, Object> log) {
        return withUser(token, u -> {
            logs.add(log);
            System.out.println("operate log: " + JSON.toJSONString(log));
            return SsoAjaxResult.success();
        });
    }

    @PostMapping("/outCall/call")
    public SsoAjaxResult outCall(@RequestBody Map<String, Object> call) {
        System.out.println("out call: " + JSON.toJSONString(call));
        String sign = DigestUtils.sha1Hex("" + call.get("businessType") + call.get("businessUid") + call.get("nonce"));
        return sign.equals(call.get("sign")) ? SsoAjaxResult.success() : SsoAjaxResult.error(400, "签名错误");
    }

    @PostMapping("/common/upload")
    public SsoAjaxResult upload(@RequestHeader(value = "Authorization", required = false) String token,
                                @RequestParam MultipartFile file) throws IOException {
        SsoAjaxResult result = store(token, file);
        if (result.isSuccess()) {
            Long fileId = fileIds.incrementAndGet();
            uploads.put(fileId, result.put("fileId", fileId));
        }
        return result;
    }

    @PostMapping("/common/uploadData")
    public SsoAjaxResult uploadData(@RequestHeader(value = "Authorization", required = false) String token,
                                    @RequestParam MultipartFile file) throws IOException {
        return store(token, file);
    }

    @GetMapping("/common/files/{key}")
    public ResponseEntity<byte[]> file(@PathVariable String key) {
        byte[] bytes = files.get(key);
        return bytes == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(bytes);
    }

    @PostMapping("/common/getUploadInfo")
    public SsoAjaxResult getUploadInfo(@RequestBody Map<String, Long> query) {
        SsoAjaxResult upload = uploads.get(query.get("fileId"));
        return upload == null ? SsoAjaxResult.error(404, "文件不存在") : upload;
    }

    @PostMapping("/common/getLoginInfo")
    public SsoAjaxResult getLoginInfo(@RequestBody Map<String, Object> query) {
        String token = UUID.randomUUID().toString();
        uploadTokens.add(token);
        return SsoAjaxResult.success(new SsoAjaxResult().put("token", token)
            .put("uploadUrl", ServletUriComponentsBuilder.fromCurrentContextPath().path("/common/upload").toUriString()));
    }

    private SsoAjaxResult withUser(String token, Function<SsoSysUser, SsoAjaxResult> action) {
        SsoSysUser user = token == null ? null : tokens.get(token);
        return user == null ? SsoAjaxResult.error(401, "token无效") : action.apply(user);
    }

    /**
     * 名称包含过滤条件中名称的行, 分页返回, total 为全部匹配的行数
     */
    private <T> SsoAjaxResult list(Map<String, String> query, Class<T> type, List<T> rows, Function<T, String> nameOf,
                                   int pageNum, int pageSize) {
        String name = Optional.ofNullable(JSON.parseObject(query.get("filter"), type)).map(nameOf).orElse(null);
        List<T> matched = rows.stream().filter(r -> name == null || nameOf.apply(r).contains(name))
            .collect(Collectors.toList());
        return withUser(query.get("token"), u -> SsoAjaxResult.success().put("total", matched.size()).put("rows",
            matched.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize).collect(Collectors.toList())));
    }

    private SsoAjaxResult store(String token, MultipartFile file) throws IOException {
        if (token == null || !tokens.containsKey(token) && !uploadTokens.contains(token)) {
            return SsoAjaxResult.error(401, "token无效");
        }
        String key = UUID.randomUUID().toString();
        files.put(key, file.getBytes());
        String url = ServletUriComponentsBuilder.fromCurrentContextPath().path("/common/files/" + key).toUriString();
        return SsoAjaxResult.success().put("url", url).put("fileName", file.getOriginalFilename());
    }

    private static SsoSysDept dept(String name) {
        SsoSysDept dept = new SsoSysDept();
        dept.setDeptName(name);
        return dept;
    }

    private static SsoSysUser user(Long id, String name, SsoSysDept dept) {
        SsoSysUser user = new SsoSysUser();
        user.setUserId(id);
        user.setUserName(name);
        user.setDept(dept);
        user.setLoginIp("127.0.0.1");
        return user;
    }
}
