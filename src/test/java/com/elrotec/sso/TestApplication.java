/*
 * Host app for the tests, scanning com.elrotec.sso through its own package. /hello and /open/hello
 * echo the thread's token, or "null" when none is set. /anonymous and each route of the
 * class-level @Anonymous controller are expected to pass without a token.
 */
package com.elrotec.sso;

import com.elrotec.sso.annotation.Anonymous;
import com.elrotec.sso.holder.OdinTokenHolder;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用的宿主应用: 扫描 com.elrotec.sso, 并提供几个被 token 拦截的地址
 */
@SpringBootApplication
public class TestApplication {

    @RestController
    static class TokenController {

        @GetMapping({"/hello", "/open/hello"})
        public String hello() {
            return String.valueOf(OdinTokenHolder.getToken());
        }

        @Anonymous
        @GetMapping("/anonymous")
        public String anonymous() {
            return "anonymous";
        }
    }

    @Anonymous
    @RestController
    static class AnonymousController {

        @GetMapping("/anonymous-class")
        public String anonymous() {
            return "anonymous";
        }
    }
}
