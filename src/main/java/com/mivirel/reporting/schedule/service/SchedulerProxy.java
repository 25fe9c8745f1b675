/*
 * Routes scheduler operations either to a separate scheduler node over HTTP or to the in-process
 * LocalScheduler. Each routed public method first fixes an endpoint path. When a scheduler URL is
 * configured and that path is in the isClusterUnaware list, the method builds the remote URL,
 * attaches a bearer token for the logged-in user, sends the request and accepts only a 200 reply;
 * otherwise it calls LocalScheduler directly. Failures on either path are rethrown as
 * IllegalStateException or as the checked type the method declares, except getNodeStatus and the
 * trailing maintenance methods, which log and return a fallback. The injected RestTemplate is
 * shared by every call and gains a byte array converter on the first binary download; every method
 * from getNextFireEvents onward skips the routing and always acts locally.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.schedule.vo.OrbitSchedulerMetaDataDTO;
import com.mivirel.reporting.schedule.vo.QuartzSchedulerInstance;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.DateUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Calendar;
import org.quartz.SchedulerException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Registered as a Spring service so its four collaborators are field-injected; nothing in this
 * class assigns them, so an instance built with new would fail with NullPointerException on first
 * use.
 */
@Service
public class SchedulerProxy {

	/**
	 * Joins the HTTP reason phrase to the response body in exception messages, so a 204 reply with
	 * no body yields the message "[No Content] => null".
	 */
	private static final String LOG_SEPERATOR = "] => ";
	/**
	 * Logged at error level with the endpoint path, the status and the body whenever a remote
	 * reply is not exactly 200.
	 */
	private static final String REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY = "Remote call to {} returned status {} and body  {}";
	/**
	 * Debug message for the success path; it carries only the endpoint path, never the response
	 * body.
	 */
	private static final String REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE = "Remote call to {} is successful, returning response.";
	private static final Logger logger = LoggerFactory.getLogger(SchedulerProxy.class);
	
	/**
	 * In-process scheduler, used when no scheduler URL is configured or the endpoint is not in the
	 * isClusterUnaware list.
	 */
	@Autowired
	private LocalScheduler localScheduler;
		
	/**
	 * Shared HTTP client for every remote call; addByteArrayConverter changes its converter list,
	 * so that change applies to every later call made through the same instance.
	 */
	@Autowired
	private RestTemplate restTemplate;
	
	/**
	 * Supplies the scheduler base URL; a null or empty value sends every method to the local
	 * scheduler.
	 */
	@Autowired
	private ReportingProperties reportingProperties;
	
	/**
	 * Issues the bearer tokens that getHeadders attaches, one freshly generated token per remote
	 * call, for the logged-in user's login.
	 */
	@Autowired
	private JotAuthTokenProvider authTokenProvider;

	/*
	 * trigger a Job specified by the jobInfo object
	 */
	public TriggerDetail triggerJob(JobInfo jobInfo) {
		// The same string picks the branch through isClusterUnaware and becomes the last segment
		// of the remote URL, so renaming it here without updating that switch moves the call to
		// the local scheduler.
		String endPoint = "/trigger-job";
		// Both conditions must hold to go remote; "/trigger-job" is listed, so with a URL set the
		// job is fired on the remote node and the local branch below is skipped entirely.
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				// Headers are built inside the try, so a missing logged-in user also ends in the
				// catch below and is rethrown as IllegalStateException carrying the original
				// message.
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				// POSTs the JobInfo as JSON and maps the reply to TriggerDetail; the built path
				// has no placeholders, so the single empty uri variable fills nothing unless the
				// configured base URL contains one.
				ResponseEntity<TriggerDetail> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, TriggerDetail.class, new Object[] { "" });
				
