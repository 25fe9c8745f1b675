/*
 * Turns a scheduled report job into a flat list of audit change items, each a key with a string
 * value, and packs them with the action, actor, message and change type into an audit event
 * context. The constructor picks the source: a Quartz job execution context, whose merged job data
 * map is walked and whose embedded process object is expanded, or an OrbitProcess passed directly.
 * Expanding a process fans out into helpers for job parameters, notifications, outputs with their
 * deliveries, and schedule info. Each helper returns its own list, which the caller appends in a
 * fixed order. Expanding a process also assigns the objectId field, so prepareContext must read
 * that field only after the changes are built.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;
import com.mivirel.reporting.schedule.enums.ConditionType;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.vo.AdvanceCronScheduler;
import com.mivirel.reporting.schedule.vo.Notification;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OutputDelivery;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.schedule.vo.SimpleCronScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Calendar;
import org.quartz.JobExecutionContext;
import org.quartz.TriggerKey;

/**
 * Audit translator for schedule events; the action, message, change type and actor fields used
 * here are inherited from AuditTranslator rather than declared in this class.
 */
public class ScheduleAuditTranslator extends AuditTranslator {
    private JobExecutionContext jobContext;
    private OrbitProcess orbitProcess;
    /**
     * Neither constructor sets this; it is filled in as a side effect of getProcessChanges, so it
     * stays null when no process is found.
     */
    private Long objectId;
    
    @Override
    public EventContext prepareContext() {
        AuditEventContext context = new AuditEventContext();
        // A non-null job context takes precedence; otherwise the directly supplied process is
        // expanded, and a null process yields an empty change list.
        if (jobContext!= null) {
        	context.setChanges(getChanges(this.changeType, this.jobContext));
        } else {
        	context.setChanges(getProcessChanges(this.orbitProcess));
        }
        context.setActionType(action);
        context.setActor(this.actor);
        context.setMessage(this.message);
        context.setChangeType(this.changeType);
        // This must come after the setChanges call above, because building the changes is what
        // assigns objectId.
        context.setObjectId(objectId);
        return context;
    }
    
    /**
     * Flattens a job execution into change items, but only for EXECUTE and CREATE; any other
     * change type, such as UPDATE or DELETE, returns an empty list, and a null changeType would
     * throw on the equals call.
     */
    private List<AuditEventContextChangeItem> getChanges(AuditChangeType changeType,JobExecutionContext jobContext) {
    	List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
    	if (changeType.equals(AuditChangeType.EXECUTE) || changeType.equals(AuditChangeType.CREATE)) {
	    	Map<String,Object> wrappedMap =	jobContext.getMergedJobDataMap().getWrappedMap();
	    	// Entries are handled in the map's own iteration order: "orbitProcess" is expanded
	    	// field by field, "tokens" is flattened with a prefix, null values are dropped, and
	    	// every other value is recorded as its toString under its own key.
	    	for (Map.Entry<String, Object> entry: wrappedMap.entrySet()) {
	    		if (entry.getKey().equals("orbitProcess") && entry.getValue() != null) {
	    			changes.addAll(getProcessChanges((OrbitProcess)entry.getValue()));
	    		} else if (entry.getKey().equals("tokens") && entry.getValue()!= null) {
	    			changes.addAll(processTokens((Map<String,Object>)entry.getValue()));
	    		} else if (entry.getValue() == null) {
	    			continue;
	    		} else {
	    			changes.add(new AuditEventContextChangeItem(entry.getKey(), entry.getValue().toString()));
	    		}
	    	}
	    	TriggerKey trigerKey = jobContext.getTrigger().getKey();
	    	if (trigerKey!= null) {
	    		// Appended after all job data entries, so the trigger key is always among the last
	    		// items, before the optional calendar description.
	    		changes.add(new AuditEventContextChangeItem("triggerKey", trigerKey.toString()));
	    	}
	    	Calendar calendar = jobContext.getCalendar();
	    	// With a single argument, isNoneBlank behaves like isNotBlank, so a null, empty or
	    	// whitespace-only description is skipped.
	    	if (calendar!= null && StringUtils.isNoneBlank(calendar.getDescription())) {
	    		changes.add(new AuditEventContextChangeItem("calendarDescription", calendar.getDescription()));
	    	}
    	}
    	return changes;
    }
    
