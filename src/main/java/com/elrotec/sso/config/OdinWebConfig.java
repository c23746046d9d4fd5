/*
 * Sets up the token check for web requests and supplies a fallback RestTemplate. When Spring MVC
 * collects interceptors, a TokenInterceptor built from the portal service and client properties is
 * registered for the configured path patterns. The Swagger paths and the configured excludes are
 * left out of that registration. Once the application has started, run scans every handler method
 * and adds the paths of those marked @Anonymous, on the method or its controller class, to that
 * same interceptor's exclude list. The tokenInterceptor field carries the instance from the first
 * step to the second.
 */
package com.elrotec.sso.config;

import com.elrotec.sso.annotation.Anonymous;
import com.elrotec.sso.interceptor.TokenInterceptor;
import com.elrotec.sso.service.PortalSSOService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * token 拦截器配置
 */
@Configuration
public class OdinWebConfig implements WebMvcConfigurer, ApplicationContextAware, ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(OdinWebConfig.class);

    @Resource
    private OdinPortalClientProperty clientProperty;

    /**
     * Injected as a lazy proxy, so the service bean is looked up on first use rather than while
     * this configuration is being built.
     */
    @Lazy
    @Resource
    private PortalSSOService portalSSOService;

    private ApplicationContext applicationContext;

    /**
     * Stays null until addInterceptors runs; run checks it to know whether there is an interceptor
     * to extend with anonymous paths.
     */
    private TokenInterceptor tokenInterceptor = null;


    /**
     * 添加兜底的 restTemplate
     */
    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate(@Autowired RestTemplateBuilder builder) {
        // Built only when the context holds no other RestTemplate bean.
        return builder.build();
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // Kept for run, which looks up the request mapping bean by name.
        this.applicationContext = context;
    }

    /**
     * 拦截器配置
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 添加自定义 token 拦截器
        addTokenInterceptor(registry);
    }

    private void addTokenInterceptor(InterceptorRegistry registry) {
        log.info("开启odin portal 统一 token拦截");
        tokenInterceptor = new TokenInterceptor(portalSSOService, clientProperty);

        // Order -10 places this interceptor ahead of interceptors left at the default order 0.
        InterceptorRegistration interceptorRegistration = registry.addInterceptor(tokenInterceptor).order(-10);

        // 配置拦截器地址
        String comma = "\\s*,\\s*";
        for (String p : clientProperty.getUrlPattern().trim().split(comma)) {
            interceptorRegistration.addPathPatterns(p);
        }

        // 配置排除的地址
        List<String> defaultExcludePatterns = new ArrayList<>(
            Arrays.asList(
                // swagger
                "/swagger**/**",
                "/v3/api-docs"
            ));

        // 用户配置的排除地址
        Optional
            .ofNullable(clientProperty.getUrlExcludePattern())
            .ifPresent(excludes -> defaultExcludePatterns.addAll(Arrays.asList(excludes.trim().split(comma))));


        // Swagger paths are always excluded; user excludes are appended after them and split on
        // commas the same way, with the spaces around each entry dropped.
        defaultExcludePatterns.forEach(interceptorRegistration::excludePathPatterns);
        defaultExcludePatterns.forEach(e -> log.debug("token 校验排除的url：{}", e));
    }

    /**
     * Runs after the context has started, when every handler method is already registered, so the
     * anonymous paths can be read off the mappings.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // 获取所有 @Anonymous 注解的 url, 添加到 token 拦截器的排除列表中去
        if (Objects.isNull(tokenInterceptor)) {
            // No interceptor was registered, so there is no exclude list to add to.
            return;
        }

        // 获取所有的请求映射
        RequestMappingHandlerMapping mapping = applicationContext.getBean("requestMappingHandlerMapping",
            RequestMappingHandlerMapping.class);
        Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();

        Set<String> anonymousUrl = new HashSet<>();

        map.keySet().forEach(info -> {
            HandlerMethod handlerMethod = map.get(info);
            // 获取方法上的注解
            Anonymous method = AnnotationUtils.findAnnotation(handlerMethod.getMethod(), Anonymous.class);
            // getDirectPaths yields only the mapped paths that hold no patterns or variables, so a
            // mapping such as /user/{id} adds nothing here.
            Optional.ofNullable(method).ifPresent(e -> anonymousUrl.addAll(info.getDirectPaths()));

            // 获取 controller 类上的注解
            Anonymous controller = AnnotationUtils.findAnnotation(handlerMethod.getBeanType(), Anonymous.class);
            // A class-level annotation marks every mapping of that controller; the set drops paths
            // that the method check already added.
            Optional.ofNullable(controller).ifPresent(e -> anonymousUrl.addAll(info.getDirectPaths()));
        });

        // 排除添加 token 校验
        tokenInterceptor.addExcludeUrl(anonymousUrl);

        anonymousUrl.forEach(e -> log.debug("token 校验排除的@Anonymous url：{}", e));
    }
}
