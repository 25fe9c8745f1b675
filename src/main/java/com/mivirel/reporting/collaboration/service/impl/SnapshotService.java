/*
 * Manages the collaboration feature's stored snapshot images. It lists a user's live snapshots,
 * saves an uploaded image with a generated thumbnail, renames and soft-removes snapshots, returns
 * the image as Base64, and opens or closes them. Two boolean flags hold the lifecycle: active
 * false means removed, status true means open and false means closed. Each change is saved through
 * SnapshotRepository and then logged with the inherited newAuditLog. Create, update and remove
 * also register an AuditEvent built from a SnapshotAuditTranslator context. Saving with a positive
 * thread id also links the new snapshot to that thread and adds a system SNAPSHOT post there.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.GetSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.exception.SnapshotException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadPostService;
import com.mivirel.reporting.collaboration.service.ISnapshotService;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.util.ObjectAdaptorUtils;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.SnapshotAuditTranslator;
import com.mivirel.reporting.security.SecurityUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SnapshotService extends AbstractCollaborationService implements ISnapshotService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotService.class);

	@Autowired
	private SnapshotRepository snapshotRepository;
	
	@Autowired
	private CollaborationThreadRepository collaborationThreadRepository;
	
	@Autowired
	private CollaborationUserRepository collaborationUserRepository;
	
	@Autowired
	private IAnnotationService annotationService;
	
	@Autowired
	private ICollaborationThreadPostService collaborationThreadPostService;
	
	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;

	@Override
	@Transactional(readOnly = true)
	public List<SnapshotResponseDTO> findAllByLoggedInUser(GetSnapshotRequestDTO snapshotRequestDTO) {
		// The repository query returns only snapshots that are both active and open (status true)
		// for this owner. So removed and closed snapshots never appear in this list. Ordering
		// comes from the last-modified sort built by CollaborationBeanUtils.
		List<Snapshot> snapshots = snapshotRepository.findByActiveTrueAndStatusTrueAndOwnerId(snapshotRequestDTO.getUserId(), CollaborationBeanUtils.buildLastModifiedSort(-1, -1));
		List<SnapshotResponseDTO> snapshotResponseDTOs = snapshots.stream().map(snapshot -> {
			SnapshotResponseDTO snapshotResponseDTO = ObjectAdaptorUtils.transformToSnapshotResponse(snapshot);
			try {
				// checkExistAnnotations yields true when the snapshot has no annotations, and
				// remove() treats it the same way. So removable is true exactly when remove()
				// would pass its annotation check.
				boolean noAnnotations = annotationService.checkExistAnnotations(snapshot.getId(), false);
				snapshotResponseDTO.setRemovable(noAnnotations);
			} catch (AnnotationException e) {
				LOGGER.error("Unable to check annotations exist check due to [{}]", e);
			}
			return snapshotResponseDTO;
		}).collect(Collectors.toList());
		LOGGER.debug("Returning snapshots by user id [{}] and result size is [{}]", snapshotRequestDTO.getLogin(), snapshotResponseDTOs.size());
		return snapshotResponseDTOs;
	}

	@Override
	@Transactional
	public Long saveSnapshot(CreateCollaborationThreadPostDTO snapshotRequestDTO) throws SnapshotException {
		
		LOGGER.info("Creating new snapshot by user [{}]", getLoggedInUserLogin());
		// The value stays 0 only until the snapshot is saved; after that it is replaced by the
		// persisted snapshot's id.
		Long id = 0L;
		byte[] bytes = null;

		LOGGER.debug("Save snapshot file content type is [{}]", snapshotRequestDTO.getFile().getContentType());
		Snapshot snapshot = new Snapshot();
		// Client-supplied image metadata (size, name, type, height, width) is stored unchanged as
		// the snapshot's imageProperties once the image has been decoded.
		Map<String, Object> map = new HashMap<>();
		map.put("size", snapshotRequestDTO.getSize());
		map.put("name", snapshotRequestDTO.getFileName());
		map.put("type", snapshotRequestDTO.getFileType());
		map.put("height", snapshotRequestDTO.getHeight());
		map.put("width", snapshotRequestDTO.getWidth());
		
		// Name and description are always stored under the "en" locale. The thread branch below
		// may overwrite both.
		snapshot.setName(new LocalizedString("en", snapshotRequestDTO.getName()));
		snapshot.setDescription(new LocalizedString("en", snapshotRequestDTO.getDescription()));
		snapshot.setOwner(SecurityUtils.loggedInUser());
		
		// A failure to read the upload becomes a SnapshotException before anything is saved.
		try {
			bytes = snapshotRequestDTO.getFile().getBytes();
		} catch (IOException e) {
			LOGGER.error("Snapshot file not found in the request for snapshot name [{}]", snapshotRequestDTO.getName());
			throw new SnapshotException("Snapshot image does not exist", e);
		}
		snapshot.setSnapshotImage(bytes);
		// Thumbnail creation and setting up
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
			// ImageIO.read returns null when no installed reader can decode the bytes. The method
			// then stops with a SnapshotException, so undecodable uploads are never saved.
			BufferedImage src = ImageIO.read(bais);
			if (src == null) {
				LOGGER.error("Snapshot image format is not readable for snapshot name [{}]", snapshotRequestDTO.getName());
				throw new SnapshotException("Snapshot image format is not supported");
			}
			// The temp file's suffix is the uploaded file name. Thumbnailator picks its output
			// format from that name's extension.
			File tempFile = File.createTempFile("snapshot", snapshotRequestDTO.getFileName(), null);
			try {
				// The image is scaled to fit inside a 175x175 box with its aspect ratio kept. For
				// example, a 1000x500 image becomes 175 wide and roughly half that tall.
				Thumbnails.of(src).size(175, 175).toFile(tempFile);
				snapshot.setSnapshotThumbnailImage(Files.readAllBytes(tempFile.toPath()));
			} finally {
				// Runs even when thumbnail writing fails, so no temp file is left behind.
				Files.deleteIfExists(tempFile.toPath());
			}
		} catch (IOException e) {
			LOGGER.error("Snapshot file not found in the request for snapshot name [{}]", snapshotRequestDTO.getName());
			throw new SnapshotException("Snapshot image does not exist", e);
		}
		// New snapshots start active and open, which is exactly what findAllByLoggedInUser filters
		// on.
		snapshot.setStatus(Boolean.TRUE);
		snapshot.setActive(Boolean.TRUE);
		snapshot.setImageProperties(map);
		// The audit log call and the returned id both read snapshot.getId() after this save.
		snapshotRepository.save(snapshot);		
		newAuditLog(CollaborationAuditLogType.SNAPSHOT_CREATE, snapshot.getId(), getLoggedInUserLogin());
		
		// A create event passes null as the previous state. Update and remove pass the same
		// snapshot as both states.
		EventContext context = new SnapshotAuditTranslator(AuditActionType.SNAPSHOT, "Snapshot created", AuditChangeType.CREATE, snapshot, null).getContext();
		AuditEventBuilder auditEventBuilder = new AuditEventBuilder(context);
		auditEventRegister.register(auditEventBuilder);
		
		LOGGER.debug("Snapshot image file name is [{}]", snapshotRequestDTO.getFile().getOriginalFilename());
		id = snapshot.getId();
		
		// Only a positive thread id attaches the snapshot; null, 0 or a negative id skips the
		// whole block.
		if(snapshotRequestDTO.getThreadId() != null && snapshotRequestDTO.getThreadId() > 0) {
			CollaborationThread collaborationThread = collaborationThreadRepository.getOne(snapshotRequestDTO.getThreadId());
			// The snapshot is linked only to a thread that is both active and open.
			if(collaborationThread != null && collaborationThread.isActive() && collaborationThread.isStatus()) {
				String name = CollaborationBeanUtils.getPropertyFromMap(collaborationThread.getProperties(), "name", "en");
				String description = CollaborationBeanUtils.getPropertyFromMap(collaborationThread.getProperties(), "description", "en");
				
				// The request's name is replaced with the thread name, " - ", and the file name.
				// For example, thread "Q3 review" and file "chart.png" give "Q3 review -
				// chart.png". The description becomes the thread's description.
				snapshot.setName(new LocalizedString("en", name + " - " + snapshotRequestDTO.getFileName()));
				snapshot.setDescription(new LocalizedString("en", description));
				
				// Looks up the requesting user's membership row in this thread by user id, and
				// records it on the link.
				CollaborationUser collaborationUser = collaborationUserRepository.findByCollaborationThreadIdAndUserId(collaborationThread.getId(), snapshotRequestDTO.getUserId());
				
				CollaborationSnapshot collaborationSnapshot = new CollaborationSnapshot();
				collaborationSnapshot.setCollaborationThread(collaborationThread);
				collaborationSnapshot.setCollaborationUser(collaborationUser);
				collaborationSnapshot.setAttachedAt(new Date());
				collaborationSnapshot.setSnapshot(snapshot);
				// The link is added to the snapshot's own collection and persisted by saving the
				// snapshot again below.
				snapshot.addCollabShot(collaborationSnapshot);
				
				snapshotRepository.save(snapshot);
				newAuditLog(CollaborationAuditLogType.SNAPSHOT_ATTACH, snapshot.getId(), getLoggedInUserLogin());
				// The attribute map tells the post service which snapshot id to reference in the
				// SNAPSHOT post.
				Map<CollaborationThreadPostTypes, Long> attributes = new LinkedHashMap<>();
				attributes.put(CollaborationThreadPostTypes.SNAPSHOT, id);
				try {
					Long postId = collaborationThreadPostService.savePost(snapshotRequestDTO, attributes, CollaborationThreadPostAuthorTypes.SYSTEM, CollaborationThreadPostTypes.SNAPSHOT);
					LOGGER.info("Post save processed and saved id [{}] by user [{}]", postId, snapshotRequestDTO.getLogin());
					
				} catch (CollaborationThreadException e) {
					LOGGER.error("Thread exception during post persist [{}]", e);
				}
			}
		}

		LOGGER.info("Snapshot save request completed and returned id is [{}]", id);
		return id;
	}

	@Override
	@Transactional(rollbackFor = SnapshotException.class)
	public boolean update(UpdateSnapshotRequestDTO requestDTO) throws SnapshotException {
		// Only name and description change. Both are replaced under the "en" locale, even when the
		// request leaves them null.
		Snapshot snapshot = snapshotRepository.getOne(requestDTO.getId());
		snapshot.setName(new LocalizedString("en", requestDTO.getName()));
		snapshot.setDescription(new LocalizedString("en", requestDTO.getDescription()));
		snapshotRepository.save(snapshot);
		newAuditLog(CollaborationAuditLogType.SNAPSHOT_UPDATE, snapshot.getId(), getLoggedInUserLogin());
		
		// The same object is passed as old and new state, so both sides of the event carry the new
		// values.
		EventContext context = new SnapshotAuditTranslator(AuditActionType.SNAPSHOT, "Snapshot updated", AuditChangeType.UPDATE, snapshot, snapshot).getContext();
		AuditEventBuilder auditEventBuilder = new AuditEventBuilder(context);
		auditEventRegister.register(auditEventBuilder);
		
		LOGGER.info("Snapshot update processed [{}]", requestDTO.getId());
		return true;
	}

	@Override
	@Transactional(rollbackFor = SnapshotException.class)
	public boolean remove(UpdateSnapshotRequestDTO requestDTO) throws SnapshotException {
		Snapshot snapshot = snapshotRepository.getOne(requestDTO.getId());
		try {
			// Removal is refused while the snapshot has annotations. A failure to check is
			// rethrown as SnapshotException, which this method's rollbackFor covers.
			boolean noAnnotations = annotationService.checkExistAnnotations(requestDTO.getId(), false);
			if(!noAnnotations) {
				LOGGER.error("Snapshot cannot be removed due to association with threads [{}]", requestDTO.getId());
				throw new SnapshotException("Snapshot cannot be removed due to association with threads");
			}
		} catch (AnnotationException e) {
			LOGGER.error("Unable to check annotations exist check due to [{}]", e);
			throw new SnapshotException("Unable to check whether snapshot can be removed", e);
		}
		// Removal is soft: the row is kept and both flags are cleared. That hides the snapshot
		// from findAllByLoggedInUser and blocks changeStatus.
		snapshot.setStatus(Boolean.FALSE);
		snapshot.setActive(Boolean.FALSE);
		snapshotRepository.save(snapshot);
		newAuditLog(CollaborationAuditLogType.SNAPSHOT_REMOVE, snapshot.getId(), getLoggedInUserLogin());
		
		EventContext context = new SnapshotAuditTranslator(AuditActionType.SNAPSHOT, "Snapshot removed", AuditChangeType.DELETE, snapshot, snapshot).getContext();
		AuditEventBuilder auditEventBuilder = new AuditEventBuilder(context);
		auditEventRegister.register(auditEventBuilder);
		
		LOGGER.info("Snapshot remove processed [{}]", requestDTO.getId());
		return true;

	}
	
	@Override
	@Transactional
	public SnapshotResponseDTO getSnapshotImageContent(Long snapshotId) throws SnapshotException {
		
		SnapshotResponseDTO snapshotResponseDTO = null;
		Snapshot snapshot = snapshotRepository.getOne(snapshotId);
		
		snapshotResponseDTO = new SnapshotResponseDTO();
		// The full stored image, not the thumbnail, is Base64-encoded and returned as a UTF-8
		// string.
		byte[] bytes = snapshot.getSnapshotImage();
		snapshotResponseDTO.setAttributeProps(snapshot.getImageProperties());
		String imageBase64String = StringUtils.newStringUtf8(Base64.encodeBase64(bytes));
		snapshotResponseDTO.setImage(imageBase64String);
		Map<String, Object> properties = snapshot.getProperties();
		// The value stored under "name"/"en" in the snapshot's properties is passed to getName to
		// pick the name returned.
		String name = CollaborationBeanUtils.getPropertyFromMap(properties, "name", "en");
		snapshotResponseDTO.setName(snapshot.getName(name));
		snapshotResponseDTO.setActive(snapshot.isActive());
		snapshotResponseDTO.setStatus(snapshot.isStatus());
		
		return snapshotResponseDTO;
	}
	
	@Override
	@Transactional(rollbackFor = SnapshotException.class)
	public boolean changeStatus(Long snapshotId, int statusCode, Long userId) throws SnapshotException {
		boolean result = false;
		Snapshot snapshot = snapshotRepository.getOne(snapshotId);
		// Checks run in order: a removed snapshot is rejected first, then closing one that is
		// already closed, then opening one that is already open.
		if(!snapshot.isActive()) {
			LOGGER.info("Snapshot is already removed, Hence cannot change the status");
			throw new SnapshotException("Snapshot is already removed, Hence cannot change the status");
		} else if(!snapshot.isStatus() && statusCode == 0) {
			LOGGER.info("Snapshot is already closed, Hence cannot change the status");
			throw new SnapshotException("Snapshot is already closed, Hence cannot change the status");
		} else if(snapshot.isStatus() && statusCode == 1) {
			LOGGER.info("Snapshot is already open, Hence cannot change the status");
			throw new SnapshotException("Snapshot is already open, Hence cannot change the status");
		}
		
		// Only code 1 sets status true; any other code, including 0, sets it false. For example,
		// closing an open snapshot with code 0 passes every check and sets status false.
		snapshot.setStatus((statusCode == 1) ? true : false);
		snapshotRepository.save(snapshot);
		LOGGER.info("Snapshot status changed with id [{}]", snapshotId);
		result = true;
		CollaborationAuditLogType auditLogType = null;
		// Code 1 is logged as SNAPSHOT_OPEN and code 0 as SNAPSHOT_CLOSE.
		if(statusCode == 1) {
			auditLogType = CollaborationAuditLogType.SNAPSHOT_OPEN;
		} else if(statusCode == 0) {
			auditLogType = CollaborationAuditLogType.SNAPSHOT_CLOSE;
		}
		newAuditLog(auditLogType, snapshotId, getLoggedInUserLogin());
		return result;
	}
}
