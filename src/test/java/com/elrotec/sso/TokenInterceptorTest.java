/*
 * Drives requests through MockMvc to check the token gate. A missing or rejected token gives 401
 * with a message. A token from the Authorization header or the odinToken query parameter reaches
 * the controller. Excluded paths, a disabled check and @Anonymous handlers pass without a portal
 * call.
 */
package com.elrotec.sso;

import com.elrotec.sso.config.OdinPortalClientProperty;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class TokenInterceptorTest extends PortalTestSupport {

    @Autowired
    MockMvc mvc;

    @Autowired
    OdinPortalClientProperty clientProperty;

    @Test
    void tokenGate() throws Exception {
        // Three verify answers are queued in request order. The first request, with no token, must
        // not reach the portal at all.
        expectTokenCall("/sso/token/verify", "bad", "{\"code\":401}");
        expectTokenCall("/sso/token/verify", "good", "{\"code\":200}");
        expectTokenCall("/sso/token/verify", "query", "{\"code\":200}");
        mvc.perform(get("/hello"))
            .andExpect(status().isUnauthorized())
            .andExpect(jsonPath("$.message").value("请携带token"));
        mvc.perform(get("/hello").header("Authorization", "bad"))
            .andExpect(status().isUnauthorized())
            .andExpect(jsonPath("$.message").value("token校验失败"));
        mvc.perform(get("/hello").header("Authorization", "good")).andExpect(content().string("good"));
        mvc.perform(get("/hello").param("odinToken", "query")).andExpect(content().string("query"));
        portal.verify();
    }

    @Test
    void gateSettings() throws Exception {
        mvc.perform(get("/open/hello")).andExpect(status().isOk());

        // The property bean is shared by the whole context, so it is restored in finally to keep
        // the other tests gated.
        clientProperty.setOpenTokenCheck(false);
        try {
            // With the check off, the header token still reaches the handler but is not verified
            // with the portal.
            mvc.perform(get("/hello").header("Authorization", "unchecked"))
                .andExpect(content().string("unchecked"));
        } finally {
            clientProperty.setOpenTokenCheck(true);
        }
        portal.verify();
    }

    @Test
    void anonymousMethodAndController() throws Exception {
        mvc.perform(get("/anonymous")).andExpect(status().isOk());
        mvc.perform(get("/anonymous-class")).andExpect(status().isOk());
        // /app/anonymous under context path /app is expected to resolve to the same @Anonymous
        // handler and pass without a token.
        mvc.perform(get("/app/anonymous").contextPath("/app")).andExpect(status().isOk());
    }
}
