/*
 * Saves new posts in a collaboration thread and builds response DTOs for a thread's posts.
 * savePost requires an active thread and a thread member. It copies the comment and any attachment
 * into a new entity, links a parent when one is given, saves it and, when a login is supplied,
 * records an audit log and audit event. findThreadPostsByThreadId maps each stored post to a DTO
 * and adds parent details plus snapshot, annotation or voting data chosen from the post's
 * attributes map. The read path can also write: it saves missing snapshot thumbnails and fills in
 * blank annotation comments.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.ParentPostResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.VotingValueResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshotAnnotation;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationThreadPost;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.entity.VotingConfig;
import com.mivirel.reporting.collaboration.entity.VotingRequest;
import com.mivirel.reporting.collaboration.entity.VotingRequestStats;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.repository.CollaborationSnapshotAnnotationRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadPostRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.repository.VotingRequestRepository;
import com.mivirel.reporting.collaboration.repository.VotingRequestStatsRepository;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadPostService;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.util.CollaborationCommonUtils;
import com.mivirel.reporting.collaboration.util.CollaborationTimeUtils;
import com.mivirel.reporting.collaboration.voting.VotingConfigObject;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.CollaborationThreadPostStatusAuditTranslator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollaborationThreadPostService extends AbstractCollaborationService implements ICollaborationThreadPostService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationThreadPostService.class);
    @Autowired
    private CollaborationThreadPostRepository collaborationThreadPostRepository;
    @Autowired
    private SnapshotRepository snapshotRepository;
    @Autowired
    private CollaborationSnapshotAnnotationRepository collaborationSnapshotAnnotationRepository;
    @Autowired
    private VotingRequestRepository votingRequestRepository;
    @Autowired
    private VotingRequestStatsRepository votingRequestStatsRepository;
    @Autowired
    private CollaborationThreadRepository collaborationThreadRepository;
    @Autowired
    private CollaborationUserRepository collaborationUserRepository;
    /**
     * Receives the audit event that savePost registers after it saves a post and writes its audit
     * log.
     */
    @Autowired
    protected EventRegister<AuditEvent> auditEventRegister;

    /**
     * Returns the id of the saved post. Any CollaborationThreadException rolls back the
     * transaction, including the one that wraps an attachment read failure.
     */
    @Override
    @Transactional(rollbackFor = {CollaborationThreadException.class})
    public Long savePost(CreateCollaborationThreadPostDTO collaborationThreadPostDTO, Map<CollaborationThreadPostTypes, Long> attributes, CollaborationThreadPostAuthorTypes postAuthorTypes, CollaborationThreadPostTypes collaborationThreadPostTypes) throws CollaborationThreadException {
        // This check comes first because every later step reads the thread and user ids from the
        // DTO.
        if (collaborationThreadPostDTO == null) {
            throw new CollaborationThreadException("Input data cannot be null or empty");
        }
        CollaborationThread collaborationThread = collaborationThreadRepository.getOne(collaborationThreadPostDTO.getThreadId());
        // Posting needs both flags on the thread to be true. If either is false, the else branch
        // throws with code 400.
        if (collaborationThread.isActive() && collaborationThread.isStatus()) {
        	// Only a user registered on this exact thread may post. The lookup uses the thread id
        	// and user id together, so a user of another thread is rejected.
        	CollaborationUser collaborationUser = collaborationUserRepository.findByCollaborationThreadIdAndUserId(collaborationThreadPostDTO.getThreadId(), collaborationThreadPostDTO.getUserId());
            if (collaborationUser == null) {
                throw new CollaborationThreadException("Collaboration user does not exist");
            }
            LOGGER.debug("Processing thread post db persist [{}] by collab user [{}]", collaborationThread.getId(), collaborationUser.getId());
            CollaborationThreadPost collaborationThreadPost = new CollaborationThreadPost();
            try {
                String comments = collaborationThreadPostDTO.getComments();
                String fileName = null;
                byte[] fileBytes = null;
                // The attachment is optional. Without it, the name, bytes and extension all stay
                // null, and FilenameUtils.getExtension returns null for a null name. With
                // "report.pdf", the stored type is "pdf".
                if (collaborationThreadPostDTO.getFile() != null) {
                    fileName = collaborationThreadPostDTO.getFile().getOriginalFilename();
                    fileBytes = collaborationThreadPostDTO.getFile().getBytes();
                }
                collaborationThreadPost.setCollaborationThread(collaborationThread);
                collaborationThreadPost.setCollaborationUser(collaborationUser);
                collaborationThreadPost.setComments(comments);
                collaborationThreadPost.setAttachmentName(fileName);
                collaborationThreadPost.setAttachment(fileBytes);
                collaborationThreadPost.setAttachmentType(FilenameUtils.getExtension(fileName));
                // The time is stored in UTC. findThreadPostsByThreadId treats it as GMT when it
                // converts it to the reader's offset.
                collaborationThreadPost.setPostedAt(CollaborationTimeUtils.getUTCDate());
                collaborationThreadPost.setAttributes(attributes);
                collaborationThreadPost.setThreadPostAuthorTypes(postAuthorTypes);
                collaborationThreadPost.setThreadPostTypes(collaborationThreadPostTypes);
                // A parent is linked only when the comment is non-blank, so a reply that carries
                // only an attachment is saved without a parent. The comment text is set again with
                // the same value.
                if(StringUtils.isNotBlank(comments) && collaborationThreadPostDTO.getParentPostId() != null) {
                	CollaborationThreadPost parentPost = collaborationThreadPostRepository.getOne(collaborationThreadPostDTO.getParentPostId());
                	collaborationThreadPost.setComments(collaborationThreadPostDTO.getComments());
                	collaborationThreadPost.setParentPost(parentPost);
                }
                // The post is saved before the audit step so that its id can be passed to
                // newAuditLog and returned to the caller.
                collaborationThreadPostRepository.save(collaborationThreadPost);
                // The DTO login only decides whether auditing happens. The audit log itself
                // records getLoggedInUserLogin() from the parent class.
                if(collaborationThreadPostDTO.getLogin() != null) {
                	CollaborationAuditLogType auditLogType = null;
                	AuditChangeType auditChangeType = null;
                	// Each known post type maps to its matching log type and change type. A type
                	// outside these six leaves both values null when they are passed on.
                	if (collaborationThreadPostTypes.equals(CollaborationThreadPostTypes.DOCUMENT)) {
                        auditLogType = CollaborationAuditLogType.POST_DOCUMENT_CREATE;
                        auditChangeType = AuditChangeType.POST_DOCUMENT_CREATE;
                    } else if(collaborationThreadPostTypes.equals(CollaborationThreadPostTypes.ANNOTATION)){
                    	auditLogType = CollaborationAuditLogType.POST_ANNOTATION_CREATE;
                    	auditChangeType = AuditChangeType.POST_ANNOTATION_CREATE;
                    }else if(collaborationThreadPostTypes.equals(CollaborationThreadPostTypes.SNAPSHOT)) {
                    	auditLogType = CollaborationAuditLogType.POST_SNAPSHOT_CREATE;
                    	auditChangeType = AuditChangeType.POST_SNAPSHOT_CREATE;
                    } else if(collaborationThreadPostTypes.equals(CollaborationThreadPostTypes.MESSAGE)) {
                    	auditLogType = CollaborationAuditLogType.POST_MESSAGE_CREATE;
                    	auditChangeType = AuditChangeType.POST_MESSAGE_CREATE;
                    }else if(collaborationThreadPostTypes.equals(CollaborationThreadPostTypes.REPLY)) {
                    	auditLogType = CollaborationAuditLogType.POST_REPLY_CREATE;
                    	auditChangeType = AuditChangeType.POST_REPLY_CREATE;
                    }else if(collaborationThreadPostTypes.equals(CollaborationThreadPostTypes.VOTING)) {
                    	auditLogType = CollaborationAuditLogType.POST_VOTING_CREATE;
                    	auditChangeType = AuditChangeType.POST_VOTING_CREATE;                    	
                    }
                    newAuditLog(
                            auditLogType,
                            collaborationThreadPost.getId(),
                            getLoggedInUserLogin());               
                    // The event context is built from the thread, not the post, with a fixed
                    // message and the change type chosen above.
                    EventContext context = new CollaborationThreadPostStatusAuditTranslator(AuditActionType.COLL_THREAD_POST, "Collaboration thread post added", auditChangeType,collaborationThread).getContext();
                    AuditEventBuilder builder = new AuditEventBuilder(context);
                    this.auditEventRegister.register(builder);                
                }
                LOGGER.info("Thread post save processed for thread id [{}] and by [{}]", collaborationThread.getId(), collaborationUser.getUser().getEmail());
            } catch (IOException e) {
                LOGGER.error("Attachment file does not exist");
                throw new CollaborationThreadException("Attachment file does not exist");
            }
            return collaborationThreadPost.getId();
        } else {
            // An inactive or closed thread is reported with code 400.
            throw new CollaborationThreadException("Collaboration thread is not active to add post", 400);
        }
    }

    @Override
    @Transactional
    public long countThreadPostByThreadId(Long threadId) {
    	long count = collaborationThreadPostRepository.countByCollaborationThreadId(threadId);
    	LOGGER.info("Thread post count is [{}] of thread id [{}]", count, threadId);
        return count;
    }

    /**
     * Produces one DTO per post of the requested thread. The requester's offset and login shape
     * the date and owner fields.
     */
    @Override
    @Transactional
    public List<CollaborationThreadPostResponseDTO> findThreadPostsByThreadId(GetCollaborationThreadPostDTO collaborationThreadPostDTO) throws CollaborationThreadException {
    	// The post order comes from the sort that CollaborationBeanUtils.buildCreatedDateSort
    	// builds, and the stream keeps that order.
    	List<CollaborationThreadPost> collaborationThreadPosts = collaborationThreadPostRepository.findByCollaborationThreadId(collaborationThreadPostDTO.getThreadId(), CollaborationBeanUtils.buildCreatedDateSort(-1, -1));
        List<CollaborationThreadPostResponseDTO> threadPostResponseDTOs = collaborationThreadPosts.stream().map(threadPost -> {
        	CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO = new CollaborationThreadPostResponseDTO();
            User postOwner = threadPost.getCollaborationUser().getUser();
            if (threadPost.getParentPost() != null) {
                this.buildParent(threadPost, collaborationThreadPostResponseDTO);
            }
            // The offset is in minutes and is negated before use. An offset of -330 gives +19800
            // seconds, which is +05:30. An offset of 300 gives -05:00.
            ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(-collaborationThreadPostDTO.getOffset() * 60);
            TimeZone timeZone = TimeZone.getTimeZone(zoneOffset);
            LocalDateTime dateTime = threadPost.getPostedAt();
            // The stored posted time is read as GMT and converted to the reader's zone, and the
            // result is returned as milliseconds.
            Long millis = CollaborationTimeUtils.convertTimeBetweenTimeZones(dateTime, ZoneId.of("GMT"), timeZone.toZoneId());
            collaborationThreadPostResponseDTO.setPostedDate(millis);
            collaborationThreadPostResponseDTO.setId(threadPost.getId());
            // Active and status default to true. buildSnapshotPostValues replaces them with the
            // snapshot's own flags.
            collaborationThreadPostResponseDTO.setActive(true);
            collaborationThreadPostResponseDTO.setComments(threadPost.getComments());
            collaborationThreadPostResponseDTO.setCreatedBy(postOwner.getLogin());
            collaborationThreadPostResponseDTO.setCreatedDate(threadPost.getCreatedDate());
            collaborationThreadPostResponseDTO.setPostAuthorType(threadPost.getThreadPostAuthorTypes().value());
            collaborationThreadPostResponseDTO.setPostType(threadPost.getThreadPostTypes().value());
            // The requester owns the post when their login equals the login of the post's author.
            collaborationThreadPostResponseDTO.setOwner(postOwner.getLogin().equals(collaborationThreadPostDTO.getLogin()));
            collaborationThreadPostResponseDTO.setStatus(true);
            collaborationThreadPostResponseDTO.setFileName(threadPost.getAttachmentName());
            collaborationThreadPostResponseDTO.setFileType(threadPost.getAttachmentType());
            // The icon comes from the attachment type. buildAnnotationPostValues overrides it for
            // annotation posts.
            collaborationThreadPostResponseDTO.setIconCls(CollaborationCommonUtils.getIconClass(threadPost.getAttachmentType()));
            // At most one enrichment runs, checked in this order: snapshot, annotation, voting.
            // Posts with none of these keys, such as plain messages or documents, keep only the
            // common fields.
            if(threadPost.getAttributes().containsKey(CollaborationThreadPostTypes.SNAPSHOT)) {
            	this.buildSnapshotPostValues(threadPost, collaborationThreadPostResponseDTO);
            } else if(threadPost.getAttributes().containsKey(CollaborationThreadPostTypes.ANNOTATION)) {
            	this.buildAnnotationPostValues(threadPost, collaborationThreadPostResponseDTO);
            } else if(threadPost.getAttributes().containsKey(CollaborationThreadPostTypes.VOTING)) {
            	this.buildVotingValues(threadPost, collaborationThreadPostResponseDTO, collaborationThreadPostDTO);
            }
            return collaborationThreadPostResponseDTO;
        }).collect(Collectors.toList());
        return threadPostResponseDTOs;
    }
    
    /**
     * Builds the parent summary. The parent message starts as the parent's comment and is then
     * replaced by more specific text, with the document rule checked last so that it wins.
     */
    private void buildParent(CollaborationThreadPost threadPost, CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO) {
        ParentPostResponseDTO parent = new ParentPostResponseDTO();
    	parent.setParentMessage(threadPost.getParentPost().getComments());
        parent.setParentMessageId(threadPost.getParentPost().getId());
        // The attribute id is set to the parent post id itself, not to a snapshot or voting
        // request id.
        parent.setAttributeId(threadPost.getParentPost().getId());
    	parent.setPostAuthorType(threadPost.getParentPost().getThreadPostAuthorTypes().value());
    	parent.setAttributeType(threadPost.getParentPost().getThreadPostTypes());
    	parent.setPostType(threadPost.getParentPost().getThreadPostTypes().value());
    	parent.setFileName(threadPost.getParentPost().getAttachmentName());
        parent.setFileType(threadPost.getParentPost().getAttachmentType());
        parent.setIconCls(CollaborationCommonUtils.getIconClass(threadPost.getParentPost().getAttachmentType()));
    	if(threadPost.getParentPost().getAttributes().containsKey(CollaborationThreadPostTypes.SNAPSHOT)) {
    		// For a snapshot parent, the image properties are passed through and the snapshot's
    		// "name" property becomes the message.
    		Snapshot snapshot = snapshotRepository.getOne(threadPost.getParentPost().getAttributes().get(CollaborationThreadPostTypes.SNAPSHOT));
            parent.setAttributeProps(snapshot.getImageProperties());
            parent.setParentMessage((String)snapshot.getImageProperties().get("name"));	
    	}else if(threadPost.getParentPost().getAttributes().containsKey(CollaborationThreadPostTypes.VOTING)) {
    		VotingRequest votingRequest = votingRequestRepository.getOne(threadPost.getParentPost().getAttributes().get(CollaborationThreadPostTypes.VOTING));
			// For a voting parent, the message is the request's "description" property looked up
			// for "en".
			String description = CollaborationBeanUtils.getPropertyFromMap(votingRequest.getProperties(), "description",
					"en");
			parent.setParentMessage(description);
    	}
    	// Document parents show the attachment file name, overriding any text set above.
    	if (threadPost.getParentPost().getThreadPostTypes().equals(CollaborationThreadPostTypes.DOCUMENT)) {
    		parent.setParentMessage(threadPost.getParentPost().getAttachmentName());                  
        }
    	collaborationThreadPostResponseDTO.setParent(parent);
    }

    /**
     * Adds snapshot data to a post DTO. It uses the stored thumbnail, or builds and saves one the
     * first time, so later reads reuse it.
     */
    private void buildSnapshotPostValues(CollaborationThreadPost threadPost, CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO) {
        Snapshot snapshot = snapshotRepository.getOne(threadPost.getAttributes().get(CollaborationThreadPostTypes.SNAPSHOT));
        byte[] bytes = null;
		bytes = snapshot.getSnapshotThumbnailImage();
		// If no thumbnail is stored, one is made from the full image. Thumbnailator's size keeps
		// the aspect ratio, so the result fits inside 175 by 175.
		if (bytes == null) {
			bytes = snapshot.getSnapshotImage();
			String fileName = (String) snapshot.getImageProperties().get("name");
			try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
				BufferedImage src = ImageIO.read(bais);
				// The snapshot's "name" property becomes the temp file suffix. The thumbnail is
				// written to that file and then read back as bytes.
				File tempFile = File.createTempFile("snapshot", fileName, null);
				try {
					Thumbnails.of(src).size(175, 175).toFile(tempFile);
					snapshot.setSnapshotThumbnailImage(Files.readAllBytes(tempFile.toPath()));
				} finally {
					// Deleting in finally removes the temp file even when the thumbnail write or
					// the read-back fails.
					Files.deleteIfExists(tempFile.toPath());
				}
				// Saving the snapshot keeps the new thumbnail, so later reads take the stored
				// branch and skip resizing.
				snapshotRepository.save(snapshot);				
			} catch (IOException e) {
				LOGGER.error("Exception while snapshot thumbnail process");
			}
		}
		// The thumbnail, not the full image, is sent as a Base64 string decoded as UTF-8 text.
		String imageBase64String = org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.encodeBase64(snapshot.getSnapshotThumbnailImage()));
        LOGGER.debug("Snapshot image properties of Snapshot [{}] are [{}]", snapshot.getName(), snapshot.getImageProperties());
        collaborationThreadPostResponseDTO.setAttributeProps(snapshot.getImageProperties());
        collaborationThreadPostResponseDTO.setAttributeData(imageBase64String);
        collaborationThreadPostResponseDTO.setAttributeId(snapshot.getId());
        collaborationThreadPostResponseDTO.setSnapshotId(snapshot.getId());
        collaborationThreadPostResponseDTO.setAttributeType(CollaborationThreadPostTypes.SNAPSHOT);
        // These values replace the true defaults, so an inactive snapshot shows as inactive on its
        // post.
        collaborationThreadPostResponseDTO.setActive(snapshot.isActive());
        collaborationThreadPostResponseDTO.setStatus(snapshot.isStatus());
    }

    /**
     * Adds annotation data to a post DTO: the id of the snapshot the annotation belongs to, and
     * the annotation's own id.
     */
    private void buildAnnotationPostValues(CollaborationThreadPost threadPost, CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO) {
        CollaborationSnapshotAnnotation collaborationSnapshotAnnotation = collaborationSnapshotAnnotationRepository.getOne(threadPost.getAttributes().get(CollaborationThreadPostTypes.ANNOTATION));
        collaborationThreadPostResponseDTO.setSnapshotId(collaborationSnapshotAnnotation.getCollaborationSnapshot().getSnapshot().getId());
        collaborationThreadPostResponseDTO.setAttributeData(threadPost.getComments());
        collaborationThreadPostResponseDTO.setAttributeId(collaborationSnapshotAnnotation.getId());
    	collaborationThreadPostResponseDTO.setAttributeType(CollaborationThreadPostTypes.ANNOTATION);
        // The icon is chosen from the ANNOTATION constant's string form instead of an attachment
        // type.
        collaborationThreadPostResponseDTO.setIconCls(CollaborationCommonUtils.getIconClass(CollaborationThreadPostTypes.ANNOTATION.toString()));
        // If the post comment is blank, it is filled from the annotation text and saved, so later
        // reads of this post carry that text.
        if(StringUtils.isBlank(threadPost.getComments())) {
        	threadPost.setComments(collaborationSnapshotAnnotation.getAnnotation().getText());
        	collaborationThreadPostRepository.save(threadPost);
        }
    }
    
    /**
     * Builds the voting summary for a post. It lists one option per config entry with its vote
     * count and a whole-number percentage, plus whether the requester can edit and whether voting
     * is still open.
     */
    private void buildVotingValues(CollaborationThreadPost threadPost, CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO, GetCollaborationThreadPostDTO collaborationThreadPostDTO) {
        
    	List<VotingValueResponseDTO> votingValues = new ArrayList<VotingValueResponseDTO>();
        VotingRequest votingRequest = votingRequestRepository.getOne(threadPost.getAttributes().get(CollaborationThreadPostTypes.VOTING));
        VotingConfig votingConfig = votingRequest.getVotingConfig();
        Map<String,VotingConfigObject> map=votingConfig.getConfigProperties();
        // The lambda needs a mutable counter, so an AtomicInteger numbers the options in map
        // iteration order, starting at 1.
        AtomicInteger index = new AtomicInteger(1);
        // Every option starts with zero votes and zero progress. Options that nobody chose keep
        // those values.
        map.forEach((key, value) -> {
        	VotingValueResponseDTO votingValueResponseDTO = new VotingValueResponseDTO();
        	votingValueResponseDTO.setActive(true);
        	votingValueResponseDTO.setLabel(value.getVotingName());
        	votingValueResponseDTO.setOrder(index.getAndIncrement());
        	votingValueResponseDTO.setVotes(0L);
        	votingValueResponseDTO.setProgress(0L);
        	votingValueResponseDTO.setVotingSubmitValue(value.getObjType());
        	votingValues.add(votingValueResponseDTO);
        });
        List<VotingRequestStats> votingRequestStats = votingRequestStatsRepository.findByVotingRequestId(votingRequest.getId());
        // Each stats row counts as one vote, so the total is the row count, or 0 when there are no
        // rows.
        long totalVotes = CollectionUtils.isNotEmpty(votingRequestStats) ? votingRequestStats.size() : 0;
        LOGGER.debug("Total votes polled for voting request id [{}] is [{}]", votingRequest.getId(), totalVotes);
        // Votes are grouped by their submitted value. Three rows with value 2 and one with value 5
        // give {2=3, 5=1}.
        Map<Integer, Long> stat = votingRequestStats.stream().collect(Collectors.groupingBy(p -> p.getVotingValue().getVotingValue(), Collectors.counting()));
        LOGGER.info("Voting values in request stats [{}]", stat);
        votingValues.stream().forEach(voting -> {
        	// An option gets counts only when its submit value matches a key in the grouped stats.
        	Long count = stat.get(voting.getVotingSubmitValue());
        	if(count != null) {
        		voting.setVotes(count);
            	// Integer division rounds down: 3 of 8 votes gives 300/8 = 37. The divisor can
            	// only be 0 when there are no stats, and then no option matches, so this line is
            	// not reached.
            	Long percentage = (count*100)/totalVotes;
            	if(percentage != null) {
            		voting.setProgress(percentage);
            	}
        	}
        });
        // canVotingEditable from the parent class decides, from the post and the requester's
        // login, whether the requester may edit the vote.
        collaborationThreadPostResponseDTO.setVotingEditable(canVotingEditable(threadPost, collaborationThreadPostDTO.getLogin()));
        // The English "description" property fills both the attribute data and the comment.
        String description = CollaborationBeanUtils.getPropertyFromMap(votingRequest.getProperties(), "description",
				"en");
        collaborationThreadPostResponseDTO.setAttributeData(description);
        collaborationThreadPostResponseDTO.setAttributeId(votingRequest.getId());
        collaborationThreadPostResponseDTO.setAttributeType(CollaborationThreadPostTypes.VOTING);
        collaborationThreadPostResponseDTO.setComments(description);
        // Voting counts as active only while both the thread's status and the request's status are
        // true.
        collaborationThreadPostResponseDTO.setVotingActive(threadPost.getCollaborationThread().isStatus() && votingRequest.isStatus());
        collaborationThreadPostResponseDTO.setVotingValues(votingValues);
    }
}