    /**
     * Prefixes each key with "token:" and drops null values; for example {region=EU, x=null}
     * yields one item, "token:region" = "EU".
     */
    private List<AuditEventContextChangeItem> processTokens(Map<String,Object> tokens) {
    	List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
    	for(Map.Entry<String,Object> tokenEntry:tokens.entrySet()){    		
			if(tokenEntry.getValue()!=null){
				changes.add(new AuditEventContextChangeItem("token:" +tokenEntry.getKey(),tokenEntry.getValue().toString()));
			}			
		}    	
    	return changes;
    }
    
    /**
     * Expands one process into items in a fixed order: jobClass, reportId, nextFireTime, params,
     * notifications, outputs, schedule info, cronExp, and then the three flags.
     */
    private List<AuditEventContextChangeItem> getProcessChanges(OrbitProcess process) {
    	List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
    	if (process!=null) {
    		// Prefers the report id and falls back to the metaobject id; reportId 42 with
    		// metaobjectId 7 gives 42, and a null reportId gives 7.
    		this.objectId = process.getReportId()!=null?process.getReportId():process.getMetaobjectId();
    		// Added unconditionally, so the recorded value can be null if the process has no job
    		// class.
    		changes.add(new AuditEventContextChangeItem("jobClass", process.getJobClass()));
    		Long reportId = process.getReportId();
    		if(reportId!=null){
    			changes.add(new AuditEventContextChangeItem("reportId", Long.toString(reportId)));
    		}
    		String nextFireTime = process.getNextRun();    		
    		if(nextFireTime!=null){
    			changes.add(new AuditEventContextChangeItem("nextFireTime", nextFireTime));
    		}    		
    		changes.addAll(processJobParams(process.getJobParams()));
    		changes.addAll(processJobNotifications(process.getNotifications()));
    		changes.addAll(processJobOutputs(process.getOutputs()));
    		changes.addAll(processJobScheduleInfo(process.getScheduleInfo()));
    		String cronExp = process.getCronExp();
    		if (StringUtils.isNotBlank(cronExp)) {
    			changes.add(new AuditEventContextChangeItem("cronExp", cronExp));
    		}
    		// Boolean.TRUE.equals treats both null and false as absent, so a flag is recorded only
    		// when it is true, and then always as the string "true".
    		if (Boolean.TRUE.equals(process.getExportJob())) {
    			changes.add(new AuditEventContextChangeItem("exportJob", "true"));
    		}
    		if (Boolean.TRUE.equals(process.getDateIncrement())) {
    			changes.add(new AuditEventContextChangeItem("dateIncrement", "true"));
    		}
    		if (Boolean.TRUE.equals(process.getValidateCondition())) {
    			changes.add(new AuditEventContextChangeItem("validateCondition", "true"));
    		}
    	}
    	return changes;
    }
    
    /**
     * A null scheduleInfo contributes nothing; otherwise runImmediately is always recorded,
     * followed by exactly one of the simple or advanced scheduler details.
     */
    private List<AuditEventContextChangeItem> processJobScheduleInfo(ScheduleInfo scheduleInfo){
    	List<AuditEventContextChangeItem> scheduleInfoChanges = new ArrayList<AuditEventContextChangeItem>();
    	if(scheduleInfo!=null){
    		String name = scheduleInfo.getScheduleName();
    		if(StringUtils.isNotBlank(name)){
    			scheduleInfoChanges.add(new AuditEventContextChangeItem("scheduleName", name));
    		}
    		scheduleInfoChanges.add(new AuditEventContextChangeItem("runImmediately", Boolean.toString(scheduleInfo.isRunImmediately())));
    		// A non-null simple scheduler wins, and the advanced one is then ignored even if it is
    		// present.
    		if(scheduleInfo.getSimpleScheduler()!=null){
    			scheduleInfoChanges.addAll(getSimpleScheduleInfo(scheduleInfo));    			
    		}else{
    			scheduleInfoChanges.addAll(getAdvancedScheduleInfo(scheduleInfo));
    		}    		
    	}    	
    	return scheduleInfoChanges;
    }
    
