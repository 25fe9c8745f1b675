/*
 * Exposes Ext Direct endpoints that turn client-described sources (files, web services, Google
 * Sheets, SQL queries and reports) into dataset nodes and domains. Metadata requests resolve an
 * IDataLoader by the lowercased connector type and fill in columns and preview data without saving
 * anything. Creation requests first check either a menu permission from SecurityUtils or the
 * dataset's ACL boolean array. They then pass the nodes to StagingDataService or
 * MetaObjectService, or to the AutoModeler-driven SQL import, which saves a generated Domain and
 * registers an audit event. Other endpoints list the JDBC data sources a user may see, report a
 * build process's refresh history, render merge SQL from a FreeMarker template and read back a
 * dataset's stored data node.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectResponse;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.dataset.loader.DataLoaderFactory;
import com.mivirel.reporting.dataset.loader.IDataLoader;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.DataNodeDTO;
import com.mivirel.reporting.dataset.nodes.DatasetRefreshHistoryDTO;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.nodes.GoogleSheetNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.ReportNode;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.DatasetRefreshHistory;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.dto.InlineSqlDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.datasets.DataSetAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.AuditModel;
import com.mivirel.reporting.integration.fusion.service.BIReportService;
import com.mivirel.reporting.job.RefreshDatasetService;
import com.mivirel.reporting.repositories.DatasetRefreshHistoryRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.AutoModeler;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.SqlMetadataService;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Controller("DatasetController")

public class DatasetController {
    private static final Logger logger = LoggerFactory.getLogger(DatasetController.class);
    @Autowired
    private AutoModeler autoModeler;
    @Autowired
    private DataLoaderFactory dataLaDataLoaderFactory;
    @Autowired
    private MetaObjectRepository metaObjectRepository;
    @Autowired
    protected EventRegister<AuditEvent> auditEventRegister;
    @Autowired
    private StagingDataService stagingDataService;
    @Autowired
    private DatasetRefreshHistoryRepository datasetRefreshHistoryRepository;
    @Autowired private ProcessService processService;
    @Autowired private MetaObjectService metaObjectService;
    @Autowired private RefreshDatasetService refreshDatasetService;
    @Autowired private FreeMarkerConfigurer freemarkerConfig;
    @Autowired private BIReportService biReportService;
    @Autowired private SqlMetadataService sqlMetadataService;

    /**
     * Public entry point: passes no data node, so the generated SQL object is not tied to an
     * existing DataNode.
     */
    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_FROM_QUERY_DATASETS)")
    public ExtDirectResponse importObjectsUsingSql(InlineSqlDTO inlineSqlDTO, Long datasetId,Boolean sqlBasedReport)
            throws UnAuthorizedOrbitActionException {
        return importObjectsUsingSql(inlineSqlDTO, datasetId,null,sqlBasedReport);
    }
    /**
     * Shared by the public import, populateAndCreateSqlNode and createOrUpdateSqlQuery. It checks
     * a permission, configures the injected AutoModeler through setters, generates and saves a
     * Domain, and registers exactly one audit event on either path. All setter calls must happen
     * before generateDomain, which reads that state.
     */
    private ExtDirectResponse importObjectsUsingSql(InlineSqlDTO inlineSqlDTO, Long datasetId,DataNode dataNode,Boolean sqlBasedReport)
            throws UnAuthorizedOrbitActionException {
        String auditNote = "DataSet : SqlQuery  : failed";
        AuditChangeType auditType = AuditChangeType.FAILED;
        AuditModel auditModel = new AuditModel();
        // Normalises a missing flag to false. The flag also selects which permission key is
        // checked, for example true requires SQL_BASED_REPORT and false or null requires
        // CREATE_FROM_QUERY_DATASETS.
        sqlBasedReport = Boolean.TRUE.equals(sqlBasedReport);
        if(!(boolean) SecurityUtils.getUserPermissions().get(sqlBasedReport?"SQL_BASED_REPORT":"CREATE_FROM_QUERY_DATASETS")){
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        ExtDirectResponse resp = new ExtDirectResponse();
        Domain domain = null;
        if(datasetId!=null){
            domain =(Domain)  metaObjectRepository.getOne(datasetId);
        }
        SqlDataSource sqlDataSource = (SqlDataSource) metaObjectRepository.getOne(inlineSqlDTO.getDataSourceId());
        autoModeler.setDataSource(sqlDataSource);
        autoModeler.setLocale("en");
        // For an existing dataset, the model keeps that dataset's key, name and description. For a
        // new one, the name and description come from the client DTO and no model key is set.
        if(domain!=null){
            autoModeler.setModelKey(domain.getObjectKey());
            autoModeler.setModelName(domain.getDefaultLocaleName());
            autoModeler.setModelDesc(domain.getDefaultLocaleDescription());
        }else {
            autoModeler.setModelName(inlineSqlDTO.getObjectName());
            autoModeler.setModelDesc(inlineSqlDTO.getObjectDescription());
        }
        SqlObject sqlObject = new SqlObject();
        sqlObject.setObjectName(inlineSqlDTO.getObjectName());
        // The schema name is taken from the data source's login user name, not from the DTO.
        sqlObject.setSchemaName(sqlDataSource.getUsername());
        sqlObject.setSqlQuery(inlineSqlDTO.getSqlQueryString());
        sqlObject.setUploadFileName(inlineSqlDTO.getObjectName());
        sqlObject.setUploadFileDesc(inlineSqlDTO.getObjectDescription());
        sqlObject.setNodeType("sql");
        sqlObject.setDataNode(dataNode);
        List<SqlObject> sqlObjs = new ArrayList<>();
        sqlObjs.add(sqlObject);
        autoModeler.setSqlObjects(sqlObjs);
        try {
            // Only SQL-based reports force the QUERY domain type. Otherwise AutoModeler keeps
            // whatever domain type it already holds.
            if(sqlBasedReport){
                autoModeler.setDomainType(DomainType.QUERY);
            }
            domain = autoModeler.generateDomain(sqlBasedReport!=null?sqlBasedReport:false);
            domain = metaObjectRepository.save(domain);
            resp.setMessage("success");
            // The result map is filled only for SQL-based reports, so callers passing false get a
            // response whose result was never set here.
            if(sqlBasedReport){
                resp.setResult(getDomainObjectProperties(domain));
            }
            auditNote = "DataSet : SqlQuery : Success";
            auditType = AuditChangeType.INSERT;
            auditModel.setNewName(inlineSqlDTO.getObjectName());
            auditModel.setOldDataSourceId(datasetId);
        } catch (Exception e) {
            logger.error("Error when creating sql object=>{}, ", e);
            auditType = AuditChangeType.FAILED;
            auditNote = "DataSet :SqlQuery : Failed" + e.getMessage();
            auditEventRegister.register(new AuditEventBuilder(new DataSetAuditTranslator(AuditActionType.DATASET,auditNote,auditType,
                    datasetId,auditModel).getContext()));
            throw new RuntimeException(e.getMessage(), e);
        }

        EventContext auditContext = new DataSetAuditTranslator(AuditActionType.DATASET,auditNote,auditType,
               datasetId,auditModel).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(auditContext);
        auditEventRegister.register(builder);

        return resp;
    }
    /**
     * Builds the client view of a domain from the first category of its first logical model,
     * merged with parent properties looked up by that category's id. Returns null when there is no
     * such category or the repository finds no parent properties, so callers must handle a null
     * map.
     */
    private Map<String,Object> getDomainObjectProperties(Domain domain){
        Map<String,Object> resultMap = null;
        Category businessObject = domain.getLogicalModels().get(0).getCategories().get(0);
        if(businessObject!=null){
            MetaObjectModelDTO metadataDTO = metaObjectRepository.getBusineesObjectParentProperties(businessObject.getId());
            if(metadataDTO!=null) {

                resultMap = new HashMap<>();
                resultMap.put("logicalModelId",metadataDTO.getLogicalModelId());
                resultMap.put("queryExecutorName",metadataDTO.getQueryExecutorName());
                resultMap.put("logicalModelName",metadataDTO.getLogicalModelName());
                resultMap.put("properties",metadataDTO.getProperties());
                resultMap.put("id",businessObject.getId());
                resultMap.put("domainId",domain.getId());
                resultMap.put("name",domain.getDefaultLocaleName());
                resultMap.put("domainType",domain.getDomainType().getCode());
            }
        }
        return resultMap;
    }

    @ExtDirectMethod
    public Map<String,Object> getDomainObjectProperties(Long datasetId){
        Map<String,Object> resultMap = null;
        Domain domain = (Domain)  metaObjectRepository.getOne(datasetId);
        if(domain==null){
            throw new RuntimeException("Invalid dataset object");
        }
        return getDomainObjectProperties(domain);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<MetaObjectDTO> getUserJdbcDataSources() {
        List<MetaObjectDTO> result = new ArrayList<>();
        User user = SecurityUtils.loggedInUser();
        // A HashSet, so a data source returned by more than one of the three queries is kept once,
        // as far as MetaObject's equals and hashCode treat them as equal.
        Set<MetaObject> dataSources = new HashSet<>();
        // May hold the same role id twice when a role is assigned both directly and through a
        // group.
        List<Long> roleIds = new ArrayList<>();

        //User roles permissions
        Set<Role> userRoles = user.getRoles();
        for(Role role : userRoles) {
            roleIds.add(role.getId());
        }

        //Groups and Group roles
        Set<Group> userGroups = user.getGroups();
        for(Group group : userGroups) {
            Set<Role> groupRoles = group.getRoles();
            for(Role role : groupRoles) {
                roleIds.add(role.getId());
            }
        }
        List<Class> classes = new ArrayList<>();
        classes.add(SqlDataSource.class);
        dataSources.addAll(metaObjectRepository.findJdbcDatasourcesByTypeAndUserId(classes, user.getId()));

        List<MetaObject> sharedDataSourcesByUser = metaObjectRepository.findJdbcDatasourcesByUser(classes, user.getId());
        List<MetaObject> sharedDataSourcesByRoles = null;

        // The role-sharing query runs only when at least one role id was found. With none it stays
        // null and is skipped when merging.
        if(CollectionUtils.isNotEmpty(roleIds)) {
            sharedDataSourcesByRoles = metaObjectRepository.findJdbcDatasourcesByRole(classes, user.getId(), roleIds);
        }

        dataSources.addAll(sharedDataSourcesByUser);
        if(sharedDataSourcesByRoles != null) {
            dataSources.addAll(sharedDataSourcesByRoles);
        }

        for (MetaObject dataSourceObject : dataSources) {
            // The cast relies on the repository queries returning only the types listed in
            // classes, which here is SqlDataSource alone.
            SqlDataSource dataSource = (SqlDataSource)dataSourceObject;
            MetaObjectDTO dbNode = new MetaObjectDTO(dataSource.getId(),dataSource.getDefaultLocaleName(),
                    dataSource.getDefaultLocaleDescription());
            dbNode.setDataSourceType(dataSource.getDialectType());
            result.add(dbNode);
        }

        return new ExtDirectStoreResult(result);
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    public List<DataNodeDTO> getFileMetadata(List<FileNode> dataNodes) {
        List<DataNode> nodes = new ArrayList<>();
        nodes.addAll(dataNodes);
        return getMetadata(nodes);
    }
    @ExtDirectMethod
    public DataNodeDTO getFileNodeMetadata(FileNode dataNode) throws UnAuthorizedOrbitActionException {
        return  getNodeMetaData(dataNode);
    }

    @ExtDirectMethod
    public DataNodeDTO getWebServiceMetadata(WebServiceNode dataNode) throws UnAuthorizedOrbitActionException {

        DataNodeDTO rNodeDTO  = getNodeMetaData(dataNode);
        return rNodeDTO;
    }
    /**
     * Refreshes a single node's metadata through its connector's loader. A node with a logical
     * table key already belongs to a dataset: for a SqlNode it requires SQL_BASED_REPORT, and
     * extraction runs on a copy so user-edited column properties survive. A node without a key
     * requires SQL_BASED_REPORT whatever its type, and is extracted in place.
     */
    private DataNodeDTO getNodeMetaData(DataNode dataNode) throws UnAuthorizedOrbitActionException {
        IDataLoader loader =  dataLaDataLoaderFactory.getDataLoader(dataNode.getConnectorType().toLowerCase());
        logger.debug("logicalTableKey=>{}",dataNode.getLogicalTableKey());
        if(StringUtils.isNotBlank(dataNode.getLogicalTableKey())) {
            if(dataNode instanceof SqlNode && !(boolean) SecurityUtils.getUserPermissions().get("SQL_BASED_REPORT")){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            //Extract metadata on a copy of the original node
            DataNode dNode = SerializationUtils.clone(dataNode);
            loader.extractMetadata(dNode);
            // Only these loader-produced fields are copied back: preview data, plus the query and
            // SOAP procedure for web services, or the executed query for SQL nodes.
            dataNode.setPreviewData(dNode.getPreviewData());
            if(dataNode instanceof WebServiceNode){
                ((WebServiceNode)dataNode).setQuery(((WebServiceNode)dNode).getQuery());
                ((WebServiceNode)dataNode).setSoapProcedure(((WebServiceNode)dNode).getSoapProcedure());
            }else if(dataNode instanceof SqlNode){
                ((SqlNode)dataNode).setExecutedQuery(((SqlNode)dNode).getExecutedQuery());
            }

            //merge columns
            int ind = 0;
            // The column order follows the fresh extraction. A column whose name already existed
            // is replaced by the saved column, new columns keep the loader's properties, and saved
            // columns missing from the source are dropped. Example: saved [A, B] and fresh [B, C]
            // give [saved B, fresh C].
            for(NodeColumn fCol : dNode.getColumns()) {
                for(NodeColumn dCol : dataNode.getColumns()) {
                    //if column still exists then keep its existing properties
                    if(dCol.getColumnName().equals(fCol.getColumnName())) {
                        // ind tracks the position in the copy's list, so the saved column replaces
                        // exactly the fresh column it matched.
                        dNode.getColumns().set(ind, dCol);
                        break;
                    }

                }
                ind++;
            }
            dataNode.setColumns(dNode.getColumns());
        }else {
            if(!(boolean) SecurityUtils.getUserPermissions().get("SQL_BASED_REPORT")){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            loader.extractMetadata(dataNode);
        }
        logger.debug("Extracted metadata for dataNode");
        // The DTO uses a fixed id rather than a counter, and wraps the same node object that was
        // modified above.
        DataNodeDTO fNode = new DataNodeDTO(-99, dataNode.getName(), dataNode.getName(), dataNode);
        return fNode;
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    public List<DataNodeDTO> getGoogleSheetMetadata(List<GoogleSheetNode> dataNodes) {
        List<DataNode> nodes = new ArrayList<>();
        nodes.addAll(dataNodes);
        return getMetadata(nodes);
    }

    /**
     * Extracts metadata for each node and builds a two-level tree of DTOs with sequential ids. A
     * node without temp children becomes one checked leaf. A node with children becomes a parent
     * with one leaf per child. Example: a leaf source then a source with two sheets give ids 0,
     * then 1 with children 2 and 3.
     */
    private List<DataNodeDTO> getMetadata(List<DataNode> dataNodes) {
        logger.debug("Getting metadata for datanode");
        List<DataNodeDTO> result = new ArrayList<>();
        int i=0;

        for(DataNode dataNode : dataNodes) {
            IDataLoader loader =  dataLaDataLoaderFactory.getDataLoader(dataNode.getConnectorType().toLowerCase());
            loader.extractMetadata(dataNode);
            DataNodeDTO fNode = new DataNodeDTO(i, dataNode.getName(), dataNode.getName(), null);
            if(CollectionUtils.isEmpty(dataNode.getTempChildren())){
                fNode.setDataNode(dataNode);
                fNode.setChecked(true);//nodes without children are always checked
                fNode.setLeaf(true);
                i++;
            }else {
                i++;
                for(DataNode tempChildren : dataNode.getTempChildren()) {
                    // The cast requires every temp child to be a FileNode, even when the parent is
                    // a Google Sheet node.
                    FileNode fileNode = (FileNode)tempChildren;
                    // A child with no file path inherits the parent's path, but only when the
                    // parent is itself a FileNode.
                    if(StringUtils.isBlank(fileNode.getFilePath()) && dataNode instanceof FileNode) {
                        fileNode.setFilePath(((FileNode)dataNode).getFilePath());
                    }
                    DataNodeDTO nodeDTO = new DataNodeDTO(i, fileNode.getName(), fileNode.getName(), fileNode);
                    nodeDTO.setLeaf(true);
                    // Children that loaded without an error start checked. Those with an error
                    // start unchecked and carry the message to the client.
                    if(fileNode.getMetadataLoadErrorMessage()==null){
                        nodeDTO.setChecked(true);
                    }else{
                        nodeDTO.setChecked(false);
                        nodeDTO.setErrorMessage(fileNode.getMetadataLoadErrorMessage());
                    }
                    fNode.addChidren(nodeDTO);
                    i++;
                }
                // The parent's checked state is left null rather than true or false. Its temp
                // children are then cleared because they now live only inside the DTO.
                fNode.setChecked(null);
                dataNode.setTempChildren(null);
            }
            result.add(fNode);
        }
        return result;
    }
    @ExtDirectMethod
    public void createFileNodes(List<FileNode> dataNodes,Long datasetId) throws UnAuthorizedOrbitActionException {
        List<DataNode> nodes = new ArrayList<>();
        nodes.addAll(dataNodes);
        createDataNodes(nodes,datasetId);
    }
    @ExtDirectMethod
    public void createWebServiceNode(WebServiceNode dataNode,Long datasetId) throws UnAuthorizedOrbitActionException {
        List<DataNode> nodes = new ArrayList<>();
        nodes.add(dataNode);
        createDataNodes(nodes,datasetId);
    }
    @ExtDirectMethod
    public void createGoogleSheetNode(List<GoogleSheetNode> dataNodes,Long datasetId) throws UnAuthorizedOrbitActionException {
        List<DataNode> nodes = new ArrayList<>();
        nodes.addAll(dataNodes);
        createDataNodes(nodes,datasetId);
    }
    @ExtDirectMethod
    public void createSqlNode(List<SqlNode> dataNodes,Long datasetId) throws UnAuthorizedOrbitActionException {
        // SQL nodes need this menu permission in addition to the dataset ACL check in
        // createDataNodes.
        if(!(boolean) SecurityUtils.getUserPermissions().get("CREATE_FROM_QUERY_DATASETS")){
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        List<DataNode> nodes = new ArrayList<>();
        nodes.addAll(dataNodes);
        createDataNodes(nodes,datasetId);
    }

    @ExtDirectMethod
    public SqlNode getSqlNodeMetadata(SqlNode sqlNode) throws UnAuthorizedOrbitActionException {
        DataNodeDTO dNode  = getNodeMetaData(sqlNode);
        return (SqlNode)dNode.getDataNode();
    }

    @ExtDirectMethod
    public ExtDirectResponse populateAndCreateSqlNode(SqlNode sqlNode,InlineSqlDTO inlineSqlDTO,Long datasetId) throws UnAuthorizedOrbitActionException {
        if(!(boolean) SecurityUtils.getUserPermissions().get("CREATE_FROM_QUERY_DATASETS")){
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        // The ACL array is read by position. DATASET-type domains require index 1 and any other
        // domain type requires index 0. The same rule is repeated in createOrUpdateSqlQuery,
        // createDataNodes and getDatasetSqlNode.
        Domain domain = (Domain)  metaObjectRepository.getOne(datasetId);

        AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
        boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
        if(domain.getDomainType() == DomainType.DATASET) {
            if(!accessPermissions[1]){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }else {
            if(!accessPermissions[0]){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }

        ExtDirectResponse resp = null;
        // A staging node gets its metadata extracted and is handed to the staging service. Errors
        // here are not thrown: they come back as a response whose type is "exception" and whose
        // message is the error text.
        if(sqlNode.isStaging()) {
            resp = new ExtDirectResponse();
            try {
                IDataLoader loader =  dataLaDataLoaderFactory.getDataLoader(sqlNode.getConnectorType().toLowerCase());
                loader.extractMetadata(sqlNode);
                stagingDataService.createDataNode(sqlNode,datasetId);
                resp.setMessage("success");
            } catch (Exception e) {
                logger.error("Error when creating sql object=>{}, ", e);
                resp.setMessage(e.getMessage());
                resp.setType("exception");
            }
        }else {
            // A non-staging node gets a fresh table name made of the staging prefix plus 14 random
            // letters and digits in upper case. It is then imported as a plain SQL object, with
            // false so no result map is returned.
            String uniqueTableName = String.format("%s%s", StagingDataService.STAGING_TABLE_NAME_PREFIX, RandomStringUtils.randomAlphanumeric(14).toUpperCase());
            sqlNode.setTableName(uniqueTableName);
            resp = importObjectsUsingSql(inlineSqlDTO,datasetId,sqlNode,false);
        }
        return resp;
    }

    @ExtDirectMethod
    public ReportNode createOrUpdateReportNode(ReportNode reportNode,Long datasetId,String domainName,String domainDescription) throws UnAuthorizedOrbitActionException {
        Domain domain = null;
        if(datasetId!=null){
            domain = (Domain)  metaObjectRepository.getOne(datasetId);
            AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
            boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
            if(domain.getDomainType() != DomainType.DATASET) {
                throw new RuntimeException("Invalid dataset");
            }else {
                if(!accessPermissions[1]){
                    throw new RuntimeException("You don't have permission to edit the dataset=>" + domain.getDefaultLocaleName());
                }
            }
        }else {
            if(!(boolean) SecurityUtils.getUserPermissions().get("CREATE_DATASET")){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }

        DataNodeDTO dNode  = getNodeMetaData(reportNode);
        ReportNode rNode = (ReportNode)dNode.getDataNode();
        if(StringUtils.isBlank(rNode.getLogicalTableKey())){
            // A report node with no logical table yet is added through the service, which returns
            // the domain and may create it when datasetId is null. With a key, the node is merged
            // into its existing table and the domain stays the one loaded above.
            domain = metaObjectService.addReportNode(datasetId, reportNode, domainName, domainDescription);
        }else {
            metaObjectService.mergeDataNodeWithLogicalTable(rNode);
        }
        // When no domain is available here, the exception is logged and the node is returned
        // without a dataset id or key. This happens when no dataset id was given and the node
        // already had a logical table key.
        try {
            reportNode.setDatasetId(domain.getId());
            reportNode.setDatasetKey(domain.getObjectKey());
        } catch (Exception e) {
            logger.error("domain is not returned.",e);
        }
        return reportNode;
    }
    @ExtDirectMethod
    public ReportNode syncWithReportDefinition(ReportNode reportNode){
        if(StringUtils.isBlank(reportNode.getReportKey())){
            throw new RuntimeException("Report does not exist.");
        }
        Report report = (Report) metaObjectRepository.findByObjectKey(reportNode.getReportKey());
        if(report==null){
            throw new RuntimeException("Report does not exist.");
        }
        ClientReport clientReport = metaObjectService.convertToClientReport(report);
        ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
        clientQueryModel.setApplyRowLimit(false);
        for(ClientConstraint clientConstraint:clientQueryModel.getConstraints()){
            for(ClientConstraint nodeConstraint:reportNode.getClientQueryModel().getConstraints()){
                if(clientConstraint.getConstraintKey().equals(nodeConstraint.getConstraintKey())){
                    clientConstraint.setValue(nodeConstraint.getValue());
                    clientConstraint.setValues(nodeConstraint.getValues());
                    // The first node constraint with a matching key wins, and any later duplicates
                    // of that key are ignored.
                    break;
                }
            }
        }
        reportNode.setClientQueryModel(clientQueryModel);
        return reportNode;
    }
    @ExtDirectMethod
    public ExtDirectResponse createOrUpdateSqlQuery(SqlNode sqlNode,InlineSqlDTO inlineSqlDTO, Long datasetId) throws UnAuthorizedOrbitActionException {
        Domain domain = null;
        if(datasetId!=null){
            domain = (Domain)  metaObjectRepository.getOne(datasetId);
            AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
            boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
            if(domain.getDomainType() == DomainType.DATASET) {
                if(!accessPermissions[1]){
                    throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
                }
            }else {
                if(!accessPermissions[0]){
                    throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
                }
            }

        }else {
            // Without a dataset id the permission is SQL_BASED_REPORT, matching the true flag
            // passed to the SQL import below.
            if(!(boolean) SecurityUtils.getUserPermissions().get("SQL_BASED_REPORT")){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }
        ExtDirectResponse resp = new ExtDirectResponse();
        if(datasetId!=null) {
            DataNodeDTO dNode  = getNodeMetaData(sqlNode);
            metaObjectService.mergeDataNodeWithLogicalTable(dNode.getDataNode());
            logger.debug("Sql based dataset columns modified");
            resp.setMessage("success");
            Map<String,Object> result = getDomainObjectProperties(domain);
            // An empty map stands in for a missing properties map so the refreshed node can still
            // be returned under "sqlNode".
            if(result==null){ result = new HashMap<>();}
            result.put("sqlNode",dNode.getDataNode());
            resp.setResult(result);
        }else if("sql".equals(sqlNode.getConnectorType())){
            // Passing true makes the import return the new domain's properties map, and the node
            // is added to that map.
            resp = importObjectsUsingSql(inlineSqlDTO,datasetId,sqlNode,true);
            Map<String,Object> result = (Map<String, Object>) resp.getResult();
            result.put("sqlNode",sqlNode);
            resp.setResult(result);
        }else if("fusion".equals(sqlNode.getConnectorType())){
            IDataLoader loader =  dataLaDataLoaderFactory.getDataLoader("fusion");
            loader.extractMetadata(sqlNode);
            try {
                domain = sqlMetadataService.addFusionQueryNode(datasetId,sqlNode);
                resp.setMessage("success");
                Map<String,Object> result = getDomainObjectProperties(domain);
                result.put("sqlNode",sqlNode);
                resp.setResult(result);
            } catch (Exception e) {
                // The original exception is wrapped with its message only, so its stack trace is
                // not kept as the cause.
                throw new RuntimeException(e.getMessage());
            }
        }else {
            throw new RuntimeException("Unsupported datasource type=>"+sqlNode.getConnectorType());
        }
        return resp;
    }
    /**
     * Checks the dataset ACL once, then stages each node on its own. One node's failure is logged
     * and skipped so the rest are still created. The caller receives no indication of which nodes
     * failed.
     */
    public void createDataNodes(List<DataNode> dataNodes,Long datasetId) throws UnAuthorizedOrbitActionException {
        Domain domain = (Domain)  metaObjectRepository.getOne(datasetId);
        AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
        boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
        if(domain.getDomainType() == DomainType.DATASET) {
            if(!accessPermissions[1]){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }else {
            if(!accessPermissions[0]){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }

        for(DataNode dataNode : dataNodes) {
            try {
                stagingDataService.createDataNode(dataNode,datasetId);
            } catch (Exception e) {
                logger.error("Error when creating data node. name=>{}", dataNode.getName(), e);
            }
        }
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<DatasetRefreshHistoryDTO> getBuildProcessStatistics( @RequestParam(name="processId",required = false) final Long processId,
                                                                                     @RequestParam(name="datasetId",required = false) final Long datasetId) {
        List<DatasetRefreshHistoryDTO> nodes = new ArrayList<>();
        logger.debug("processId=>{},datasetId=>{}",processId,datasetId);
        Long _processId = processId;
        if(_processId==null && datasetId==null){
            throw new RuntimeException("Missing prameters processId or domainId");
        }
        //Without a process id, use the last build process of the dataset
        if(_processId==null){
            logger.debug("Getting last build refresh history");
            _processId = datasetRefreshHistoryRepository.getLastBuildProcessId(datasetId);
            logger.debug("processId=>{}",_processId);
            if(_processId==null){
                return  new ExtDirectStoreResult(nodes);
            }
        }
        com.mivirel.reporting.domain.Process process = processService.findProcess(_processId);


        List<DatasetRefreshHistory> records = datasetRefreshHistoryRepository.findByProcess(_processId);
        for(DatasetRefreshHistory record : records){
            DatasetRefreshHistoryDTO node = new DatasetRefreshHistoryDTO(record.getName(),
                    record.getMessage(),record.getStartTime(),
                    record.getEndTime(),record.getStatus(),record.getRefreshType());

            // Once the process phase is COMPLETED, every record not marked ERROR is reported as
            // COMPLETED. For example, a record still stored as RUNNING shows COMPLETED, while an
            // ERROR record keeps its status.
            if("COMPLETED".equals(process.getPhase()) && !"ERROR".equals(node.getStatus())){
                node.setStatus("COMPLETED");
            }
            nodes.add(node);
        }
        return  new ExtDirectStoreResult(nodes);
    }

    @ExtDirectMethod
    public DataNode mergeFileNodeMetadata(FileNode dataNode) throws UnAuthorizedOrbitActionException {
        return metaObjectService.mergeDataNodeWithLogicalTable(dataNode);
    }
    @ExtDirectMethod
    public DataNode mergeWebServiceNodeMetadata(WebServiceNode dataNode) throws UnAuthorizedOrbitActionException {
        DataNode webServiceNode = metaObjectService.mergeDataNodeWithLogicalTable(dataNode);
        return webServiceNode;
    }
    @ExtDirectMethod
    public DataNode mergeSqlNodeMetadata(SqlNode dataNode) throws UnAuthorizedOrbitActionException {
        DataNodeDTO dNode  = getNodeMetaData(dataNode);
        DataNode sqlNode = metaObjectService.mergeDataNodeWithLogicalTable(dNode.getDataNode());

        return sqlNode;
    }


   @ExtDirectMethod
    public String  loadMergeSqlCommands(DataNode dataNode){
        StringBuffer content = new StringBuffer();
       try {
           SqlDataSource stagingDataSource = stagingDataService.getStagingDatasource();
           String templateName = stagingDataSource.getDialectType().toLowerCase()+".ftl";
           Map<String, Object> model = new HashMap<>();

           if(CollectionUtils.isEmpty(dataNode.getPrimaryKeyColumns())){
               // This check sits inside the try, but it is not caught by the IOException or
               // TemplateException handler, so it reaches the caller unchanged.
               throw  new RuntimeException("Primary key field is required.");
           }
           model.put("dataNode", refreshDatasetService.setPrimaryKeyAndIncrementalColumns(dataNode));
                   content.append(FreeMarkerTemplateUtils.processTemplateIntoString(
                   freemarkerConfig.getConfiguration().getTemplate(templateName), model));
       } catch (IOException | TemplateException e) {
           logger.error("Error when generating merge sql command",e);
           throw new RuntimeException("Error when generating merge sql command", e);
       }
       logger.debug("content=>{}",content);
       return  content.toString();
    }
    @ExtDirectMethod
    public DataNode  getDatasetSqlNode(Long datasetId) throws UnAuthorizedOrbitActionException {
        logger.debug("datasetId=>{}",datasetId);
        Domain domain = (Domain)  metaObjectRepository.getOne(datasetId);
        if(domain==null){
            throw new RuntimeException("Dataset not found!");
        }
        AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
        boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
        if(domain.getDomainType() == DomainType.DATASET) {
            if(!accessPermissions[1]){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }else {
            if(!accessPermissions[0]){
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }
        DataNode sqlNode = (DataNode) domain.getLogicalModels().get(0).getLogicalTables().get(0).getProperty("DATA_NODE");
        return  sqlNode;
    }

}
