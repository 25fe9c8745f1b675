/*
 * Spring Data JPA repository for MetaObject and its subtypes, such as Domain, Category, Report,
 * ConcurrentJob and the logical and physical model types. Most methods are JPQL queries whose
 * constructor expressions build MetaObjectDTO, Node, MetaObjectModelDTO or BusinessObjectDTO rows
 * directly. Others are derived from method names, two are native SQL, and four are bulk deletes.
 * Two access patterns recur. Owned lookups filter on m.createdBy equal to a user. Shared lookups
 * join m.metaObjectSecurity, exclude the user's own objects, and match either mu.user.id against
 * the user or mu.role.id against a role list, so most shared queries come as paired user and role
 * variants.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.dto.BusinessObjectDTO;
import com.mivirel.reporting.dto.ConcurrentJobDTO;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectAndAccessDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.Node;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Spring Data supplies the implementation at runtime. Positional markers ?1, ?2 and so on bind to
 * method arguments in declaration order, so reordering a method's parameters silently changes what
 * its query filters on.
 */
@Repository
public interface MetaObjectRepository extends JpaRepository<MetaObject, Long> {

    /**
     * Overrides the inherited reference lookup with an eager JPQL select, so callers get a loaded
     * entity. When no row has the id, the result is null rather than a proxy.
     */
    @Override
    @Query("select m from MetaObject m where m.id = ?1")
    MetaObject getOne(Long id);

    /**
     * Creators are joined by the theta condition m.createdBy=u.id, and ?2 excludes the caller's
     * own objects. No distinct is applied, so each matching security entry yields a row. An object
     * granted to two of the caller's roles comes back twice.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate) from MetaObject m JOIN User u,m.metaObjectSecurity mu where m.createdBy=u.id and m.createdBy!=?2 and TYPE(m) IN ?1 and mu.role.id in ?3")
    List<MetaObjectDTO> findSharedDataSourcesByRole(Collection<Class> clazzes, Long userId, List<Long> roleIds);

    /**
     * ?2 is used twice, once to exclude the caller as creator and once as the grantee of the
     * security entry.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate) from MetaObject m JOIN User u,m.metaObjectSecurity mu where m.createdBy=u.id and m.createdBy!=?2 and TYPE(m) IN ?1 and mu.user.id = ?2")
    List<MetaObjectDTO> findSharedDataSourcesByUser(Collection<Class> clazzes, Long userId);

    /**
     * Owned objects only, with no security join, so each object appears once.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate) from MetaObject m JOIN User u where m.createdBy=u.id and m.createdBy=?2 and TYPE(m) IN ?1")
    List<MetaObjectDTO> findByTypeAndUserId(Collection<Class> clazzes, Long userId);

    /**
     * Returns one access value per security entry for this user on this object. The createdBy!=?1
     * filter means the creator always gets an empty list, so ownership must be checked separately.
     */
    @Query("select mu.access from MetaObject m ,m.metaObjectSecurity mu where m.id=?2 and m.createdBy!=?1 and mu.user.id = ?1")
    List<Integer> findMetaObjectAccessPermissionByUserAndMetaObject(Long userId, Long id);

    /**
     * Returns one value per matching role grant. If roles 3 and 7 both grant access with values 1
     * and 2, the list is [1, 2], and choosing among them is left to the caller.
     */
    @Query("select mr.access from MetaObject m ,m.metaObjectSecurity mr where m.id=?3 and m.createdBy!=?1 and mr.role.id in ?2")
    List<Integer> findMetaObjectAccessPermissionByRolesAndMetaObject(Long userId, List<Long> roleIds, Long id);

    /**
     * Returns full entities of the given classes for every creator.
     */
    @Query("select m from MetaObject m where TYPE(m) IN ?1")
    List<MetaObject> findAllMetaObjectsByType(Collection<Class> clazzes);

    /**
     * Derived query. It returns null when the key is absent, and Spring Data raises an
     * incorrect-result-size error if several rows share the key.
     */
    MetaObject findByObjectKey(String objectKey);

    /**
     * Native SQL on the orb_meta_object table and its obj_key column. Column names are bound here
     * rather than through the entity mapping, so a mapping change only shows up at runtime.
     */
    @Query(value = "select m.id from orb_meta_object m where m.obj_key= ?1", nativeQuery = true)
    Long findIdByObjectKey(String objectKey);

