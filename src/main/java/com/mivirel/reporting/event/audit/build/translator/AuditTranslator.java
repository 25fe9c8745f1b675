/*
 * Base for translators that turn domain changes into an audit EventContext: the shown subclasses
 * set the action, actor, message and change type fields and implement prepareContext. getContext
 * wraps that call so any exception is logged and turns into a null context. The protected helpers
 * append AuditEventContextChangeItem entries to a caller's list, recording updated, newly set or
 * removed values either from explicit objects or by key from property maps. The map versions can
 * show a separate display key. Each appending helper adds nothing when the value its check depends
 * on is null.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventTranslator;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuditTranslator implements EventTranslator {
    private final Logger logger = LoggerFactory.getLogger(AuditTranslator.class);
    protected AuditActionType action;
    protected String actor;
    protected String message;
    protected AuditChangeType changeType;

    /**
     * A failing prepareContext gives null here; an AuditEventBuilder built from that null context
     * later throws on build for the missing action type.
     */
    public EventContext getContext() {
        EventContext context = null;
        try {
            context = prepareContext();
        } catch (Exception e) {
            logger.error("Error while preparing context ", e);
        }
        return context;
    }

    public AuditActionType getAction() {
        return action;
    }

    public void setAction(AuditActionType action) {
        this.action = action;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AuditChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(AuditChangeType changeType) {
        this.changeType = changeType;
    }

    /**
     * Every helper below creates its items through this factory, so overriding it in a subclass
     * changes how all of them build items.
     */
    protected AuditEventContextChangeItem getAuditChangeItem(String key, String oldValue, String newValue) {

        return new AuditEventContextChangeItem(key, oldValue, newValue);
    }

    /**
     * Map version with no display key, so the property key itself is shown.
     */
    protected void addUpdateChangeItem(List<AuditEventContextChangeItem> changeItems, String key, Map<String, Object> oldProperties,
        Map<String, Object> newProperties) {
        addUpdateChangeItem(changeItems, key, null, oldProperties, newProperties);
    }

    /**
     * Applies the map-based update check to each key in order, so item order follows the key list,
     * which decides which items AuditEventBuilder puts into its three detail slots.
     */
    protected void addUpdateChangeItems(List<AuditEventContextChangeItem> changeItems, List<String> keys,
        Map<String, Object> oldProperties, Map<String, Object> newProperties) {
        for (String key : keys) {
            addUpdateChangeItem(changeItems, key, null, oldProperties, newProperties);
        }
    }

    /**
     * Map version with no display key; records the key's new value with a null old value.
     */
    protected void addNewChangeItem(List<AuditEventContextChangeItem> changeItems, String key, Map<String, Object> newProperties) {
        addNewChangeItem(changeItems, key, null, newProperties);
    }

    protected void addNewChangeItems(List<AuditEventContextChangeItem> changeItems, List<String> keys, Map<String, Object> newProperties) {
        for (String key : keys) {
            addNewChangeItem(changeItems, key, null, newProperties);
        }
    }

    protected void addOldChangeItem(List<AuditEventContextChangeItem> changeItems, String key, Map<String, Object> oldProperties) {
        addOldChangeItem(changeItems, key, null, oldProperties);
    }

    /**
     * Records each key's old value from oldProperties in key order, skipping keys without a value.
     */
    protected void addOldChangeItem(List<AuditEventContextChangeItem> changeItems, List<String> keys, Map<String, Object> oldProperties) {
        for (String key : keys) {
            addOldChangeItem(changeItems, key, null, oldProperties);
        }
    }

    /**
     * Both values must be non-null and unequal by equals; a value changing to or from null records
     * nothing here, and toString is applied only after the check.
     */
    protected void addUpdateChangeItem(List<AuditEventContextChangeItem> changeItems, String key, Object oldValue, Object newValue) {

        if (oldValue != null && newValue != null && !oldValue.equals(newValue)) {
            changeItems.add(getAuditChangeItem(key, oldValue.toString(), newValue.toString()));
        }
    }

    /**
     * Records newValue with a null old side, or nothing when newValue is null.
     */
    protected void addNewChangeItem(List<AuditEventContextChangeItem> changeItems, String key, Object newValue) {
        if (newValue != null) {
            changeItems.add(getAuditChangeItem(key, null, newValue.toString()));
        }
    }

    /**
     * Records oldValue with a null new side, or nothing when oldValue is null.
     */
    protected void addOldChangeItem(List<AuditEventContextChangeItem> changeItems, String key, Object oldValue) {
        if (oldValue != null) {
            changeItems.add(getAuditChangeItem(key, oldValue.toString(), null));
        }
    }

    /**
     * Compares the string forms, so values with the same toString count as unchanged; a missing or
     * null old value records nothing, while a missing new value is recorded as null. Example: old
     * {status: 1} and new {} give (status, "1", null), while old {} and new {status: 1} give
     * nothing.
     */
    protected void addUpdateChangeItem(List<AuditEventContextChangeItem> changeItems, String key, String keyDisplay,
        Map<String, Object> oldProperties, Map<String, Object> newProperties) {
        String oldValue = getPropertyStringValue(oldProperties, key);
        String newValue = getPropertyStringValue(newProperties, key);
        if (oldValue != null && !oldValue.equals(newValue)) {
            // A null, empty or whitespace-only display key falls back to the property key.
            if (StringUtils.isBlank(keyDisplay)) {
                keyDisplay = key;
            }
            changeItems.add(getAuditChangeItem(keyDisplay, oldValue, newValue));
        }
    }

    protected void addNewChangeItem(List<AuditEventContextChangeItem> changeItems, String key, String keyDisplay,
        Map<String, Object> newProperties) {
        String newValue = getPropertyStringValue(newProperties, key);
        if (newValue != null) {
            if (StringUtils.isBlank(keyDisplay)) {
                keyDisplay = key;
            }
            changeItems.add(getAuditChangeItem(keyDisplay, null, newValue));
        }
    }

    protected void addOldChangeItem(List<AuditEventContextChangeItem> changeItems, String key, String keyDisplay,
        Map<String, Object> oldProperties) {
        String oldValue = getPropertyStringValue(oldProperties, key);
        if (oldValue != null) {
            if (StringUtils.isBlank(keyDisplay)) {
                keyDisplay = key;
            }
            changeItems.add(getAuditChangeItem(keyDisplay, oldValue, null));
        }

    }

    /**
     * propertiesMap must be non-null; a missing key and a key mapped to null both give null.
     */
    protected String getPropertyStringValue(Map<String, Object> propertiesMap, String key) {
        if (propertiesMap.get(key) != null) {
            return propertiesMap.get(key).toString();
        }
        return null;
    }
}
