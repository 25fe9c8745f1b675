/*
 * Copies collaboration entities into response DTOs, with one static method per entity type. Both
 * methods read the name and description from the entity's property map through
 * CollaborationBeanUtils using the English locale. They then copy the id, flags, owner login and
 * creation date field by field.
 */
package com.mivirel.reporting.collaboration.util;

import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.Snapshot;

import java.util.Map;

public abstract class ObjectAdaptorUtils {
  private ObjectAdaptorUtils() {}

  /**
   * Transform {@link Snapshot} to {@link SnapshotResponseDTO}
   * 
   * @param snapshot
   * @return snapshotResponseDTO
   */
  public static SnapshotResponseDTO transformToSnapshotResponse(Snapshot snapshot) {
    SnapshotResponseDTO snapshotResponseDTO = new SnapshotResponseDTO();
    Map<String, Object> properties = snapshot.getProperties();
    String name;
    String description;
    // Each lookup gives null when the key is absent. Otherwise the value must be a
    // LocalizedString, or the cast in getPropertyFromMap fails. Because the locale is not blank,
    // getLocalizedString is used instead of the default-locale string.
    name = CollaborationBeanUtils.getPropertyFromMap(properties, "name", "en");
    description = CollaborationBeanUtils.getPropertyFromMap(properties, "description", "en");
    snapshotResponseDTO.setDescription(description);
    snapshotResponseDTO.setId(snapshot.getId());
    snapshotResponseDTO.setName(name);
    snapshotResponseDTO.setStatus(snapshot.isStatus());
    // The owner must be set, because its login is read with no null check.
    snapshotResponseDTO.setCreatedBy(snapshot.getOwner().getLogin());
    snapshotResponseDTO.setCreatedDate(snapshot.getCreatedDate());
    snapshotResponseDTO.setActive(snapshot.isActive());
    return snapshotResponseDTO;
  }

  /**
   * Transform a {@link CollaborationThread} to {@link CollaborationThreadResponseDTO}
   * 
   * @param thread
   * @return CollaborationThreadResponseDTO
   */
  public static CollaborationThreadResponseDTO transformToCollaborationThreadResponse(
      CollaborationThread thread) {

    CollaborationThreadResponseDTO collaborationThreadResponseDTO =
        new CollaborationThreadResponseDTO();
    Map<String, Object> properties = thread.getProperties();
    String name;
    String description;
    name = CollaborationBeanUtils.getPropertyFromMap(properties, "name", "en");
    description = CollaborationBeanUtils.getPropertyFromMap(properties, "description", "en");
    collaborationThreadResponseDTO.setActive(thread.isActive());
    collaborationThreadResponseDTO.setDescription(description);
    collaborationThreadResponseDTO.setId(thread.getId());
    collaborationThreadResponseDTO.setName(name);
    collaborationThreadResponseDTO.setArchive(thread.isArchive());
    collaborationThreadResponseDTO.setStatus(thread.isStatus());
    collaborationThreadResponseDTO.setCreatedBy(thread.getOwner().getLogin());
    collaborationThreadResponseDTO.setOwnerId(thread.getOwner().getId());
    collaborationThreadResponseDTO.setOwnerVersion(thread.getOwner().getLastModifiedDate());
    collaborationThreadResponseDTO.setCreatedDate(thread.getCreatedDate());
    // The status label is set in two steps. First it is OPEN or CLOSE from the status flag, then
    // ARCHIVE overwrites it whenever the archive flag is true, so archive wins. For example,
    // status true with archive true gives ARCHIVE, and status false with archive false gives
    // CLOSE.
    if (thread.isStatus()) {
      collaborationThreadResponseDTO.setStatusValue("OPEN");
    } else {
      collaborationThreadResponseDTO.setStatusValue("CLOSE");
    }
    if (thread.isArchive()) {
      collaborationThreadResponseDTO.setStatusValue("ARCHIVE");
    }
    return collaborationThreadResponseDTO;
  }
}
