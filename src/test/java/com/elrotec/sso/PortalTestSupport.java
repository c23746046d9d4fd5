/*
 * Base for the portal tests. It starts the full application with the portal base URL and the
 * token-gate include and exclude patterns set, and puts a MockRestServiceServer in place of the
 * portal on the shared RestTemplate. A fresh mock server is bound before each test. The thread's
 * token is cleared after each test, so a token set by one test does not leak into the next on the
 * same thread.
 */
package com.elrotec.sso;

import com.elrotec.sso.holder.OdinTokenHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

/**
 * 以应用的方式启动本库, 用 MockRestServiceServer 代替门户
 */
@SpringBootTest(properties = {"odin.portal.client.base-url=http://portal",
    "odin.portal.client.url-pattern=/open/**, /**", "odin.portal.client.url-exclude-pattern=/x/**, /open/**"})
@AutoConfigureMockMvc
abstract class PortalTestSupport {

    static final String USER_JSON = "{\"userId\":7,\"userName\":\"ann\",\"loginIp\":\"127.0.0.1\","
        + "\"dept\":{\"deptName\":\"sales\"}}";

    @Autowired
    RestTemplate restTemplate;

    MockRestServiceServer portal;

    @BeforeEach
    void bindPortal() {
        // Binding swaps the RestTemplate's request factory, so every portal call made through this
        // bean goes to the mock. Expectations must then arrive in the order they were queued.
        portal = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @AfterEach
    void clearToken() {
        OdinTokenHolder.clearToken();
    }

    /**
     * 门户对 token 的某个接口作出应答
     */
    void expectTokenCall(String api, String token, String answer) {
        // Every token call is expected as a POST whose entire body is the token.
        portal.expect(requestTo("http://portal" + api))
            .andExpect(method(HttpMethod.POST))
            .andExpect(content().string(token))
            .andRespond(withSuccess(answer, MediaType.APPLICATION_JSON));
    }

    /**
     * 当前线程登录为 ann
     */
    void loginAsAnn() {
        OdinTokenHolder.setToken("t1");
        expectTokenCall("/sso/token/getInfo", "t1", "{\"code\":200,\"user\":" + USER_JSON + "}");
    }
}
