/*
 * Spring Data JPA access to RecentItem rows, each tying a user to a metaobject. The JPQL queries
 * match those rows to Report entities by id and return DTOs, node rows or bare ids, most recent
 * first.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.RecentItem;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.FavouriteOrRecentDTO;
import com.mivirel.reporting.dto.INode;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RecentItemRepository extends JpaRepository<RecentItem, Long> {

    List<RecentItem> findByUser(User user);

    /**
     * Lists only top-level reports (parentMetaObject null), ordered by last modification, with the
     * Pageable bounding how many come back.
     */
    @Query("select new com.mivirel.reporting.dto.FavouriteOrRecentDTO(r.id,m.id,m.createdBy,m.widgetType," +
            "m.properties,r.lastModifiedDate,r.metaObject.createdBy) from RecentItem r,Report m where r.metaObject.id=m.id and m.parentMetaObject is null and r.user.id = ?1 order by r.lastModifiedDate desc")
    List<FavouriteOrRecentDTO> getRecentItems(Long currentUserId, Pageable pageable);

    /**
     * Adds the report owner's login by matching createdBy to a User. It orders by the recent
     * item's creation date instead and is not paged.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,r.createdDate,m.objectKey,m.createdBy,owner.login) " +
            "from RecentItem r,Report m, User owner where owner.id = m.createdBy " +
            "and r.metaObject.id=m.id " +
            "and m.parentMetaObject is null " +
            "and r.user.id = ?1 " +
            "order by r.createdDate desc")
    List<INode> getRecentReportItems(Long currentUserId);

    /**
     * Unlike getRecentItems, this does not leave out child reports. Spring Data returns null when
     * nothing matches.
     */
    @Query("select new com.mivirel.reporting.dto.FavouriteOrRecentDTO(r.id,m.id,m.createdBy,m.widgetType," +
            "m.properties,r.metaObject.createdBy) from RecentItem r,Report m where " +
            "r.metaObject.id=m.id and r.user.id = ?1 and r.metaObject.id=?2")
    FavouriteOrRecentDTO findOneByUserAndMetaObject(Long currentUserId, Long metaObjectId);

    List<RecentItem> findByMetaObject(MetaObject metaObject);

    @Query("select r.id from RecentItem r,Report m where r.metaObject.id=m.id and r.user.id = ?1 order by r.lastModifiedDate desc")
    List<Long> getAllRecentItemsByUser(Long currentUserId);

    /**
     * Same query as getAllRecentItemsByUser but limited by the Pageable: a first page of size 10
     * gives the ten most recently modified ids.
     */
    @Query("select r.id from RecentItem r,Report m where r.metaObject.id=m.id and r.user.id = ?1 order by r.lastModifiedDate desc")
    List<Long> getTopNRecentItemsByUser(Long currentUserId,Pageable pageable);
}
