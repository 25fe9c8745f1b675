/*
 * Collects the fields of an audit event and builds an AuditEvent tagged with the AUDIT event type.
 * Each constructor fills the thread name, process id, client IP, user agent and a fallback actor
 * from the constructing thread and the MDC, so these values describe the thread that creates the
 * builder, not the one that calls build. Callers may overwrite any field through the chaining
 * setters before calling build. build validates the state, defaults a missing actor to "unknown"
 * and passes every field to the AuditEvent constructor. The EventContext constructor also spreads
 * a context's change items over the three fixed slots of an AuditDetail and a list of
 * AuditExtDetail entries.
 */
package com.mivirel.reporting.event.audit.build;

import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventType;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditDetail;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.AuditEventConfig;
import com.mivirel.reporting.event.audit.AuditExtDetail;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * 
 * Staging of the actual event object if some state is required for event data
 * (like data conversions, etc).
 * 
 * 
 */
public class AuditEventBuilder implements EventBuilder<AuditEvent> {

    /**
     * Event fields; the constructors seed threadName, processId, actorIp, actorAgent and, when
     * still null, actor, and the setters below can overwrite any of them before build.
     */
    private AuditActionType actionType;
    private String actor;
    private Long processId;
    private Long objectId;
    private String objectInfo;
    private String threadName;
    private String actorIp;
    private String actorAgent;
    private String message;
    /**
     * Set to a new AuditEventConfig by the action/change/message constructors and by the
     * EventContext constructor when the context has none; setConfig may replace it.
     */
    private AuditEventConfig config;
    private AuditDetail auditDetail;
    private AuditChangeType changeType;
    private List<AuditExtDetail> auditExtDetails;

    @Override
    public EventType getEventType() {
        return EventType.AUDIT;
    }

    /**
     * actor is still null when populateDynamicValues runs, so it is taken from the MDC key
     * "username"; if that key is absent it stays null and build records "unknown".
     */
    public AuditEventBuilder(AuditActionType actionType, AuditChangeType changeType, String message) {

        this.config = new AuditEventConfig();
        this.actionType = actionType;
        this.message = message;
        this.changeType = changeType;
        populateDynamicValues(this);
    }

    /**
     * The delegated constructor has already set the actor from the MDC, and a non-empty actor
     * argument replaces it; a null or empty argument keeps the MDC value, so an actor of "" with
     * MDC username "svc-batch" yields "svc-batch".
     */
    public AuditEventBuilder(AuditActionType actionType, AuditChangeType changeType, String actor, String message) {
        this(actionType, changeType, message);
        if (StringUtils.isNotEmpty(actor)) {
            this.actor = actor;
        }
    }

    /**
     * The actor comes only from the MDC username here; objectId and objectInfo are stored as given
     * and may be null.
     */
    public AuditEventBuilder(AuditActionType actionType, AuditChangeType changeType, Long objectId, String objectInfo,
            String message) {
        this(actionType, changeType, message);
        this.objectId = objectId;
        this.objectInfo = objectInfo;
    }

    /**
     * if from MDC, try to turn it into a Long
     * 
     * @return the process id, or null if absent or not a number
     */
    private static Long getProcessID() {

        String process = MDC.get("processId");
        Long pId = null;
        if (process != null)
            try {
                // Example: an MDC value of "42" gives 42L, while "abc" or "4.2" throws
                // NumberFormatException and the result stays null.
                pId = Long.parseLong(process);
            } catch (NumberFormatException e) {
                // whatever, keep it null
            }

        return pId;
    }

    /**
     * @param processId
     *            the processId to set
     */
    public AuditEventBuilder setProcessId(Long processId) {
        // Like the other setters, returns this for chaining and overrides any value the
        // constructor took from the thread or MDC.
        this.processId = processId;
        return this;
    }

    /**
     * @param objectId
     *            the objectId to set
     */
    public AuditEventBuilder setObjectId(Long objectId) {
        this.objectId = objectId;
        return this;
    }

    /**
     * @param objectInfo
     *            the objectInfo to set
     */
    public AuditEventBuilder setObjectInfo(String objectInfo) {
        this.objectInfo = objectInfo;
        return this;
    }

    /**
     * @param threadName
     *            the threadName to set
     */
    public AuditEventBuilder setThreadName(String threadName) {
        this.threadName = threadName;
        return this;
    }

    /**
     * @param actorIp
     *            the actorIp to set
     */
    public AuditEventBuilder setActorIp(String actorIp) {
        this.actorIp = actorIp;
        return this;
    }

    /**
     * @param actorAgent
     *            the actorAgent to set
     */
    public AuditEventBuilder setActorAgent(String actorAgent) {
        this.actorAgent = actorAgent;
        return this;
    }

    /**
     * @param config
     *            the config to set
     */
    public AuditEventBuilder setConfig(AuditEventConfig config) {
        this.config = config;
        return this;
    }

      /**
       * Sets the same auditDetail field that the EventContext constructor fills from change items,
       * replacing it.
       */
      public AuditEventBuilder setAuthDetail(AuditDetail auditDetail) {
        this.auditDetail = auditDetail;
        return this;
    }


    public AuditEventBuilder setAuditExtDetails(List<AuditExtDetail> auditExtDetails) {
        // The list is stored as given, without a copy.
        this.auditExtDetails= auditExtDetails;
        return this;

    }

