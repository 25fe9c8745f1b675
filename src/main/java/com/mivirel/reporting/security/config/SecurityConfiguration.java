/*
 * Builds the application's web security as two ordered filter chains and registers them with the
 * servlet container. The order-1 chain handles SAML single sign-on. A metadata generator filter
 * runs before channel processing, and a nested FilterChainProxy after basic authentication sends
 * each /saml/ sub-path to its own filter. Those filters share the key manager, context provider,
 * bindings and success, failure and logout handlers built here. Requests that chain does not claim
 * reach the order-2 chain, which authenticates through a token filter and a custom provider, keeps
 * no session, applies CORS and writes response headers chosen by OrbitHttpSecurity flags.
 */
package com.mivirel.reporting.security.config;

import com.mivirel.reporting.security.CustomSecurityProvider;
import com.mivirel.reporting.security.saml.OrbitSAMLAuthenticationFailureHandler;
import com.mivirel.reporting.security.saml.OrbitSAMLEntryPoint;
import com.mivirel.reporting.security.saml.OrbitSavedRequestAwareAuthenticationSuccessHandler;
import com.mivirel.reporting.security.saml.service.impl.SAMLUserDetailsServiceImpl;
import com.mivirel.reporting.security.token.auth.TokenAuthEntryPoint;
import com.mivirel.reporting.security.token.auth.TokenAuthRequestFilter;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.filter.RedirectContextRootFilter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.apache.commons.httpclient.HttpClient;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml.SAMLAuthenticationProvider;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.SAMLLogoutFilter;
import org.springframework.security.saml.SAMLLogoutProcessingFilter;
import org.springframework.security.saml.SAMLProcessingFilter;
import org.springframework.security.saml.SAMLWebSSOHoKProcessingFilter;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.context.SAMLContextProviderLB;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPArtifactBinding;
import org.springframework.security.saml.processor.HTTPPAOS11Binding;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.HTTPSOAP11Binding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.storage.EmptyStorageFactory;
import org.springframework.security.saml.websso.ArtifactResolutionProfileImpl;
import org.springframework.security.saml.websso.SingleLogoutProfile;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileECPImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.security.web.header.writers.frameoptions.StaticAllowFromStrategy;
import org.springframework.security.web.header.writers.frameoptions.XFrameOptionsHeaderWriter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
public class SecurityConfiguration {

    /**
     * BCrypt salts each hash on its own, so encoding one password twice gives two different
     * strings; checks must go through matches() rather than comparing encoded values.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Order 1 makes Spring try this chain's request matcher before the token chain's, and a
     * request goes to the first chain that matches it.
     */
    @Configuration
    @Order(1)
    public static class SAMLSecurityConfigurationAdapter extends WebSecurityConfigurerAdapter {

        /**
         * The file name is joined to the certificates location in keyManager, and the one password
         * below opens both the store and the key under the alias.
         */
        @Value("${orbit.site.certficate.keystore.filename}")
        private String keystoreFileName;

        @Value("${orbit.site.certficate.keystore.password}")
        private String keystorePassword;

        @Value("${orbit.site.certficate.keystore.alias}")
        private String keystoreAlias;

        /**
         * When true, metadataGenerator publishes FQDN as entity base URL and contextProvider
         * builds URLs from scheme, serverName, port and contextPath. FQDN and serverName have no
         * defaults, so they must be set even when this is false, or placeholder resolution fails
         * at startup.
         */
        @Value("${orbit.site.saml.sso.load-balancer.enable:false}")
        private boolean enable;

        @Value("${orbit.site.saml.sso.load-balancer-scheme:https}")
        private String scheme;

        @Value("${orbit.site.saml.sso.load-balancer-node-FQDN}")
        private String FQDN;

        @Value("${orbit.site.saml.sso.load-balancer-node-server-name}")
        private String serverName;

        @Value("${orbit.site.saml.sso.load-balancer-port:443}")
        private int port;

