/*
 * Turns a concurrent job create, edit, share, delete, pause or resume into an audit event context
 * with field-level change items. prepareContext calls getJobChanges first because each branch sets
 * objectId, which is then copied into the context with the inherited action, actor, message and
 * change type. Inserts and updates record details only for CUSTOM jobs, flattening the parameter
 * list into space-joined strings of names, labels and type names. Delete, pause and resume record
 * just the old job's name, and share records no items.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.common.JobType;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JobAuditTranslator extends AuditTranslator {

	/**
	 * JOB_PARAMS and JOB_CONFIG are keys into the job's properties map; the other constants are
	 * the keys shown on change items.
	 */
	private static final String JOB_PARAMS = "JOB_PARAMS";
	private static final String NAME = "name";
	private static final String JOB_CLASS = "job_class";
	private static final String JOB_TYPE = "job_xtype";
	private static final String JOB_CONFIGURATION = "job_configuration";
	private static final String JOB_PARAMETERS_NAME = "job_parameters_name";
	private static final String JOB_PARAMETERS_LABEL = "job_parameters_label";
	private static final String JOB_PARAMETERS_TYPE = "job_parameters_type";
	private static final String JOB_CONFIG = "JOB_CONFIG";

	private ConcurrentJob oldJob;
	private ConcurrentJob newJob;
	/**
	 * Stays null until a change builder runs, and remains null for change types getJobChanges does
	 * not handle.
	 */
	private Long objectId;

	public JobAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, ConcurrentJob oldJob,
			ConcurrentJob newJob) {
		this.oldJob = oldJob;
		this.newJob = newJob;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}

	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		context.setChanges(getJobChanges(changeType, oldJob, newJob));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	/**
	 * Delete, pause and resume read only oldJob, so the caller must supply it for those types. The
	 * job name goes into the new-value slot, with no old value.
	 */
	private List<AuditEventContextChangeItem> getJobChanges(AuditChangeType changeType, ConcurrentJob oldJob,
			ConcurrentJob newJob) {

		List<AuditEventContextChangeItem> changes = new ArrayList<>();

		if (changeType.equals(AuditChangeType.INSERT)) {
			return getnewJob(newJob);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getupdatedJobChanges(oldJob, newJob);
		} else if (changeType.equals(AuditChangeType.SHARE)) {
			return getShareInfo(newJob);
		} else if (changeType.equals(AuditChangeType.DELETE) || changeType.equals(AuditChangeType.PAUSE)
				|| changeType.equals(AuditChangeType.RESUME)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(NAME);
			objectId = oldJob.getId();
			changeItem.setNewValue(oldJob.getName(null));

			changes.add(changeItem);
		}
		return changes;
	}

	/**
	 * Non-CUSTOM jobs still set objectId but yield an empty list. For CUSTOM jobs, the job type
	 * item is skipped when the xtype is blank, and the configuration item is added only when a
	 * non-null JOB_CONFIG entry exists, using its toString form.
	 */
	private List<AuditEventContextChangeItem> getnewJob(ConcurrentJob newJob) {

		objectId = newJob.getId();
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
		if (newJob.getJobType().equals(JobType.CUSTOM)) {

			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(NAME);
			nameChange.setNewValue(newJob.getName(null));
			insertChanges.add(nameChange);
			
			String jobXtype = newJob.getJobXtype();
			
			if(StringUtils.isNotBlank(jobXtype)){
				AuditEventContextChangeItem jobTypeChange = new AuditEventContextChangeItem();
				jobTypeChange.setKey(JOB_TYPE);
				jobTypeChange.setNewValue(jobXtype);
				insertChanges.add(jobTypeChange);
			}

			AuditEventContextChangeItem jobClassChange = new AuditEventContextChangeItem();
			jobClassChange.setKey(JOB_CLASS);
			jobClassChange.setNewValue(newJob.getJobClass());
			insertChanges.add(jobClassChange);
			
			if (newJob.getProperties().containsKey(JOB_CONFIG) && newJob.getProperties().get(JOB_CONFIG) != null) {
				String jobConf = newJob.getProperties().get(JOB_CONFIG).toString();
				AuditEventContextChangeItem jobConfigChange = new AuditEventContextChangeItem();
				jobConfigChange.setKey(JOB_CONFIGURATION);
				jobConfigChange.setNewValue(jobConf);
				insertChanges.add(jobConfigChange);
			}

			String paramName = "";
			String paramLabel = "";
			String paramType = "";
			// JOB_PARAMS must hold a list; an empty list adds no parameter items. Each parameter
			// is appended after a space, so names a and b give " a b", and labels and type names
			// are joined the same way in step.
			ArrayList<ClientParameter> parameter = (ArrayList<ClientParameter>) newJob.getProperties().get(JOB_PARAMS);
			if (!parameter.isEmpty()) {
				for (ClientParameter clientParameter : parameter) {
					paramName = new StringBuffer().append(paramName + " " + clientParameter.getName()).toString();
					paramLabel = new StringBuffer().append(paramLabel + " " + clientParameter.getLabel()).toString();
					paramType = new StringBuffer().append(paramType + " " + clientParameter.getType().getName())
							.toString();
				}

				AuditEventContextChangeItem parameterNameChange = new AuditEventContextChangeItem();
				parameterNameChange.setKey(JOB_PARAMETERS_NAME);
				parameterNameChange.setNewValue(paramName);
				insertChanges.add(parameterNameChange);

				AuditEventContextChangeItem parameterLabelChange = new AuditEventContextChangeItem();
				parameterLabelChange.setKey(JOB_PARAMETERS_LABEL);
				parameterLabelChange.setNewValue(paramLabel);
				insertChanges.add(parameterLabelChange);

				AuditEventContextChangeItem parameterTypeChange = new AuditEventContextChangeItem();
				parameterTypeChange.setKey(JOB_PARAMETERS_TYPE);
				parameterTypeChange.setNewValue(paramType);
				insertChanges.add(parameterTypeChange);
			}

		}

		return insertChanges;
	}

	/**
	 * Takes objectId from the new job. Only CUSTOM jobs are compared: the name uses default-locale
	 * strings and the job class uses plain equals, each with the old job's value as the receiver.
	 */
	private List<AuditEventContextChangeItem> getupdatedJobChanges(ConcurrentJob oldJob, ConcurrentJob newJob) {

		objectId = newJob.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<>();

		if (newJob.getJobType().equals(JobType.CUSTOM)) {

			if (!oldJob.getDefaultLocaleName().equals(newJob.getDefaultLocaleName())) {
				AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
				nameChange.setKey(NAME);
				nameChange.setNewValue(newJob.getDefaultLocaleName());
				nameChange.setOldValue(oldJob.getDefaultLocaleName());
				changes.add(nameChange);
			}

			if (!(oldJob.getJobClass().equals(newJob.getJobClass()))) {
				AuditEventContextChangeItem jobClassChange = new AuditEventContextChangeItem();
				jobClassChange.setKey(JOB_CLASS);
				jobClassChange.setNewValue(newJob.getJobClass());
				jobClassChange.setOldValue(oldJob.getJobClass());
				changes.add(jobClassChange);
			}

			// A configuration item is logged only when the old job has a non-null JOB_CONFIG that
			// differs from the new one; a configuration added where the old job had none produces
			// no item.
			if ((oldJob.getProperties().containsKey(JOB_CONFIG))
					&& (oldJob.getProperties().get(JOB_CONFIG) != null
					&& !(oldJob.getProperties().get(JOB_CONFIG)).equals(newJob.getProperties().get(JOB_CONFIG)))) {
				AuditEventContextChangeItem jobConfigChange = new AuditEventContextChangeItem();
				jobConfigChange.setKey(JOB_CONFIGURATION);
				jobConfigChange.setNewValue(newJob.getProperties().get(JOB_CONFIG).toString());
				jobConfigChange.setOldValue(oldJob.getProperties().get(JOB_CONFIG).toString());
				changes.add(jobConfigChange);
			}

			changes.addAll(getJobParamChanges(oldJob, newJob));

		}

		return changes;
	}

	/**
	 * Builds the same space-joined strings for both jobs and compares them whole, so any change in
	 * count, content or order counts. Old [a, b] against new [b, a] gives " a b" against " b a"
	 * and logs a name item. Both jobs must carry a JOB_PARAMS list; an empty list gives an empty
	 * string.
	 */
	private List<AuditEventContextChangeItem> getJobParamChanges(ConcurrentJob oldJob, ConcurrentJob newJob) {

		List<AuditEventContextChangeItem> changes = new ArrayList<>();

		String newParamName = "";
		String oldParamName = "";
		String newParamLabel = "";
		String oldParamLabel = "";
		String newParamType = "";
		String oldParamType = "";
		ArrayList<ClientParameter> newParameter = (ArrayList<ClientParameter>) newJob.getProperties().get(JOB_PARAMS);
		for (ClientParameter clientParameter : newParameter) {
			newParamName = new StringBuffer().append(newParamName + " " + clientParameter.getName()).toString();
			newParamLabel = new StringBuffer().append(newParamLabel + " " + clientParameter.getLabel()).toString();
			newParamType = new StringBuffer().append(newParamType + " " + clientParameter.getType().getName())
					.toString();
		}

		ArrayList<ClientParameter> oldParameter = (ArrayList<ClientParameter>) oldJob.getProperties().get(JOB_PARAMS);
		for (ClientParameter clientParameter : oldParameter) {
			oldParamName = new StringBuffer().append(oldParamName + " " + clientParameter.getName()).toString();
			oldParamLabel = new StringBuffer().append(oldParamLabel + " " + clientParameter.getLabel()).toString();
			oldParamType = new StringBuffer().append(oldParamType + " " + clientParameter.getType().getName())
					.toString();
		}

		// Each of the three strings is checked on its own, so one edit can yield from one to three
		// items.
		if (!(oldParamName.equals(newParamName))) {
			AuditEventContextChangeItem parameterNameChange = new AuditEventContextChangeItem();
			parameterNameChange.setKey(JOB_PARAMETERS_NAME);
			parameterNameChange.setNewValue(newParamName);
			parameterNameChange.setOldValue(oldParamName);
			changes.add(parameterNameChange);
		}

		if (!(oldParamLabel.equals(newParamLabel))) {
			AuditEventContextChangeItem parameterLabelChange = new AuditEventContextChangeItem();
			parameterLabelChange.setKey(JOB_PARAMETERS_LABEL);
			parameterLabelChange.setNewValue(newParamLabel);
			parameterLabelChange.setOldValue(oldParamLabel);
			changes.add(parameterLabelChange);
		}

		if (!(oldParamType.equals(newParamType))) {
			AuditEventContextChangeItem parameterTypeChange = new AuditEventContextChangeItem();
			parameterTypeChange.setKey(JOB_PARAMETERS_TYPE);
			parameterTypeChange.setNewValue(newParamType);
			parameterTypeChange.setOldValue(oldParamType);
			changes.add(parameterTypeChange);
		}

		return changes;
	}

	/**
	 * Reads objectId from the newJob field and returns an empty list, so a share event is recorded
	 * only through the context's action, message and object id.
	 */
	private List<AuditEventContextChangeItem> getShareInfo(ConcurrentJob schJob) {
		objectId = newJob.getId();
		List<AuditEventContextChangeItem> shareInfo = new ArrayList<>();

		return shareInfo;
	}

}
