/*
 * Looks up SqlDataSource rows by object key, lists them all, and reads only the dataSourceVersion
 * for a key.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SqlDataSourceRepository extends JpaRepository<SqlDataSource, Long> {
    SqlDataSource findByObjectKey(String key);

    @Override
    List<SqlDataSource> findAll();

    /**
     * Returns null when no data source has the key, which is why the result is a boxed Integer.
     */
    @Query("select d.dataSourceVersion from SqlDataSource d where d.objectKey = ?1")
    Integer findVersionByObjectKey(String masterObjectKey);
}
