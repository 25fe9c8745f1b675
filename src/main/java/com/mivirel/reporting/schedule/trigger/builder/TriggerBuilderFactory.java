/*
 * Picks the trigger builder for a trigger type. Spring injects every OrbitTriggerBuilder bean into
 * a list. A lookup returns the first builder whose getType equals the requested type, and it falls
 * back to the RunNowTriggerBuilder bean when none matches.
 */
package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.TriggerType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TriggerBuilderFactory {

    private static final Logger logger = LoggerFactory.getLogger(TriggerBuilderFactory.class);

    @Autowired
    private List<OrbitTriggerBuilder> orbitTriggerBuilders;

    @Autowired
    private RunNowTriggerBuilder runNowTriggerBuilder;


	public OrbitTriggerBuilder getTriggerBuilder(TriggerType triggerType) {
		// If several builders report the same type, the list order decides which one wins. An
		// unmatched type still gets a builder, namely the run-now one.
		return orbitTriggerBuilders.stream().filter(impl -> impl.getType().equals(triggerType))
				.findFirst().orElse(runNowTriggerBuilder);
	}
    /**
     * Reads the type from the JobInfo and delegates to the type-based lookup.
     */
    public OrbitTriggerBuilder getTriggerBuilder(JobInfo jobInfo) {
        logger.info("Building triggerbuilder for trigger type {}",jobInfo.getTriggerType());

        return getTriggerBuilder(jobInfo.getTriggerType());
    }


}