    /**
     * Each non-null array becomes its own item, in the order dates, months, days, hours, minutes,
     * seconds.
     */
    private List<AuditEventContextChangeItem> getAdvancedScheduleInfo(ScheduleInfo scheduleInfo){
    	List<AuditEventContextChangeItem> advancedScheduleInfoChanges = new ArrayList<AuditEventContextChangeItem>();
    	AdvanceCronScheduler advanceScheduler = scheduleInfo.getAdvanceScheduler();
    	if(advanceScheduler!=null){
			if(advanceScheduler.getDates()!=null){
				// Arrays.toString renders the contents, so a two-element array prints as "[1, 15]"
				// instead of an identity string.
				advancedScheduleInfoChanges.add(new AuditEventContextChangeItem("dates", Arrays.toString(advanceScheduler.getDates())));
			}
			if(advanceScheduler.getMonths()!=null){
				advancedScheduleInfoChanges.add(new AuditEventContextChangeItem("months", Arrays.toString(advanceScheduler.getMonths())));
			}
			if(advanceScheduler.getDays()!=null){
				advancedScheduleInfoChanges.add(new AuditEventContextChangeItem("days", Arrays.toString(advanceScheduler.getDays())));
			}
			if(advanceScheduler.getHours()!=null){
				advancedScheduleInfoChanges.add(new AuditEventContextChangeItem("hours", Arrays.toString(advanceScheduler.getHours())));
			}
			if(advanceScheduler.getMinutes()!=null){
				advancedScheduleInfoChanges.add(new AuditEventContextChangeItem("minutes", Arrays.toString(advanceScheduler.getMinutes())));
			}
			if(advanceScheduler.getSeconds()!=null){
				advancedScheduleInfoChanges.add(new AuditEventContextChangeItem("seconds", Arrays.toString(advanceScheduler.getSeconds())));
			}
		}
    	return advancedScheduleInfoChanges;
    }
    
    private List<AuditEventContextChangeItem> getSimpleScheduleInfo(ScheduleInfo scheduleInfo){
    	List<AuditEventContextChangeItem> simpleScheduleInfoChanges = new ArrayList<AuditEventContextChangeItem>();
    	SimpleCronScheduler simpleScheduler = scheduleInfo.getSimpleScheduler();
    	if(simpleScheduler!=null){
    		if(simpleScheduler.getRecurenceType()!=null){
    			simpleScheduleInfoChanges.add(new AuditEventContextChangeItem("recurenceType",simpleScheduler.getRecurenceType().toString()));
    		}
    		if(simpleScheduler.getRepeatType()!=null){
    			simpleScheduleInfoChanges.add(new AuditEventContextChangeItem("repeatType",simpleScheduler.getRepeatType().toString()));
    		}
    		// The repeat value and start point are recorded even when they are zero, unlike the
    		// nullable fields around them.
    		simpleScheduleInfoChanges.add(new AuditEventContextChangeItem("repeatValue",Integer.toString(simpleScheduler.getRepeatValue())));
    		simpleScheduleInfoChanges.add(new AuditEventContextChangeItem("repeatStartAt",Integer.toString(simpleScheduler.getRepeatStartAt())));
    		if(simpleScheduler.getDates()!=null){
    			// Uses the object's own toString rather than Arrays.toString, so the format
    			// depends on the type that getDates returns.
    			simpleScheduleInfoChanges.add(new AuditEventContextChangeItem("dates",simpleScheduler.getDates().toString()));
    		}    		
    	}
    	return simpleScheduleInfoChanges;
    }
    
    /**
     * Null and empty lists give no items; otherwise each output's items are appended one after
     * another in list order.
     */
    private List<AuditEventContextChangeItem> processJobOutputs(List<ScheduleOutput> outputs) {
    	List<AuditEventContextChangeItem> outputChanges = new ArrayList<AuditEventContextChangeItem>();
    	if (outputs!=null && !outputs.isEmpty()) {
    		for (ScheduleOutput output : outputs) {
    			outputChanges.addAll(processjobOutput(output));
    		}
    	}
    	return outputChanges;
    }
    
