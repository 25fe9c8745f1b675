package com.mivirel.reporting.event.audit.build.util;

import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility class for EventBuilders interacting with and utilising AuditEventBuilders.
 */

public class AuditEventBuilderUtil {
    /**
     * Private constructor, because the class only holds static helpers and is never instantiated.
     */
    private AuditEventBuilderUtil() {
    }

    /**
     * Takes in a list of EventContext objects and creates the corresponding list of EventBuilder object
     * @param eventContexts the EventContext object list
     * @return the corresponding (and equivalent sized) list of EventBuilder objects
     */
    public static List<EventBuilder<?>> prepareAuditEventBuilders(List<EventContext> eventContexts) {
        // Builds one AuditEventBuilder per context, in input order, so an empty input gives an
        // empty list.
        List<EventBuilder<?>> builders = new ArrayList<>();
        for (EventContext eventContext : eventContexts) {
            builders.add(new AuditEventBuilder(eventContext));
        }
        return builders;
    }
}
