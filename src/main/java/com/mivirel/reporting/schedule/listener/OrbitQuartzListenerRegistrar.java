package com.mivirel.reporting.schedule.listener;

import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Adds the job, trigger and scheduler listeners to the Quartz scheduler for every job and trigger, and
 * puts the application context into the scheduler context under "applicationContext", where jobs built
 * outside Spring (OrbitJobContext, OrbitProcessExec) look their beans up. This bean is created with the
 * other singletons, before the scheduler starts.
 */
@Component
public class OrbitQuartzListenerRegistrar {

	public OrbitQuartzListenerRegistrar(Scheduler scheduler, OrbitCommonJobListener jobListener,
			OrbitTriggerListener triggerListener, OrbitSchedulerListener schedulerListener,
			ApplicationContext applicationContext) throws SchedulerException {
		ListenerManager listenerManager = scheduler.getListenerManager();
		listenerManager.addJobListener(jobListener);
		listenerManager.addTriggerListener(triggerListener);
		listenerManager.addSchedulerListener(schedulerListener);
		scheduler.getContext().put("applicationContext", applicationContext);
	}
}