				// Only an exact 200 counts as success; any other status the RestTemplate hands
				// back, such as 201 or 204, is logged and turned into an exception carrying the
				// reason phrase and body.
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					// This exception is caught by the catch just below and wrapped again with the
					// same message, so callers see an IllegalStateException whose cause is another
					// IllegalStateException.
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				// Every remote failure, whether from the network, the token or the status check,
				// leaves as IllegalStateException; none of them falls back to the local scheduler.
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		// Local path, reached when forwarding is off; checked exceptions from LocalScheduler are
		// wrapped so the method keeps an unchecked signature.
		try {
			return localScheduler.triggerJob(jobInfo);
		} catch (ClassNotFoundException e) {
			// A missing job class gets the "Job class not found : " prefix; every other local
			// failure keeps its own message.
			throw new IllegalStateException("Job class not found : " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/*
	 * check if the quartz scheduler runs in a separated module
	 */
	public boolean isSchedulerSeperated() {
		// isNotEmpty does not trim, so even a URL of a single space counts as separated; only null
		// and "" keep the scheduler in this process.
		return StringUtils.isNotEmpty(reportingProperties.getSchedulerUrl());
	}
	
	/*
	 * end points which are forwarded to the separated scheduler node. all other
	 * calls are handled by the local scheduler.
	 */
	private boolean isClusterUnaware(String endPoint) {
		// Matching is exact and case-sensitive: "/pause-all", "/resume-all", "/get-trigger-detail"
		// and the calendar lookup paths are absent, so their methods stay local even with a URL
		// set, and a variant such as "/start/" would miss as well.
		switch (endPoint) {
		case "/delete-job":
		case "/trigger-job":
		case "/unschedule-job":
		case "/unschedule-trigger":
		case "/interrupt-job":
		case "/add-job":
		case "/pause-job":
		case "/pause-trigger":
		case "/resume-job":
		case "/resume-trigger":
		case "/interrupt-fire-instance":
		case "/get-node-log":
		case "/get-status":
		case "/get-quartz-state":
		case "/start":
		case "/standby":
		case "/shutdown":
		case "/clear":
		case "/get-meta-data":
		case "/get-process-log":
		case "/get-process-output":
		case "/add-calendar":
		case "/delete-calendar":
			return true;
		// The default keeps unknown or newly added endpoint strings on the local scheduler until
		// they are listed above.
		default:
			return false;
		}
	}

	private String getRestUrl(String endPoint) {
		
		// Callers reach this only after isSchedulerSeperated returned true, which guarantees a
		// non-null, non-empty URL for the endsWith call below.
		String schedulerUrl = reportingProperties.getSchedulerUrl();
		// Removes one trailing slash so the join below has no double slash: a base "sched/"
		// becomes "sched" and then "sched/web/secure/schedule/remote/start". With two trailing
		// slashes only the last one is removed.
		if (schedulerUrl.endsWith("/")) {
			schedulerUrl = schedulerUrl.replaceAll("/$", "");
		}
		// Every forwarded call shares this fixed prefix; each endpoint string supplies its own
		// leading slash.
		String wsUrl = schedulerUrl + "/web/secure/schedule/remote" + endPoint;
		logger.debug("Scheduler URL : {}", wsUrl);
		return wsUrl;
	}

	/**
	 * Synchronized on this bean so two concurrent downloads cannot both see no converter and add
	 * two; after the first call the check makes every further call a no-op.
	 */
	private synchronized void addByteArrayConverter() {
		// Any existing ByteArrayHttpMessageConverter, including a subclass, satisfies the check,
		// so a converter registered elsewhere is reused rather than duplicated.
		if (restTemplate.getMessageConverters().stream().noneMatch(ByteArrayHttpMessageConverter.class::isInstance)) {
			restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
		}
	}

	private HttpHeaders getHeadders() {
		
		// Remote calls carry the identity of the current user, so they only work where
		// SecurityUtils finds a logged-in user, for example inside an authenticated request.
		User loggedInUser = SecurityUtils.loggedInUser();
		// Without a user there is no login for the token, so the call fails before any HTTP
		// traffic; the calling method's catch then rewraps this exception.
		if (loggedInUser == null) {
			logger.warn("######--USER_CONTEXT_MISSING--#######");
			throw new IllegalStateException("######--USER_CONTEXT_MISSING--#######");
		}
		
		HttpHeaders headers = new HttpHeaders();
		// A new token is generated for each remote call, valid until the time
		// DateUtils.getDateAfterOneHour returns, and sent in the Authorization header as "Bearer "
		// followed by the token.
		headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + authTokenProvider.generateToken(
				loggedInUser.getLogin(), DateUtils.getDateAfterOneHour()));
		
		// The JSON content type tells the remote side how to read the request body; the methods
		// that expect bytes or JSON add an Accept header on top of these headers.
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}
	
	/*
	 * pause a Job specified by the jobInfo object
	 */
	public void pauseJob(JobInfo jobInfo) {
		// Same routing as triggerJob, but the reply is read only as text for logging; a 200 ends
		// the method with nothing returned.
		String endPoint = "/pause-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			// Any local pause failure, checked or unchecked, is wrapped in IllegalStateException
			// with its message kept.
			localScheduler.pauseJob(jobInfo);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}
	
	/*
	 * resume a Job specified by the jobInfo object
	 */
	public void resumeJob(JobInfo jobInfo) {

		// Mirrors pauseJob: the JobInfo is POSTed to "/resume-job" when forwarding is on,
		// otherwise the local scheduler resumes the job.
		String endPoint = "/resume-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			localScheduler.resumeJob(jobInfo);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/*
	 * add a Job specified by the jobInfo object
	 */
	public void addJob(JobInfo jobInfo) throws ClassNotFoundException {
		// Routing matches the other job operations, but remote failures use a different exception
		// type, the one this method declares.
		String endPoint = "/add-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				// Whatever went wrong remotely, including a non-200 status or a missing user,
				// reaches the caller as ClassNotFoundException with the original cause attached.
				throw new ClassNotFoundException(e.getMessage(), e);
			}
			
		}
		
		// Only SchedulerException is wrapped on the local path; any other exception from
		// LocalScheduler.addJob passes through as thrown.
		try {
			localScheduler.addJob(jobInfo);
		} catch (SchedulerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/*
	 * delete a Job specified by the jobInfo object
	 */
	public void deleteJob(JobInfo jobInfo) {

		// Deletion is forwarded as a JobInfo POST; while forwarding is on, the local scheduler is
		// not called, even when the remote call fails.
		String endPoint = "/delete-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		// Local deletion failures of any type are wrapped in IllegalStateException.
		try {
			localScheduler.deleteJob(jobInfo);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/*
	 * UnSchedule a Job specified by the jobInfo object
	 */
	public void unScheduleJob(JobInfo jobInfo) {
		// Sends the whole JobInfo to "/unschedule-job"; the remote reply body is used only in the
		// error message and log.
		String endPoint = "/unschedule-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			// Local unscheduling failures, checked or not, end as IllegalStateException.
			localScheduler.unScheduleJob(jobInfo);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/*
	 * interrupt a Job specified by the jobInfo object
	 */
	public void interruptJob(JobInfo jobInfo) {
		// The interrupt request is forwarded as a JobInfo POST; the remote node's reply text is
		// used only for logging on failure.
		String endPoint = "/interrupt-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<JobInfo> request = new HttpEntity<>(jobInfo, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			localScheduler.interruptJob(jobInfo);
		} catch (UnableToInterruptJobException e) {
			// UnableToInterruptJobException gets a prefixed message so it can be told apart from
			// other local failures, though both end as IllegalStateException.
			throw new IllegalStateException("Unable To Interrupt Job : " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/*
	 * interrupt a Job specified by the fire instance id
	 */
	public void interruptFireInstance(String fireInstanceId, String schedName, String instanceName) throws UnableToInterruptJobException {
		
		// Only fireInstanceId travels to the remote node, as a plain string body; schedName and
		// instanceName are used on neither path.
		String endPoint = "/interrupt-fire-instance";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(fireInstanceId, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				// Remote failures of every kind are reported as UnableToInterruptJobException
				// wrapping the cause, matching this method's throws clause.
				throw new UnableToInterruptJobException(e);
			}
			
		}
		
		// The local call is not wrapped, so its exceptions reach the caller as declared.
		localScheduler.interruptFireInstance(fireInstanceId);
	}

	/*
	 * unschedule a Trigger specified by the triggerDetail object
	 */
	public void unScheduleTrigger(TriggerDetail triggerDetail) {

		// Trigger operations send a TriggerDetail instead of a JobInfo; the remote status check
		// and exception wrapping match the job operations.
		String endPoint = "/unschedule-trigger";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<TriggerDetail> request = new HttpEntity<>(triggerDetail, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			localScheduler.unScheduleTrigger(triggerDetail);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * pause a Trigger specified by the triggerDetail object
	 */
	public void pauseTrigger(TriggerDetail triggerDetail) {
		// Pausing a single trigger follows the same forward-or-local choice, POSTing the
		// TriggerDetail to "/pause-trigger".
		String endPoint = "/pause-trigger";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<TriggerDetail> request = new HttpEntity<>(triggerDetail, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			localScheduler.pauseTrigger(triggerDetail);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * resume a Trigger specified by the triggerDetail object
	 */
	public void resumeTrigger(TriggerDetail triggerDetail) {
		// Resuming a trigger POSTs the TriggerDetail to "/resume-trigger" when forwarding is on.
		String endPoint = "/resume-trigger";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<TriggerDetail> request = new HttpEntity<>(triggerDetail, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		try {
			localScheduler.resumeTrigger(triggerDetail);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * get content from scheduler nodes log file.
	 */
	public byte[] getNodeLogFile() {

		// Bytes come back only when a scheduler URL is configured; without one the method returns
		// null, so callers must handle a null array.
		String endPoint = "/get-node-log";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				// Registers the byte array converter before the exchange so the octet-stream reply
				// can be read into byte[].
				addByteArrayConverter();
				HttpHeaders headers = getHeadders();
				// Replaces the Accept header with octet-stream while keeping the JSON content type
				// and bearer token from getHeadders.
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
				HttpEntity<String> entity = new HttpEntity<>(headers);
				// A GET with no body; the entity carries only the headers.
				ResponseEntity<byte[]> response = restTemplate.exchange(wsUrl, HttpMethod.GET, entity, byte[].class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				// The array holds whatever the remote node sent; an empty file gives an empty or
				// null body depending on the reply.
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		
		//AS NOT SUPPORTED ON LOCAL NODE
		return null;
	}
	
	/*
	 * get content from scheduler nodes process log file.
	 */
	public byte[] getProcessLogFile(Long processId) {

		// processId is sent as the body of a GET to "/get-process-log"; the reply is the raw
		// content for that process.
		String endPoint = "/get-process-log";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				addByteArrayConverter();
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
				HttpEntity<Long> entity = new HttpEntity<>(processId, headers);
				ResponseEntity<byte[]> response = restTemplate.exchange(wsUrl, HttpMethod.GET, entity, byte[].class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		
		//AS NOT SUPPORTED ON LOCAL NODE
		return null;
	}
	
	/*
	 * get content from scheduler nodes process output file.
	 */
	public byte[] getProcessOutputFile(Long processId) {

		// Same exchange as getProcessLogFile but against "/get-process-output"; it also returns
		// null when forwarding is off.
		String endPoint = "/get-process-output";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				addByteArrayConverter();
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
				HttpEntity<Long> entity = new HttpEntity<>(processId, headers);
				ResponseEntity<byte[]> response = restTemplate.exchange(wsUrl, HttpMethod.GET, entity, byte[].class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		
		//AS NOT SUPPORTED ON LOCAL NODE
		return null;
	}

	/*
	 * get node status
	 */
	public OrbitNodeStatusDTO getNodeStatus() {

		// Never throws: a remote failure is reported as a stopped scheduler node, and without a
		// separated scheduler the web node reports itself running without asking LocalScheduler.
		String endPoint = "/get-status";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				addByteArrayConverter();
				HttpHeaders headers = getHeadders();
				// The status is read as JSON into OrbitNodeStatusDTO; the byte converter
				// registered above is added at most once either way.
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
				HttpEntity<String> entity = new HttpEntity<>(headers);
				ResponseEntity<OrbitNodeStatusDTO> response = restTemplate.exchange(wsUrl, HttpMethod.POST, entity, OrbitNodeStatusDTO.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				// Every failure, from a missing user to a non-200 reply, lands here and becomes
				// SCHEDULER/STOPPED, so callers cannot tell an unreachable node from a rejected
				// request.
				logger.error("Remote call to " + endPoint + " falied...", e);
				return new OrbitNodeStatusDTO(NodeNameType.SCHEDULER, NodeStatusType.STOPPED);
			}
		}
		
		// Reached only when no scheduler URL is configured.
		return new OrbitNodeStatusDTO(NodeNameType.WEB, NodeStatusType.RUNNING);
	}

	/*
	 * get trigger details given a trigger name
	 */
	public TriggerDetail getTriggerDetail(String trigKey) throws SchedulerException {

		// The lookup is answered by the local scheduler, because this endpoint is not in the
		// isClusterUnaware list.
		String endPoint = "/get-trigger-detail";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
				HttpEntity<String> entity = new HttpEntity<>(trigKey, headers);
				ResponseEntity<TriggerDetail> response = restTemplate.exchange(wsUrl, HttpMethod.POST, entity, TriggerDetail.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
		}
		
		// The local call is unwrapped, so its SchedulerException reaches the caller directly.
		return localScheduler.getTriggerDetail(trigKey);
	}

	/*
	 * get the quartz scheduler state
	 */
	public String getQuartzState() throws SchedulerException {

		// The state is returned as the plain reply text when forwarded; remote failures become
		// SchedulerException rather than IllegalStateException.
		String endPoint = "/get-quartz-state";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
			
		}
		// Local state comes straight from LocalScheduler with its SchedulerException unwrapped.
		return localScheduler.getQuartzState();
	}

	/*
	 * starts the scheduler
	 */
	public boolean start() {
		// The Boolean reply is unboxed on return; a 200 with no body fails that unboxing inside
		// the try and surfaces as IllegalStateException.
		String endPoint = "/start";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		try {
			return localScheduler.start();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/*
	 * returns whether the default trigger group is paused or not
	 */
	public boolean getDefaultTriggerGroupPausedState() throws SchedulerException {

		// This endpoint is not in the isClusterUnaware list, so the paused state always comes from
		// the local scheduler.
		String endPoint = "/get-default-trigger-group-paused-state";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
			
		}
		
		return localScheduler.getDefaultTriggerGroupPausedState();
	}
	

	/*
	 * clears all triggers and jobs
	 */
	public boolean clear() {
		// With forwarding on, only the remote node is told to clear; localScheduler.clear is not
		// called in that case.
		String endPoint = "/clear";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		
		try {
			// Both checked failure types of the local clear are wrapped, keeping the method
			// unchecked.
			return localScheduler.clear();
		} catch (SchedulerException | SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/*
	 * shutdown the scheduler
	 */
	public boolean shutdown() {

		// The remote shutdown reply is returned as the result; a transport error or non-200 reply
		// becomes IllegalStateException.
		String endPoint = "/shutdown";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		try {
			return localScheduler.shutdown();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * put the scheduler in standby mode
	 */
	public boolean standby() {

		// Standby is forwarded as a bodiless POST; the Boolean reply becomes the result.
		String endPoint = "/standby";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}

		try {
			return localScheduler.standby();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}
	
	/*
	 * pause All Trigger Groups
	 */
	public boolean pauseAll() throws SchedulerException {

		// "/pause-all" is not in the isClusterUnaware list, so all trigger groups are paused on
		// the local scheduler.
		String endPoint = "/pause-all";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
			
		}
		
		return localScheduler.pauseAll();
	}

	/*
	 * resume All Trigger Groups
	 */
	public boolean resumeAll() throws SchedulerException {

		// "/resume-all" is likewise unlisted, so resuming also acts only on the local scheduler.
		String endPoint = "/resume-all";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<Boolean> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Boolean.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
			
		}
		
		return localScheduler.resumeAll();
	}


	/*
	 * get scheduler meta data
	 */
	public OrbitSchedulerMetaDataDTO getMetaData() {

		// Forwarded metadata is read as JSON into OrbitSchedulerMetaDataDTO; locally the
		// SchedulerException is wrapped.
		String endPoint = "/get-meta-data";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<OrbitSchedulerMetaDataDTO> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, OrbitSchedulerMetaDataDTO.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		try {
			return localScheduler.getMetaData();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * returns list of trigger details given a job info.
	 */
	public List<TriggerDetail> getJobTriggerDetails(JobInfo jobInfo) {

		// This endpoint is not in the isClusterUnaware list, so the trigger list comes from
		// LocalScheduler for the given JobInfo.
		String endPoint = "/get-trigger-details-of-job";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
				HttpEntity<String> request = new HttpEntity<>(headers);
				// The anonymous ParameterizedTypeReference keeps the List element type at runtime,
				// so the JSON array is read as TriggerDetail objects rather than generic maps.
				ResponseEntity<List<TriggerDetail>> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, new ParameterizedTypeReference<List<TriggerDetail>>() {}, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		try {
			return localScheduler.getJobTriggerDetails(jobInfo);
		} catch (SchedulerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * returns list of trigger details from default group
	 */
	public List<TriggerDetail> getDefaultGroupTriggerDetails() {

		// Also unlisted in isClusterUnaware, so the default group's triggers are read from the
		// local scheduler.
		String endPoint = "/get-trigger-details-of-default-group";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<List<TriggerDetail>> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, new ParameterizedTypeReference<List<TriggerDetail>>() {}, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		try {
			return localScheduler.getDefaultGroupTriggerDetails();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	/*
	 * add calendar to scheduler.
	 */
	public void addCalendar(ScheduleCalendarDTO scheduleCalendarDTO) throws SchedulerException, ParseException {
		
		// When forwarded, the calendar DTO is POSTed as JSON and failures become
		// IllegalStateException.
		String endPoint = "/add-calendar";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<ScheduleCalendarDTO> request = new HttpEntity<>(scheduleCalendarDTO, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		// The local call is not wrapped, so its declared SchedulerException or ParseException
		// reaches the caller.
		localScheduler.addCalendar(scheduleCalendarDTO);
	}

	/*
	 * delete calendar from scheduler.
	 */
	public void deleteCalendar(String calendarName) throws SchedulerException {
		
		// The calendar name is sent as a plain string body; locally the call is unwrapped.
		String endPoint = "/delete-calendar";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(calendarName, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return;
				
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
		}
		
		localScheduler.deleteCalendar(calendarName);
		
	}


	/*
	 * returns names of all calendars of the scheduler.
	 */
	public List<String> getCalendarNames() throws SchedulerException {
		
		// This endpoint is unlisted in isClusterUnaware, so the names always come from the local
		// scheduler.
		String endPoint = "/get-calendar-names";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(headers);
				ResponseEntity<List<String>> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, new ParameterizedTypeReference<List<String>>() {}, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
			
		}
		
		return localScheduler.getCalendarNames();
	}

	/*
	 * returns the calendar with the given name.
	 */
	public Calendar getCalendar(String calendarName) throws SchedulerException {
		
		// Also unlisted, so the calendar is looked up on the local scheduler and its
		// SchedulerException passes through.
		String endPoint = "/get-calendar";
		if (isSchedulerSeperated() && isClusterUnaware(endPoint)) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<String> request = new HttpEntity<>(calendarName, headers);
				ResponseEntity<Calendar> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, Calendar.class, new Object[] { "" });
				
				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}
				
				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();
				
			} catch (Exception e) {
				throw new SchedulerException(e.getMessage(), e);
			}
			
		}
		
		return localScheduler.getCalendar(calendarName);
	}

	/*
	 * get next given no of firing dates of a trigger between start and end date,
	 * always from the local scheduler. instanceName is not used.
	 */
	public List<Long> getNextFireEvents(int noOfEvents, Date startDate, Date endDate, String triggerKey, String instanceName) throws SchedulerException {
		
		// Skips the routing entirely, so the dates reflect this process's scheduler even when a
		// scheduler URL is configured.
		return localScheduler.getNextFireEvents(noOfEvents, startDate, endDate, triggerKey);
	}

	/*
	 * returns triggers of orb node instance
	 */
	public List<String> getTriggersOfInstance(String oldInstanceName) {
		
		// A failed SQL query is logged and yields an empty list, so callers cannot tell a failure
		// from an instance with no triggers.
		try {
			return localScheduler.getTriggersOfInstance(oldInstanceName);
		} catch (SQLException e) {
			logger.error("SQLException occurred in migrateAndClearQuartzObjects", e);
		}
		// A new mutable list is returned on each failure.
		return new ArrayList<>();
		
	}
	
	/*
	 * migrate and clear quartz meta data which are mapped to the old instance.
	 */
	public void migrateAndClearQuartzObjects(String oldInstanceName, String newInstanceName) {
		
		// Only the old instance name reaches LocalScheduler; newInstanceName is not passed on, and
		// both failure types are logged and swallowed.
		try {
			localScheduler.migrateAndClearQuartzObjects(oldInstanceName);
		} catch (SchedulerException e) {
			logger.error("SchedulerException occurred in migrateAndClearQuartzObjects", e);
		} catch (SQLException e) {
			logger.error("SQLException occurred in migrateAndClearQuartzObjects", e);
		}
		
	}
	
	/*
	 * delete and create trigger in current instance
	 */
	public void migrateAndClearTrigger(JobInfo jobInfo) {
		
		// Failures are logged rather than thrown, so the caller carries on as if the trigger had
		// been migrated.
		try {
			localScheduler.migrateAndClearTrigger(jobInfo);
		} catch (SchedulerException e) {
			logger.error("SchedulerException occurred in migrateAndClearTrigger", e);
		} catch (SQLException e) {
			logger.error("SQLException occurred in migrateAndClearTrigger", e);
		}
	}

	/*
	 * display all scheduler instance and their details
	 */
	public List<QuartzSchedulerInstance> getSchedulerState() {
		
		try {
			// Sorted in place, so the list from LocalScheduler must be mutable and its elements
			// Comparable; reverseOrder flips their natural order, so instances ordered A, B, C
			// come back as C, B, A.
			List<QuartzSchedulerInstance> schedulerState = localScheduler.getSchedulerState();
			Collections.sort(schedulerState, Collections.reverseOrder());
			return schedulerState;
		} catch (SQLException e) {
			logger.error("SQLException occurred in clearJobDetails", e);
		}
		// On SQLException the caller gets an empty list instead of an error.
		return new ArrayList<>();
		
	}
	
	/*
	 * clear all job details
	 */
	public void clearJobDetails() {
		
		try {
			
			// Failures are logged only; the caller gets no signal that job details may remain.
			localScheduler.clearJobDetails();
			
		} catch (SQLException e) {
			logger.error("SQLException occurred in clearJobDetails", e);
		}
	}

}
