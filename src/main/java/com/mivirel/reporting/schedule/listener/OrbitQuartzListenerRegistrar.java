package com.mivirel.reporting.schedule.listener;

import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.stereotype.Component;

/**
 * Adds the job, trigger and scheduler listeners to the Quartz scheduler for every job and trigger.
 * This bean is created with the other singletons, before the scheduler starts.
 */
@Component
public class OrbitQuartzListenerRegistrar {

	public OrbitQuartzListenerRegistrar(Scheduler scheduler, OrbitCommonJobListener jobListener,
			OrbitTriggerListener triggerListener, OrbitSchedulerListener schedulerListener) throws SchedulerException {
		ListenerManager listenerManager = scheduler.getListenerManager();
		listenerManager.addJobListener(jobListener);
		listenerManager.addTriggerListener(triggerListener);
		listenerManager.addSchedulerListener(schedulerListener);
	}
}