    public AuditEventBuilder setChangeType(AuditChangeType changeType) {
        this.changeType = changeType;
        return this;
    }

    @Override
    public AuditEvent build() {
        // validate must run first because it may replace a null actor with "unknown" before the
        // actor is passed to the event.
        validate();
        AuditEvent orbitAuditEvent = new AuditEvent(actionType, changeType, actor, processId, objectId, objectInfo,
                threadName, actorIp, actorAgent, message, config, auditDetail, auditExtDetails);

        orbitAuditEvent.setEventType(getEventType());
        return orbitAuditEvent;
    }


    /**
     * Throws IllegalStateException for a missing action type, change type or thread name, checked
     * in that order; an empty actor string is kept as is, only null becomes "unknown".
     */
    private void validate() {
        if (actionType == null) {
            throw new IllegalStateException("Audit action type cannot be empty!");
        }
        if (changeType == null) {
            throw new IllegalStateException("Audit change type cannot be empty!");
        }
        if (actor == null) {
            actor="unknown";
        }
        // threadName is null only after setThreadName(null) or when the builder came from a null
        // EventContext, since every other constructor path sets it from the current thread.
        if (threadName == null) {
            throw new IllegalStateException("Audit thread name cannot be empty!");
        }

    }

    /**
     * Runs once inside the constructors; the actor is filled only when still null, which keeps an
     * actor already copied from an EventContext.
     */
    private static void populateDynamicValues(AuditEventBuilder orbitAuditEventBuilder) {
        // default values, which can be overridden
        String tName = Thread.currentThread().getName();
        Long pId = getProcessID();
        String aIp = MDC.get("req.remoteHost");
        String axIp = MDC.get("req.xForwardedFor");
        String aAgent = MDC.get("req.userAgent");

        orbitAuditEventBuilder.threadName = tName;
        orbitAuditEventBuilder.processId = pId;
        // IP first from X-FORWARDED-FOR, otherwise from the remote host
        orbitAuditEventBuilder.actorIp = axIp != null ? axIp : aIp;
        orbitAuditEventBuilder.actorAgent = aAgent;
        if (orbitAuditEventBuilder.actor == null) {
            String userName = MDC.get("username");
            orbitAuditEventBuilder.actor = userName;
        }
    }

    /**
     * A null context leaves every field null, including config and threadName, so build then fails
     * on the missing action type; a context of any other EventContext type fails the cast with
     * ClassCastException.
     */
    public AuditEventBuilder(EventContext context) {
        if (context != null) {
            AuditEventContext auditContext = (AuditEventContext) context;
            if (auditContext.getActionType() == null) {
                throw new IllegalStateException("actionType cannot be null");
            }
            if (auditContext.getChangeType() == null) {
                throw new IllegalStateException("changeType cannot be null");
            }
            // actor is assigned before populateDynamicValues so the MDC username is used only when
            // the context has no actor.
            actor = auditContext.getActor();
            actionType = auditContext.getActionType();
            changeType = auditContext.getChangeType();
            message = auditContext.getMessage();
            objectId = auditContext.getObjectId();
            objectInfo = auditContext.getObjectInfo();

            if (auditContext.getConfig() != null) {
                config = auditContext.getConfig();
            } else {
                config = new AuditEventConfig();
            }
            populateDynamicValues(this);

            List<AuditEventContextChangeItem> changes = auditContext.getChanges();
            // Without change items, auditDetail and auditExtDetails stay null.
            if (auditContext.getChangeType() != null && changes != null && !changes.isEmpty()) {
                AuditDetail detail = new AuditDetail();
                List<AuditExtDetail> extDetails = new ArrayList<AuditExtDetail>();
                // Example: five change items put items 0, 1 and 2 into key/old/new slots 1, 2 and
                // 3 of the AuditDetail and items 3 and 4 into an extended-detail list of size two;
                // a null item among the first three leaves its slot empty.
                for (int i = 0; i < changes.size(); i++) {
                    // the first three changes go into the detail columns, the rest into extended details
                    if (i < 3) {
                        if (i == 0 && changes.get(i) != null) {
                            detail.setKey1(changes.get(i).getKey());
                            detail.setOldValue1(changes.get(i).getOldValue());
                            detail.setNewValue1(changes.get(i).getNewValue());
                        } else if (i == 1 && changes.get(i) != null){
                            detail.setKey2(changes.get(i).getKey());
                            detail.setOldValue2(changes.get(i).getOldValue());
                            detail.setNewValue2(changes.get(i).getNewValue());
                        } else if (i == 2 && changes.get(i) != null){
                            detail.setKey3(changes.get(i).getKey());
                            detail.setOldValue3(changes.get(i).getOldValue());
                            detail.setNewValue3(changes.get(i).getNewValue());
                        }
                    } else {
                        AuditExtDetail extDetail = new AuditExtDetail();
                        extDetail.setKey(changes.get(i).getKey());
                        extDetail.setNewValue(changes.get(i).getNewValue());
                        extDetail.setOldValue(changes.get(i).getOldValue());
                        extDetails.add(extDetail);
                    }
                }
                auditDetail = detail;
                auditExtDetails = extDetails;
            }
        }
    }

}
