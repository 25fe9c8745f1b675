/*
 * Turns a translated-label insert, update or delete into an AuditEventContext. The constructor
 * stores the action, message, change type and both labels. prepareContext then builds the change
 * list, and that step also stores the label id in objectId. Inserts read only the new label,
 * deletes only the old one, and updates pass each field's old and new values to the inherited
 * update helper.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.TranslatedLabel;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class TranslatedLabelAuditTranslator extends AuditTranslator {

	private static final String SCREEN_NAME = "screenName";
	private static final String LABEL_KEY = "labelKey";
	private static final String LABEL_VALUE = "labelValue";
	private static final String LOCALE_CODE = "localeCode";

	/**
	 * Only the delete and update paths read this field, and the insert path never dereferences it.
	 */
	private TranslatedLabel oldTranslatedLabel;
	private TranslatedLabel newTranslatedLabel;
	/**
	 * Stays null until prepareContext runs a change builder, and stays null when the change type
	 * is not INSERT, UPDATE or DELETE.
	 */
	private Long objectId;
	
	/**
	 * This constructor does not assign actor, so prepareContext sends whatever the inherited actor
	 * field holds at that moment.
	 */
	public TranslatedLabelAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, 
			TranslatedLabel oldTranslatedLabel, TranslatedLabel newTranslatedLabel) {
		this.oldTranslatedLabel = oldTranslatedLabel;
		this.newTranslatedLabel = newTranslatedLabel;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}
	
	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		// This must run before setObjectId below, because the builders called from here are what
		// fill objectId.
		context.setChanges(getTranslatedLabelChanges(changeType, oldTranslatedLabel, newTranslatedLabel));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	private List<AuditEventContextChangeItem> getTranslatedLabelChanges(
			AuditChangeType changeType, TranslatedLabel oldTranslatedLabel, TranslatedLabel newTranslatedLabel) {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// Any change type other than these three falls through to the empty list, so the context
		// gets no items.
		if (changeType.equals(AuditChangeType.INSERT)) {
			return getNewTranslatedLabelChanges(newTranslatedLabel);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getUpdatedTranslatedLabelChanges(oldTranslatedLabel, newTranslatedLabel);
		} else if (changeType.equals(AuditChangeType.DELETE)) {
			return getOldTranslatedLabelChanges(oldTranslatedLabel);
		} 
		return changes;
	}

	private List<AuditEventContextChangeItem> getNewTranslatedLabelChanges(
			TranslatedLabel translatedLabel) {
		this.objectId = translatedLabel.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		addNewChangeItem(changes, SCREEN_NAME, translatedLabel.getScreenName());
		addNewChangeItem(changes, LOCALE_CODE, translatedLabel.getLocaleCode());
		addNewChangeItem(changes, LABEL_KEY, translatedLabel.getLabelKey());
		addNewChangeItem(changes, LABEL_VALUE, translatedLabel.getLabelValue());
		return changes;
	}

	private List<AuditEventContextChangeItem> getOldTranslatedLabelChanges(
			TranslatedLabel translatedLabel) {
		this.objectId = translatedLabel.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		addOldChangeItem(changes, SCREEN_NAME, translatedLabel.getScreenName());
		addOldChangeItem(changes, LOCALE_CODE, translatedLabel.getLocaleCode());
		addOldChangeItem(changes, LABEL_KEY, translatedLabel.getLabelKey());
		addOldChangeItem(changes, LABEL_VALUE, translatedLabel.getLabelValue());
		return changes;
	}

	private List<AuditEventContextChangeItem> getUpdatedTranslatedLabelChanges(
			TranslatedLabel oldTranslatedLabel,
			TranslatedLabel newTranslatedLabel) {
		// On update the id comes from the old label, so the new label's id is never read.
		this.objectId = oldTranslatedLabel.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// Fields are passed in the order value, key, screen, locale. Inserts and deletes use
		// screen, locale, key, value, so item order in the context depends on the change type.
		addUpdateChangeItem(changes, LABEL_VALUE, oldTranslatedLabel.getLabelValue(), newTranslatedLabel.getLabelValue());
		addUpdateChangeItem(changes, LABEL_KEY, oldTranslatedLabel.getLabelKey(), newTranslatedLabel.getLabelKey());
		addUpdateChangeItem(changes, SCREEN_NAME, oldTranslatedLabel.getScreenName(), newTranslatedLabel.getScreenName());
		addUpdateChangeItem(changes, LOCALE_CODE, oldTranslatedLabel.getLocaleCode(), newTranslatedLabel.getLocaleCode());
		return changes;
	}
}
