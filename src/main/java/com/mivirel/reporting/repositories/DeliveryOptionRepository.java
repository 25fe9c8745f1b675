/*
 * Repository for delivery options grouped by DeliveryType, returning entities or DeliveryOptionDTO
 * projections built from the whole entity.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.dto.DeliveryOptionDTO;
import com.mivirel.reporting.schedule.enums.DeliveryType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DeliveryOptionRepository extends JpaRepository<DeliveryOption, Long> {

    List<DeliveryOption> findAllByDeliveryTypeOrderByNameAsc(DeliveryType deliveryType);

    /**
     * Sorts by name descending, the reverse of the derived query above.
     */
    @Query("select new com.mivirel.reporting.dto.DeliveryOptionDTO(d) from DeliveryOption d where d.deliveryType=?1 order by d.name desc")
    List<DeliveryOptionDTO> findAllByDeliveryTypeOrderByName(DeliveryType deliveryType);

    /**
     * Single-result query, so two default options of one type make the call fail.
     */
    @Query("select d from DeliveryOption d where d.deliveryType=?1 and d.defaultFlag = true")
    DeliveryOption findByDeliveryTypeAndDefault(DeliveryType deliveryType);

    @Query("select new com.mivirel.reporting.dto.DeliveryOptionDTO(d) from DeliveryOption d")
    List<DeliveryOptionDTO> findAllDeliveryOptions();

    /**
     * Case-insensitive substring match on name, limited to one delivery type.
     */
    List<DeliveryOption> findAllByNameContainingIgnoreCaseAndDeliveryType(String name, DeliveryType deliveryType);

}