        @Value("${orbit.site.saml.sso.load-balancer-include-server-port-in-url:false}")
        private boolean includeServerPortInURL;

        @Value("${orbit.site.saml.sso.load-balancer.context-path:/reporting}")
        private String contextPath;

        @Value("${logging.velocity.log}")
        private String velocityLogLocation;

        /**
         * Prefix for every redirect target built below; for example a base of /reporting makes the
         * login target /reporting/web/secure/home.
         */
        @Value("${orbit.reporting.base.url}")
        private String baseURL;

        @Value("${orbit.site.saml.sso.force-auth:false}")
        private boolean samlForceAuth;

        /**
         * Seconds; the default 86400 is one day, passed to webSSOprofileConsumer as the oldest IdP
         * authentication it accepts.
         */
        @Value("${orbit.site.saml.sso.max-authentication-time:86400}")
        private long maxAuthenticationTime;

        @Autowired
        private SAMLUserDetailsServiceImpl customSAMLUserDetailService;

        @Bean
        public static PropertySourcesPlaceholderConfigurer propertyConfigInDev() {
            return new PropertySourcesPlaceholderConfigurer();
        }

        // Key manager backed by the site keystore in the certificates location
        @Bean
        public KeyManager keyManager(ReportingProperties reportingProperties) {
            DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
            // Plain concatenation with no separator added, so the certificates location must end
            // with one: /opt/certs/ plus site.jks gives file:/opt/certs/site.jks, while /opt/certs
            // gives /opt/certssite.jks.
            Resource storeFile = resourceLoader.getResource("file:" + reportingProperties.getCertificatesLocation() + keystoreFileName);
            Map<String, String> passwords = new HashMap<>();
            // A single entry, so only the key under keystoreAlias can be used, its key password
            // equals the store password, and the same alias is the default key.
            passwords.put(keystoreAlias, keystorePassword);
            return new JKSKeyManager(storeFile, keystorePassword, passwords, keystoreAlias);
        }

        // SAML Authentication Provider responsible for validating of received SAML messages
        @Bean
        public SAMLAuthenticationProvider samlAuthenticationProvider() {
            SAMLAuthenticationProvider samlAuthenticationProvider = new SAMLAuthenticationProvider();
            // The service turns the validated SAML credential into the application's user details.
            samlAuthenticationProvider.setUserDetails(customSAMLUserDetailService);
            // False lets the principal be the object the user details service returns rather than
            // the NameID string.
            samlAuthenticationProvider.setForcePrincipalAsString(false);
            return samlAuthenticationProvider;
        }

        @Bean
        public SAMLProcessingFilter samlProcessingFilter() throws Exception {
            SAMLProcessingFilter samlProcessingFilter = new SAMLProcessingFilter();
            samlProcessingFilter.setAuthenticationSuccessHandler(successRedirectHandler());
            samlProcessingFilter.setAuthenticationManager(authenticationManagerBean());
            samlProcessingFilter.setAuthenticationFailureHandler(authenticationFailureHandler());
            return samlProcessingFilter;
        }

        @Bean
        public SAMLWebSSOHoKProcessingFilter samlWebSSOHoKProcessingFilter() throws Exception {
            SAMLWebSSOHoKProcessingFilter samlWebSSOHoKProcessingFilter = new SAMLWebSSOHoKProcessingFilter();
            // Inside a @Configuration class these calls return the same singleton beans, so this
            // holder-of-key filter shares its success and failure handlers with
            // samlProcessingFilter.
            samlWebSSOHoKProcessingFilter.setAuthenticationSuccessHandler(successRedirectHandler());
            samlWebSSOHoKProcessingFilter.setAuthenticationManager(authenticationManagerBean());
            samlWebSSOHoKProcessingFilter.setAuthenticationFailureHandler(authenticationFailureHandler());
            return samlWebSSOHoKProcessingFilter;
        }

