/*
 * Adds users as collaborators on a thread, reusing and reactivating an existing collaborator row
 * when the user already has one, and building a new one otherwise. For each user added it writes a
 * collaboration audit entry and also registers an audit event built from the thread, so one call
 * can produce many audit records.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.exception.CollaborationException;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.service.ICollaborationCommonService;
import com.mivirel.reporting.collaboration.util.CollaborationCommonUtils;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.CollaborationUserAuditTranslator;
import com.mivirel.reporting.repositories.UserRepository;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollaborationCommonService extends AbstractCollaborationService implements ICollaborationCommonService {

	/** Logging purpose */
	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationCommonService.class);
	
	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private CollaborationUserRepository collaborationUserRepository;
	
	/**
	 * Receives one audit event for each collaborator added.
	 */
	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;
	
	@Override
	@Transactional
	public void addCollabUsers(CollaborationThread collaborationThread, Long[] collabUsers) throws CollaborationException {
			// A null or empty array adds nobody and writes no audit.
			if (ArrayUtils.isNotEmpty(collabUsers)) {
				for (int i = 0; i< collabUsers.length; i++) {
				    User user = userRepository.getOne(collabUsers[i]);
				    // Checks for an existing membership row first, so a returning user gets the
				    // same row back instead of a second one.
				    CollaborationUser collaborationUser = collaborationUserRepository.findByCollaborationThreadIdAndUserId(collaborationThread.getId(), collabUsers[i]);
				    LOGGER.debug("Adding user [{}] as collaborator for thread [{}]", collabUsers[i], collaborationThread.getId());
					if (collaborationUser == null) {				
						collaborationThread.addCollabUser(CollaborationCommonUtils.buildCollabUser(user, true));
					} else {
						// Reactivates a row that may have been switched off before it is attached
						// to the thread again.
						collaborationUser.setStatus(true);
						collaborationThread.addCollabUser(collaborationUser);
					}										
					// One audit entry per array element, recorded against the thread id with the
					// logged-in user's login; a repeated id is processed and audited again.
					newAuditLog(CollaborationAuditLogType.THREAD_COLLABORATOR_ADD, collaborationThread.getId(), getLoggedInUserLogin());
					
					//audit event
					EventContext context =  new CollaborationUserAuditTranslator(AuditActionType.COLL_USER, "Collaboration user added", AuditChangeType.CREATE, collaborationThread).getContext();
					AuditEventBuilder builder = new AuditEventBuilder(context);
					auditEventRegister.register(builder);
				}
			}
		}


}
