/*
 * Sets up Spring Security to run without sessions. A custom provider checks credentials, and a
 * custom filter takes the place of the username/password filter. Configured open paths pass
 * freely, the /rabbit, /horse and /hippo prefixes need authentication, and every other path also
 * passes. CORS is opened for every path, CSRF protection and frame options are turned off, and
 * unauthenticated hits on protected paths go to UserNotLoginHandler. Logout at a configurable URL
 * is answered by UserLogoutSuccessHandler.
 */
package com.pelvovex.service.watchDogs.auth;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class MyAuthenticationConfigurer extends WebSecurityConfigurerAdapter {

	/**
	 * The value is a comma-separated list of patterns, split on "," with no trimming, so a space
	 * after a comma stays inside the pattern.
	 */
	@Value("${application.api.open:/ping,/rabbit/user/login}")
	private String openApi;

	@Value("${application.api.logout:/rabbit/user/logout}")
	private String logoutApi;

	/**
	 * 使用自定义身份验证组件。
	 */
	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// The provider returned by the @Bean method below is the one the authentication manager
		// uses to check credentials.
		auth.authenticationProvider(userAuthenticationProvider());
	}

	/**
	 * 安全配置，禁止session、匹配路径进行放行或拦截
	 */
	@Override
	protected void configure(HttpSecurity httpSecurity) throws Exception {
		// 1.禁用session
		httpSecurity.sessionManagement()
				.sessionCreationPolicy(SessionCreationPolicy.STATELESS)
				.and();
		httpSecurity.authorizeRequests()
				// 开放接口放行
				.antMatchers(openApi.split(",")).permitAll()
				// 以下路径需要认证
				.antMatchers("/rabbit/**","/horse/**","/hippo/**").authenticated()
				// 除上面外的所有请求放行
				.anyRequest().permitAll()
				.and()
				// 解决跨域
				.cors().configurationSource(configurationSource())
				.and()
				// 禁止CSRF
				.csrf().disable()
				// 未登录时的处理
				.exceptionHandling().authenticationEntryPoint(new UserNotLoginHandler())
				.and()
				// 配置是否可使用iframe
				.headers().frameOptions().disable()
				.and()
				// 重写身份验证
				.addFilterAt(userAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class);
		// 重写logout
		httpSecurity.logout()
				.logoutUrl(logoutApi)
				.logoutSuccessHandler(new UserLogoutSuccessHandler());
	}

	/**
	 * * 自定义身份验证
	 */
	@Bean
	public UserAuthenticationFilter userAuthenticationFilter() {
		// Spring proxies @Bean methods in a @Configuration class, so the call made in
		// configure(HttpSecurity) gets the same singleton instance as this bean.
		return new UserAuthenticationFilter();
	}

	/**
	 * * 自定义身份验证组件
	 */
	@Bean
	public UserAuthenticationProvider userAuthenticationProvider() {
		return new UserAuthenticationProvider();
	}

	/**
	 * * 解决跨域问题
	 */
	public CorsConfigurationSource configurationSource() {
		CorsConfiguration corsConfiguration = new CorsConfiguration();
		// Credentials are not allowed, and any method, header and origin pattern is accepted.
		corsConfiguration.setAllowCredentials(false);
		corsConfiguration.setAllowedMethods(Arrays.asList("*"));
		corsConfiguration.setAllowedHeaders(Arrays.asList("*"));
		corsConfiguration.setAllowedOriginPatterns(Arrays.asList("*"));
		// Browsers may cache the preflight answer for 3600 seconds, which is one hour.
		corsConfiguration.setMaxAge(3600L);
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration("/**", corsConfiguration);
		return source;
	}
}