    /**
     * Keys here carry no prefix, so two outputs produce two "name" items that can be told apart
     * only by their position in the list.
     */
    private List<AuditEventContextChangeItem> processjobOutput(ScheduleOutput output) {
    	List<AuditEventContextChangeItem> outputChanges = new ArrayList<AuditEventContextChangeItem>();
    	String name = output.getName();
    	if (StringUtils.isNotBlank(name)) {
    		outputChanges.add(new AuditEventContextChangeItem("name",name));
    	}
    	String outputType = output.getOutputType();
    	if (StringUtils.isNotBlank(outputType)) {
    		outputChanges.add(new AuditEventContextChangeItem("outputType",outputType));
    	}
    	String templateType = output.getTemplateType();
    	if (StringUtils.isNotBlank(templateType)) {
    		outputChanges.add(new AuditEventContextChangeItem("templateType",templateType));
    	}
    	Long templateId = output.getTemplateId();    	
    	if (templateId!= null) {
    		outputChanges.add(new AuditEventContextChangeItem("templateId", Long.toString(templateId)));
    	}
    	String delimiter = output.getDelimiter();
    	if (StringUtils.isNotBlank(delimiter)) {
    		outputChanges.add(new AuditEventContextChangeItem("delimiter",delimiter));
    	}
    	Long deliveryPlanId = output.getDeliveryPlanId();
    	if (deliveryPlanId!= null) {
    		outputChanges.add(new AuditEventContextChangeItem("deliveryPlanId",Long.toString(deliveryPlanId)));
    	}
    	// Delivery items follow the output's own fields, keeping each output's deliveries grouped
    	// right after it.
    	outputChanges.addAll(processDeliveries(output.getDeliveries()));
    	return outputChanges;
    }
    
    private List<AuditEventContextChangeItem> processDeliveries(List<OutputDelivery> deliveries) {
    	List<AuditEventContextChangeItem> deliveriesChanges = new ArrayList<AuditEventContextChangeItem>();
    	if (deliveries != null && !deliveries.isEmpty()) {
    		for (OutputDelivery delivery : deliveries) {
    			deliveriesChanges.addAll(processJobDelivery(delivery));
    		}
    	}
    	return deliveriesChanges;
    }
    
    /**
     * Each field is recorded under a "delivery:" key only when it is present and not blank; the
     * email body is read but never added.
     */
    private List<AuditEventContextChangeItem> processJobDelivery(OutputDelivery delivery) {
    	List<AuditEventContextChangeItem> deliveriesChanges = new ArrayList<AuditEventContextChangeItem>();
    	DeliveryType deliveryType = delivery.getDeliveryType();
    	if (deliveryType!=null) {
    		deliveriesChanges.add(new AuditEventContextChangeItem("delivery:deliveryType",deliveryType.toString()));
    	}
    	String bccUsers = delivery.getBccUsers();
    	if (StringUtils.isNotBlank(bccUsers)) {
    		deliveriesChanges.add(new AuditEventContextChangeItem("delivery:bccUsers",bccUsers));
    	}
    	String ccUsers = delivery.getCcUsers();
    	if (StringUtils.isNotBlank(ccUsers)) {
    		deliveriesChanges.add(new AuditEventContextChangeItem("delivery:ccUsers",ccUsers));
    	}
    	String toUsers = delivery.getToUsers();
    	if (StringUtils.isNotBlank(toUsers)) {
    		deliveriesChanges.add(new AuditEventContextChangeItem("delivery:toUsers",toUsers));
    	}    	
    	String emailBody = delivery.getEmailBody();
    	if (StringUtils.isNotBlank(emailBody)) {
    		// the email body is intentionally not recorded
    	}
    	String users = delivery.getUsers();
    	if (StringUtils.isNotBlank(users)) {
    		deliveriesChanges.add(new AuditEventContextChangeItem("delivery:users",users));
    	}
    	return deliveriesChanges;
    }
    
    /**
     * Null and empty lists give no items; otherwise each notification's items are appended in list
     * order.
     */
    private List<AuditEventContextChangeItem> processJobNotifications(List<Notification> notifications) {
    	List<AuditEventContextChangeItem> notificationChanges = new ArrayList<AuditEventContextChangeItem>();
    	if (notifications != null && !notifications.isEmpty()) {
    		for (Notification notification : notifications) {
    			notificationChanges.addAll(processJobNotification(notification));
    		}
    	}
    	return notificationChanges;
    }
    
