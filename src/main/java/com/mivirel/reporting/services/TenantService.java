/*
 * Saves tenant records and fills each newly created tenant with its starting data. When
 * saveTenantChanges saves a tenant with no id or a negative id, it runs four seeding steps in
 * order: security data (roles, default admin user, menus, preferences), parent meta objects,
 * seeded jobs and translated labels. Three of these steps read XML from the classpath through the
 * shared ResourceLoader, whose path is set just before each read. Every step writes through an
 * EntityManager chosen by tenant id and uses its own transaction. Job seeding looks up roles that
 * the security step creates, so that step must run first.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.config.NewTenantSetup;
import com.mivirel.reporting.domain.JdbcDriverInfo;
import com.mivirel.reporting.domain.TranslatedLabel;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.Font;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.MetaDataEditorDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.BusinessUnitAuditTranslator;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.web.util.ResourceLoader;
import com.thoughtworks.xstream.XStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Service class for managing tenants and their default data.
 */
@Service
public class TenantService {

	private static final Logger logger = LoggerFactory.getLogger(TenantService.class);

	@Autowired
	TenantRepository tenantRepository;
	@Autowired
	UserRepository userRepository;
	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	TranslatedLabelService translatedLabelService;
	
	@Autowired
    private ResourceLoader resourceLoader;
	
	@Autowired
    private EntityManagerFactory entityManagerFactory;
	
	@Autowired
    private EventRegister<AuditEvent> auditEventRegistor;

