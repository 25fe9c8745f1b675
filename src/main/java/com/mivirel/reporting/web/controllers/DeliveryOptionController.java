/*
 * Serves delivery option records to the Ext Direct client and writes audit events for each change
 * to them. Read methods return options as store results, filtered by delivery type or unfiltered,
 * and let holders of either the settings or the email-delivery authority call them. Write methods
 * (default toggling, create or update, delete) need the settings authority. Each write builds its
 * audit contexts from the repository, saves or deletes, then hands the builders to the common
 * event register. The two connection tests look the option up by id, delegate the test to the
 * scheduler delivery service and record an audit event only when the test passes.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.dto.DeliveryOptionDTO;
import com.mivirel.reporting.event.CommonEventRegister;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.DeliveryOptionAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.util.DeliveryOptionAuditUtil;
import com.mivirel.reporting.event.audit.build.util.AuditEventBuilderUtil;
import com.mivirel.reporting.repositories.DeliveryOptionRepository;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.OrbitSchedulerDeliveryService;
import com.mivirel.reporting.schedule.service.delivery.TestDeliveryException;
import com.mivirel.reporting.schedule.service.delivery.UnknownDeliveryTypeException;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryContextBuildException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("DeliveryOptionController")
public class DeliveryOptionController {
    private static final Logger logger = LoggerFactory.getLogger(DeliveryOptionController.class);

    /**
     * Repository for loading, saving and deleting options; each read and write method here goes
     * through it.
     */
    @Autowired
    private DeliveryOptionRepository deliveryOptionRepository;
    @Autowired
    private OrbitSchedulerDeliveryService orbitSchedulerDeliveryService;
    /**
     * Takes lists of audit builders; the bulk write methods use it, while the connection tests use
     * the single-event register below.
     */
    @Autowired
    private CommonEventRegister commonEventRegister;
    @Autowired
    protected EventRegister<AuditEvent> auditEventRegister;

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS) OR hasAuthority(T(OrbitMenuPermissionConstants).EMAIL_DELIVERY)")
    public ExtDirectStoreResult<DeliveryOptionDTO> getAll(@RequestParam(value = "deliveryType", required = true) DeliveryType deliveryType) {
        return new ExtDirectStoreResult<>(deliveryOptionRepository.findAllByDeliveryTypeOrderByName(deliveryType));
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS) OR hasAuthority(T(OrbitMenuPermissionConstants).EMAIL_DELIVERY)")
    public DeliveryOptionDTO getDefaultDeliveryOptionForType(@RequestParam(value = "deliveryType", required = true) DeliveryType deliveryType) {
        DeliveryOption deliveryOption = orbitSchedulerDeliveryService.findByDeliveryTypeAndDefault(deliveryType);
        if (deliveryOption == null) {
            throw new IllegalStateException("No detault selected for delivery type => " + deliveryType);
        }
        return new DeliveryOptionDTO(deliveryOption);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS) OR hasAuthority(T(OrbitMenuPermissionConstants).EMAIL_DELIVERY)")
    public ExtDirectStoreResult<DeliveryOptionDTO> getAllDetails() {
        return new ExtDirectStoreResult<>(deliveryOptionRepository.findAllDeliveryOptions());
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public Boolean makeDefaultDeliveryOption(Long id, DeliveryType deliveryType) {
        try {
            List<DeliveryOption> deliveryOptions = deliveryOptionRepository.findAllByDeliveryTypeOrderByNameAsc(deliveryType);
            for (DeliveryOption deliveryOption : deliveryOptions) {
                if (id != null && id.equals(deliveryOption.getId())) {
                    if (!Boolean.TRUE.equals(deliveryOption.getDefaultFlag())) {
                        deliveryOption.setDefaultFlag(Boolean.TRUE);
                    } else {
                        deliveryOption.setDefaultFlag(Boolean.FALSE);
                    }
                } else {
                    deliveryOption.setDefaultFlag(Boolean.FALSE);
                }
            }
            // The list is read a second time so the audit helper gets it alongside the modified
            // one when it builds default-flag contexts; this happens before saveAll.
            List<DeliveryOption> existingDeliveryOptions = deliveryOptionRepository.findAllByDeliveryTypeOrderByNameAsc(deliveryType);
            List<EventContext> defaultFlagContexts = DeliveryOptionAuditUtil.buildDefaultFlagContexts(existingDeliveryOptions, deliveryOptions);
            deliveryOptionRepository.saveAll(deliveryOptions);
            logger.debug("Default flag is changed to delivery id=>{}", id);

            // Audit builders are registered only after the save succeeds, so a failed save
            // produces no audit events.
            List<EventBuilder<?>> auditEventBuilders = AuditEventBuilderUtil.prepareAuditEventBuilders(defaultFlagContexts);
            commonEventRegister.register(auditEventBuilders);

            return true;
        } catch (Exception e) {
            logger.error("Error when modifying default flag.", e);
            return false;
        }
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public ExtDirectStoreResult<DeliveryOptionDTO> createOrUpdate(List<DeliveryOption> newOrUpdateDeliveryOption) throws NameAlreadyExistException {
        for (DeliveryOption deliveryOption : newOrUpdateDeliveryOption) {
            if (deliveryOption.getId() < 0) {
                deliveryOption.setId(null);
                // The repository query matches names containing the new name, so the stream below
                // narrows it to an exact case-insensitive match. New "Ftp" next to an existing
                // "FTP backup" passes, while next to an existing "ftp" it fails.
                List<DeliveryOption> name = deliveryOptionRepository.findAllByNameContainingIgnoreCaseAndDeliveryType(deliveryOption.getName(), deliveryOption.getDeliveryType());
                if (name.stream().anyMatch(o -> o.getName() != null && o.getName().equalsIgnoreCase(deliveryOption.getName()))) {
                    // Throwing here stops the loop before anything is saved, so one duplicate
                    // rejects the whole batch.
                    throw new NameAlreadyExistException("Delivery already exists with name " + deliveryOption.getName() + ", please enter different name.");
                }
            }
        }
        // All options are read before saveAll so the audit helper can tell inserts from updates
        // against the stored state.
        List<DeliveryOption> existingDeliveryOptions = deliveryOptionRepository.findAll();
        List<EventContext> insertOrUpdateContexts = DeliveryOptionAuditUtil.buildInsertUpdateContexts(existingDeliveryOptions, newOrUpdateDeliveryOption);
        // The saved entities, not the incoming ones, are turned into DTOs, so the client receives
        // what saveAll returned.
        List<DeliveryOption> result = deliveryOptionRepository.saveAll(newOrUpdateDeliveryOption);
        List<DeliveryOptionDTO> resultDto = new ArrayList<DeliveryOptionDTO>();
        for (DeliveryOption deliveryOption : result) {
            resultDto.add(new DeliveryOptionDTO(deliveryOption));
        }

        List<EventBuilder<?>> auditEventBuilders = AuditEventBuilderUtil.prepareAuditEventBuilders(insertOrUpdateContexts);
        commonEventRegister.register(auditEventBuilders);

        return new ExtDirectStoreResult<DeliveryOptionDTO>(resultDto);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public void delete(List<DeliveryOption> deleteDeliveryOption) {
        deliveryOptionRepository.deleteAll(deleteDeliveryOption);

        List<EventContext> deleteContexts = DeliveryOptionAuditUtil.buildDeleteContexts(deleteDeliveryOption);

        List<EventBuilder<?>> auditEventBuilders = AuditEventBuilderUtil.prepareAuditEventBuilders(deleteContexts);
        commonEventRegister.register(auditEventBuilders);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public Boolean onTestFTPConnection(Long id) throws TestDeliveryException, UnknownDeliveryTypeException, DeliveryContextBuildException {
        Boolean testStatus = false;
        DeliveryOption targetOption = null;
        logger.info("Testing FTP connection");
        Optional<DeliveryOption> deliveryOptionOptional = deliveryOptionRepository.findById(id);
        if (deliveryOptionOptional.isPresent()) {
            DeliveryOption deliveryOption = deliveryOptionOptional.get();
            targetOption = deliveryOption;
            testStatus = orbitSchedulerDeliveryService.testFtpConnection(deliveryOption);
        }

        // Only a passing test is audited; a failed test returns false with no event.
        if (Boolean.TRUE.equals(testStatus)) {
            EventContext context = new DeliveryOptionAuditTranslator(AuditActionType.DELIVERY_CHANNEL, targetOption.getName() + " is tested", AuditChangeType.TEST_CONNECTION, testStatus, targetOption).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        }

        return testStatus;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS)")
    public Boolean onTestEmailServer(Long id, String toEmail) throws DeliveryContextBuildException, TestDeliveryException, UnknownDeliveryTypeException {
        Boolean testStatus = false;
        DeliveryOption targetOption = null;
        logger.info("Testing email server");
        Optional<DeliveryOption> deliveryOptionOptional = deliveryOptionRepository.findById(id);
        if (deliveryOptionOptional.isPresent()) {
            DeliveryOption deliveryOption = deliveryOptionOptional.get();
            targetOption = deliveryOption;
            testStatus = orbitSchedulerDeliveryService.testEmail(deliveryOption, toEmail);
        }

        if (Boolean.TRUE.equals(testStatus)) {
            EventContext context = new DeliveryOptionAuditTranslator(AuditActionType.DELIVERY_CHANNEL, targetOption.getName() + " is tested", AuditChangeType.TEST_CONNECTION, testStatus, targetOption).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        }

        return testStatus;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SETTINGS) OR hasAuthority(T(OrbitMenuPermissionConstants).EMAIL_DELIVERY)")
    public DeliveryOptionDTO getDeliveryOptionById(Long id) {
        return orbitSchedulerDeliveryService.getDeliveryOptionDTO(id);
    }
}
