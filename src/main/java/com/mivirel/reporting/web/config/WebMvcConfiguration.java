/*
 * Sets up Spring MVC for the web application. Cross-origin rules come from orbit.cors properties,
 * the locale is kept in a cookie, and view names resolve to JSP files. Static asset folders are
 * served under content-hash versioned URLs with a one-year cache, and a filter rewrites links to
 * those versioned URLs. Every request outside the asset patterns passes the authentication
 * interceptor, and async handlers run on a dedicated thread pool under a six-minute timeout. A
 * logging-context filter is always added, and a router-data check filter is added only when its
 * property is true.
 */
package com.mivirel.reporting.web.config;

import ch.qos.logback.classic.helpers.MDCInsertingServletFilter;

import com.mivirel.reporting.security.AuthenticationCheckIntercepter;
import com.mivirel.reporting.security.config.OrbitHttpSecurity;
import com.mivirel.reporting.web.constants.OrbitWebConstants;
import com.mivirel.reporting.web.controllers.ModelCookieInterceptor;
import com.mivirel.reporting.web.converters.MultiPartFileToByteArrayConverter;
import com.mivirel.reporting.web.filter.ExtDirectRouterDataCheckFilter;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.CacheControl;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.async.CallableProcessingInterceptor;
import org.springframework.web.context.request.async.TimeoutCallableProcessingInterceptor;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.servlet.resource.CssLinkResourceTransformer;
import org.springframework.web.servlet.resource.ResourceUrlEncodingFilter;
import org.springframework.web.servlet.resource.VersionResourceResolver;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Configuration
@EnableWebMvc
@ServletComponentScan("com.mivirel.reporting")
public class WebMvcConfiguration implements WebMvcConfigurer {

	@Autowired
	private AuthenticationCheckIntercepter authenticationCheckIntercepter;
	@Autowired
	private ModelCookieInterceptor modelCookieInterceptor;

	@Value("${orbit.cors.config.enable.site.path:/**}")
	private String mapping;
	@Value("#{'${orbit.cors.allowed.origins}'.split(',')}")
	private String[] allowedOrigins;
	@Value("#{'${orbit.cors.allowed.methods}'.split(',')}")
	private String[] allowedMethods;
	@Value("#{'${orbit.cors.allowed.headers}'.split(',')}")
	private String[] allowedHeaders;
	/**
	 * Value in seconds; the default of 1800 lets browsers cache a preflight answer for 30 minutes.
	 */
	@Value("${orbit.cors.preflight.max.age:1800}")
	private Long preflightMaxAge;

	@Autowired
	private OrbitHttpSecurity orbitHttpSecurity;

	@Override
	public void addCorsMappings(CorsRegistry registry) {
		// With allowCredentials(false), cross-origin responses do not carry
		// Access-Control-Allow-Credentials, so browsers reject cross-origin requests made with
		// credentials.
		registry.addMapping(mapping).allowedOrigins(allowedOrigins).allowedMethods(allowedMethods)
				.allowedHeaders(allowedHeaders).allowCredentials(false).maxAge(preflightMaxAge);

		WebMvcConfigurer.super.addCorsMappings(registry);
	}

	@Override
	public void addFormatters(FormatterRegistry registry) {
		registry.addConverter(new MultiPartFileToByteArrayConverter());

		WebMvcConfigurer.super.addFormatters(registry);
	}

	@Bean
	public CommonsMultipartResolver multipartResolver() {
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();
		// Uploads larger than this constant are rejected by the resolver with a size-exceeded
		// exception before any handler runs.
		multipartResolver.setMaxUploadSize(OrbitWebConstants.WEB_MULTIPART_MAX_UPLOAD_SIZE);
		return multipartResolver;
	}

	@Bean
	public MDCInsertingServletFilter mdcInsertingServletFilter() {
		return new MDCInsertingServletFilter();
	}

	@Bean
	public LocaleResolver localeResolver() {
		// When the request has no OrbitLocaleCookie, the locale falls back to Locale.US; the
		// cookie lifetime comes from a constant given in seconds.
		CookieLocaleResolver localeResolver = new CookieLocaleResolver();
		localeResolver.setDefaultLocale(Locale.US);
		localeResolver.setCookieName("OrbitLocaleCookie");
		localeResolver.setCookieMaxAge(OrbitWebConstants.WEB_COOKIE_MAX_AGE);
		return localeResolver;
	}

	@Bean
	public InternalResourceViewResolver viewResolver() {
		// A view name maps to a file path, so "index" resolves to /WEB-INF/views/index.jsp and
		// "auth/saml/logout" to /WEB-INF/views/auth/saml/logout.jsp.
		InternalResourceViewResolver resolver = new InternalResourceViewResolver();
		resolver.setPrefix("/WEB-INF/views/");
		resolver.setSuffix(".jsp");
		return resolver;
	}

