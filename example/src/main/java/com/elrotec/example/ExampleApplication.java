/*
 * Starts a Spring Boot web app that scans every com.elrotec package, which brings in the sso
 * library's beans. It serves two endpoints: /user returns the current portal user through
 * PortalSSOService, and /ping, marked @Anonymous, answers a fixed string.
 */
package com.elrotec.example;

import com.elrotec.sso.annotation.Anonymous;
import com.elrotec.sso.domain.entity.SsoSysUser;
import com.elrotec.sso.service.PortalSSOService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 使用 sso-client 的示例应用
 */
@SpringBootApplication(scanBasePackages = "com.elrotec")
@RestController
public class ExampleApplication {

    @Autowired
    private PortalSSOService portalSSOService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 当前登录用户, 需要 token
     */
    @GetMapping("/user")
    public Optional<SsoSysUser> user() {
        return portalSSOService.getUserInfo();
    }

    /**
     * 无需 token
     */
    @Anonymous
    @GetMapping("/ping")
    public String ping() {
        return "pong";
    }
}