    /**
     * Records the non-blank recipient, subject, message and email fields under "notification:"
     * keys, plus a non-empty user list and a non-null condition type.
     */
    private List<AuditEventContextChangeItem> processJobNotification(Notification notification){
    	List<AuditEventContextChangeItem> notificationChanges = new ArrayList<AuditEventContextChangeItem>();
    	String bccUsers = notification.getBccUsers();
    	if (StringUtils.isNotBlank(bccUsers)) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:bccUsers",bccUsers));
    	}
    	String ccUsers = notification.getCcUsers();
    	if (StringUtils.isNotBlank(ccUsers)) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:ccUsers",ccUsers));
    	}
    	String toUsers = notification.getToUsers();
    	if (StringUtils.isNotBlank(toUsers)) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:toUsers",toUsers));
    	}
    	
    	String emailBody = notification.getEmailBody();
    	if (StringUtils.isNotBlank(emailBody)) {
    		// the email body is intentionally not recorded
    	}
    	String emailSubject = notification.getEmailSubject();
    	if (StringUtils.isNotBlank(emailSubject)) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:emailSubject",emailSubject));
    	}
    	String notificationMessage = notification.getMessage();
    	if (StringUtils.isNotBlank(notificationMessage)) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:message",notificationMessage));
    	}    	
    	String usersEmails = notification.getUsersEmails();
    	if (StringUtils.isNotBlank(usersEmails)) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:userEmails",usersEmails));
    	}
    	List<String> users = notification.getUsers();
    	if (users != null && !users.isEmpty()) {
    		// The list's toString is used, so the users a and b are stored as the single value
    		// "[a, b]".
    		notificationChanges.add(new AuditEventContextChangeItem("notification:users",users.toString()));
    	}
    	
    	ConditionType conditionType = notification.getConditionType();
    	if (conditionType!= null) {
    		notificationChanges.add(new AuditEventContextChangeItem("notification:conditionType",conditionType.toString()));
    	}
    	return notificationChanges;
    }
    
    /**
     * A null map gives no items; otherwise each entry is passed to processParam, which appends to
     * the shared list.
     */
    private List<AuditEventContextChangeItem> processJobParams(Map<String, Object> jobParams) {
    	List<AuditEventContextChangeItem> paramChanges = new ArrayList<AuditEventContextChangeItem>();
    	if (jobParams!=null) {
    		for (Map.Entry<String, Object> entry : jobParams.entrySet()) {
    			processParam(paramChanges, entry);
    		}
    	}
    	return paramChanges;
    }
    
    /**
     * Key matching ignores case, so "REPORTPARAMS" is also expanded. For example,
     * reportParams=[{year=2020, q=null}] adds "reportParams:year" = "2020", and a plain entry
     * limit=10 adds "param:limit" = "10".
     */
    private void processParam(List<AuditEventContextChangeItem> paramChanges, Map.Entry<String, Object> entry) {
    	if (entry.getKey().equalsIgnoreCase("reportParams")) {
			// The value is expected to be a list of maps; each map's non-null entries are
			// flattened under a "reportParams:" prefix.
			ArrayList<Map<String, Object>> reportparams = (ArrayList<Map<String, Object>>)entry.getValue();
			for(Map<String,Object> reportParamsMap:reportparams){
				for(Map.Entry<String, Object> paramsEntry: reportParamsMap.entrySet()){
					if(paramsEntry.getValue()!=null) {						
						paramChanges.add(new AuditEventContextChangeItem("reportParams:"+paramsEntry.getKey(), paramsEntry.getValue().toString()));
					}
				}
			}    			
		} else if (entry.getKey().equalsIgnoreCase("reportExtraParams")) {
			// The value is expected to be a map; its non-null entries are flattened under a
			// "reportExtraParams:" prefix.
			Map<String, Object> reportExtraParams = (Map<String, Object>)entry.getValue();
			for(Map.Entry<String, Object> extraParamsEntry: reportExtraParams.entrySet()){
				if(extraParamsEntry.getValue()!=null){					
					paramChanges.add(new AuditEventContextChangeItem("reportExtraParams:"+extraParamsEntry.getKey(), extraParamsEntry.getValue().toString()));
				}
			}
		} else if (entry.getValue()!= null) {				
			paramChanges.add(new AuditEventContextChangeItem("param:"+entry.getKey(), entry.getValue().toString()));
		}
    }
    
    /**
     * Leaves the actor unset, so it keeps whatever value the base class holds until a caller
     * assigns it.
     */
    public ScheduleAuditTranslator(AuditActionType action,String message,AuditChangeType changeType, JobExecutionContext jobContext) {
        this.jobContext = jobContext;
        this.action = action;
        this.message = message ;
        this.changeType = changeType;
    }
    
    public ScheduleAuditTranslator(AuditActionType action,String message,AuditChangeType changeType, OrbitProcess orbitProcess) {
        this.orbitProcess = orbitProcess;
        this.action = action;
        this.message = message ;
        this.changeType = changeType;
    }
}
