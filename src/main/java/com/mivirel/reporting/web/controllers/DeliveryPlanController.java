/*
 * Lets the client list, save, load and delete the delivery plans attached to a report, all under
 * the delivery-plans authority. Saving copies every DTO field onto a new or existing plan entity
 * and links it to the report. Loading copies the same fields back into a fresh DTO, with its id
 * taken from the argument.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.metaobjects.report.DeliveryPlan;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.DeliveryPlanDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.repositories.DeliveryPlanRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("DeliveryPlanController")
public class DeliveryPlanController extends AbstractController {

	@Autowired
	private DeliveryPlanRepository deliveryPlanRepository;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELIVERY_PLANS_REPORTS)")
    public ExtDirectStoreResult<MetaObjectDTO> getDeliveryPlans(@RequestParam(value = "reportId", required = true) Long reportId) {
		// The repository query returns the report's plans directly as DTOs, so no mapping is done
		// here.
		return new ExtDirectStoreResult<MetaObjectDTO>(deliveryPlanRepository.getReportDeliveryPlans(reportId));
	}
	
	@ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELIVERY_PLANS_REPORTS)")
	public void saveDevliveryPlan(Long reportId, DeliveryPlanDTO deliveryPlanDTO) {
		// getOne in Spring Data JPA returns a lazy reference, so a missing report is only detected
		// when the entity is first accessed or flushed.
		Report report = (Report) metaObjectRepository.getOne(reportId); 
		DeliveryPlan deliveryPlan = null;
		if(deliveryPlanDTO.getId()!=null) {
			deliveryPlan = deliveryPlanRepository.getOne(deliveryPlanDTO.getId());
		} else {
			deliveryPlan = new DeliveryPlan();
		}
		deliveryPlan.setDefaultLocaleName(deliveryPlanDTO.getName());
		deliveryPlan.setDefaultLocaleDescription(deliveryPlanDTO.getDescription());
		deliveryPlan.setDeliveryType(deliveryPlanDTO.getDeliveryType());
		deliveryPlan.setClientQueryModel(deliveryPlanDTO.getClientQueryModel());
		deliveryPlan.setHistory(deliveryPlanDTO.getHistory());
		deliveryPlan.setMapField(deliveryPlanDTO.getMapField());
		deliveryPlan.setReport(report);
		deliveryPlanRepository.save(deliveryPlan);
	}
	
	
	
	@ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELIVERY_PLANS_REPORTS)")
	public void deleteDeliveryPlan(Long deliveryPlanId) {
		// The plan is fetched by reference and passed to delete, so the id must exist for the
		// delete to succeed.
		DeliveryPlan deliveryPlan = deliveryPlanRepository.getOne(deliveryPlanId);
		deliveryPlanRepository.delete(deliveryPlan);
	}
	
	@ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELIVERY_PLANS_REPORTS)")
	public DeliveryPlanDTO findDeliveryPlan(Long deliveryPlanId) {
		DeliveryPlan deliveryPlan = deliveryPlanRepository.getOne(deliveryPlanId);
		
		DeliveryPlanDTO deliveryPlanDTO = new DeliveryPlanDTO();
		deliveryPlanDTO.setId(deliveryPlanId);
		deliveryPlanDTO.setName(deliveryPlan.getDefaultLocaleName());
		deliveryPlanDTO.setDescription(deliveryPlan.getDefaultLocaleDescription());
		deliveryPlanDTO.setDeliveryType(deliveryPlan.getDeliveryType());
		deliveryPlanDTO.setClientQueryModel(deliveryPlan.getClientQueryModel());
		deliveryPlanDTO.setHistory(deliveryPlan.getHistory());
		deliveryPlanDTO.setMapField(deliveryPlan.getMapField());
		
		return deliveryPlanDTO;
	}
}
