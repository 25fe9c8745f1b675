/*
 * Quartz trigger listener that copies each trigger lifecycle event into the schedule records
 * through ScheduleService: a firing marks the schedule EXECUTING, a completion marks it WAITING
 * and a misfire marks it MISSFIRED. Each callback builds a TriggerDetail from the trigger with
 * SchedulerUtils, and the fired and completed callbacks also add the scheduler name read from the
 * execution context. Quartz calls vetoJobExecution after triggerFired and before the job runs. The
 * job runs only when the merged job data holds a non-null orbitProcess entry and the listener
 * service does not veto it.
 */
package com.mivirel.reporting.schedule.listener;

import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.TriggerDetail;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.listeners.TriggerListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrbitTriggerListener extends TriggerListenerSupport {

	private final Logger logger = LoggerFactory.getLogger(OrbitTriggerListener.class);

	/**
	 * Quartz keys registered trigger listeners by the name getName returns, so another listener
	 * with this same name would take this one's place.
	 */
	private static final String TRIGGER_LISTENER_NAME = "OrbitGlobalTriggerListener";

	@Autowired
	private ScheduleService scheduleService;

	@Autowired
	OrbitQuartzListenerService orbitQuartzListenerService;

	@Override
	public String getName() {
		return TRIGGER_LISTENER_NAME;
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
		super.triggerFired(trigger, context);
		logger.info("Trigger Fired! TriggerKey => {}", trigger.getKey());
		TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);
		// A failure to read the scheduler name is only logged, so the state update below still
		// runs, just without the scheduler name set.
		try {
			triggerDetail.setSchedName(context.getScheduler().getSchedulerName());
		} catch (SchedulerException e) {
			logger.error("error while getting scheduler name.", e);
		}
		scheduleService.updateScheduleStateAndTriggerDetail(triggerDetail, ScheduleState.EXECUTING);
	}

	@Override
	public void triggerMisfired(Trigger trigger) {
		logger.info("Trigger Misfired! TriggerKey => {}", trigger.getKey());
		TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);
		// The next fire time is cleared so that the stored detail shows no pending fire for a
		// trigger that missed its slot.
		triggerDetail.setNextFireTime(null);
		scheduleService.updateScheduleStateAndTriggerDetail(triggerDetail, ScheduleState.MISSFIRED);
		super.triggerMisfired(trigger);
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {
		super.triggerComplete(trigger, context, triggerInstructionCode);
		logger.info("Trigger Completed! TriggerKey => {}", trigger.getKey());
		TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);
		try {
			// Same name lookup as in triggerFired; an error here is logged and the schedule still
			// returns to WAITING.
			triggerDetail.setSchedName(context.getScheduler().getSchedulerName());
		} catch (SchedulerException e) {
			logger.error("error while getting scheduler name.", e);
		}
		scheduleService.updateScheduleStateAndTriggerDetail(triggerDetail, ScheduleState.WAITING);
	}

	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		logger.info("Checking veto condetion on trigger! TriggerKey => {}", trigger.getKey());
		JobDataMap mergedDataMap = context.getMergedJobDataMap();
		// A missing key and a key mapped to null are treated alike: both skip the service check
		// and take the veto branch.
		if (mergedDataMap.containsKey("orbitProcess") && mergedDataMap.get("orbitProcess") != null) {
			return orbitQuartzListenerService.checkToVeto(context);
		} else {
			logger.warn("Skipping Job with invalid context => {}", context.getTrigger().getKey());
			if (context.isRecovering()) {
				logger.info("Job is recovering with trigger{}", context.getRecoveringTriggerKey());
			}
			// Returning true vetoes this run, so Quartz does not execute the job for this firing.
			return true;
		}
	}

}
