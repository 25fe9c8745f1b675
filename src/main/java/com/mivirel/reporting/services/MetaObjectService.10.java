package com.mivirel.reporting.services;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.domain.metaobjects.business.DataFile;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.report.Favourite;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.RecentItem;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportView;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.FavouriteOrRecentDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityListDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.FavoriteReportAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.ReportFolderAuditTranslator;
import com.mivirel.reporting.repositories.DashboardPartRepository;
import com.mivirel.reporting.repositories.DataFileRepository;
import com.mivirel.reporting.repositories.FavouriteRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.RecentItemRepository;
import com.mivirel.reporting.repositories.ReportViewRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

    private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private DashboardPartRepository dashboardPartRepository;

    @Autowired
    private FavouriteRepository favouriteRepository;

    @Autowired
    private RecentItemRepository recentItemRepository;

    @Autowired
    private ReportViewRepository reportViewRepository;

    @Autowired
    private MetaObjectSecurityRepository metaObjectSecurityRepository;

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private StagingDataService stagingDataService;

    @Autowired
    private DataFileRepository dataFileRepository;

    /**
     * Applies one security list to this object and, for folders, to every descendant. Entries
     * whose role or user matches one in delSecs are dropped first; then each DTO entry is updated
     * in place or added. When fromSecondAndThirdTab is true, each entry is saved on its own and
     * the object is not re-saved. Otherwise the whole set is stored through the object.
     */
    private void applyToSubfolders(MetaObject metaObject,
                                                  MetaObjectSecurityListDTO metaobjectDTO, boolean fromSecondAndThirdTab, Set<MetaObjectSecurity> delSecs) {
        if (metaObject != null) {
            Set<MetaObjectSecurity> secs = metaObject.getMetaObjectSecurity();
            Set<MetaObjectSecurity> secstoremove = new HashSet<MetaObjectSecurity>();
            // Matches are collected into a separate set and removed after the loop, because
            // removing from secs while iterating it would throw ConcurrentModificationException.
            for (MetaObjectSecurity metaObjectSecurity : secs) {
                for (MetaObjectSecurity delMetaObjectSecurity : delSecs) {
                    if ((metaObjectSecurity.getRole() != null && metaObjectSecurity.getRole().equals(delMetaObjectSecurity.getRole()))
                            || (metaObjectSecurity.getUser() != null && metaObjectSecurity.getUser().equals(delMetaObjectSecurity.getUser()))) {
                        secstoremove.add(metaObjectSecurity);
                    }
                }
            }
            secs.removeAll(secstoremove);

            // Keyed by role id when a role is set, otherwise by user id, so every entry needs one
            // of the two. Collectors.toMap throws IllegalStateException if two remaining entries
            // yield the same key.
            Map<Long, MetaObjectSecurity> allSecsMap = secs.stream().collect(Collectors.toMap(x -> x.getRole() != null ? x
                    .getRole().getId() : x.getUser().getId(), x -> x));

            for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO
                    .getSecurity()) {
                // A DTO whose key is already present updates that entity's access instead of
                // adding a second entry for the same role or user.
                MetaObjectSecurity security = allSecsMap.get(metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO
                        .getRole().getId() : metaObjectSecurityDTO.getUser().getId());
                if (security == null) {
                    security = new MetaObjectSecurity();
                    security.setMetaObject(metaObject);
                    security.setRole(metaObjectSecurityDTO.getRole());
                    security.setUser(metaObjectSecurityDTO.getUser());
                }
                security.setAccess(metaObjectSecurityDTO.getAccessPermission());
                if (fromSecondAndThirdTab)
                    metaObjectSecurityRepository.save(security);
                else
                    secs.add(security);
            }

            if (!fromSecondAndThirdTab) {
                metaObject.setMetaObjectSecurity(secs);
                metaObjectRepository.save(metaObject);
            }
            // Only folders recurse. Every descendant gets the same DTO list and the same delSecs.
            if (metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
                List<IMetaObject> children = metaObject.getChildren();
                for (IMetaObject imetaObj : children) {
                    MetaObject metaObj = (MetaObject) imetaObj;
                    applyToSubfolders(metaObj, metaobjectDTO, fromSecondAndThirdTab, delSecs);
                }
            }
        }
    }

    /**
     * Favourites, recent items, views and angles are cleared before the object itself is deleted.
     */
    @Transactional
    public void removeReport(Long metaObjectId) {
        MetaObject metaObj = metaObjectRepository.getOne(metaObjectId);
        removeReportObjectReferences(metaObj);
        if (metaObj.getObjType() == MetaObjectType.REPORT.getCode()) {
            List<DashboardPart> dPart = dashboardPartRepository.findAllByReport((Report) metaObj);
            logger.debug("Deleting report {}", metaObj);
            // When dashboard parts reference the report, only those parts are deleted in this
            // branch. The report row is deleted here only when no part exists.
            if (!dPart.isEmpty()) {
                dashboardPartRepository.deleteAll(dPart);
            } else {
                metaObjectRepository.delete(metaObj);
            }
        } else {
            metaObjectRepository.delete(metaObj);
        }

    }

    /**
     * Removes everything that points at the object: favourites, recent items, report views, report
     * angles and the finance template directory. The object itself is left in place for the caller
     * to delete.
     */
    @Transactional
    public void removeReportObjectReferences(MetaObject metaObj) {
        logger.debug("Deleting report references for [{}]", metaObj.getId());
        List<Favourite> favourites = favouriteRepository.findByMetaObject(metaObj);
        for (Favourite fav : favourites) {
            favouriteRepository.deleteById(fav.getId());
        }
        logger.debug("Deleted favourites");
        List<RecentItem> recentItems = recentItemRepository.findByMetaObject(metaObj);
        for (RecentItem ritem : recentItems) {
            recentItemRepository.deleteById(ritem.getId());
        }
        logger.debug("Deleted recent items");
        List<ReportView> reportsearchItems = reportViewRepository.findByReportId(metaObj.getId());
        reportViewRepository.deleteAll(reportsearchItems);
        logger.debug("Deleted report search items");
        List<MetaObject> reportAngles = metaObjectRepository.findReportAngles(metaObj.getId());
        // Each angle is also a meta object, so its own references are cleared before the angle is
        // deleted.
        for (MetaObject reportAngle : reportAngles) {
            removeReportObjectReferences(reportAngle);
            metaObjectRepository.delete(reportAngle);
        }
        logger.debug("Deleted report angles");

        // delete finance report template
        try {
            Report report = (Report) metaObjectRepository.getOne(metaObj.getId());
            if ("FINANCE".equals(report.getReportType())) {
                logger.debug("deleting finance report template");
                // The directory is <CPM repository>/financeTemplates/<report id>; report 42 uses
                // ".../financeTemplates/42".
                String templateFileDirecoryPath = reportingProperties.getCPMRepositoryLocation() + File.separator + "financeTemplates" + File.separator
                        + report.getId();
                File templateDirectory = new File(templateFileDirecoryPath);
                if (templateDirectory.exists()) {
                    FileUtils.deleteDirectory(templateDirectory);
                }
            }
        } catch (IOException e) {
            // A failed directory delete is only logged, so the database deletions above still go
            // through.
            logger.error("Error while deleting finance template directory  ", e);
        }
    }

    /**
     * Works depth first: subfolders are removed recursively and child reports lose their
     * references. Children of any other type get no handling here.
     */
    @Transactional
    public void removefolder(Long folderId) {
        MetaObject metaObj = metaObjectRepository.getOne(folderId);
        List<IMetaObject> children = metaObj.getChildren();
        if (children != null) {
            for (IMetaObject child : children) {
                Long metaObjectId = child.getId();
                if (MetaObjectType.REPORT.getCode() == child.getObjType()) {
                    removeReportObjectReferences((MetaObject) child);
                } else if (MetaObjectType.FOLDER.getCode() == child.getObjType()) {
                    removefolder(metaObjectId);
                }
            }
        }
        // The audit context is built from the folder before it is deleted; the event is registered
        // only after the delete call.
        EventContext context = new ReportFolderAuditTranslator(AuditActionType.REPORT_FOLDER, "report folder deleted",
                AuditChangeType.DELETE, (Folder) metaObj, null).getContext();
        metaObjectRepository.delete(metaObj);
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);
    }

    @Transactional
    public void moveReports(Map<Long, Long> movedobjectsMap) throws NameAlreadyExistException {
        if (movedobjectsMap == null)
            return;

        MetaObject parent = null;
        Long parentId = null;
        for (Long objId : movedobjectsMap.keySet()) {
            MetaObject report = metaObjectRepository.getOne(objId);
            logger.debug("report metaobjetc is {}", report);
            if (report != null) {
                parentId = movedobjectsMap.get(objId);
                int objType = report.getObjType();
                if (parentId > 0) {
                    parent = metaObjectRepository.getOne(parentId);
                } else {
                    parent = null;
                }
                // The name check runs before any change to this object, so a clash throws before
                // the move is saved.
                boolean isNameExists = isNameExists(objId, report.getDefaultLocaleName(), objType,
                        parentId);
                if (isNameExists) {
                    throw new NameAlreadyExistException("Report exists with '" + report.getDefaultLocaleName() + "' name.");
                }
                // A report is re-parented only when it has a real parent, so it is never moved to
                // the root. A folder may move to the root. Other types are saved unchanged.
                if (objType == MetaObjectType.REPORT.getCode() && parent != null) {
                    report.setParent(parent);
                } else if (objType == MetaObjectType.FOLDER.getCode()) {
                    report.setParent(parent);
                }
                metaObjectRepository.save(report);
            }
        }
    }

    /**
     * Idempotent per user and object: a favourite row and its INSERT audit event are created only
     * when none exists yet.
     */
    public void saveAsFavorite(Long metaObjectId) {
        MetaObject metaObj = metaObjectRepository.getOne(metaObjectId);
        if (metaObj != null) {
            logger.debug("In makeFavorite method, meta object is {}", metaObj);
            User user = SecurityUtils.loggedInUser();
            FavouriteOrRecentDTO favouritedto = favouriteRepository.findOneByUserAndMetaObject(user.getId(), metaObj.getId());
            if (favouritedto == null) {
                Favourite favourite = new Favourite();
                favourite.setUser(user);
                favourite.setMetaObject(metaObj);
                favourite = favouriteRepository.save(favourite);
                EventContext context = new FavoriteReportAuditTranslator(AuditActionType.FAVORITE_REPORT, "report added to favorites",
                        AuditChangeType.INSERT, null, favourite).getContext();
                AuditEventBuilder builder = new AuditEventBuilder(context);
                auditEventRegister.register(builder);

            }
        }
    }

    public void saveAsFavoriteList(List<Long> metaObjectIds) {
        for (Long metaObjectId : metaObjectIds) {
            saveAsFavorite(metaObjectId);
        }
    }

    /**
     * Moves run first, so a name clash throws before any favourite is changed.
     */
    @Transactional
    public void moveReportsAndAddFavorites(Map<Long, Long> movedobjectsMap, List<Long> favorites) throws NameAlreadyExistException {
        moveReports(movedobjectsMap);
        manageFavorites(favorites);
    }

    /**
     * Makes the user's favourites match the given ids exactly. For example, with {1, 2} stored and
     * [2, 3] given, 1 is deleted, 2 is kept and 3 is added. A null or empty list deletes all of
     * them.
     */
    private void manageFavorites(List<Long> favorites) {
        User user = SecurityUtils.loggedInUser();
        List<FavouriteOrRecentDTO> favouritesFromDB = favouriteRepository.getFavorites(user.getId());
        boolean delteAllFavs = false;
        if (CollectionUtils.isEmpty(favorites)) {
            delteAllFavs = true;
        }
        if (CollectionUtils.isNotEmpty(favouritesFromDB)) {
            for (FavouriteOrRecentDTO fav : favouritesFromDB) {
                if (delteAllFavs) {
                    favouriteRepository.deleteById(fav.getId());
                    continue;
                }
                if (!favorites.contains(fav.getMetaobjectId())) {
                    favouriteRepository.deleteById(fav.getId());
                }
            }
        }

        // Ids that are already favourites are skipped inside saveAsFavorite.
        if (CollectionUtils.isNotEmpty(favorites)) {
            for (Long favMetaObjId : favorites) {
                saveAsFavorite(favMetaObjId);
            }
        }
    }

    /**
     * True when a sibling under the same parent, visible to the logged-in user, has exactly this
     * name but a different id. A negative parentId means the root. A null objId counts as -1, so
     * for a new object any name match is a clash.
     */
    public boolean isNameExists(Long objId, String name, int objectType, Long parentId) {
        boolean isNotValid = false;
        long metaObjId;
        if (parentId != null && parentId < 0L) {
            parentId = null;
        }
        User user = SecurityUtils.loggedInUser();
        List<MetaObjectDTO> metaObjChildren = null;
        // Reports and dashboards are checked against report children. Other types are checked only
        // against siblings of the same type, using the user's root objects when there is no
        // parent.
        if (objectType == MetaObjectType.REPORT.getCode() || objectType == MetaObjectType.DASHBOARD.getCode()) {
            metaObjChildren = metaObjectRepository.getReportChildren(parentId, user.getId());
        } else {
            if (parentId == null) {
                metaObjChildren = metaObjectRepository.getUserRootMetaObjects(objectType, user.getId());
            } else {
                metaObjChildren = metaObjectRepository.getMetaObjectChildrenByObjectType(parentId, objectType, user.getId());
            }
        }

        if (CollectionUtils.isNotEmpty(metaObjChildren)) {
            for (MetaObjectDTO metaDto : metaObjChildren) {
                metaObjId = metaDto.getId();
                // Excluding the object's own id lets an object be saved again under its current
                // name.
                long _objId = objId != null ? objId : -1L;
                isNotValid = metaDto.getName().equals(name) && _objId != metaObjId;
                if (isNotValid) {
                    logger.debug("Existing object with the name {} ,id {} ", name, metaObjId);
                    break;
                }
            }
        }
        return isNotValid;
    }

    /**
     * Same check as isNameExists, with a "Y" saveAsFlag that turns any same-named sibling into a
     * clash. Non-report types always go through the per-parent query, even when parentId is null.
     */
    public boolean isReportExists(Long objId, String name, int objectType, Long parentId, String saveAsFlag) {
        boolean isNotValid = false;
        long metaObjId;
        if (parentId != null && parentId < 0L) {
            parentId = null;
        }
        User user = SecurityUtils.loggedInUser();
        List<MetaObjectDTO> metaObjChildren = null;
        if (objectType == MetaObjectType.REPORT.getCode()) {
            metaObjChildren = metaObjectRepository.getReportChildren(parentId, user.getId());
        } else {
            metaObjChildren = metaObjectRepository.getMetaObjectChildrenByObjectType(parentId, objectType, user.getId());
        }

        if (CollectionUtils.isNotEmpty(metaObjChildren)) {
            for (MetaObjectDTO metaDto : metaObjChildren) {
                metaObjId = metaDto.getId();
                long _objId = objId != null ? objId : -1L;
                if ("Y".equals(saveAsFlag)) { // On "save as", any sibling with the same name is a conflict, the object itself included.
                    isNotValid = metaDto.getName().equals(name);
                } else {
                    isNotValid = metaDto.getName().equals(name) && _objId != metaObjId;
                }

                if (isNotValid) {
                    logger.debug("Existing object with the name {} ,id {} ", name, metaObjId);
                    break;
                }
            }
        }
        return isNotValid;
    }

    @Transactional
    public String addToRecentItems(Long metaObjectId) {
        String result = null;
        Report metaObj = (Report) metaObjectRepository.getOne(metaObjectId);
        Boolean isDashBoardPart = metaObj.getDashboardPart();
        isDashBoardPart = (isDashBoardPart != null);

        if (metaObj != null && !isDashBoardPart) {
            User user = SecurityUtils.loggedInUser();
            FavouriteOrRecentDTO recentItemdto = recentItemRepository.findOneByUserAndMetaObject(user.getId(), metaObj.getId());
            // An existing entry is deleted and flushed before the new row is saved. Re-opening an
            // item therefore replaces its row instead of leaving two rows for the same user and
            // object.
            if (recentItemdto != null) {
                recentItemRepository.deleteById(recentItemdto.getId());
                recentItemRepository.flush();
            }
            RecentItem recentItem = new RecentItem();
            recentItem.setMetaObject(metaObj);
            recentItem.setUser(user);
            recentItemRepository.save(recentItem);
            result = "success";
        } else if (isDashBoardPart) {
            logger.error("Dashbaord part report should not be added to recent items Dashboard part ==> {}", metaObj);
        }
        return result;
    }

    /**
     * Reports built on the category are removed through removeReport before the category itself is
     * deleted.
     */
    @Transactional
    public void deleteBusinessObject(Category businessObject) {
        deleteBusinessObjDependents(businessObject);

        metaObjectRepository.delete(businessObject);
    }

    private void deleteBusinessObjDependents(Category businessObject) {
        if (businessObject != null) {
            List<IMetaObject> reports = metaObjectRepository.findByInheritedMetaObject(businessObject);
            if (CollectionUtils.isNotEmpty(reports)) {
                for (IMetaObject report : reports) {
                    MetaObject rpt = (MetaObject) report;
                    removeReport(rpt.getId());
                }
            }
        }
    }

    @Transactional
    public void deleteLogicalModel(LogicalModel logicalModel) {
        if (logicalModel != null) {
            deleteLogicalModelDependents(logicalModel);
            metaObjectRepository.delete(logicalModel);
        }
    }

    /**
     * Clears only the reports under each category. Deleting the model is up to the caller.
     */
    private void deleteLogicalModelDependents(LogicalModel logicalModel) {
        if (logicalModel != null) {
            List<Category> categories = logicalModel.getCategories();
            for (Category bo : categories) {
                deleteBusinessObjDependents(bo);
            }
        }

    }

    /**
     * Reports under each logical model's categories go first, then the logical models, then the
     * physical model.
     */
    @Transactional
    public void deletePhysicalModel(SqlPhysicalModel sqlphysicalModel) {
        if (sqlphysicalModel != null) {
            List<LogicalModel> logicalModels = deletePhysicalModelDependents(sqlphysicalModel);
            if (logicalModels != null && !logicalModels.isEmpty()) {
                metaObjectRepository.deleteAll(logicalModels);
            }
            metaObjectRepository.delete(sqlphysicalModel);
        }
    }

    /**
     * Clears dependents and returns the logical models for the caller to delete. Returns null, not
     * an empty list, when there are none.
     */
    private List<LogicalModel> deletePhysicalModelDependents(SqlPhysicalModel sqlphysicalModel) {
        List<LogicalModel> deletelogicalModels = null;
        List<IMetaObject> logicalModels;
        if (sqlphysicalModel != null) {
            logicalModels = metaObjectRepository.findByPhysicalMetaObject(sqlphysicalModel);
            if (CollectionUtils.isNotEmpty(logicalModels)) {
                deletelogicalModels = new ArrayList<>();
                for (IMetaObject lm : logicalModels) {
                    LogicalModel lmodel = (LogicalModel) lm;
                    deleteLogicalModelDependents(lmodel);
                    deletelogicalModels.add(lmodel);
                }
            }
        }

        return deletelogicalModels;

    }

    @Transactional
    public void deleteDomain(Long id, boolean forceDelete) throws Exception {
        Domain domain = (Domain) metaObjectRepository.getOne(id);
        if (domain != null) {
            if (forceDelete) {
                List<IPhysicalModel> physicalmodels = domain.getPhysicalModels();
                for (IPhysicalModel pm : physicalmodels) {
                    SqlPhysicalModel physicalModel = (SqlPhysicalModel) pm;
                    deletePhysicalModelDependents(physicalModel);
                }
            }
            deleteDomainEasily(domain);
        }
    }

    @Transactional
    public void deletePhysicalTable(Long id) {
        SqlPhysicalTable sqlPhysicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(id);
        if (sqlPhysicalTable != null) {
            deletePhysicalTableDependents(sqlPhysicalTable);
            metaObjectRepository.delete(sqlPhysicalTable);
        }

    }

    /**
     * Every logical table built on the physical table is fully deleted through deleteLogicalTable
     * first.
     */
    private void deletePhysicalTableDependents(SqlPhysicalTable sqlPhysicalTable) {
        List<IMetaObject> logicalTables;
        if (sqlPhysicalTable != null) {
            logicalTables = metaObjectRepository.findByPhysicalMetaObject(sqlPhysicalTable);
            for (IMetaObject logicalTable : logicalTables) {
                deleteLogicalTable(logicalTable.getId());
            }
        }
    }

    @Transactional
    public void deleteLogicalTable(Long id) {
        LogicalTable logicalTable = (LogicalTable) metaObjectRepository.getOne(id);
        if (logicalTable != null) {
            List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
            for (LogicalColumn lc : logicalColumns) {
                deleteLogicalColumnDependents(lc);
            }
            //Delete the table from Database if the logical table has data node in it.
            if (logicalTable.getProperty("DATA_NODE") != null) {
                deletePhysicalTable(logicalTable, (DataNode) logicalTable.getProperty("DATA_NODE"));
            }
            metaObjectRepository.delete(logicalTable);
        }
    }

    /**
     * A failed staging-table drop is ignored, so the metadata below is removed either way.
     */
    private void deletePhysicalTable(LogicalTable logicalTable, DataNode dataNode) {
        try {
            stagingDataService.dropTable(dataNode);
        } catch (Exception e) {
            //ignore
        }

        SqlPhysicalTable physicalTable = (SqlPhysicalTable) logicalTable.getPhysicalTable();
        // For file-based nodes, the DataFile rows that reference the physical table are deleted
        // before the table itself.
        if (dataNode instanceof FileNode) {
            List<DataFile> files = dataFileRepository.findByPhysicalTable(physicalTable);
            dataFileRepository.deleteAll(files);
        }


        // This runs before the caller deletes the logical table, so the logical table's physical
        // table is removed first.
        metaObjectRepository.delete(physicalTable);

    }


}