	@Bean
	public ResourceUrlEncodingFilter resourceUrlEncodingFilter() {
		return new ResourceUrlEncodingFilter();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Authentication is checked on every path except the listed script, style, HTML, resource,
		// orbitui and locale patterns; the cookie interceptor applies to just the one
		// login-success view.
		registry.addInterceptor(authenticationCheckIntercepter)
				.excludePathPatterns(new String[]{ "/**/*.js", "/**/*.css", "/**/*.html", "/**/*.htm", "/resources/**", "/**/orbitui/**", "/**/locale/**" });

		registry.addInterceptor(modelCookieInterceptor)
				.addPathPatterns(new String[]{ "/web/secure/finance-excel-login-success-view" });

		WebMvcConfigurer.super.addInterceptors(registry);
	}

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// The content version strategy adds a hash of the file to its URL, so app.js is served as
		// app-<hash>.js. A changed file gets a new URL, so the year-long max-age does not keep old
		// content. CssLinkResourceTransformer rewrites links inside CSS files to their versioned
		// URLs, and resourceChain(true) caches the resolved resources.
		registry.addResourceHandler(OrbitWebConstants.WEB_RESOURCE_PATH_LIST).addResourceLocations("/resources/")
				.setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS)).resourceChain(true)
				.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"))
				.addTransformer(new CssLinkResourceTransformer());

		registry.addResourceHandler(OrbitWebConstants.WEB_ORBITUI_PATH_LIST).addResourceLocations("/orbitui/")
				.setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS)).resourceChain(true)
				.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"))
				.addTransformer(new CssLinkResourceTransformer());

		registry.addResourceHandler(OrbitWebConstants.WEB_LOCALE_PATH_LIST).addResourceLocations("/locale/")
				.setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS)).resourceChain(true)
				.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"))
				.addTransformer(new CssLinkResourceTransformer());

		
		registry.addResourceHandler("/production/**").addResourceLocations("/production/")
		.setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS)).resourceChain(true)
		.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"))
		.addTransformer(new CssLinkResourceTransformer());
		
		// index.html is served from the web root with the same one-year cache and hashing as the
		// asset folders.
		registry.addResourceHandler("/index.html").addResourceLocations("/")
		.setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS)).resourceChain(true)
		.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"))
		.addTransformer(new CssLinkResourceTransformer());
		
		registry.addResourceHandler("/web/runtime/**").addResourceLocations("/web/runtime/")
		.setCacheControl(CacheControl.maxAge(365, TimeUnit.DAYS)).resourceChain(true)
		.addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"))
		.addTransformer(new CssLinkResourceTransformer());

		WebMvcConfigurer.super.addResourceHandlers(registry);
	}

	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		// These URLs render their views directly, with no controller method in between.
		registry.addViewController("/").setViewName("index");
		registry.addViewController("/web/secure/logout-saml").setViewName("auth/saml/logout");
		registry.addViewController("/web/private/report").setViewName("reporting");
		registry.addViewController("/web/public/saml-error").setViewName("error/saml-error");
	}

	@Bean
	public FreeMarkerConfigurer freemarkerConfig() {
		FreeMarkerConfigurer freeMarkerConfigurer = new FreeMarkerConfigurer();
		freeMarkerConfigurer.setTemplateLoaderPath("classpath:/templates/");
		return freeMarkerConfigurer;
	}

	@Override
	public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
		// The timeout is in milliseconds: 360000 ms is six minutes. Callable handlers run on the
		// file-stream executor instead of the default one.
		configurer.setDefaultTimeout(360000).setTaskExecutor(fileStreamResponseTaskExecutor());
		configurer.registerCallableInterceptors(callableProcessingInterceptor());
		WebMvcConfigurer.super.configureAsyncSupport(configurer);
	}

	@Bean
	public CallableProcessingInterceptor callableProcessingInterceptor() {
		// On timeout, this override hands the request straight to the parent class's timeout
		// handling.
		return new TimeoutCallableProcessingInterceptor() {
			@Override
			public <T> Object handleTimeout(NativeWebRequest request, Callable<T> task) throws Exception {
				return super.handleTimeout(request, task);
			}
		};
	}

	@Bean
	public AsyncTaskExecutor fileStreamResponseTaskExecutor() {
		// Threads are named FileStreamTaskExecutor-1, FileStreamTaskExecutor-2 and so on.
		// initialize() builds the pool at once, so the executor can run tasks as soon as it is
		// returned.
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(5);
		executor.setMaxPoolSize(10);
		executor.setThreadNamePrefix("FileStreamTaskExecutor-");
		executor.initialize();
		return executor;
	}

	// Router data filter
	@ConditionalOnProperty(
		        name = "orbit.secure.vulnerability.mitigation.router-data-filter.enable",
		        havingValue = "true",
		        matchIfMissing = false)
	@Bean
	public FilterRegistrationBean<ExtDirectRouterDataCheckFilter> filterRegistrationBean() {
		// The filter's strict flag and white-listed fields come from OrbitHttpSecurity. It is
		// mapped to the "*" pattern, and the Integer.MAX_VALUE order places it after every filter
		// with a lower order.
		FilterRegistrationBean<ExtDirectRouterDataCheckFilter> registrationBean = new FilterRegistrationBean<>();
		registrationBean.setFilter(new ExtDirectRouterDataCheckFilter(orbitHttpSecurity.getRouterDataFilter().isStrict(), orbitHttpSecurity.getRouterDataFilter().getWhiteListFields()));
		registrationBean.addUrlPatterns("*");
		registrationBean.setOrder(Integer.MAX_VALUE);
		return registrationBean;
	}

}
