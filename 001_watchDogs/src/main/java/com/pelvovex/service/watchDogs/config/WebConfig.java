package com.pelvovex.service.watchDogs.config;

import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 *@Description: Web配置类
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     *@Description: 将file目录划为静态资源目录，用于外部url访问
     */
    @Value("${version.localPath}")
    private String basePath;
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Example: with basePath "/data/files/", a request for /file/a.txt is resolved to
        // /data/files/a.txt on local disk.
        String filePath = "file:" + basePath;
        registry.addResourceHandler("/file/**")
                .addResourceLocations(filePath); // 指定文件目录
        WebMvcConfigurer.super.addResourceHandlers(registry);
    }

    /**
     *@Description: 将视图控制器的顺序设为最高
     */
    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // In Spring ordering a lower value means higher precedence, so Integer.MIN_VALUE puts
        // view-controller mappings ahead of every other handler mapping.
        registry.setOrder(Integer.MIN_VALUE);
    }

    /**
     * CORS用于在浏览器中跨域访问
     */
    // @formatter:off
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Credentials are disallowed, so the "*" origin pattern is answered without cookies or
        // auth headers being allowed cross-origin.
        registry
                .addMapping("/**")
                .allowCredentials(false)
                // 放行全部来源
                .allowedOriginPatterns("*")
                .allowedMethods(
                        "GET",
                        "POST",
                        "PUT",
                        "DELETE"
                )
                // 放行全部请求头
                .allowedHeaders("*")
                // 放行全部响应头
                .exposedHeaders("*");
    }
    // @formatter:on

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // With this off, a suffix such as ".json" on the URL no longer chooses the response media
        // type.
        configurer.favorPathExtension(false);
    }

    /**
     * 修改Tomcat的cookie处理器为Legacy处理器
     */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> cookieProcessorCustomizer() {
        // Every Tomcat context created by the factory gets a LegacyCookieProcessor instead of
        // Tomcat's default processor.
        return (tomcatServletWebServerFactory) -> tomcatServletWebServerFactory
                .addContextCustomizers((TomcatContextCustomizer) context -> context.setCookieProcessor(new LegacyCookieProcessor()));
    }

    /**
     * 注册 @ServerEndpoint 注解的 WebSocket 端点（/ws/{userId}）
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        // The exporter scans for beans annotated with @ServerEndpoint and registers them with the
        // container's WebSocket server. This is needed when running on embedded Tomcat.
        return new ServerEndpointExporter();
    }
}
