/*
 * Two transactions run in order against one in-memory database. The first stores a tenant, two
 * roles, a group and a user through the Spring Data repositories. The second commits nothing new;
 * it reloads the user and checks its fields, its associations, the audit columns and the inverse
 * collections. The nested configuration wires the H2 data source, the EclipseLink entity manager
 * factory, the transaction manager and a fixed auditor. AUDITOR_ID is shared by the auditor bean
 * and the audit assertions.
 */
package com.mivirel.reporting.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.GroupRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A user of tenant 1 with a role of its own and a group that brings another role is stored through
 * the repositories and read back from the database (EclipseLink on H2, shared cache off) in a new
 * transaction: associations, tenant column, serialized settings and the audit columns.
 */
@SpringJUnitConfig(UserPersistenceTest.JpaConfig.class)
class UserPersistenceTest {

    /**
     * Every save asks the auditor bean for the current auditor, and that bean always returns this
     * value, so both createdBy and lastModifiedBy are expected to equal 42.
     */
    private static final long AUDITOR_ID = 42L;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void userWithRolesAndGroupsIsStoredAndReadBack() {
        // There is no surrounding transaction, so each executeWithoutResult call opens its own
        // transaction and commits it when the callback returns. The reads in the second callback
        // therefore see only committed rows.
        TransactionTemplate tx = new TransactionTemplate(transactionManager);

        tx.executeWithoutResult(status -> {
            Tenant tenant = new Tenant();
            // The id is set by hand to 1 so that it matches the "eclipselink.tenant-id" value of
            // the factory and the getOne(1L) lookup in the second transaction.
            tenant.setId(1L);
            tenant.setName("Acme");
            tenant.setShortName("acme");
            tenant.setAdminEmail("admin@acme.example");
            // Spring Data's save may merge the entity and return a different instance from the one
            // passed in, so the returned instance is kept and linked to the user.
            tenant = tenantRepository.save(tenant);

            // Each role is saved by the helper before anything points at it, so the group and the
            // user refer to stored roles.
            Role userRole = role("ORBIT USER ROLE");
            Group analysts = new Group();
            analysts.setName("Analysts");
            // This role reaches the user only through the group. The user's own roles must not
            // contain it, as the assertion on getRoles expects exactly one name.
            analysts.getRoles().add(role("ANALYST ROLE"));
            analysts = groupRepository.save(analysts);

            User user = new User();
            user.setLogin("jdoe");
            user.setEmail("jdoe@acme.example");
            user.setActivated(true);
            user.setTenant(tenant);
            user.addRole(userRole);
            user.getGroups().add(analysts);
            Map<String, Object> settings = new HashMap<>();
            settings.put("LOCALE", "en");
            user.setSettings(settings);
            userRepository.save(user);
        });

        tx.executeWithoutResult(status -> {
            // The login is looked up in upper case while it was stored in lower case, so this
            // checks that the match ignores case. getOne supplies a reference to tenant 1 for the
            // query.
            User user = userRepository.findOneByLoginIgnoreCaseAndTenant("JDOE", tenantRepository.getOne(1L));
            assertThat(user).isNotNull();
            assertThat(user.getTenant().getShortName()).isEqualTo("acme");
            assertThat(user.getActivated()).isTrue();
            assertThat(user.getSettings()).containsEntry("LOCALE", "en");
            assertThat(user.getRoles()).extracting(Role::getName).containsExactly("ORBIT USER ROLE");
            assertThat(user.getGroups()).extracting(Group::getName).containsExactly("Analysts");
            assertThat(user.getGroups().iterator().next().getRoles()).extracting(Role::getName)
                    .containsExactly("ANALYST ROLE");
            // createdDate is only checked for presence, because its value depends on when the test
            // runs.
            assertThat(user.getCreatedBy()).isEqualTo(AUDITOR_ID);
            assertThat(user.getCreatedDate()).isNotNull();
            assertThat(user.getLastModifiedBy()).isEqualTo(AUDITOR_ID);

            // The inverse sides read the join tables the users and groups own.
            assertThat(roleRepository.findByName("ORBIT USER ROLE").getUsers()).containsExactly(user);
            assertThat(roleRepository.findByName("ANALYST ROLE").getGroups()).extracting(Group::getName)
                    .containsExactly("Analysts");
            assertThat(groupRepository.findByName("Analysts").getUsers()).containsExactly(user);
            // The tables are dropped and created when the factory starts, so the one activated
            // user saved above is the whole count.
            assertThat(userRepository.getActiveUserCount()).isEqualTo(1);
        });
    }

    private Role role(String name) {
        Role role = new Role();
        role.setName(name);
        return roleRepository.save(role);
    }

    /**
     * The metadata store as the application sets it up (EclipseLink, entities of the domain
     * packages, tenant 1, JPA auditing), on an in-memory H2 database created from the entities.
     */
    @Configuration
    @EnableJpaAuditing
    @EnableJpaRepositories(basePackageClasses = UserRepository.class, includeFilters = @ComponentScan.Filter(
            type = FilterType.ASSIGNABLE_TYPE, classes = { UserRepository.class, RoleRepository.class,
                    GroupRepository.class, TenantRepository.class }))
    static class JpaConfig {

        // Returns the same non-empty value on every call, so auditing always has an auditor and
        // needs no signed-in user.
        @Bean
        AuditorAware<Long> auditorAware() {
            return () -> Optional.of(AUDITOR_ID);
        }

        @Bean
        DataSource dataSource() {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close between
            // the two transactions; without it, H2 discards the data once the last connection
            // closes. NON_KEYWORDS=VALUE lets H2 accept VALUE as an identifier.
            DriverManagerDataSource dataSource = new DriverManagerDataSource(
                    "jdbc:h2:mem:users;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
            dataSource.setDriverClassName("org.h2.Driver");
            return dataSource;
        }

        @Bean
        LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
            EclipseLinkJpaVendorAdapter vendorAdapter = new EclipseLinkJpaVendorAdapter();
            vendorAdapter.setDatabasePlatform("org.eclipse.persistence.platform.database.H2Platform");
            Map<String, Object> properties = new HashMap<>();
            // The tables are generated from the entity mappings and written straight to the
            // database when the factory starts. They replace any tables left from an earlier
            // start.
            properties.put("eclipselink.ddl-generation", "drop-and-create-tables");
            properties.put("eclipselink.ddl-generation.output-mode", "database");
            // With static weaving, EclipseLink expects the entity classes to be woven at build
            // time rather than by an agent at runtime.
            properties.put("eclipselink.weaving", "static");
            properties.put("eclipselink.weaving.internal", "false");
            // EclipseLink fills the tenant column of multitenant entities with this value and
            // filters their queries by it.
            properties.put("eclipselink.tenant-id", "1");
            properties.put("eclipselink.session-name", "users-test");
            // With the shared cache off, the second transaction has to load from the database
            // rather than reuse objects cached by the first. Only then does the read-back test the
            // mappings.
            properties.put("eclipselink.cache.shared.default", "false");
            // Tenant's constraint validator is a Spring bean that JPA's default validator factory
            // cannot wire, so validation on persist is left off here.
            properties.put("javax.persistence.validation.mode", "none");

            LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
            factory.setDataSource(dataSource);
            factory.setJpaVendorAdapter(vendorAdapter);
            // The scan covers subpackages as well, such as security and metaobjects, so every
            // domain entity is mapped and gets a table.
            factory.setPackagesToScan("com.mivirel.reporting.domain");
            factory.setJpaPropertyMap(properties);
            return factory;
        }

        @Bean
        PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
            return new JpaTransactionManager(entityManagerFactory);
        }
    }
}
