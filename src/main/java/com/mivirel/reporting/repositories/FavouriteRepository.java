/*
 * Repository for users' favourites. Each Favourite is joined to the Report with the same meta
 * object id and projected into DTOs for display.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.Favourite;
import com.mivirel.reporting.dto.FavouriteOrRecentDTO;
import com.mivirel.reporting.dto.INode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface FavouriteRepository extends JpaRepository<Favourite,Long>{

    /**
     * The join keeps only favourites whose meta object is a Report.
     */
    @Query("select new com.mivirel.reporting.dto.FavouriteOrRecentDTO(r.id,m.id,m.createdBy,m.widgetType,m.properties,r.metaObject.createdBy) from Favourite r,Report m " +
            "where r.metaObject.id=m.id and r.user.id = ?1")
    List<FavouriteOrRecentDTO> getFavorites(Long userId);

    /**
     * Builds Node objects returned as INode, adding the creator's login and the favourite id.
     */
    @Query("select new com.mivirel.reporting.dto.Node(m.id,m.properties,m.objType,m.lastModifiedDate,m.objectKey,m.createdBy,u.login,r.id) from Favourite r,Report m,User u " +
            "where r.metaObject.id=m.id and m.createdBy=u.id and r.user.id = ?1")
    List<INode> getFavoriteReports(Long userId);

    /**
     * Returns null when the user has not favourited the object, and throws if there is more than
     * one match.
     */
    @Query("select new com.mivirel.reporting.dto.FavouriteOrRecentDTO(r.id,m.id,m.createdBy,m.widgetType,m.properties,r.metaObject.createdBy) from Favourite r,Report m " +
            "where r.metaObject.id=m.id and r.user.id = ?1 and r.metaObject.id=?2")
    FavouriteOrRecentDTO findOneByUserAndMetaObject(Long userId, Long objectId);

    /**
     * All favourites of one object across every user.
     */
    List<Favourite> findByMetaObject(MetaObject object);
}
