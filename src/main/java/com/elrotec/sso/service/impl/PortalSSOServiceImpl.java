/*
 * Implements the portal SSO client with RestTemplate: each method POSTs to a path built by getUrl
 * from the configured base URL and turns the portal's reply into typed results. Token calls send
 * the raw token as the request body, while the list calls send it inside a JSON QueryTemplate
 * together with a serialized filter. Failures are logged and mapped to false, null or an empty
 * page instead of being thrown. The no-argument variants read the token from OdinTokenHolder,
 * which TokenInterceptor fills for each request.
 */
package com.elrotec.sso.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.elrotec.sso.config.OdinPortalClientProperty;
import com.elrotec.sso.domain.SsoAjaxResult;
import com.elrotec.sso.domain.entity.SsoSysDept;
import com.elrotec.sso.domain.entity.SsoSysUser;
import com.elrotec.sso.domain.model.QueryTemplate;
import com.elrotec.sso.domain.model.SsoLoginUser;
import com.elrotec.sso.domain.model.SsoTableDataInfo;
import com.elrotec.sso.domain.model.SsoUserInfo;
import com.elrotec.sso.holder.OdinTokenHolder;
import com.elrotec.sso.service.PortalSSOService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
class PortalSSOServiceImpl implements PortalSSOService {

    private static final Logger log = LoggerFactory.getLogger(PortalSSOServiceImpl.class);