        @Bean
        public SavedRequestAwareAuthenticationSuccessHandler successRedirectHandler() {
            SavedRequestAwareAuthenticationSuccessHandler successRedirectHandler = new OrbitSavedRequestAwareAuthenticationSuccessHandler();
            // Used when no saved request exists to return to after a successful SAML login.
            successRedirectHandler.setDefaultTargetUrl(baseURL + "/web/secure/home");
            return successRedirectHandler;
        }

        @Bean
        public SimpleUrlAuthenticationFailureHandler authenticationFailureHandler() {
            final SimpleUrlAuthenticationFailureHandler failureHandler = new OrbitSAMLAuthenticationFailureHandler();
            // Lets the handler create a session to store the authentication exception before
            // redirecting, so the saml-error page can read it.
            failureHandler.setAllowSessionCreation(true);
            failureHandler.setDefaultFailureUrl(baseURL + "/web/public/saml-error");
            return failureHandler;
        }

        @Bean
        @Qualifier("metadata")
        public CachingMetadataManager metadata() throws MetadataProviderException {
            // The manager starts with no identity provider metadata entries.
            List<MetadataProvider> metadataProviders = new ArrayList<>();
            return new CachingMetadataManager(metadataProviders);
        }

        @Bean
        public SingleLogoutProfile logoutprofile() {
            return new SingleLogoutProfileImpl();
        }

        @Bean
        public MetadataDisplayFilter metadataDisplayFilter() {
            return new MetadataDisplayFilter();
        }

        @Bean
        public SAMLLogoutFilter samlLogoutFilter() {
            // The same handler is passed for local and for global logout, so either path
            // invalidates the session and clears authentication before redirecting to logout-saml.
            return new SAMLLogoutFilter(successLogoutHandler(),
                    new LogoutHandler[]{logoutHandler()},
                    new LogoutHandler[]{logoutHandler()});
        }

        @Bean
        public SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
            return new SAMLLogoutProcessingFilter(successLogoutHandler(),
                    new LogoutHandler[]{logoutHandler()});
        }

        @Bean
        public SimpleUrlLogoutSuccessHandler successLogoutHandler() {
            SimpleUrlLogoutSuccessHandler simpleUrlLogoutSuccessHandler = new SimpleUrlLogoutSuccessHandler();
            simpleUrlLogoutSuccessHandler.setDefaultTargetUrl(baseURL + "/web/secure/logout-saml");
            return simpleUrlLogoutSuccessHandler;
        }

        @Bean
        public SecurityContextLogoutHandler logoutHandler() {
            SecurityContextLogoutHandler logoutHandler =
                    new SecurityContextLogoutHandler();
            // Both flags on: logging out drops the HttpSession and empties the security context,
            // so no earlier authentication survives.
            logoutHandler.setInvalidateHttpSession(true);
            logoutHandler.setClearAuthentication(true);
            return logoutHandler;
        }

        @Bean
        public SAMLEntryPoint samlEntryPoint() {
            SAMLEntryPoint samlEntryPoint = new OrbitSAMLEntryPoint();
            samlEntryPoint.setDefaultProfileOptions(defaultWebSSOProfileOptions());
            return samlEntryPoint;
        }

        @Bean
        public WebSSOProfileOptions defaultWebSSOProfileOptions() {
            WebSSOProfileOptions webSSOProfileOptions = new WebSSOProfileOptions();
            // No Scoping element is sent. ForceAuthn follows samlForceAuth, so true asks the IdP
            // to log the user in again even if an IdP session exists. The response is requested
            // over HTTP-POST, which postBinding handles.
            webSSOProfileOptions.setIncludeScoping(false);
            webSSOProfileOptions.setForceAuthN(samlForceAuth);
            webSSOProfileOptions.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            return webSSOProfileOptions;
        }

