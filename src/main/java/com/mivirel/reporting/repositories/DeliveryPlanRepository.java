/*
 * Repository for delivery plans attached to reports, read as entities or as MetaObjectDTO rows
 * that carry the creator's login.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.DeliveryPlan;
import com.mivirel.reporting.dto.MetaObjectDTO;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DeliveryPlanRepository extends JpaRepository<DeliveryPlan, Long> {

    @Query("select d from DeliveryPlan d where d.report.id = ?1")
    List<DeliveryPlan> findByReportId(Long reportId);

    /**
     * The join on createdBy drops plans whose creator has no User row.
     */
    @Query("select new com.mivirel.reporting.dto.MetaObjectDTO(m.id,m.objectKey,m.properties,m.createdBy,u.login,m.lastModifiedDate) from DeliveryPlan m JOIN User u where m.createdBy=u.id and m.report.id = ?1")
    List<MetaObjectDTO> getReportDeliveryPlans(Long reportId);
}
