package com.mivirel.reporting.event.audit.build.translator.util;

import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.translator.PreferenceAuditTranslator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceAuditUtil {
    private static final Logger logger = LoggerFactory.getLogger(PreferenceAuditUtil.class);

    private PreferenceAuditUtil() {
    }

    /**
     * Build audit event by comparing old preference values with new ones
     * and sets it to context
     *
     * @param oldPreferences
     *            the original preferences
     * @param newPreferences
     *            the updated preferences
     * @return the audit contexts
     */
    public static List<EventContext> buildContexts(List<Preference> oldPreferences, List<Preference> newPreferences) {
        List<EventContext> eventContexts = new ArrayList<EventContext>();
        try {
            // Only preferences whose id matches one in the old list produce an UPDATE context. New
            // preferences without a match are skipped, so no insert is audited here.
            for (Preference newPref : newPreferences) {
                for (Preference oldPref : oldPreferences) {
                    // A new preference with a null id has no match in the old list and is skipped.
                    if (newPref.getId() != null && newPref.getId().equals(oldPref.getId())) {
                        PreferenceAuditTranslator translator = new PreferenceAuditTranslator(AuditActionType.SYSTEM_PREFS,
                                oldPref.getName() + " is modified", AuditChangeType.UPDATE, oldPref, newPref);
                        eventContexts.add(translator.getContext());
                        // No need to search further in the list once the
                        // matching preference is found
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            logger.error("Error while preparing context ", exception);
        }
        return eventContexts;
    }
}