    /**
     * Inverse of the native lookup above. It returns null for an unknown id.
     */
    @Query(value = "select m.obj_key from orb_meta_object m where m.id= ?1", nativeQuery = true)
    String findObjectKeyByID(Long id);

    MetaObject findByObjectKeyAndCreatedBy(String objectKey, Long userId);

    /**
     * The creator and the last modifier are joined as two separate User aliases, u and u1. A
     * domain whose lastModifiedBy matches no user row is dropped. Besides the class filter, only
     * DomainType.BUSINESSOBJECT domains qualify.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,u1.login) from Domain m, User u, User u1 where m.createdBy=u.id and m.lastModifiedBy=u1.id and TYPE(m) IN ?1 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<MetaObjectDTO> findAllDomains(Collection<Class> clazzes);

    /**
     * Shared business-object domains for one user. The explicit mu.metaObject.id=m.id ties each
     * security entry back to its domain. The seventh DTO argument is the modifier's login.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,u1.login) from Domain m,m.metaObjectSecurity mu, User u,User u1 where m.createdBy=u.id and  m.lastModifiedBy=u1.id and mu.metaObject.id=m.id and m.createdBy!=?1 and mu.user.id = ?1 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<MetaObjectDTO> findDomainsByUser(Long userId);

    /**
     * Role counterpart of the query above. A domain granted through several of the listed roles
     * appears once per grant.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,u1.login) from Domain m,m.metaObjectSecurity mr, User u,User u1 where m.createdBy=u.id and mr.metaObject.id=m.id and m.lastModifiedBy=u1.id and m.createdBy!=?1 and mr.role.id in ?2 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<MetaObjectDTO> findDomainsByRoles(Long userId, List<Long> roleIds);

    /**
     * Owned business-object domains. Here the seventh DTO argument is m.lastRefreshDate rather
     * than a modifier login, and no second User is joined.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,m.lastRefreshDate) from Domain m, User u where m.createdBy=u.id and u.id = ?1 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<MetaObjectDTO> findUserOwnDomains(Long userId);

    /**
     * Same projection as the owned-domain query, restricted to DomainType.DATASET.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,m.lastRefreshDate) from Domain m, User u where m.createdBy=u.id and u.id = ?1 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.DATASET")
    List<MetaObjectDTO> findUserDataSets(Long userId);

    /**
     * Same projection again, restricted to DomainType.QUERY.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,m.lastRefreshDate) from Domain m, User u where m.createdBy=u.id and u.id = ?1 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.QUERY")
    List<MetaObjectDTO> findUserQueries(Long userId);

    /**
     * Datasets shared directly to the user and created by someone else.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,m.lastRefreshDate) from Domain m,m.metaObjectSecurity mu, User u where m.createdBy=u.id and mu.metaObject.id=m.id and m.createdBy!=?1 and mu.user.id = ?1 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.DATASET")
    List<MetaObjectDTO> findDatasetsByUser(Long userId);

    /**
     * Datasets shared through any of the listed roles, with one row per matching grant.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,m.lastRefreshDate) from Domain m,m.metaObjectSecurity mr, User u where m.createdBy=u.id and mr.metaObject.id=m.id and m.createdBy!=?1 and mr.role.id in ?2 and m.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.DATASET")
    List<MetaObjectDTO> findDatasetsByRoles(Long userId, List<Long> roleIds);

    /**
     * Lists objects of the given classes for all creators, each with the creator's login.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate) from MetaObject m JOIN User u where m.createdBy=u.id and (TYPE(m) in ?1)")
    List<MetaObjectDTO> findByType(Collection<Class> clazzes);

    /**
     * Varargs twin of the collection-based type lookup.
     */
    @Query("select m from MetaObject m where TYPE(m) in ?1")
    List<MetaObject> findAllByType(Class... clazzes);

