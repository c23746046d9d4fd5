/*
 * Client contract for the portal's single sign-on service: verifying and invalidating tokens,
 * loading the user behind a token, and paged department and user lists; the no-argument variants
 * act on the current request's token.
 */
package com.elrotec.sso.service;

import com.elrotec.sso.domain.entity.SsoSysDept;
import com.elrotec.sso.domain.entity.SsoSysUser;
import com.elrotec.sso.domain.model.SsoLoginUser;
import com.elrotec.sso.domain.model.SsoTableDataInfo;
import com.elrotec.sso.domain.model.SsoUserInfo;

import java.util.Optional;

public interface PortalSSOService {

    boolean verifyToken(String token);

    SsoUserInfo getInfo(String token);

    SsoUserInfo getInfo();

    Optional<SsoSysUser> getUserInfo(String token);

    /**
     * When no user is found, this yields the id of a freshly built SsoSysUser instead of failing.
     */
    default Long getUserId() {
        return getUserInfo().orElse(new SsoSysUser()).getUserId();
    }

    Optional<SsoSysUser> getUserInfo();

    void invalidateToken(String token);

    SsoLoginUser getLoginUser(String token);

    SsoTableDataInfo<SsoSysDept> deptList(String token, SsoSysDept ssoSysDept, Integer pageNum, Integer pageSize);

    SsoTableDataInfo<SsoSysUser> userList(String token, SsoSysUser ssoSysUser, Integer pageNum, Integer pageSize);
}
