package com.mivirel.reporting.event.audit.build.translator.util;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.translator.DeliveryOptionAuditTranslator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn delivery option changes into audit event contexts. Each method logs any
 * failure and returns the contexts built up to that point instead of throwing.
 */
public class DeliveryOptionAuditUtil {
    private static final Logger logger = LoggerFactory.getLogger(DeliveryOptionAuditUtil.class);

    private DeliveryOptionAuditUtil() {}

    /**
     * Prepares the context based on values of origional delivery options and
     * newly added or updated delivery options.
     *
     * @param oldDeliveryOptions
     *            the original delivery options
     * @param newDeliveryOptions
     *            the added or updated delivery options
     * @return the audit contexts
     */
    public static List<EventContext> buildInsertUpdateContexts(List<DeliveryOption> oldDeliveryOptions,
            List<DeliveryOption> newDeliveryOptions) {
        List<EventContext> eventContexts = new ArrayList<>();
        try {
            boolean existing = false;
            // Options are matched to the old list by id. Each new option gives at most one
            // context: an update if it matches, otherwise possibly an insert.
            for (DeliveryOption newDeliveryOption : newDeliveryOptions) {
                // reset this flag for every new delivery option
                existing = false;
                for (DeliveryOption oldDeliveryOption : oldDeliveryOptions) {
                    // An old option with a null id throws here. A new option with a null id never
                    // matches, since equals(null) is false, so it goes on to the insert check.
                    if (oldDeliveryOption.getId().equals(newDeliveryOption.getId())) {
                        // It's an update because a matching delivery option
                        // exists in old list
                        DeliveryOptionAuditTranslator translator = new DeliveryOptionAuditTranslator(AuditActionType.DELIVERY_CHANNEL,
                                oldDeliveryOption.getName() + " is modified", AuditChangeType.UPDATE, oldDeliveryOption,
                                newDeliveryOption);
                        eventContexts.add(translator.getContext());
                        existing = true;
                        break;
                    }
                }
                if (!existing) {
                    // Only unmatched options whose id is null or negative are audited as created;
                    // an unmatched option with a zero or positive id gives no context. The null
                    // check must come first because the comparison unboxes the id.
                    if (newDeliveryOption.getId() == null || newDeliveryOption.getId() < 0) {
                        // It's a newly added, this new deliveryoption was not
                        // part of the original list
                        DeliveryOptionAuditTranslator translator = new DeliveryOptionAuditTranslator(AuditActionType.DELIVERY_CHANNEL,
                                newDeliveryOption.getName() + " is created", AuditChangeType.INSERT, null,
                                newDeliveryOption);
                        eventContexts.add(translator.getContext());
                    }
                }
            }
        } catch (Exception exception) {
            // A failure partway through keeps the contexts already added, so callers may receive a
            // partial list.
            logger.error("Error while preparing insert or update context for DeliveryOptionAudit ", exception);
        }
        return eventContexts;
    }

    /**
     * Prepares the context to delete a delivery option
     *
     * @param deliveryOptions
     *            the deleted delivery options
     * @return the audit contexts
     */
    public static List<EventContext> buildDeleteContexts(List<DeliveryOption> deliveryOptions) {
        List<EventContext> eventContexts = new ArrayList<>();
        try {
            // Every option passed in is audited as deleted, with no check against any other list.
            // An empty list gives an empty result.
            for (DeliveryOption deliveryOption : deliveryOptions) {
                DeliveryOptionAuditTranslator translator = new DeliveryOptionAuditTranslator(AuditActionType.DELIVERY_CHANNEL,
                        deliveryOption.getName() + " is deleted", AuditChangeType.DELETE, deliveryOption, null);
                eventContexts.add(translator.getContext());
            }
        } catch (Exception exception) {
            logger.error("Error while preparing delete context for DeliveryOptionAudit ", exception);
        }
        return eventContexts;
    }

    /**
     * Prepares the context for the default flag of the delivery options
     *
     * @param oldDeliveryOptions
     *            the original delivery options
     * @param newDeliveryOptions
     *            the updated delivery options, in the same order
     * @return the audit contexts
     */
    public static List<EventContext> buildDefaultFlagContexts(List<DeliveryOption> oldDeliveryOptions,
            List<DeliveryOption> newDeliveryOptions) {
        List<EventContext> eventContexts = new ArrayList<>();
        try {
            // Assuming that both lists hold the same number of delivery
            // options in the same order
            int countOfOptions = oldDeliveryOptions.size();
            for (int optionsIndex = 0; optionsIndex < countOfOptions; optionsIndex++) {
                // When default flag is the same in old and new option
                if (oldDeliveryOptions.get(optionsIndex).getDefaultFlag()
                        .equals(newDeliveryOptions.get(optionsIndex).getDefaultFlag())) {
                    if (oldDeliveryOptions.get(optionsIndex).getDefaultFlag()) {
                        // The option is the default
                        DeliveryOptionAuditTranslator translator = new DeliveryOptionAuditTranslator(
                                AuditActionType.DELIVERY_CHANNEL,
                                oldDeliveryOptions.get(optionsIndex).getName() + " is marked for default",
                                AuditChangeType.ASSIGN);
                        eventContexts.add(translator.getContext());
                    } else {
                        // The option is not the default
                        DeliveryOptionAuditTranslator translator = new DeliveryOptionAuditTranslator(
                                AuditActionType.DELIVERY_CHANNEL,
                                oldDeliveryOptions.get(optionsIndex).getName() + "'s default taken off",
                                AuditChangeType.UNASSIGN);
                        eventContexts.add(translator.getContext());
                    }
                }
            }
        } catch (Exception exception) {
            logger.error("Error while preparing default falg context for DeliveryOptionAudit ", exception);
        }
        return eventContexts;
    }
}
