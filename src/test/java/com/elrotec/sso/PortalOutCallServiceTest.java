/*
 * Checks that PortalOutCallService signs and posts out-call requests to /outCall/call, and turns
 * the portal's answer code into a boolean.
 */
package com.elrotec.sso;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.elrotec.sso.domain.enums.OutCallBizTypeEnum;
import com.elrotec.sso.service.PortalOutCallService;

import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class PortalOutCallServiceTest extends PortalTestSupport {

    @Autowired
    PortalOutCallService portalOutCallService;

    @Test
    void call() {
        portal.expect(requestTo("http://portal/outCall/call"))
            .andExpect(request -> {
                JSONObject body = JSON.parseObject(((MockClientHttpRequest) request).getBodyAsString());
                // The sign is expected to be the SHA-1 hex of the business type name, the business
                // id and the nonce from the same body, joined with no separator. For type test and
                // id "42", that is sha1Hex("test42" + nonce).
                assertEquals(DigestUtils.sha1Hex("test" + "42" + body.getString("nonce")), body.getString("sign"));
                assertEquals("v", body.getJSONObject("extra").getString("k"));
            })
            .andRespond(withSuccess("{\"code\":200}", MediaType.APPLICATION_JSON));
        portal.expect(requestTo("http://portal/outCall/call"))
            .andRespond(withSuccess("{\"code\":500}", MediaType.APPLICATION_JSON));

        // Code 200 gives true. Code 500 on the second call gives false, and that call also shows a
        // null extra map is accepted.
        assertTrue(portalOutCallService.call(OutCallBizTypeEnum.test, "42", Collections.singletonMap("k", "v")));
        assertFalse(portalOutCallService.call(OutCallBizTypeEnum.test, "42", null));
        portal.verify();
    }
}