	/**
	 * Saves a new or changed tenant, records an audit event for updates, and seeds default data
	 * for new tenants.
	 */
	public Tenant saveTenantChanges(Tenant tenant) throws NameAlreadyExistException, IOException {
	    
		// A null or negative id marks a new tenant; for example id -1 takes the seeding path after
		// the save.
		boolean createDefaultData = tenant.getId() == null || tenant.getId() < 0;
		
		Tenant tnt = null;
		AuditEventBuilder builder = null;
		if (createDefaultData) {
			// New tenants are stored inactive and stay so until enableOrDisableTenant switches
			// them on.
			tenant.setActive(false);
		    
		} else {
			// The stored copy is loaded so the audit translator can compare old and new values,
			// and so blank fields can fall back to stored ones.
			tnt = tenantRepository.getOne(tenant.getId());
		}
		
		// Only the update path sets tnt, so new tenants get no audit event.
		if (tnt != null) {
			EventContext context = new BusinessUnitAuditTranslator (AuditActionType.BUSINESS_UNIT, tenant, tnt).getContext();
			builder = new AuditEventBuilder (context);
			// A zero-length logo in the incoming tenant keeps the logo already stored.
			if (tenant.getLogo().length == 0) {
				tenant.setLogo(tnt.getLogo());
			}
			
			// An empty header HTML likewise keeps the stored header.
			if (StringUtils.isEmpty(tenant.getHeaderHtml())) {
				tenant.setHeaderHtml(tnt.getHeaderHtml());
			}
		}
		
		Tenant tmpTenant = null;
		try {
			tmpTenant = tenantRepository.save(tenant);
		}
		catch (RuntimeException e) {
			// A constraint violation on save (SQL state class 23, which reaches here wrapped in the
			// commit exception) is reported as a name clash; other failures propagate.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof SQLException && StringUtils.startsWith(((SQLException) cause).getSQLState(), "23")) {
					throw new NameAlreadyExistException ("Name already exist", e);
				}
			}
			throw e;
		}
		// The audit event is registered only after the save succeeds; a failure there is only
		// logged, so the saved tenant is still returned.
		if (builder != null) {
			try {
				auditEventRegistor.register(builder);
			} catch (Exception e) {
				logger.error("Failed to register audit event for tenant", e);
			}
		}
		
		// Seeding runs after the save because the saved tenant's id selects the tenant-specific
		// EntityManager. The order matters because createSeededJobsData queries roles created by
		// createDefaultSecurityData.
		if (createDefaultData && tmpTenant != null) {
		    createDefaultSecurityData (tmpTenant);
		    createDefaultParentMetaObjects(tmpTenant);
		    createSeededJobsData(tmpTenant);
		    createTransLocale(tmpTenant);
		}
		
		return tmpTenant;
	}
	
	/**
	 * Stores the active flag and returns the value read back from the saved entity.
	 */
	public Boolean enableOrDisableTenant(Tenant tenant, boolean enable) {
		tenant.setActive(enable);
		tenant = tenantRepository.save(tenant);
		return tenant.getActive();
	}
	
	/**
	 * Finds one user by login within the given tenant, using that tenant's EntityManager.
	 */
	public User getUserByLoginAndTenenat (String login, Tenant tenant) {
		User user = null;
		EntityManager em = null;
		em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenant.getId());
		try {
    		Query query = em.createQuery("Select u from User u where u.login=:login and u.tenant=:tenant");
    		query.setParameter("login", login);
    		query.setParameter("tenant", tenant);
    		// getSingleResult throws NoResultException when no user matches and
    		// NonUniqueResultException when several do, so callers get an exception rather than
    		// null in those cases.
    		user = (User) query.getSingleResult();
		}
		finally {
		
			// The EntityManager is closed whether or not the query succeeds.
			if (em != null) {
				em.close();
			}
		}
		return user;
	}
	
	
	
	
	/**
	 * Reads the parent meta object tree from XML and persists it for the tenant in one
	 * transaction.
	 */
	public void createDefaultParentMetaObjects(Tenant tenant) throws FileNotFoundException {

        // The path is held on the shared loader, so it must be set immediately before getResource
        // is called.
        resourceLoader.setFilePath("META-INF/parent_metaobjects.xml");
        InputStream resource = null;
        try {
            resource = resourceLoader.getResource();

            XStream txstream = new XStream();
            // XStream deserializes only classes whose names match this wildcard; "**" also covers
            // subpackages.
            txstream.allowTypesByWildcard(new String[] { "com.mivirel.reporting.**" });

            // The aliases map the XML element names onto the DTO and font classes.
            txstream.alias("metaobject", MetaDataEditorDTO.class);
            txstream.alias("font", Font.class);

            // converting xml to object
            MetaDataEditorDTO metaObjects = (MetaDataEditorDTO) txstream.fromXML(resource);
            EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenant.getId());
            if (metaObjects != null) {
                try {
                    em.getTransaction().begin();
                    // The root gets a null parent; populateMetaObjects then walks the whole tree.
                    populateMetaObjects(metaObjects, null, em);
                    // Flushing inside the try makes insert errors surface here, so they are rolled
                    // back and rethrown.
                    em.flush();

                    em.getTransaction().commit();
                } catch (Exception e) {
                    logger.error("Failed to create default parent meta obejcts", e);
                    // The failure is logged, rolled back and rethrown to the caller.
                    em.getTransaction().rollback();
                    throw new RuntimeException("Failed to create default parent meta objects.", e);
                }

                finally {
                    em.close();
                }
            }
        } finally {
            // The stream is closed on every path, including parse failures.
            IOUtils.closeQuietly(resource);
        }
    }

    /**
     * Builds the default roles, admin user, menu tree, menu permissions and preferences for a new
     * tenant from XML.
     */
    public void createDefaultSecurityData(Tenant tenant) throws IOException {
        InputStream resource = null;
        try {
            
            
            resourceLoader.setFilePath("META-INF/new_tenant_setup.xml");
            resource = resourceLoader.getResource();
            logger.debug("Got the file.");

            XStream txstream = new XStream();
            txstream.allowTypesByWildcard(new String[] { "com.mivirel.reporting.**" });

            txstream.alias("root", NewTenantSetup.class);
            txstream.alias("role", Role.class);
            txstream.alias("defaultAdminUser", User.class);
            txstream.alias("com.mivirel.reporting.domain.security.MenuItem", MenuItem.class);
            txstream.alias("com.mivirel.reporting.domain.JdbcDriverInfo", JdbcDriverInfo.class);
            txstream.alias("preference", Preference.class);
            
            // Implicit collections let repeated elements fill these lists directly, without a
            // wrapping element.
            txstream.addImplicitCollection(NewTenantSetup.class, "roles", Role.class);
            txstream.addImplicitCollection(MenuItem.class, "children", MenuItem.class);
            txstream.addImplicitCollection(NewTenantSetup.class, "menus", MenuItem.class);
            txstream.addImplicitCollection(NewTenantSetup.class, "jdbcDriverInfo", JdbcDriverInfo.class);
            txstream.addImplicitCollection(NewTenantSetup.class, "preference", Preference.class);
            
            logger.debug("Xstream setup is done.");
            NewTenantSetup userMgmt = (NewTenantSetup)txstream.fromXML(resource);
            logger.debug("Converted to user management object.");
            EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenant.getId());
            if(userMgmt != null ){
                
                try {

                    em.getTransaction().begin();

                    logger.debug("Transaction begins.");
                    
                    // The default admin comes from the XML; the tenant's admin id and email
                    // replace its login and email only when they are not blank.
                    User tuser = userMgmt.getDefaultAdminUser();
                    
                    
                    
                    String defaultAdminId = tenant.getAdminId();
                    String adminEmailId = tenant.getAdminEmail();
                    
                    if (StringUtils.isNotBlank(defaultAdminId)) {
                        tuser.setLogin(defaultAdminId);
                    } 
                    if (StringUtils.isNotBlank(adminEmailId)) {
                        tuser.setEmail(adminEmailId);
                    }
                    
                    // A fresh activation key and a random password are generated per tenant. Only
                    // the encoded password goes into the password field, while the plain one is
                    // kept in generatedPassword.
                    String activationKey = RandomUtil.generateActivationKey();
                    tuser.setActivationKey(activationKey);
                    
                    String password =  new String(RandomUtil.generatePassword());
                    String encryptedPassword = passwordEncoder.encode(password);
                    tuser.setPassword(encryptedPassword);
                    
                    
                    tuser.setGeneratedPassword(password);
                    // The user receives every role listed in the XML.
                    tuser.setRoles(userMgmt.getRoles());
                    
                    logger.debug("Inserting Menus for new tenant.");
                    // inserting menus for default role
                    List<MenuItem> menus = userMgmt.getMenus();

                    // A synthetic ROOT menu is created here to become the parent of every
                    // top-level menu from the XML.
                    MenuItem rootmenu = new MenuItem();
                    rootmenu.setName("ROOT");
                    rootmenu.setLabel("ROOT");
                    rootmenu.setMenuKey("ROOT");
                    rootmenu.setType("EU");

                    List<MenuItem> rootChildren = new ArrayList<>();
                    List<MenuItem> ananymousMenus = new ArrayList<>();

                    // Parent links are set for children and grandchildren of each top-level menu;
                    // deeper levels are not linked in this loop.
                    for (MenuItem tMenu : menus) {
                        List<MenuItem> children = tMenu.getChildren();
                        if (children != null && children.size() > 0) {
                            for (MenuItem child : children) {
                                child.setParent(tMenu);

                                List<MenuItem> grandChildren = child.getChildren();
                                if (grandChildren != null && grandChildren.size() > 0) {
                                    for (MenuItem menuItem : grandChildren) {
                                        menuItem.setParent(child);
                                    }
                                }
                            }
                        }

                        tMenu.setParent(rootmenu);

                        // The HOME and REPORTS top-level menus, plus any direct child keyed
                        // PROCESSES, are collected for the non-admin roles.
                        if ("HOME".equals(tMenu.getMenuKey()) || "REPORTS".equals(tMenu.getMenuKey())) {
                            ananymousMenus.add(tMenu);
                        }
                        // sharing process menu to open with anonymous user
                        List<MenuItem> menuChildren = tMenu.getChildren();
                        if (menuChildren != null && menuChildren.size() > 0) {
                            for (MenuItem menuItem : menuChildren) {
                                if ("PROCESSES".equals(menuItem.getMenuKey())) {
                                    ananymousMenus.add(menuItem);
                                }
                            }
                        }

                        rootChildren.add(tMenu);
                    }
                    rootmenu.setChildren(rootChildren);

                    em.persist(rootmenu);

                    // Admin permissions are every menu at every depth below the top-level list;
                    // the ROOT menu itself is not included.
                    Set<MenuItem> rolePermissions = new HashSet<>();
                    populateRolePermissions(rolePermissions, menus);

                    Set<MenuItem> anonymousPermissions = new HashSet<>();
                    // The anonymous set holds the selected menus together with all of their
                    // descendants.
                    populateRolePermissions(anonymousPermissions, ananymousMenus);
                   
                   logger.debug("Inserting menu permissions for admin user of new tenant");
                    // adding menu permissions to all roles of user
                    Set<Role> userRoles = tuser.getRoles();
                    for (Role role : userRoles) {
                        // Only the role with this exact name gets every menu; each other role gets
                        // only the anonymous set.
                        if("ORBIT ADMIN ROLE".equals(role.getName())){
                            role.getMenuItems().addAll(rolePermissions);
                        } else {
                            role.getMenuItems().addAll(anonymousPermissions);
                        }
                    }
                    
                    em.persist(tuser);
                    
                    logger.debug("Inserting preferences for new tenant");
                    // insert predefinded preferences
                    List<Preference> preferences = userMgmt.getPreference();
                    for (Preference pref : preferences) {
                        em.persist(pref);
                    }
                    
                    // After the first persist the user is managed, so this second persist does
                    // nothing more, and the createdBy value of 1 is written at the flush.
                    tuser.setCreatedBy(1L);
                    em.persist(tuser);
                    em.flush();
                    em.getTransaction().commit();
                } catch (Exception e) {
                    logger.error("Exception in postCreatingTenant" + getClass(), e);
                    em.getTransaction().rollback();
                    throw new RuntimeException("Failed to persist default user and roles.", e);
                } finally {
                    em.close();
                }
            }
        }
        catch (Exception e) {
            // This catch sees failures from reading or parsing the XML and from the inner
            // transaction. Those failures become an unchecked exception.
            logger.error(e.toString());
            // Any failure from loading, parsing or the inner transaction ends here as an unchecked
            // exception, which stops saveTenantChanges before the later seeding steps.
            throw new RuntimeException("Failed to create default user and roles for the customer.");
        }
        finally {
            // The XML stream is closed whether setup succeeds or fails.
            IOUtils.closeQuietly(resource);
        }
       
    }

    /**
     * Creates one MetaObject per DTO node, depth first, linking each to its parent. For example, a
     * root with two children yields three persisted objects, and the root's parent is null.
     */
    private void populateMetaObjects (MetaDataEditorDTO metadata, IMetaObject parentMetaObject, EntityManager em) {
        List<MetaDataEditorDTO> children = metadata.getChildren();
        MetaObject metaObj = new MetaObject();
        String objKey = metadata.getObjectKey();
        if( objKey != null) {
            // The object key is copied only when the XML supplies one.
            metaObj.setObjectKey(objKey);
        }
        metaObj.setParentMetaObject(parentMetaObject);
        Map<String, Object> props = metadata.getProperties();
        metaObj.setChildProperties(props);
        if (children != null) {
            // The parent is persisted before its children, so each child refers to an already
            // managed parent.
            em.persist(metaObj);
            for (MetaDataEditorDTO child : children) {
                populateMetaObjects(child, metaObj, em);
            }
        } else {
            em.persist(metaObj);
        }
    }
    
    /**
     * Adds every menu in the list and, recursively, all of its descendants; the Set keeps a menu
     * reached twice only once.
     */
    private void populateRolePermissions (Set<MenuItem> rolePermissions, List<MenuItem> menus) {
        for (MenuItem tMenu : menus) {
            rolePermissions.add(tMenu);
            if (tMenu.getChildren() != null) {
                populateRolePermissions(rolePermissions, tMenu.getChildren());
            }
        }
    }
    
    /**
     * 
     * @return the staging data source of the current user's tenant, or null if none is found
     */
    public SqlDataSource getStagingDataSource() {
        SqlDataSource sqlDataSource = null;
        // Without a current user tenant the method returns null.
        Tenant tenant = SecurityUtils.getUserTenant();
        if (tenant != null) {
            // The data source is looked up in the tenant with the fixed short name "orbit", using
            // the current tenant's staging data source key.
            Tenant orbitTenant = tenantRepository.findByShortName("orbit");
            EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, orbitTenant.getId());
            try {
                Query dsquery = em.createQuery("Select m from MetaObject m where m.objectKey = :objectKey");
                dsquery.setParameter("objectKey", tenant.getStagingDatasourceKey());

                // A missing match, several matches, or a result that is not an SqlDataSource all
                // raise exceptions that the catch turns into a null result.
                sqlDataSource = (SqlDataSource) dsquery.getSingleResult();
            } catch (Exception e) {
                logger.error("Exception in getStagingDataSource", e);
            } finally {
                if (em != null) {
                    em.close();
                }
            }
        }
        return sqlDataSource;
    }
    
    
    /**
     * Reads the seeded job list from XML and persists each job with role-based access entries in
     * the tenant's store.
     */
    @SuppressWarnings("unchecked")
    public void createSeededJobsData (Tenant tenant) throws FileNotFoundException {
        InputStream resource = null;
        resourceLoader.setFilePath("META-INF/orbit_seeded_jobs.xml");
        try {
            resource = resourceLoader.getResource();
            
          
            // xml tags for convert to concurrent job objects
            XStream txstream = new XStream();
            txstream.allowTypesByWildcard(new String[] { "com.mivirel.reporting.**" });
            // The root "list" element is mapped to a List, so the XML yields a list of jobs.
            txstream.alias("list", java.util.List.class);
            txstream.alias("orbitjob", ConcurrentJob.class);
            txstream.alias("localeString", LocalizedString.class);
            
            List<ConcurrentJob> seededJobs = (List<ConcurrentJob>) txstream.fromXML(resource);
            logger.debug("seeded jobs from xml ==> {}", seededJobs);
            EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenant.getId());
            if (CollectionUtils.isNotEmpty(seededJobs)) {
                try {
                    // The roles are read by name from the tenant's store, which relies on
                    // createDefaultSecurityData having created them.
                    Query roleQuery = em.createQuery("Select r from Role r where r.name in ('ORBIT ADMIN ROLE','ORBIT USER ROLE')");

                    List<Role> roles = roleQuery.getResultList();
                    Role userRole = null;
                    Role adminRole = null;
                    // Any returned role not named the user role is taken as the admin role; a role
                    // that is missing leaves its variable null.
                    if (roles != null) {
                        for (Role role : roles) {
                            if ("ORBIT USER ROLE".equals(role.getName())) {
                                userRole = role;
                            } else {
                                adminRole = role;
                            }
                        }
                    }

                    em.getTransaction().begin();

                    // Every job gets an admin-role entry with access 24. REPORTRUNJOB and
                    // EXPORTJOB also get a user-role entry with access 8.
                    for (ConcurrentJob seededJob : seededJobs) {
                        Set<MetaObjectSecurity> sharedJobRoles = new HashSet<>();
                        MetaObjectSecurity security = new MetaObjectSecurity();
                        security.setMetaObject(seededJob);
                        security.setRole(adminRole);
                        security.setAccess(24);

                        sharedJobRoles.add(security);
                        em.persist(security);

                        logger.debug("persisting job ==> {}", seededJob);
                        if ("REPORTRUNJOB".equals(seededJob.getObjectKey()) || "EXPORTJOB".equals(seededJob.getObjectKey())) {

                            MetaObjectSecurity security1 = new MetaObjectSecurity();
                            security1.setMetaObject(seededJob);
                            security1.setRole(userRole);
                            security1.setAccess(8);
                            sharedJobRoles.add(security1);
                            em.persist(security1);
                        }

                        logger.debug("sharing job {} to role ==> {} ", seededJob, sharedJobRoles);
                        // The job's security set is replaced with only the entries built in this
                        // iteration.
                        seededJob.setMetaObjectSecurity(sharedJobRoles);
                        em.persist(seededJob);
                    }

                    em.flush();

                    em.getTransaction().commit();
                } catch (Exception e) {
                    logger.error("Failed to populate seeded jobs!!", e);
                    // Failures are logged and rolled back but not rethrown, so the tenant save
                    // still returns normally.
                    em.getTransaction().rollback();
                } finally {
                    em.close();
                }
            }
        } finally {
            IOUtils.closeQuietly(resource);
        }
    }
    
    /**
     * Persists the translated labels returned by translatedLabelService for the tenant in one
     * transaction.
     */
    @SuppressWarnings("unchecked")
    public void createTransLocale (Tenant tenant) throws IOException {
        List<TranslatedLabel> transLocales = translatedLabelService.loadTransExcelData();
        EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenant.getId());
        // An empty or null label list skips the transaction.
        if (CollectionUtils.isNotEmpty(transLocales)) {
            try {
                em.getTransaction().begin();

                for (TranslatedLabel transLocale : transLocales) {
                    em.persist(transLocale);
                }

                em.flush();

                em.getTransaction().commit();
            } catch (Exception e) {
                logger.error("Failed to populate seeded labels!!", e);
                // As with jobs, a failure is logged and rolled back without reaching the caller.
                em.getTransaction().rollback();
            } finally {
                em.close();
            }
        }
    }
	
}
