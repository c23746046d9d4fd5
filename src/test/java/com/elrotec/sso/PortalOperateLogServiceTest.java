/*
 * Checks that PortalOperateLogService posts operation logs to /monitor/operlog/add with the
 * caller's token and the logged-in user's name, department and IP, and that a refused log sends
 * nothing. Each case queues the expected portal calls first, then calls the service, then verifies
 * that every queued call happened.
 */
package com.elrotec.sso;

import com.elrotec.sso.domain.model.OperateLog;
import com.elrotec.sso.service.PortalOperateLogService;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class PortalOperateLogServiceTest extends PortalTestSupport {

    @Autowired
    PortalOperateLogService portalOperateLogService;

    @Test
    void addLog() {
        // The mock server matches requests in the order they were queued, so each log needs its
        // own getInfo answer queued ahead of its add request.
        loginAsAnn();
        // With success true, the result "done" is expected to be wrapped as {"data":"done"} in
        // jsonResult with status 0.
        portal.expect(requestTo("http://portal/monitor/operlog/add"))
            .andExpect(header("Authorization", "t1"))
            .andExpect(jsonPath("$.title").value("[造数]"))
            .andExpect(jsonPath("$.operParam").value("n=1"))
            .andExpect(jsonPath("$.jsonResult").value("{\"data\":\"done\"}"))
            .andExpect(jsonPath("$.status").value(0))
            .andExpect(jsonPath("$.operName").value("ann"))
            .andExpect(jsonPath("$.deptName").value("sales"))
            .andExpect(jsonPath("$.operIp").value("127.0.0.1"))
            .andRespond(withSuccess("{\"code\":200}", MediaType.APPLICATION_JSON));
        // The second log fails (last argument false), so its result text is expected as errorMsg
        // with status 1.
        loginAsAnn();
        portal.expect(requestTo("http://portal/monitor/operlog/add"))
            .andExpect(jsonPath("$.errorMsg").value("broken"))
            .andExpect(jsonPath("$.status").value(1))
            .andRespond(withSuccess("{\"code\":200}", MediaType.APPLICATION_JSON));

        portalOperateLogService.addLog(new OperateLog("[造数]", "n=1", "done", true));
        portalOperateLogService.addLog(new OperateLog("[造数]", "n=1", "broken", false));
        portal.verify();
    }

    @Test
    void refusedLogsSendNothing() {
        // Only one getInfo call is queued, with an empty token and a 401 answer. The blank title
        // must be rejected by validation before any request is made, and the valid log, with no
        // token on the thread, must stop after that failed lookup without posting an add request.
        expectTokenCall("/sso/token/getInfo", "", "{\"code\":401}");
        OperateLog blankTitle = new OperateLog(" ", "n=1", "done", true);
        assertThrows(ConstraintViolationException.class, () -> portalOperateLogService.addLog(blankTitle));
        portalOperateLogService.addLog(new OperateLog("[造数]", "n=1", "done", true));
        portal.verify();
    }
}