    /**
     * These dependencies are field-injected by Spring, while the other services in this package
     * take theirs through constructors.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private OdinPortalClientProperty clientProperty;

    @Override
    public boolean verifyToken(String token) {
        HttpHeaders headers = new HttpHeaders();
        // The token is the whole request body; no content type is set, so RestTemplate's String
        // converter chooses one.
        HttpEntity<String> request = new HttpEntity<>(token, headers);
        try {
            String url = getUrl("/sso/token/verify", null, null);
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, request, SsoAjaxResult.class);

            // Gives false on a null or unsuccessful reply; portal or network errors arrive as
            // exceptions and also give false, since RestTemplate's default error handler throws on
            // 4xx and 5xx responses.
            if (!Objects.nonNull(ajaxResult) || !ajaxResult.isSuccess()) {
                return false;
            }
            return true;

        } catch (Exception e) {
            log.error("校验token失败", e);
            return false;
        }
    }

    @Override
    public SsoUserInfo getInfo(String token) {
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> request = new HttpEntity<>(token, headers);
        try {
            String url = getUrl("/sso/token/getInfo", null, null);
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, request, SsoAjaxResult.class);

            if (!Objects.nonNull(ajaxResult) || !ajaxResult.isSuccess()) {
                return null;
            }

            // The whole reply map is re-serialized and bound to SsoUserInfo, so its fields come
            // from top-level keys of the reply rather than from data, unlike getLoginUser.
            return JSONObject.parseObject(
                    JSONObject.toJSONString(ajaxResult), SsoUserInfo.class);
        } catch (Exception e) {
            log.error("失效token失败", e);
            return null;
        }
    }

    @Override
    public SsoUserInfo getInfo() {
        // Uses whatever token OdinTokenHolder holds for the current request.
        return getInfo(OdinTokenHolder.getToken());
    }

    @Override
    public Optional<SsoSysUser> getUserInfo(String token) {
        SsoUserInfo info = getInfo(token);
        // Empty when the info lookup failed or carried no user.
        return Optional.ofNullable(info).map(SsoUserInfo::getUser);
    }

    @Override
    public Optional<SsoSysUser> getUserInfo() {
        return getUserInfo(OdinTokenHolder.getToken());
    }

    @Override
    public void invalidateToken(String token) {
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> request = new HttpEntity<>(token, headers);
        try {
            String url = getUrl("/sso/token/invalidate", null, null);
            // The reply is ignored; invalidation is best effort and exceptions are only logged.
            restTemplate.postForObject(url, request, SsoAjaxResult.class);
        } catch (Exception e) {
            log.error("失效token失败", e);
        }
    }

    @Override
    public SsoLoginUser getLoginUser(String token) {
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<String> request = new HttpEntity<>(token, headers);
        try {
            String url = getUrl("/sso/token/getLoginUser", null, null);
            SsoAjaxResult ajaxResult = restTemplate.postForObject(url, request, SsoAjaxResult.class);

            // Also requires a non-null data entry, which is the only part bound to SsoLoginUser.
            if (!Objects.nonNull(ajaxResult) || !ajaxResult.isSuccess() || !Objects.nonNull(ajaxResult.get("data"))) {
                return null;
            }

            return JSONObject.parseObject(
                    JSONObject.toJSONString(ajaxResult.get("data")), SsoLoginUser.class);
        } catch (Exception e) {
            log.error("获取loginUser失败", e);
            return null;
        }
    }

    @Override
    public SsoTableDataInfo<SsoSysDept> deptList(String token, SsoSysDept ssoSysDept, Integer pageNum, Integer pageSize) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        QueryTemplate queryTemplate = new QueryTemplate();
        queryTemplate.setToken(token);
        queryTemplate.setFilter(JSONObject.toJSONString(ssoSysDept));
        HttpEntity<QueryTemplate> request = new HttpEntity<>(queryTemplate, headers);
        // Created up front so that a null reply or an exception still returns an empty page, never
        // null.
        SsoTableDataInfo<SsoSysDept> ssoSysDeptSsoTableDataInfo = new SsoTableDataInfo<>();
        try {
            String url = getUrl("/sso/dept/listByToken", pageNum, pageSize);
            SsoTableDataInfo portalResult = restTemplate.postForObject(url, request, SsoTableDataInfo.class);
            if (!Objects.nonNull(portalResult)) {
                return ssoSysDeptSsoTableDataInfo;
            }
            // Rows arrive as untyped JSON structures in the raw SsoTableDataInfo; each one is
            // round-tripped through JSON into SsoSysDept.
            List rows = portalResult.getRows();
            List<SsoSysDept> resultList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(rows)) {
                for (Object row : rows) {
                    SsoSysDept dept = JSONObject.parseObject(JSONObject.toJSONString(row), SsoSysDept.class);
                    resultList.add(dept);
                }
            }
            // The remaining page properties are copied first and the rows are then replaced with
            // the typed list; swapping these two lines would leave the untyped rows in place.
            BeanUtils.copyProperties(portalResult, ssoSysDeptSsoTableDataInfo);
            ssoSysDeptSsoTableDataInfo.setRows(resultList);

            return ssoSysDeptSsoTableDataInfo;
        } catch (Exception e) {
            log.error("获取部门列表失败", e);
            return ssoSysDeptSsoTableDataInfo;
        }
    }

    @Override
    public SsoTableDataInfo<SsoSysUser> userList(String token, SsoSysUser ssoSysUser, Integer pageNum, Integer pageSize) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        QueryTemplate queryTemplate = new QueryTemplate();
        queryTemplate.setToken(token);
        queryTemplate.setFilter(JSONObject.toJSONString(ssoSysUser));
        HttpEntity<QueryTemplate> request = new HttpEntity<>(queryTemplate, headers);
        // Same flow as deptList, with rows bound to SsoSysUser.
        SsoTableDataInfo<SsoSysUser> ssoSysUserSsoTableDataInfo = new SsoTableDataInfo<>();
        try {
            String url = getUrl("/sso/user/listByToken", pageNum, pageSize);
            SsoTableDataInfo portalResult = restTemplate.postForObject(url, request, SsoTableDataInfo.class);
            if (!Objects.nonNull(portalResult)) {
                return ssoSysUserSsoTableDataInfo;
            }
            List rows = portalResult.getRows();
            List<SsoSysUser> resultList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(rows)) {
                for (Object row : rows) {
                    SsoSysUser user = JSONObject.parseObject(JSONObject.toJSONString(row), SsoSysUser.class);
                    resultList.add(user);
                }
            }
            BeanUtils.copyProperties(portalResult, ssoSysUserSsoTableDataInfo);
            ssoSysUserSsoTableDataInfo.setRows(resultList);
            return ssoSysUserSsoTableDataInfo;
        } catch (Exception e) {
            log.error("获取人员列表失败", e);
            return ssoSysUserSsoTableDataInfo;
        }
    }


    private String getUrl(String api, Integer pageNum, Integer pageSize) {
        // Throws IllegalArgumentException when the base URL is null or empty; every caller invokes
        // getUrl inside its try block, so this becomes the logged failure result.
        Assert.hasLength(clientProperty.getBaseUrl(), "odin sso client base-url 不能为空");
        String url = Optional.ofNullable(clientProperty.getBaseUrl()).orElse("") + api;
        // Paging is appended only when both values are present: the base URL plus
        // /sso/user/listByToken with 2 and 10 gives ...listByToken?pageNum=2&pageSize=10, while
        // either null leaves no query string.
        if (Objects.nonNull(pageNum) && Objects.nonNull(pageSize)) {
            url = url + "?pageNum=" + pageNum + "&pageSize=" + pageSize;
        }
        return url;
    }

}
