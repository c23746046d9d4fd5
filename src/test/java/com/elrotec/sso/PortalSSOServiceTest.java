/*
 * Exercises PortalSSOService against the mocked portal. It covers the current-user and token calls
 * and the paged department and user lists, including how a failed list request is reported.
 */
package com.elrotec.sso;

import com.elrotec.sso.domain.entity.SsoSysDept;
import com.elrotec.sso.domain.entity.SsoSysUser;
import com.elrotec.sso.domain.model.SsoTableDataInfo;
import com.elrotec.sso.service.PortalSSOService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class PortalSSOServiceTest extends PortalTestSupport {

    @Autowired
    PortalSSOService portalSSOService;

    @Test
    void currentUser() {
        // Calls are queued in the order the service makes them: getInfo (queued by loginAsAnn) for
        // getUserId, then getLoginUser, verify and invalidate. Each of these posts the raw token
        // as its body.
        loginAsAnn();
        expectTokenCall("/sso/token/getLoginUser", "t1", "{\"code\":200,\"data\":{\"token\":\"t1\",\"user\":"
            + USER_JSON + "}}");
        // A 500 code from verify is expected to make verifyToken return false rather than throw.
        expectTokenCall("/sso/token/verify", "t1", "{\"code\":500}");
        expectTokenCall("/sso/token/invalidate", "t1", "{\"code\":200}");

        // The id 7 comes from USER_JSON, through the getInfo answer queued by loginAsAnn.
        assertEquals(7L, portalSSOService.getUserId());
        assertEquals("sales", portalSSOService.getLoginUser("t1").getUser().getDept().getDeptName());
        assertFalse(portalSSOService.verifyToken("t1"));
        portalSSOService.invalidateToken("t1");
        portal.verify();
    }

    @Test
    void lists() {
        // Paging goes on the query string, while the token and the filter go in the body; the
        // filter is the SsoSysDept serialized to JSON. Page 2 of size 10 with a total of 11 holds
        // the one remaining row.
        portal.expect(requestTo("http://portal/sso/dept/listByToken?pageNum=2&pageSize=10"))
            .andExpect(jsonPath("$.token").value("t1"))
            .andExpect(jsonPath("$.filter").value("{\"deptName\":\"sa\"}"))
            .andRespond(withSuccess("{\"total\":11,\"rows\":[{\"deptName\":\"sales\"}]}", MediaType.APPLICATION_JSON));
        portal.expect(requestTo("http://portal/sso/user/listByToken?pageNum=1&pageSize=10"))
            .andRespond(withSuccess("{\"total\":1,\"rows\":[" + USER_JSON + "]}", MediaType.APPLICATION_JSON));
        // A server error on the list call is expected to give an empty result (total 0, no rows)
        // rather than an exception.
        portal.expect(requestTo("http://portal/sso/user/listByToken?pageNum=1&pageSize=10"))
            .andRespond(withServerError());

        SsoSysDept filter = new SsoSysDept();
        filter.setDeptName("sa");
        SsoTableDataInfo<SsoSysDept> depts = portalSSOService.deptList("t1", filter, 2, 10);
        assertEquals(11, depts.getTotal());
        assertEquals("sales", depts.getRows().get(0).getDeptName());
        SsoSysUser user = portalSSOService.userList("t1", new SsoSysUser(), 1, 10).getRows().get(0);
        assertEquals(7L, user.getUserId());
        SsoTableDataInfo<SsoSysUser> failed = portalSSOService.userList("t1", new SsoSysUser(), 1, 10);
        assertEquals(0, failed.getTotal());
        assertTrue(failed.getRows() == null || failed.getRows().isEmpty());
        portal.verify();
    }
}
