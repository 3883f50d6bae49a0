/*
 * Spring configuration that puts a MybatisInterceptor into the application context.
 */
package com.pelvovex.service.watchDogs.data.config;

import com.pelvovex.service.watchDogs.data.handler.MybatisInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyBatisConfig {
    /**
     * 声明MybatisInterceptor拦截器为Spring Bean
     */
    @Bean
    public MybatisInterceptor mybatisInterceptor(){
        return new MybatisInterceptor();
    }
}
