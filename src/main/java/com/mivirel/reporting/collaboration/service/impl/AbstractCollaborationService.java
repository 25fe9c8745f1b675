package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.entity.CollaborationAuditLog;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationThreadPost;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.repository.CollaborationAuditLogRepository;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;

/**
 * Base for collaboration services that supplies the logged-in user, asynchronous audit logging and
 * the rule for editing votes.
 */
public abstract class AbstractCollaborationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCollaborationService.class);

	@Autowired
	protected CollaborationAuditLogRepository auditLog;

	/**
	 * Returns the id of the user logged in
	 * 
	 * @return
	 */
	protected Long getLoggedInUserId() {
		return SecurityUtils.loggedInUser().getId();
	}

	/**
	 * Returns the login of the user logged in
	 * 
	 * @return
	 */
	protected String getLoggedInUserLogin() {
		return SecurityUtils.loggedInUser().getLogin();
	}

	/**
	 * Audits the functions at the time of execution
	 * 
	 * @param auditLogType
	 * @param source
	 * @param userName
	 */
	@Async("collaborationTaskExecutor")
	protected void newAuditLog(CollaborationAuditLogType auditLogType, Long source, String userName) {
		// Each call builds and saves one new audit row stamped with the current time; existing
		// rows are never updated or merged.
		final CollaborationAuditLog log = new CollaborationAuditLog();
		log.setAuditedAt(new Date());
		log.setCollaborationAuditLogType(auditLogType);
		log.setUserName(userName);
		log.setSource(source);

		auditLog.save(log);

		// Logged after the save, so this line appears only if the save returned without throwing.
		LOGGER.info("Created new collaboration audit of type [{}] for id [{}] by user [{}]", auditLogType, source, userName);
	}
	/**
	 * Whether the votes of the voting request are editable
	 * @param threadPost
	 * @param email
	 * @return
	 */
	protected boolean canVotingEditable(CollaborationThreadPost threadPost,
			final String email) {
		final User postOwner = threadPost.getCollaborationUser().getUser();
		final CollaborationThread collaborationThread = threadPost.getCollaborationThread();
		final User threadOwner =  collaborationThread.getOwner();

		// False only when the thread status is false and the email matches neither the post
		// owner's login nor the thread owner's login. For example, status false with the thread
		// owner's login gives true.
		if (!collaborationThread.isStatus() && !postOwner.getLogin().equals(email) && !threadOwner.getLogin().equals(email)) {
			return false;
		}return true;
	}
}