    /**
     * ?2 is optional. Null returns every child of parent ?1, while a value such as 12 keeps only
     * children whose objType is 12. A null ?1 matches nothing, because equality with null is never
     * true, so root objects are not reachable here.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from MetaObject m where m.parent.id= ?1 and (?2 is null or m.objType = ?2)")
    List<INode> getNodeChildren(Long id, Integer objType);

    /**
     * Returns full child entities of a parent, narrowed by entity class instead of objType.
     */
    @Query("select m from MetaObject m  where m.parent.id= ?1 and TYPE(m) IN ?2")
    List<MetaObject> findLogicalModelChildren(Long id, Collection<Class> clazzes);

    /**
     * Selecting from SqlPhysicalModel means an id belonging to another subtype yields null. The
     * datasource id is carried into the DTO.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,m.datasource.id) from SqlPhysicalModel m where m.id=?1")
    MetaObjectModelDTO findSqlPhysicalModel(Long id);

    /**
     * The subtype in the from clause acts as a type check. The remaining single-id model lookups
     * below follow the same pattern.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from LogicalModel m where m.id=?1")
    MetaObjectModelDTO findLogicalModel(Long id);

    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from Domain m where m.id=?1")
    MetaObjectModelDTO findDomain(Long id);

    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from Category m where m.id=?1")
    MetaObjectModelDTO findCategory(Long id);

    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from Folder m where m.id=?1")
    MetaObjectModelDTO findFolder(Long id);

    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from Report m where m.id=?1")
    MetaObjectModelDTO findReport(Long id);

    /**
     * The literal 'Y' flags rows as physical columns. The business-object and logical-model lists
     * use 'N', so the same DTO can mix both kinds.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,'Y') from SqlPhysicalColumn m where m.parent.id=?1")
    List<MetaObjectModelDTO> findSqlPhysicalColumns(Long id);

    /**
     * Lists business-object categories. When ?1 is null the grandparent filter is skipped;
     * otherwise only categories two levels below ?1 are kept.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,'N') from Category m where m.categoryType = com.mivirel.reporting.domain.metaobjects.business.types.CategoryType.BUSINESS_OBJECT and (?1 is null or m.parent.parent.id = ?1)")
    List<MetaObjectModelDTO> findBusinessObjects(Long id);

    /**
     * A null ?1 lists all logical models; a value limits them to direct children of that parent.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,'N') from LogicalModel m where (?1 is null or m.parent.id = ?1)")
    List<MetaObjectModelDTO> findLogicalModels(Long id);

    /**
     * Derived queries on associations take entity instances, not ids.
     */
    List<IMetaObject> findByInheritedMetaObject(IMetaObject inheritedMetaObject);

    List<IMetaObject> findByPhysicalMetaObject(IMetaObject physicalMetaObject);

