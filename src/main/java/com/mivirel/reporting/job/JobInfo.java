/*
 * A mutable, serializable holder describing one scheduled job. It carries the job's identity
 * strings (key, name, group and class), the OrbitProcess it runs and its process id, and trigger
 * settings (type, key, name, priority, calendar and cron definition). It also holds free-form
 * string tokens and a Quartz JobDataMap. Callers fill it through the constructors and setters and
 * read it back through the getters. No method validates or derives a value, so each getter returns
 * whatever reference or number was last stored.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.remote.services.JobDataType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDataMap;

public class JobInfo implements Serializable {

  /**
   * The fixed value 1L lets serialized instances be read back after compatible changes; changing
   * it makes older serialized forms fail with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;
  private JobDataType jobDataType;
  private TriggerType triggerType;

  @NoHtmlScriptAllowed
  private String jobKey;
  
  @NoHtmlScriptAllowed
  private String jobName;
  
  @NoHtmlScriptAllowed
  private String groupName;
  private OrbitProcess orbitProcess;
  
  @NoHtmlScriptAllowed
  private String className;
  private CronExpressionDefinition cronExpDef;
  /**
   * Starts as an empty HashMap, so getTokens returns a usable map until setTokens replaces it. The
   * getter hands out this same map, so entries a caller puts into it change this object.
   */
  private Map<String, String> tokens = new HashMap<>();
  private Long processId;
  
  @NoHtmlScriptAllowed
  private String triggerKey;
  /**
   * The default of 5 matches Quartz's default trigger priority and holds until setPriority is
   * called.
   */
  private int priority = 5;
  
  @NoHtmlScriptAllowed
  private String calendarName;
  
  @NoHtmlScriptAllowed
  private String triggerName;
  
  @NoHtmlScriptAllowed
  private String schedulerNodeName;
  
  /**
   * Starts empty. Because JobInfo is Serializable, any value placed here must also be serializable
   * for the whole object to serialize.
   */
  private JobDataMap jobDataMap = new JobDataMap();

  /**
   * Sets jobDataType to DEFAULT. The trigger fields, cron definition and scheduler node stay null
   * and priority stays 5 until their setters run.
   */
  public JobInfo(Long processId, String jobKey, String jobName, String groupName, OrbitProcess orbitProcess,
      String className) {
    super();
    this.processId = processId;
    this.jobKey = className;
    this.jobName = jobName;
    this.groupName = groupName;
    this.orbitProcess = orbitProcess;
    this.className = className;
    jobDataType = JobDataType.DEFAULT;
  }

  /**
   * Sets jobDataType to DEFAULT like the six-argument constructor, but leaves groupName null.
   */
  public JobInfo(Long processId, String jobKey, String jobName, OrbitProcess orbitProcess, String className) {
    super();
    this.processId = processId;
    this.jobKey = jobKey;
    this.jobName = jobName;
    this.orbitProcess = orbitProcess;
    this.className = className;
    jobDataType = JobDataType.DEFAULT;
  }

  /**
   * Unlike the two longer constructors, this leaves jobDataType null along with every other
   * reference field except the initialized tokens and data map.
   */
  public JobInfo() {
  }
  
  /**
   * Only jobKey is set. Tokens and the data map are empty, priority is 5, and all other fields are
   * null.
   */
  public JobInfo(String jobKey) {
    this.jobKey = jobKey;
  }

  public String getJobKey() {
    return jobKey;
  }

  public void setJobKey(String jobKey) {
    this.jobKey = jobKey;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public OrbitProcess getOrbitProcess() {
    return orbitProcess;
  }

  public void setOrbitProcess(OrbitProcess orbitProcess) {
    this.orbitProcess = orbitProcess;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public CronExpressionDefinition getCronExpDef() {
    return cronExpDef;
  }

  public void setCronExpDef(CronExpressionDefinition cronExpDef) {
    this.cronExpDef = cronExpDef;
  }

  public Map<String, String> getTokens() {
    return tokens;
  }

  /**
   * Stores the given reference without copying its entries; passing null makes getTokens return
   * null.
   */
  public void setTokens(Map<String, String> tokens) {
    this.tokens = tokens;
  }

  public Long getProcessId() {
    return processId;
  }

  public void setProcessId(Long processId) {
    this.processId = processId;
  }

  /**
   * @return the jobDataType
   */
  public JobDataType getJobDataType() {
    return jobDataType;
  }

  /**
   * @param jobDataType the jobDataType to set
   */
  public void setJobDataType(JobDataType jobDataType) {
    this.jobDataType = jobDataType;
  }

  /**
   * @return the triggerKey
   */
  public String getTriggerKey() {
    return triggerKey;
  }

  /**
   * @param triggerKey the triggerKey to set
   */
  public void setTriggerKey(String triggerKey) {
    this.triggerKey = triggerKey;
  }

  /**
   * @return the priority
   */
  public int getPriority() {
    return priority;
  }

  /**
   * @param priority the priority to set
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * @return the calendarName
   */
  public String getCalendarName() {
    return calendarName;
  }

  /**
   * @param calendarName the calendarName to set
   */
  public void setCalendarName(String calendarName) {
    this.calendarName = calendarName;
  }

  /**
   * @return the triggerName
   */
  public String getTriggerName() {
    return triggerName;
  }

  /**
   * @param triggerName the triggerName to set
   */
  public void setTriggerName(String triggerName) {
    this.triggerName = triggerName;
  }

  public TriggerType getTriggerType() {
    return triggerType;
  }

  public void setTriggerType(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public JobDataMap getJobDataMap() {
    return jobDataMap;
  }

  /**
   * Replaces the map reference; entries of the previous map are not carried over.
   */
  public void setJobDataMap(JobDataMap jobDataMap) {
    this.jobDataMap = jobDataMap;
  }

  public String getSchedulerNodeName() {
    return schedulerNodeName;
  }

  public void setSchedulerNodeName(String schedulerNodeName) {
    this.schedulerNodeName = schedulerNodeName;
  }
  
}
