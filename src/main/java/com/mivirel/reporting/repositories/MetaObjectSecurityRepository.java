/*
 * Repository for access grants on meta objects. Each row ties a meta object to a role or a user,
 * optionally under a category, with an access value. Derived finders return single grants or
 * lists, count queries report whether a role or user holds a grant, and projections fill
 * MetaObjectSecurityAliasDTO with a type marker of 1 for role rows and 2 for user rows. The two
 * delete methods need a running transaction.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.MetaObjectSecurityAliasDTO;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface MetaObjectSecurityRepository extends JpaRepository<MetaObjectSecurity, Long> {
    /**
     * Single-result finder, so it throws if more than one grant matches the pair.
     */
    MetaObjectSecurity findByMetaObjectAndRole(MetaObject metaObject, Role role);

    MetaObjectSecurity findByMetaObjectAndUser(MetaObject metaObject, User user);

    MetaObjectSecurity findByMetaObjectAndRoleAndCategory(MetaObject metaObject, Role role,
                                                          Category category);

    MetaObjectSecurity findByMetaObjectAndUserAndCategory(MetaObject metaObject, User user,
                                                          Category category);

    List<MetaObjectSecurity> findByRole(Role role);

    List<MetaObjectSecurity> findByUser(User user);

    /**
     * The second id is matched against any meta object's id, not only a logical column's.
     */
    @Query("select m from MetaObjectSecurity m where m.category.id = ?1 and m.metaObject.id = ?2")
    List<MetaObjectSecurity> findSecurityByCategoryIdAndLogicalColumnId(Long categoryId, Long metaObjectId);

    @Query("select m from MetaObjectSecurity m where m.category.id = ?1")
    List<MetaObjectSecurity> findSecurityByCategoryId(Long categoryId);

    List<MetaObjectSecurity> findByMetaObject(MetaObject metaObject);

    /**
     * A null categoryId turns off the category filter, so every role grant on the object is
     * returned whatever its category. The path through m.role is an inner join, so rows without a
     * role drop out.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectSecurityAliasDTO(m.id,m.role.id,m.role.name,m.access,1) " +
            "from MetaObjectSecurity m where m.metaObject.id=?1 and (?2 is null or m.category.id = ?2)")
    Set<MetaObjectSecurityAliasDTO> findByMetaObjectAndRoleAndCategory(Long metaObjectId, Long categoryId);

    /**
     * User counterpart of the query above, marked with 2. The inner join through m.user leaves out
     * role-only rows.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectSecurityAliasDTO(m.id,m.user.id,m.user.login,m.access,2) " +
            "from MetaObjectSecurity m where m.metaObject.id=?1 and (?2 is null or m.category.id = ?2)")
    Set<MetaObjectSecurityAliasDTO> findByMetaObjectAndUserAndCategory(Long metaObjectId, Long categoryId);

    /**
     * Counts grants on the object in the category that are held by any listed role or directly by
     * the user. For example, with roles [3,5] and user 9, rows for role 3, role 5 or user 9 all
     * count, and any result above zero means a grant exists.
     */
    @Query("select count(m) from MetaObjectSecurity m where m.metaObject.id=?1 and m.category.id = ?4 and (m.role.id in ?2 or m.user.id = ?3)")
    int hasSecurity(Long metaObjectId, List<Long> roles, Long userId, Long categoryId);

    /**
     * Same check, but with no category filter.
     */
    @Query("select count(m) from MetaObjectSecurity m where m.metaObject.id=?1 and (m.role.id in ?2 or m.user.id = ?3)")
    int hasSecurity(Long metaObjectId, List<Long> roles, Long userId);

    /**
     * The Set removes duplicate roles, and the not-null test leaves out user grants.
     */
    @Query("select m.role from MetaObjectSecurity m where m.metaObject.id=?1 and m.role.id is not null")
    Set<Role> getMetaObjectSecurityRoles(Long metaObjectId);

    @Query("select m.role from MetaObjectSecurity m where m.metaObject.id=?1 and m.category.id=?2 and m.role.id is not null")
    Set<Role> getMetaObjectSecurityRoles(Long metaObjectId, Long categoryId);

    @Query("select m.user from MetaObjectSecurity m where m.metaObject.id=?1 and m.user.id is not null")
    Set<User> getMetaObjectSecurityUsers(Long metaObjectId);

    @Query("select m.user from MetaObjectSecurity m where m.metaObject.id=?1 and m.category.id=?2 and m.user.id is not null")
    Set<User> getMetaObjectSecurityUsers(Long metaObjectId, Long categoryId);

    /**
     * Zero means the object has no grant rows at all.
     */
    @Query("select count(m) from MetaObjectSecurity m where m.metaObject.id=?1")
    int hasSecurityDefined(Long metaObjectId);

    /**
     * Derived delete: Spring Data loads the matching rows and removes them one by one.
     */
    void deleteMetaObjectSecurityByMetaObjectAndCategory(MetaObject metaObject, Category category);

    /**
     * This bulk JPQL delete bypasses the persistence context, so MetaObjectSecurity entities
     * already loaded may be stale afterwards. Role rows have a null user id, and the != test is
     * never true for null, so role grants are kept.
     */
    @Modifying
    @Query("delete from MetaObjectSecurity m where m.metaObject.id=?1 and m.user.id!=?2")
    void deleteMetaObjectSecurityOtherThanOwner(Long metaObjectId, Long curUserId);

    /**
     * Counts direct grants on the object to that user; zero means it is not shared with them.
     */
    @Query("select count(m) from MetaObjectSecurity m where m.metaObject.id=?1 and m.user.id=?2")
    int hasUserShare(Long metaObjectId, Long curUserId);

    /**
     * Returns null when no row matches, and throws if more than one does.
     */
    @Query("select m.id from MetaObjectSecurity m where m.metaObject.id = ?1 and m.role.id = ?2")
    Long findSecurityIdByMetaObjectAndRole(Long metaObjectId, Long roleId);

    @Query("select m.id from MetaObjectSecurity m where m.metaObject.id = ?1 and m.user.id = ?2")
    Long findSecurityIdByMetaObjectAndUser(Long metaObjectId, Long userId);

    /**
     * Grants held by one role on objects whose objType is any of the listed codes.
     */
    @Query("select m from MetaObjectSecurity m where m.metaObject.objType in ?1 and m.role.id = ?2")
    List<MetaObjectSecurity> findByRoleAndMetaObjectType(List<Integer> objTypes, Long roleId);

    @Query("select m from MetaObjectSecurity m where m.metaObject.objType in ?1 and m.user.id = ?2")
    List<MetaObjectSecurity> findByUserAndMetaObjectType(List<Integer> objTypes, Long userId);

    /**
     * Joins Category by id so that only grants on categories of type BUSINESS_OBJECT remain; JPQL
     * requires the enum constant to be fully qualified.
     */
    @Query("select m from MetaObjectSecurity m,Category c where m.metaObject.id=c.id and m.role.id = ?1 " +
            "and c.categoryType=com.mivirel.reporting.domain.metaobjects.business.types.CategoryType.BUSINESS_OBJECT")
    List<MetaObjectSecurity> findBusinessObjectsByRole(Long roleId);

    /**
     * User counterpart of the role query above.
     */
    @Query("select m from MetaObjectSecurity m,Category c where m.metaObject.id=c.id and m.user.id = ?1 " +
            "and c.categoryType=com.mivirel.reporting.domain.metaobjects.business.types.CategoryType.BUSINESS_OBJECT")
    List<MetaObjectSecurity> findBusinessObjectsByUser(Long userId);
}