    /**
     * Roots are objects with no parent and objType 12, owned by the given user, each carrying the
     * creator's login.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.createdBy,u.login) from MetaObject m,User u where m.createdBy=u.id and m.parent is null and m.objType=12 and m.createdBy=?1")
    List<INode> getUserRootFolders(Long id);

    /**
     * Lists children of a folder that the given user created, including the parent id in each
     * node.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from MetaObject m,User u where m.createdBy=u.id and m.createdBy=?2 and m.parent.id= ?1")
    List<INode> getUserFolderChildren(Long id, Long userId);

    /**
     * Returns the concrete Node list, unlike the other node queries. Reports with a dashboardPart
     * are excluded.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from Report m,User u where m.createdBy=u.id and m.createdBy=?1 and m.dashboardPart is null")
    List<Node> getUserReports(Long id);

    /**
     * Keeps only reports whose objType is 13 or 14.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m where m.objType in (13,14) and m.createdBy=?1 and m.dashboardPart is null")
    List<INode> getAllUserReports(Long userId);

    /**
     * Unlike the user-root query, this one has no owner filter: every objType 12 child of the
     * parent is returned.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from MetaObject m where m.parent.id= ?1 and m.objType=12")
    List<INode> getUserChildFoders(Long id);

    /**
     * Lists every business-object category across all users. The Domain alias is matched to the
     * category's grandparent so that only grandparents of DomainType.BUSINESSOBJECT qualify.
     */
    @Query("select new com.mivirel.reporting.dto.BusinessObjectDTO(m.id,m.parent.id,m.parent.properties,m.parent.parent.id,m.parent.parent.properties,m.properties,u.login,m.lastModifiedDate) from Category m JOIN User u,Domain dm where m.createdBy=u.id and m.categoryType = com.mivirel.reporting.domain.metaobjects.business.types.CategoryType.BUSINESS_OBJECT and dm.id=m.parent.parent.id and dm.domainType = com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<BusinessObjectDTO> findAllBusinessObjects();

    /**
     * Derived queries on parentMetaObject, which is a separate association from parent. Choosing
     * the wrong one returns a different set.
     */
    List<MetaObject> findByObjTypeAndParentMetaObjectIsNull(Integer objType);

    List<MetaObject> findByObjTypeAndParentMetaObject(Integer objType, IMetaObject metaObject);

    List<MetaObject> findByParentMetaObject(IMetaObject metaObject);

    List<MetaObject> findByObjTypeAndParent(Integer objType, IMetaObject metaObject);

    /**
     * Owned, non-dashboard-part reports whose widgetType is in the list.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m where m.widgetType in ?1 and m.dashboardPart is null and m.createdBy=?2")
    List<INode> getReportsByWidgetTypes(List<String> types, Long userId);

    /**
     * Covers all users. Because NOT IN never matches a null, reports with no widgetType are
     * excluded too.
     */
    @Query("select m from Report m where m.widgetType not in ?1 and m.dashboardPart is null")
    List<Report> getAllDashboardsAndAnalyses(List<String> types);

    /**
     * Shared counterpart by role, with one row per matching grant.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m ,m.metaObjectSecurity mr where m.createdBy!=?2 and m.widgetType in ?1 and m.dashboardPart is null and mr.role.id in ?3")
    List<INode> getSharedReportsByRolesAndWidgetTypes(List<String> types, Long userId, List<Long> roleIds);

    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m ,m.metaObjectSecurity mu where m.createdBy!=?2 and  m.widgetType in ?1 and m.dashboardPart is null and mu.user.id = ?2")
    List<INode> getSharedReportsByUserAndWidgetTypes(List<String> types, Long userId);

    /**
     * Inverse of the widget-type filter for the owner, so together the two owned queries partition
     * reports with a non-null widgetType.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m where m.widgetType not in ?1 and m.dashboardPart is null and m.createdBy=?2")
    List<INode> getAllChartReports(List<String> types, Long createdBy);

    /**
     * Shared non-listed widget types through roles. Duplicates appear per grant.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m ,m.metaObjectSecurity mr where m.createdBy!=?2 and m.widgetType not in ?1  and m.dashboardPart is null and mr.role.id in ?3")
    List<INode> getSharedChartsByRoles(List<String> types, Long createdBy, List<Long> roleIds);

    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m ,m.metaObjectSecurity mu where m.createdBy!=?2 and m.widgetType not in ?1 and m.dashboardPart is null and mu.user.id = ?2")
    List<INode> getSharedChartsByUser(List<String> types, Long createdBy);

    List<MetaObject> findByParent(IMetaObject metaObject);

    /**
     * Returns objType 13 children of a parent, owned by the given user.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties) from MetaObject m where m.createdBy=?2 and (m.parent.id= ?1) and m.objType = 13")
    List<MetaObjectDTO> getReportChildren(Long id, Long userId);

    /**
     * A null ?1 removes the parent filter entirely, returning every object of the type at any
     * depth, including roots.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties) from MetaObject m where ( ?1 is null or m.parent.id= ?1) and m.objType = ?2")
    List<MetaObjectDTO> getMetaObjectChildrenByObjectType(Long id, Integer objType);

    /**
     * Same as the overload above, plus an owner filter on ?3.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties) from MetaObject m where ( ?1 is null or m.parent.id= ?1) and m.objType = ?2 and m.createdBy=?3")
    List<MetaObjectDTO> getMetaObjectChildrenByObjectType(Long id, Integer objType, Long userId);

    /**
     * Returns parentless objects of one type owned by the user.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties) from MetaObject m where m.parent is null and m.objType = ?1 and m.createdBy=?2")
    List<MetaObjectDTO> getUserRootMetaObjects(Integer objType, Long userId);

    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties) from ReportCondition m where m.reportColumn.id = ?1")
    List<MetaObjectDTO> findReportConditionsByReportColumn(Long id);

    /**
     * Both the category and the logical column must match. An id pair with no match gives an empty
     * list.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties) from ReportColumn m where m.category.id=?1 and  m.logicalColumn.id= ?2")
    List<MetaObjectDTO> findReportColumnsByLogicalColumn(Long businessObjectId, Long logicalColumnId);

    /**
     * Returns entities, not DTOs, for every report column on any of the listed logical columns.
     */
    @Query("select m from ReportColumn m where m.logicalColumn.id in ?1")
    List<ReportColumn> findReportColumnsByLogicalColumns(List<Long> columnIds);

    /**
     * Lists every non-dashboard-part report the user owns, regardless of objType or parent.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey) from Report m where m.dashboardPart is null and m.createdBy=?1")
    List<INode> findUserReports(Long id);

    /**
     * A single-row projection including type and parent id. Null is returned for an unknown id.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objType,m.parent.id,m.objectKey,m.properties,m.createdBy,m.lastModifiedDate) from MetaObject m where m.id= ?1")
    MetaObjectDTO findMetaObjectNode(Long id);

    /**
     * Shared objects inside one folder, with ?1 used as both the excluded creator and the grantee.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from MetaObject m, m.metaObjectSecurity mu,User u where m.id=mu.metaObject.id and m.createdBy=u.id and m.createdBy!=?1 and mu.user.id = ?1 and m.parent.id=?2")
    List<INode> findSharedMetaObjectsByUser(Long id, Long folderId);

    /**
     * Role variant. The folder id is the third parameter here, not the second.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from MetaObject m, m.metaObjectSecurity mr,User u where m.id=mr.metaObject.id and m.createdBy=u.id and m.createdBy!=?1 and mr.role.id in ?2 and m.parent.id=?3")
    List<INode> findSharedMetaObjectsByRoles(Long id, List<Long> roleIds, Long folderId);

    /**
     * The overload without a folder spans all of the user's shared reports. The folder overload
     * below adds m.parent.id=?2.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from Report m ,m.metaObjectSecurity mu,User u where m.id=mu.metaObject.id and m.createdBy=u.id and m.createdBy!=?1 and m.dashboardPart is null and mu.user.id = ?1")
    List<INode> findSharedReportsByUser(Long userId);

    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from Report m ,m.metaObjectSecurity mu,User u where m.id=mu.metaObject.id and m.createdBy=u.id and m.parent.id=?2 and m.createdBy!=?1 and m.dashboardPart is null and mu.user.id = ?1")
    List<INode> findSharedReportsByUser(Long userId, Long folderId);

    /**
     * Role-based shared reports. The folder overload below reads the folder from ?3.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from Report m ,m.metaObjectSecurity mr, User u where m.id=mr.metaObject.id and m.createdBy=u.id and m.createdBy!=?1 and m.dashboardPart is null and mr.role.id in ?2")
    List<INode> findSharedReportsByRoles(Long userId, List<Long> roleIds);

    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,u.login) from Report m ,m.metaObjectSecurity mr, User u where m.id=mr.metaObject.id and m.createdBy=u.id and m.parent.id=?3 and m.createdBy!=?1 and m.dashboardPart is null and mr.role.id in ?2")
    List<INode> findSharedReportsByRoles(Long userId, List<Long> roleIds, Long folderId);

    /**
     * Each node also carries the grant's access value. A report shared to the user by several
     * entries appears once per entry, each with its own access.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,mu.access,u.login) from Report m ,m.metaObjectSecurity mu,User u where m.id=mu.metaObject.id and m.createdBy=u.id and m.createdBy!=?1 and m.dashboardPart is null and mu.user.id = ?1")
    List<INode> findSharedReportsWithAccessByUser(Long userId);

    /**
     * As above, but per role grant, so one report can appear with different access values.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.parent.id,m.createdBy,mr.access,u.login) from Report m ,m.metaObjectSecurity mr, User u where m.id=mr.metaObject.id and m.createdBy=u.id and m.createdBy!=?1 and m.dashboardPart is null and mr.role.id in ?2")
    List<INode> findSharedReportsWithAccessByRoles(Long userId, List<Long> roleIds);

    /**
     * The logical model and domain are passed as entities into the DTO. Categories under
     * DomainType.QUERY domains are excluded.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,dm,lm)  from Category m ,m.metaObjectSecurity mu,LogicalModel lm, Domain dm where m.parent.id=lm.id and m.parent.parent.id=dm.id and mu.user.id = ?1 and dm.domainType != com.mivirel.reporting.domain.metaobjects.business.types.DomainType.QUERY")
    List<MetaObjectModelDTO> findAllBusinessObjectsByUser(Long userId);

    /**
     * Returns null unless the category's parent is a LogicalModel and its grandparent a Domain,
     * because both theta joins must match.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,dm,lm)  from Category m ,LogicalModel lm,Domain dm where m.parent.id = lm.id and m.parent.parent.id=dm.id and m.id = ?1")
    MetaObjectModelDTO findBusinessObjectById(Long bObjId);

    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties,dm,lm)  from Category m ,m.metaObjectSecurity mr, LogicalModel lm,Domain dm where m.parent.id=lm.id and m.parent.parent.id=dm.id and mr.role.id in ?1 and dm.domainType != com.mivirel.reporting.domain.metaobjects.business.types.DomainType.QUERY")
    List<MetaObjectModelDTO> findAllBusinessObjectsByRoles(List<Long> roleIds);

    /**
     * Returns only the category id and its parent logical model.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,lm) from Category m,LogicalModel lm where m.parent.id=lm.id and m.id=?1")
    MetaObjectModelDTO getBusineesObjectParentProperties(Long businessObjectId);

    /**
     * There is no creator exclusion, so objects the user both created and granted to themselves
     * are included. objType is a primitive int, so it cannot be null.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties)  from MetaObject m ,m.metaObjectSecurity mu,User u where u.id=mu.user.id and mu.user.id = ?1 and m.objType = ?2")
    List<MetaObjectModelDTO> findAllMetaObjectsByUserAndType(Long userId, int objType);

    /**
     * Takes a single role id, not a list.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties)  from MetaObject m ,m.metaObjectSecurity mr,Role r where r.id=mr.role.id and mr.role.id = ?1 and m.objType = ?2")
    List<MetaObjectModelDTO> findAllMetaObjectsByRoleAndType(Long roleId, int type);

    /**
     * The last DTO argument is the security entry's id, not the user id. One row is produced per
     * grant to the user on a business-object category.
     */
    @Query("select new com.mivirel.reporting.dto.BusinessObjectDTO(m.id,m.parent.id,m.parent.properties,m.parent.parent.id,m.parent.parent.properties,m.properties,u.login,m.lastModifiedDate,mu.id) from Category m join m.metaObjectSecurity mu,User u,Domain dm,User u1 where m.createdBy=u.id and u1.id=mu.user.id and mu.user.id = ?1 and dm.id=m.parent.parent.id and  dm.domainType = com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<BusinessObjectDTO> findAllBusinessObjectByUser(Long id);

    /**
     * Role counterpart. The last argument is likewise the role grant's id.
     */
    @Query("select new com.mivirel.reporting.dto.BusinessObjectDTO(m.id,m.parent.id,m.parent.properties,m.parent.parent.id,m.parent.parent.properties,m.properties,u.login,m.lastModifiedDate,mr.id) from Category m join m.metaObjectSecurity mr,Role r,Domain dm,User u where m.createdBy=u.id and r.id=mr.role.id and mr.role.id = ?1 and dm.id=m.parent.parent.id and dm.domainType = com.mivirel.reporting.domain.metaobjects.business.types.DomainType.BUSINESSOBJECT")
    List<BusinessObjectDTO> findAllBusinessObjectByRole(Long id);

    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from MetaObject m where m.objType = ?1")
    List<MetaObjectModelDTO> findAllMetaObjectsByObjType(int objType);

    /**
     * Returns visible jobs of type SEEDED, for all creators.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectModelDTO(m.id,m.properties) from ConcurrentJob m where m.hidden = false and m.jobType=com.mivirel.reporting.domain.metaobjects.common.JobType.SEEDED")
    List<MetaObjectModelDTO> findSeededJobs();

    /**
     * Visible jobs owned by the user. The DTO is built from the whole job and the creator entity.
     */
    @Query("select new com.mivirel.reporting.dto.CustomJobOrReportDTO(m, u) from ConcurrentJob m JOIN User u where m.hidden = false and m.createdBy = u.id and m.createdBy = ?1")
    List<CustomJobOrReportDTO> findCustomJobs(Long userId);

    /**
     * Parameter order is creator first, then grantee. Only objType 12 and 13 objects are returned,
     * each with that grant's access.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectAndAccessDTO(m.id, mu.access) from MetaObject m ,m.metaObjectSecurity mu,User u where m.createdBy = ?1 and u.id=mu.user.id and mu.user.id = ?2 and m.objType in (12,13)")
    List<MetaObjectAndAccessDTO> findSharedFolderOrReportsToUser(Long createdBy, Long userId);

    /**
     * Same as above for one role.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectAndAccessDTO(m.id, mr.access) from MetaObject m ,m.metaObjectSecurity mr,Role r where m.createdBy = ?1 and r.id=mr.role.id and mr.role.id = ?2 and m.objType in (12,13)")
    List<MetaObjectAndAccessDTO> findSharedFolderOrReportsToRole(Long createdBy, Long roleId);

    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.properties,m.createdBy,u.login,m.lastModifiedDate) from MetaObject m JOIN User u where m.createdBy=u.id and m.objType = ?1")
    List<MetaObjectDTO> findByObjectType(int objType);

    /**
     * There is no hidden or creator filter, so hidden jobs and the user's own jobs are included if
     * a grant exists.
     */
    @Query("select new com.mivirel.reporting.dto.ConcurrentJobDTO(m) from ConcurrentJob m, m.metaObjectSecurity su where su.user.id = ?1")
    List<ConcurrentJobDTO> findAllJobsByUser(Long userId);

    @Query("select new com.mivirel.reporting.dto.ConcurrentJobDTO(m) from ConcurrentJob m, m.metaObjectSecurity sr where sr.role.id in ?1")
    List<ConcurrentJobDTO> findAllJobsByRoles(List<Long> roleIds);

    List<MetaObject> findByCreatedBy(Long userId);

    /**
     * Ids the user did not create are dropped without error. For ids [5, 9] where only 5 is owned,
     * one entity comes back.
     */
    @Query("select m from MetaObject m where m.createdBy = ?1 and m.id in ?2")
    List<MetaObject> findByCreatedByAndIdIn(Long userId, List<Long> ids);

    /**
     * The inner join keeps only owned objects that have at least one security entry. An object
     * with three entries appears three times.
     */
    @Query("select m.id from MetaObject m join m.metaObjectSecurity mu where m.createdBy = ?1")
    List<Long> getSharedMetaObjectsByUser(Long createdBy);

    /**
     * One id per grant to the user. The role query below does the same per role.
     */
    @Query("select m.id from MetaObject m join m.metaObjectSecurity mu where mu.user.id = ?1")
    List<Long> getUserShareMetaObjectIds(Long userId);

    @Query("select m.id from MetaObject m join m.metaObjectSecurity mr where mr.role.id = ?1")
    List<Long> getRoleShareMetaObjectIds(Long roleId);

    /**
     * Counts all objects the user created, of every type.
     */
    @Query("select count(m.id) from MetaObject m where m.createdBy = ?1")
    int getMetaObjectCount(Long userId);

    @Query("select m from MetaObject m where m.lastModifiedBy = ?1")
    List<MetaObject> getMetaObjectsByLastModified(Long id);

    @Query("select m.objType from MetaObject m where m.id = ?1")
    int getMetaObjectType(Long id);

    /**
     * The classes come as an array after the user id, the reverse of the collection-based owned
     * lookup. The DTO also carries objType.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate,m.objType) from MetaObject m JOIN User u where m.createdBy=u.id and u.id= ?1 and (TYPE(m) in ?2)")
    List<MetaObjectDTO> findByTypeAndUser(Long userId, Class[] clazzes);

    /**
     * Visible jobs shared to the user and created by others, including the creator entity.
     */
    @Query("select new com.mivirel.reporting.dto.CustomJobOrReportDTO(m, u) from ConcurrentJob m JOIN User u,m.metaObjectSecurity mu where m.createdBy=u.id and m.hidden = false and m.createdBy!=?1 and mu.user.id = ?1")
    List<CustomJobOrReportDTO> findSharedCustomJobsByUser(Long userId);

    /**
     * The role variant builds the DTO from the job alone, so no creator user is attached.
     */
    @Query("select new com.mivirel.reporting.dto.CustomJobOrReportDTO(m) from ConcurrentJob m, m.metaObjectSecurity mu where m.hidden = false and m.createdBy!=?1 and mu.role.id in ?2")
    List<CustomJobOrReportDTO> findSharedCustomJobsByRole(Long userId, List<Long> roleIds);

    /**
     * Returns ids of categories exactly three levels below the given object.
     */
    @Query("select c.id from Category c where c.parent.parent.parent.id=?1")
    List<Long> findBusinessObjectInDomain(Long id);

    /**
     * JPQL bulk delete. It runs directly in the database and needs an active transaction. It skips
     * cascades and lifecycle callbacks and leaves already-loaded entities stale. It targets
     * logical columns three levels below the id.
     */
    @Modifying
    @Query("delete from LogicalColumn lc where lc.parent.parent.parent.id=?1")
    void deleteLogicalColumns(Long businessObjectId);

    /**
     * Deletes logical tables two levels below the id, with the same bulk-delete caveats.
     */
    @Modifying
    @Query("delete from LogicalTable lt where lt.parent.parent.id=?1")
    void deleteLogicalTables(Long domainId);

    /**
     * Deletes physical columns three levels below the id.
     */
    @Modifying
    @Query("delete from SqlPhysicalColumn sp where sp.parent.parent.parent.id=?1")
    void deletePhysicalColumns(Long businessObjectId);

    /**
     * Deletes physical tables two levels below the id.
     */
    @Modifying
    @Query("delete from SqlPhysicalTable sp where sp.parent.parent.id=?1")
    void deletePhysicalTables(Long domainId);

    /**
     * Follows parentMetaObject, not parent, from a report to objects the user created. The
     * trailing true is passed to the Node constructor.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,true) from MetaObject m where m.parentMetaObject.id= ?1 and m.createdBy=?2")
    List<INode> getAngles(Long reportId, Long userId);

    /**
     * Returns all objects linked by parentMetaObject to the report, across creators.
     */
    @Query("select m from MetaObject m where m.parentMetaObject.id= ?1")
    List<MetaObject> findReportAngles(Long reportId);

    /**
     * Counts the same links as the owner-filtered query above.
     */
    @Query("select count(m.id) from MetaObject m where m.parentMetaObject.id= ?1 and m.createdBy=?2")
    int getCountOfReportAngles(Long reportId, Long userId);

    @Query("select m from Report m where m.dashboardPart is null")
    List<Report> findAllReports();

    /**
     * Entity-returning counterpart of the shared data-source DTO query by user.
     */
    @Query("select m from MetaObject m,m.metaObjectSecurity mu WHERE m.createdBy!=?2 and TYPE(m) IN ?1 and mu.user.id = ?2")
    List<MetaObject> findJdbcDatasourcesByUser(Collection<Class> clazzes, Long loggedInId);

    /**
     * Role variant, which can repeat an entity once per matching grant.
     */
    @Query("select m from MetaObject m, m.metaObjectSecurity mu where m.createdBy!=?2 and TYPE(m) IN ?1 and mu.role.id in ?3")
    List<MetaObject> findJdbcDatasourcesByRole(Collection<Class> clazzes, Long loggedInId, List<Long> roleIds);

    /**
     * Owned entities of the given classes.
     */
    @Query("select m from MetaObject m where m.createdBy=?2 and TYPE(m) IN ?1")
    List<MetaObject> findJdbcDatasourcesByTypeAndUserId(Collection<Class> clazzes, Long loggedInId);

    @Query("select m from Report m where m.objType = 13")
    List<Report> findAllReportMetaObjects();

    /**
     * The test is made per category: a QUERY domain qualifies when any category two levels below
     * it is not referenced as any report's inheritedMetaObject. A domain with one used and one
     * unused category is still returned, and a domain with two unused categories appears twice.
     */
    @Query("select dm.id from Category c, Domain dm where dm.id=c.parent.parent.id and dm.domainType=com.mivirel.reporting.domain.metaobjects.business.types.DomainType.QUERY and c.id not in (select r.inheritedMetaObject.id from Report r)")
    List<Long> getUnusedQueryBasedDomains();
}
