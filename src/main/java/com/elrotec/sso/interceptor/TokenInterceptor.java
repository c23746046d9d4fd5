/*
 * Guards Spring MVC controller calls with a portal token. preHandle reads the token from the
 * request, has PortalSSOService verify it remotely when checking is on, and on success stores it
 * in OdinTokenHolder for later code in the same request, such as the no-argument lookups in
 * PortalSSOService. A missing or rejected token ends the request with a 401 JSON body built by
 * getFailResult. afterCompletion clears the stored token, and excluded paths skip all of this.
 */
package com.elrotec.sso.interceptor;

import com.alibaba.fastjson2.JSONObject;
import com.elrotec.sso.config.OdinPortalClientProperty;
import com.elrotec.sso.holder.OdinTokenHolder;
import com.elrotec.sso.service.PortalSSOService;
import com.elrotec.sso.utils.StringUtils;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class TokenInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TokenInterceptor.class);

    private PortalSSOService portalSSOService;

    private OdinPortalClientProperty clientProperty;

    private final Set<String> excludeUrl = new HashSet<>();

    /**
     * Adds paths, relative to the context path, that bypass the token check; null is ignored and
     * repeated paths collapse in the set.
     */
    public void addExcludeUrl(Set<String> urls) {

        if (Objects.isNull(urls)) {
            return;
        }
        excludeUrl.addAll(urls);
    }

    public TokenInterceptor(PortalSSOService portalSSOService, OdinPortalClientProperty clientProperty) {
        this.portalSSOService = portalSSOService;
        this.clientProperty = clientProperty;
    }


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Only controller methods are checked; other handlers, such as static resources, pass
        // straight through.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        String requestURI = request.getRequestURI();
        // Matching is exact on the path minus the context path: with context /app, the request
        // /app/login is looked up as /login.
        if (excludeUrl.contains(requestURI.substring(request.getContextPath().length()))) {
            return true;
        }

        String token = request.getHeader("Authorization");
        // The odinToken parameter is used only when the header is absent, not when it is present
        // but empty.
        token = token == null ? request.getParameter("odinToken") : token;
        // With checking off, the token is still stored, possibly null, so downstream calls can
        // forward it.
        if (!clientProperty.isOpenTokenCheck()) {
            OdinTokenHolder.setToken(token);
            return true;
        }

        if (StringUtils.isEmpty(token)) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json; charset=utf-8");
            JSONObject failResult = getFailResult("请携带token");
            PrintWriter out = response.getWriter();
            out.append(failResult.toString());
            // The status comes from the same code value written into the body, which is 401.
            response.setStatus(failResult.getIntValue("code"));

            log.debug("{}请求未携带token", requestURI);
            return false;
        }

        if (!portalSSOService.verifyToken(token)) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json; charset=utf-8");
            JSONObject failResult = getFailResult("token校验失败");
            PrintWriter out = response.getWriter();
            out.append(failResult.toString());
            response.setStatus(failResult.getIntValue("code"));
            log.debug("{}请求token校验失败", requestURI);
            return false;
        }

        OdinTokenHolder.setToken(token);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        OdinTokenHolder.clearToken();
    }

    private JSONObject getFailResult(String errorMsg) {
        JSONObject res = new JSONObject();
        res.put("success", false);
        res.put("message", errorMsg);
        res.put("code", HttpStatus.UNAUTHORIZED.value());
        return res;
    }

    public TokenInterceptor() {}
}
