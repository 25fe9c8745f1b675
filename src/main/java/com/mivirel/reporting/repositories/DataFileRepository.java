/*
 * Repository for files uploaded into a physical table. Three JPQL projections into DataFileDTO add
 * the uploader's login and differ only in their ordering.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.DataFile;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.dto.DataFileDTO;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DataFileRepository extends JpaRepository<DataFile, Long> {

    /**
     * Files whose createdBy matches no User row are dropped by the join; results come in ascending
     * id order.
     */
    @Query("select new com.mivirel.reporting.dto.DataFileDTO(m.id, m.fileName, m.description, m.fileType, m.fileSize, m.filePath,m.physicalTable.id,m.createdDate,u.login) from DataFile m JOIN User u where m.createdBy=u.id and m.physicalTable.id=?1 order by m.id asc")
    List<DataFileDTO> findAllByPhysicalTableId(Long physicalTableId);

    /**
     * Sorts by id descending, not by createdDate, so newest-first holds only while ids grow with
     * upload time.
     */
    @Query("select new com.mivirel.reporting.dto.DataFileDTO(m.id, m.fileName, m.description, m.fileType, m.fileSize, m.filePath,m.physicalTable.id,m.createdDate,u.login) from DataFile m JOIN User u where m.createdBy=u.id and m.physicalTable.id=?1 order by m.id desc")
    List<DataFileDTO> findAllByPhysicalTableIdOrderByUploadDate(Long physicalTableId);

    /**
     * File names in reverse alphabetical order.
     */
    @Query("select new com.mivirel.reporting.dto.DataFileDTO(m.id, m.fileName, m.description, m.fileType, m.fileSize, m.filePath,m.physicalTable.id,m.createdDate,u.login) from DataFile m JOIN User u where m.createdBy=u.id and m.physicalTable.id=?1 order by m.fileName desc")
    List<DataFileDTO> findAllByPhysicalTableIdOrderByFileName(Long physicalTableId);

    /**
     * Returns entities, not DTOs, and has no user join, so it also returns files whose creator has
     * no User row.
     */
    List<DataFile> findByPhysicalTable(SqlPhysicalTable physicalTable);
}