        @Bean
        @Qualifier("samlFilter")
        public FilterChainProxy samlFilter() throws Exception {
            // Each sub-chain matches one path pattern and holds one filter. A request matching
            // none of them passes through this proxy unchanged to the rest of the outer chain.
            List<SecurityFilterChain> chains = new ArrayList<>();

            chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/login/**"), samlEntryPoint()));
            chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/logout/**"), samlLogoutFilter()));
            chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/metadata/**"), metadataDisplayFilter()));
            chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/SSO/**"), samlProcessingFilter()));
            chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/SSOHoK/**"), samlWebSSOHoKProcessingFilter()));
            chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/saml/SingleLogout/**"), samlLogoutProcessingFilter()));

            return new FilterChainProxy(chains);
        }

        @Bean
        public MetadataGeneratorFilter metadataGeneratorFilter() {
            return new MetadataGeneratorFilter(metadataGenerator());
        }

        @Bean
        public MetadataGenerator metadataGenerator() {
            MetadataGenerator metadataGenerator = new MetadataGenerator();
            // The generated metadata declares that this service provider does not sign its
            // authentication requests.
            metadataGenerator.setRequestSigned(false);
            // Without load balancing no base URL is set, so the generator derives it from the
            // incoming request.
            if(enable) {
                metadataGenerator.setEntityBaseURL(FQDN);
            }
            return metadataGenerator;
        }

        @Bean
        public static SAMLBootstrap samlBootstrap() {
            return new SAMLBootstrap();
        }

        //SAML CONTEXT PROVIDER
        @Bean
        public SAMLContextProviderImpl contextProvider() {
            if(enable) {
                SAMLContextProviderLB contextProvider = new SAMLContextProviderLB();
                // EmptyStorageFactory keeps no record of sent messages between requests, so
                // incoming responses are not matched to a stored request.
                contextProvider.setStorageFactory(new EmptyStorageFactory());
                contextProvider.setScheme(scheme);
                contextProvider.setServerName(serverName);
                contextProvider.setServerPort(port);
                contextProvider.setIncludeServerPortInRequestURL(includeServerPortInURL);
                contextProvider.setContextPath(contextPath);
                return contextProvider;
            } else {
                SAMLContextProviderImpl contextProvider = new SAMLContextProviderImpl();
                contextProvider.setStorageFactory(new EmptyStorageFactory());
                return contextProvider;
            }
        }

        @Bean
        public HTTPPAOS11Binding paosBinding() {
            return new HTTPPAOS11Binding(parserPool());
        }

        @Bean
        public SAMLProcessorImpl processor() {
            // Five bindings the processor can use to send and receive messages; the HTTP-POST
            // binding chosen in defaultWebSSOProfileOptions is among them.
            Collection<SAMLBinding> bindings = new ArrayList<>();
            bindings.add(redirectBinding());
            bindings.add(postBinding());
            bindings.add(artifactBinding());
            bindings.add(soapBinding());
            bindings.add(paosBinding());
            return new SAMLProcessorImpl(bindings);
        }

        // Artifact binding resolving artifacts over SOAP
        @Bean
        public HTTPArtifactBinding artifactBinding() {
            // A separate processor with only the SOAP binding, used by artifact resolution to send
            // ArtifactResolve requests to the IdP over the shared httpClient.
            final SAMLProcessorImpl tokenRequestProcessor = new SAMLProcessorImpl(soapBinding());
            final ArtifactResolutionProfileImpl artifactResolutionProfile = new ArtifactResolutionProfileImpl(httpClient());
            artifactResolutionProfile.setProcessor(tokenRequestProcessor);
            return new HTTPArtifactBinding(parserPool(),
                    velocityEngine(),
                    artifactResolutionProfile);
        }

        @Bean
        public HTTPRedirectDeflateBinding redirectBinding() {
            return new HTTPRedirectDeflateBinding(parserPool());
        }

        @Bean
        public HTTPPostBinding postBinding() {
            return new HTTPPostBinding(parserPool(),
                    velocityEngine());
        }

        @Bean
        public HTTPSOAP11Binding soapBinding() {
            return new HTTPSOAP11Binding(parserPool());
        }

        @Bean
        public VelocityEngine velocityEngine() {
            VelocityEngine velocityEngine = null;
            try {
                velocityEngine = new VelocityEngine();
                velocityEngine.setProperty("input.encoding", "UTF-8");
                velocityEngine.setProperty("output.encoding", "UTF-8");
                // Classpath loading lets the POST and artifact bindings read their Velocity
                // templates from the libraries on the classpath.
                velocityEngine.setProperty("resource.loader", "classpath");
                velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
                velocityEngine.setProperty("runtime.log", velocityLogLocation);
                // Any failure here becomes an IllegalStateException, so the context stops at
                // startup instead of giving the bindings an unusable engine.
                velocityEngine.init();
            } catch (Exception e) {
                throw new IllegalStateException("Error configuring velocity", e);
            }
            return velocityEngine;
        }
        @Bean
        public HttpClient httpClient() {
            return new HttpClient();
        }

        @Bean
        public WebSSOProfileConsumerHoKImpl hokWebSSOProfile() {
            return new WebSSOProfileConsumerHoKImpl();
        }

        @Bean
        public WebSSOProfileECPImpl ecpprofile() {
            return new WebSSOProfileECPImpl();
        }

        // Initialization of OpenSAML library - set a  static parserPool & parserPoolHolder
        @Bean(initMethod = "initialize")
        public StaticBasicParserPool parserPool() {
            return new StaticBasicParserPool();
        }

        @Bean
        public ParserPoolHolder parserPoolHolder() {
            return new ParserPoolHolder();
        }

        //SAML logging implementation
        @Bean
        public SAMLDefaultLogger samlLogger() {
            SAMLDefaultLogger samlDefaultLogger = new SAMLDefaultLogger();
            // Logging of the exchanged SAML messages is on, so log files may contain assertion
            // content.
            samlDefaultLogger.setLogAllMessages(true);
            return samlDefaultLogger;
        }

        //Profile for retrieving and processing assertions
        @Bean
        public WebSSOProfileConsumerImpl webSSOprofileConsumer() {
            WebSSOProfileConsumerImpl webSSOProfileConsumer = new WebSSOProfileConsumerImpl();
            webSSOProfileConsumer.setMaxAuthenticationAge(maxAuthenticationTime);
            return webSSOProfileConsumer;
        }

        @Bean
        public WebSSOProfileConsumerHoKImpl hokWebSSOprofileConsumer() {
            return new WebSSOProfileConsumerHoKImpl();
        }

        @Bean
        public WebSSOProfileImpl webSSOprofile() {
            return new WebSSOProfileImpl();
        }

        @Override
        protected void configure(AuthenticationManagerBuilder auth) throws Exception {
            // This chain's manager holds only the SAML provider, so the filters using it accept
            // SAML credentials and nothing else.
            auth.authenticationProvider(samlAuthenticationProvider());
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.requestMatcher(new NegatedRequestMatcher(new AntPathRequestMatcher("/rest/secure/**")));
            http.requestMatchers().antMatchers("/saml/**").and().authorizeRequests()
                    .antMatchers("/saml/**").authenticated();
            http.csrf().disable();
            // Metadata is generated before channel processing, so it exists before any SAML filter
            // runs; the SAML proxy runs after basic authentication.
            http.addFilterBefore(metadataGeneratorFilter(), ChannelProcessingFilter.class)
                    .addFilterAfter(samlFilter(), BasicAuthenticationFilter.class);
        }

        @Override
        public void configure(WebSecurity web) throws Exception {
            // Both adapters configure one shared WebSecurity, so these patterns add to the token
            // adapter's list, and matching requests skip every security filter.
            web.ignoring().antMatchers("/resources/**", "/**/orbitui/**", "/**/*.js", "/**/*.css", "/**/*.html", "/**/*.htm", "/**/locale/**", "/rest/secure/locale/**");
        }
    }

    /**
     * Order 2: it gets only requests the SAML chain did not match.
     */
    @Configuration
    @Order(2)
    public static class TokenAuthConfigurationAdapter extends WebSecurityConfigurerAdapter {

        @Value("${orbit.cors.config.enable.site.path:/**}")
        private String mapping;

        /**
         * The SpEL split trims nothing, so the value "a, b" yields "a" and " b"; write the list
         * without spaces. The same holds for methods and headers.
         */
        @Value("#{'${orbit.cors.allowed.origins}'.split(',')}")
        private String[] allowedOrigins;

        @Value("#{'${orbit.cors.allowed.methods}'.split(',')}")
        private String[] allowedMethods;

        @Value("#{'${orbit.cors.allowed.headers}'.split(',')}")
        private String[] allowedHeaders;

        /**
         * Seconds a browser may cache a preflight result; the default 1800 is 30 minutes.
         */
        @Value("${orbit.cors.preflight.max.age:1800}")
        private Long preflightMaxAge;

        @Autowired
        private TokenAuthEntryPoint tokenAuthEntryPoint;

        @Autowired
        private CustomSecurityProvider customSecurityProvider;

        @Autowired
        private TokenAuthRequestFilter tokenAuthRequestFilter;

        @Autowired
        private RedirectContextRootFilter redirectContextRootFilter;

        /**
         * Holds the switches that configureSecurityHeaders reads to decide which response headers
         * to write.
         */
        @Autowired
        private OrbitHttpSecurity orbitHttpSecurity;

        @Override
        protected void configure(AuthenticationManagerBuilder auth) throws Exception {
            // Unlike the SAML chain, this chain's manager checks credentials only with
            // customSecurityProvider.
            auth.authenticationProvider(customSecurityProvider);
        }

        public void configure(HttpSecurity http) throws Exception {
            // Picks up the corsConfigurationSource bean below.
            http.cors();
            http.csrf().disable();
            configureSecurityHeaders(http);
            // Patterns are checked in order and the first match wins, so
            // anyRequest().authenticated() must stay last; every path not listed needs an
            // authenticated request.
            http.authorizeRequests().antMatchers("/web/secure/logout-saml", "/error",
                    "/rest/secure/api/authenticate", "/web/public/**", "/rest/public/**",
                    "/web/private/**", "/web/secure/download", "/web/secure/report/file", "/web/secure/report/download", "/web/secure/applogout",
                    "/web/secure/home", "/web/secure/getprofilepic/**", "/web/secure/getImageWidgetpic", "/bypass-saml-login-flow", "/web/runtime/**", "/").permitAll().anyRequest().authenticated();
            // Unauthenticated requests go to tokenAuthEntryPoint; authenticated but forbidden ones
            // are sent to /error with access-denied=true.
            http.exceptionHandling().authenticationEntryPoint(tokenAuthEntryPoint)
                    .accessDeniedPage("/error?access-denied=true");

            // No session holds the security context, so every request must carry the token that
            // tokenAuthRequestFilter reads.
            http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
            // Takes the place of RequestHeaderAuthenticationFilter in the chain; the token filter
            // below runs before the username and password filter.
            http.addFilterAt(redirectContextRootFilter, RequestHeaderAuthenticationFilter.class);
            http.addFilterBefore(tokenAuthRequestFilter, UsernamePasswordAuthenticationFilter.class);
        }

        @Bean
        public CorsConfigurationSource corsConfigurationSource() {
            CorsConfiguration configuration = new CorsConfiguration();
            // Origins are compared exactly, so each entry must match the browser's Origin header
            // in scheme, host and port.
            configuration.setAllowedOrigins(Arrays.asList(allowedOrigins));
            configuration.setAllowedMethods(Arrays.asList(allowedMethods));
            configuration.setAllowedHeaders(Arrays.asList(allowedHeaders));
            configuration.setMaxAge(preflightMaxAge);
            UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
            source.registerCorsConfiguration(mapping, configuration);
            return source;
        }

        @Bean
        @Override
        public AuthenticationManager authenticationManagerBean() throws Exception {
            return super.authenticationManagerBean();
        }

        @Override
        public void configure(WebSecurity web) throws Exception {
            web.ignoring().antMatchers("/resources/**", "/**/orbitui/**", "/**/*.js", "/**/*.css", "/**/*.html", "/**/*.htm", "/**/locale/**/*", "/web/secure/locale/**");
        }

        public void configureSecurityHeaders(HttpSecurity http) throws Exception {
            // When the master switch is off, headers().disable() stops Spring Security from
            // writing any security response header.
            if(orbitHttpSecurity.isEnable()) {

                // Turns off the default header set, so only the headers the branches below add are
                // written.
                http.headers().defaultsDisabled();

                if(orbitHttpSecurity.getFrameOptions().isEnable()) {
                    // Same-origin wins over allow-from; if neither is on, frame options are turned
                    // off even though the frame-options flag is on.
                    if (orbitHttpSecurity.getFrameOptions().getSameOrigin().isEnable()){
                        http.headers().frameOptions().sameOrigin();
                    } else if (orbitHttpSecurity.getFrameOptions().getAllowFrom().isEnable()) {
                        // URI.create throws on a malformed origin, which fails configuration at
                        // startup.
                        http.headers().addHeaderWriter(new XFrameOptionsHeaderWriter(
                            new StaticAllowFromStrategy(URI.create(orbitHttpSecurity.getFrameOptions().getAllowFrom().getOrigin()))));
                    } else {
                        http.headers().frameOptions().sameOrigin().disable();
                    }
                } else {
                    http.headers().frameOptions().disable();
                }

                // Every path writes a Referrer-Policy: same-origin only when both flags are on,
                // and no-referrer in both other cases.
                if (orbitHttpSecurity.getReferrerPolicy().isEnable()){
                    if (orbitHttpSecurity.getReferrerPolicy().getSameOrigin().isEnable()) {
                        http.headers().referrerPolicy(ReferrerPolicyHeaderWriter.ReferrerPolicy.SAME_ORIGIN);
                    } else {
                        http.headers().referrerPolicy().policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.NO_REFERRER);
                    }
                } else {
                    http.headers().referrerPolicy().policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.NO_REFERRER);
                }

                if (orbitHttpSecurity.getCacheControl().isEnable()){
                    http.headers().cacheControl();
                } else {
                    http.headers().cacheControl().disable();
                }

                if (orbitHttpSecurity.getXssProtection().isEnable()) {
                    http.headers().xssProtection();
                } else {
                    http.headers().xssProtection().disable();
                }

                if (orbitHttpSecurity.getContentTypeOptions().isEnable()) {
                    http.headers().contentTypeOptions();
                } else {
                    http.headers().contentTypeOptions().disable();
                }

                if (orbitHttpSecurity.getContentSecurityPolicy().isEnable()) {
                    // The same policy text goes out in the standard header and again in
                    // X-Content-Security-Policy.
                    http.headers().contentSecurityPolicy(orbitHttpSecurity.getContentSecurityPolicy().getPolicy());
                    http.headers().addHeaderWriter(new StaticHeadersWriter("X-Content-Security-Policy", orbitHttpSecurity.getContentSecurityPolicy().getPolicy()));
                }

                if (orbitHttpSecurity.getStrictTransportSecurity().isEnable()){
                    // Covers subdomains too, with the configured max age in seconds.
                    http.headers()
                            .httpStrictTransportSecurity()
                            .includeSubDomains(true)
                            .maxAgeInSeconds(orbitHttpSecurity.getStrictTransportSecurity().getMaxAgeInSeconds());
                } else {
                    http.headers().httpStrictTransportSecurity().disable();
                }
            } else {
                http.headers().disable();
            }
        }
    }

    @Configuration
    @Order(3)
    public static class SecurityWebApplicationInitializer extends AbstractSecurityWebApplicationInitializer{

        /**
         * Security filters also run on error, async and forward dispatches, such as the forward to
         * /error for access denied; INCLUDE dispatches are not filtered.
         */
        protected EnumSet<DispatcherType> getSecurityDispatcherTypes() {
            return EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR, DispatcherType.ASYNC, DispatcherType.FORWARD);
        }
    }
}
