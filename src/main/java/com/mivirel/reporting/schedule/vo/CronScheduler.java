package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;

/**
 * What the simple and advanced schedulers share: the start and end of the schedule in epoch
 * milliseconds (a null end means no end) and what to do with missed fires.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class CronScheduler implements ICronScheduler {

	private static final long serialVersionUID = 1L;

	private Long startDate;
	private Long endDate;
	private MissFirePolicyType missFireType;

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public MissFirePolicyType getMissFireType() {
		return missFireType;
	}

	public void setMissFireType(MissFirePolicyType missFireType) {
		this.missFireType = missFireType;
	}
}
