package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.DatasetCubifyModelDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.SearchReportDTO;
import com.mivirel.reporting.job.RefreshDatasetService;
import com.mivirel.reporting.repositories.FolderRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.Util;
import java.sql.Connection;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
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
	private FolderRepository folderRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private RefreshDatasetService refreshDatasetService;

	@Autowired
	private EntityManagerFactory entityManagerFactory;

	/**
	 * Copies the data source from different organization to current organization. Used by staging area.
	 * @param stagingDBKey
	 * @return
	 */
	@Transactional
	public SqlDataSource copyStagingDataSourceToCurrentTenant(String stagingDBKey) {

		Tenant currentTenant = SecurityUtils.getUserTenant();

		// This entity manager is opened on the default tenant, not the caller's, because the
		// staging source is read from there; it is closed in finally since this method opened it.
		EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, SecurityUtils.DEFAULT_TENANT_ID);
		try {
			Query sqlDataSourceQuery = em.createQuery("Select s from SqlDataSource s where s.objectKey = :objKey");
			sqlDataSourceQuery.setParameter("objKey", stagingDBKey);
			SqlDataSource sqlDataSource = null;
			// When several data sources share the key, only the first row is copied; no match
			// returns null.
			if ( ! sqlDataSourceQuery.getResultList().isEmpty()) {
				sqlDataSource = (SqlDataSource) sqlDataSourceQuery.getResultList().get(0);
			}

			if (sqlDataSource != null) {

				SqlDataSource newSqlDataSource = new SqlDataSource();
				newSqlDataSource.setAttrs(sqlDataSource.getAttrs());
				newSqlDataSource.setChildProperties(sqlDataSource.getChildProperties());
				newSqlDataSource.setCreatedBy(SecurityUtils.loggedInUser().getId());
				// The STAGING flag marks the copy as a staging data source.
				newSqlDataSource.setProperty("STAGING", "Y");
				newSqlDataSource.setDefaultLocaleName(sqlDataSource.getDefaultLocaleName() + "(Staging datasource)");
				newSqlDataSource.setDefaultLocaleDescription("Staging datasource copied from ORBIT organization unit.");
				// The tenant id suffix gives each tenant its own key, e.g. key "STG" copied into
				// tenant 7 becomes "STG_7".
				newSqlDataSource.setObjectKey(stagingDBKey + "_" + currentTenant.getId());
				newSqlDataSource.setDatabaseName(sqlDataSource.getDatabaseName());
				newSqlDataSource.setDataSourceClassName(sqlDataSource.getDataSourceClassName());
				newSqlDataSource.setDataSourceType(sqlDataSource.getDataSourceType());
				newSqlDataSource.setDerivedFromJdbcUrl(sqlDataSource.getDerivedFromJdbcUrl());
				newSqlDataSource.setDialectType(sqlDataSource.getDialectType());
				newSqlDataSource.setDriverClassName(sqlDataSource.getDriverClassName());
				newSqlDataSource.setHostname(sqlDataSource.getHostname());
				newSqlDataSource.setJdbcUrl(sqlDataSource.getJdbcUrl());
				newSqlDataSource.setJndiName(sqlDataSource.getJndiName());
				newSqlDataSource.setPassword(sqlDataSource.getPassword());
				newSqlDataSource.setPort(sqlDataSource.getPort());
				newSqlDataSource.setServername(sqlDataSource.getServername());
				newSqlDataSource.setUsername(sqlDataSource.getUsername());
				newSqlDataSource = metaObjectRepository.save(newSqlDataSource);

				logger.debug("Copied staging datasource from orbit tenant.");

				return newSqlDataSource;
			}

			return null;

		} catch (Exception e) {
			logger.error("Error when copying datasource from another tenant. {}", e);
			return null;
		} finally {
			try {em.close();} catch (Exception ignore) {}
		}
	}

	/**
	 * Creates the data set model from the domain
	 *
	 * @param domain
	 * @param logicalModelKey
	 */
	public void createDataSetModel(Domain domain, String logicalModelKey) {

		// A blank key, an unknown logical model or a model without logical tables leaves
		// everything unchanged.
		if (StringUtils.isNotBlank(logicalModelKey)) {
			LogicalModel logicalModel = domain.findLogicalModel(logicalModelKey);
			try {
				if (logicalModel != null) {
					if (!logicalModel.getLogicalTables().isEmpty()) {
						// create dataset model
						refreshDatasetService.generateDatasetModel(logicalModel);
						logger.debug("Dataset model created successfully");
						// create dataset
						refreshDatasetService.refreshDataSet(logicalModel, null);
						logger.debug("Dataset is generated successfully.");
					}
				}
			} catch (Exception e) {
				logger.error("Failed to create dataset business object. Error=>", e);
			}
		}

	}

	/**
	 * Creates view and returns name of the view
	 *
	 * @param sqlDataSource
	 * @param query
	 * @return
	 */
	private String createViewWithQuery(SqlDataSource sqlDataSource, String query) {
		String viewName = String.format("%s%s", "STAGE_", RandomStringUtils.randomAlphanumeric(14)).toUpperCase();
		Statement stmt = null;
		Connection conn = null;
		try {
			conn = userDataSourceManager.getPooledConnection(sqlDataSource);
			stmt = conn.createStatement();
			stmt.execute("CREATE VIEW " + viewName + " AS " + query);
			logger.debug("View created successfully. View Name=>{}", viewName);
		} catch (Exception e) {
			logger.error("Error when creating view=>{}, ERROR=>{}", viewName, e.toString());
			return null;
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(conn);
		}

		return viewName;
	}

	public List<MetaObjectDTO> findAllDatasets(Long userId) {
		return null;
	}

	/**
	 * Save cubify model for the logical model.
	 *
	 * @param logicalModel
	 * @param datasetCubifyModelDTO
	 * @return
	 */
	@Transactional
	public LogicalModel saveCubifyModel(LogicalModel logicalModel, DatasetCubifyModelDTO datasetCubifyModelDTO) {
		// Replaces any cubify model already stored under CUBIFY_MODEL; callers should use the
		// returned saved instance.
		logicalModel.setProperty("CUBIFY_MODEL", datasetCubifyModelDTO);
		logicalModel = metaObjectRepository.save(logicalModel);
		return logicalModel;
	}

	/**
	 * Deletes the domain.
	 *
	 * @param domain
	 * @throws Exception
	 */
	private void deleteDomainEasily(Domain domain) throws Exception {
		metaObjectRepository.delete(domain);
	}

	@Transactional
	public void deleteMetaObject(Long id) throws Exception {
		metaObjectRepository.deleteById(id);
	}

	public List<INode> getSharedChildren(Long parentId)
    {
        logger.debug("Started shared reports root node");

        User user = SecurityUtils.loggedInUser();

        List<INode> securedObjs = new ArrayList<>();

        Long userId = user.getId();

        // Role ids come from the user's own roles plus the roles of each of the user's groups; a
        // role reached both ways is listed twice.
        List<Long> roleIds = new ArrayList<>();

        Set<Role> userRoles = user.getRoles();

        for (Role role : userRoles)
        {
            roleIds.add(role.getId());
        }

        Set<Group> userGroups = user.getGroups();
        for (Group group : userGroups)
        {
            Set<Role> groupRoles = group.getRoles();
            for(Role role : groupRoles)
            {
                roleIds.add(role.getId());
            }

        }

        List<INode> sharedNodesByUser = metaObjectRepository.findSharedMetaObjectsByUser(userId, parentId);

        // The set merges nodes shared directly with the user and nodes shared through a role, so
        // each appears once.
        Set<INode> sharedNodes = new HashSet<>();

        if(CollectionUtils.isNotEmpty(sharedNodesByUser))
        {
            sharedNodes.addAll(sharedNodesByUser);
        }

        List<INode> sharedNodesByRoles = null;

        // The role query runs only when the user has at least one role id.
        if(CollectionUtils.isNotEmpty(roleIds))
        {
            sharedNodesByRoles = metaObjectRepository.findSharedMetaObjectsByRoles(userId, roleIds, parentId);


            for(INode iNode : sharedNodesByRoles)
            {
                Node node = (Node)iNode;

                if(!sharedNodes.contains(node))
                {
                    sharedNodes.add(node);
                }
            }
        }

        // Every node returned here is flagged as shared.
        for (INode node : sharedNodes)
        {
            Node sharedNode = (Node) node;
            sharedNode.setShared(true);
            securedObjs.add(sharedNode);
        }



        return securedObjs;
    }



    public List<INode> getSharedFolders()
    {
        logger.debug("Started shared reports root node");

        User user = SecurityUtils.loggedInUser();

        List<INode> securedObjs = new ArrayList<>();

        Long userId = user.getId();

        List<Long> roleIds = new ArrayList<>();

        Set<Role> userRoles = user.getRoles();

        for (Role role : userRoles)
        {
            roleIds.add(role.getId());
        }

        Set<Group> userGroups = user.getGroups();
        for (Group group : userGroups)
        {
            Set<Role> groupRoles = group.getRoles();
            for(Role role : groupRoles)
            {
                roleIds.add(role.getId());
            }

        }

        List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsByUser(userId);

        Set<INode> sharedNodes = new HashSet<>();

        if(CollectionUtils.isNotEmpty(sharedNodesByUser))
        {
            sharedNodes.addAll(sharedNodesByUser);
        }

        List<INode> sharedNodesByRoles = null;

        if(CollectionUtils.isNotEmpty(roleIds))
        {
            sharedNodesByRoles = metaObjectRepository.findSharedReportsByRoles(userId, roleIds);


            for(INode iNode : sharedNodesByRoles)
            {
                Node node = (Node)iNode;

                if(!sharedNodes.contains(node))
                {
                    sharedNodes.add(node);
                }
            }
        }

        logger.debug("Got all the shared reports");
        // history and availFolders live only for this call and are shared by every shared item, so
        // folders reached from several reports are merged into one tree instead of duplicated.
        Map<Long, INode> history = new HashMap<>();
        Map<Long, Folder> availFolders = new HashMap<>();
        for (INode node : sharedNodes)
        {
            Node sharedNode = (Node) node;
            sharedNode.setShared(true);
            // Shared items can be neither dragged nor used as drop targets.
            sharedNode.setAllowDrag(false);
            sharedNode.setAllowDrop(false);
            Node topNode = getFoldersHeirarchy(sharedNode, history, availFolders);
            // The owner shown on each top node is the login of the user who created that root
            // folder.
            User createdByUser = userRepository.getOne(topNode.getCreatedBy());
            topNode.setOwner(createdByUser.getLogin());

            // Two reports under the same root return the same top Node; indexOf uses equals, so
            // the entry is replaced rather than added twice.
            int index = securedObjs.indexOf(topNode);
            if(index >= 0)
            {
                securedObjs.set(index, topNode);
            }
            else
            {
                securedObjs.add(topNode);
            }
        }

        logger.debug("After shared folder hierarchy is build.");


        return securedObjs;
    }

    /**
     * Walks up from the shared item's parent folder to the root folder and returns the root Node.
     * Each folder gets one Node per call, kept in history, so reports that share ancestors end up
     * under the same Node objects.
     */
    private Node getFoldersHeirarchy(Node sharedNode, Map<Long, INode> history, Map<Long, Folder> availFolders)
    {

        // A parent already in history means part of this chain was built for an earlier shared
        // item; the loop below only climbs through ancestors that are also in history.
        Node parentFolder = (Node)history.get(sharedNode.getLongParentId());

        boolean isParentAvailable = true;

        if(parentFolder != null)
        {
            while (isParentAvailable)
            {
                Folder grandParent = availFolders.get(parentFolder.getLongId());
                if(grandParent == null) {
                    grandParent = folderRepository.getOne(parentFolder.getLongId());
                    availFolders.put(parentFolder.getLongId(), grandParent);
                }
                // A folder with no parent is the root, so the cached Node for it is the top of the
                // tree.
                if(grandParent.getParent() == null)
                {
                    isParentAvailable = false;
                    return parentFolder;
                }
                else
                {
                    Node grandParentFolder = (Node)history.get(grandParent.getParent().getId());

                    // When the next ancestor is not yet in history, the loop stops with
                    // parentFolder null and sharedNode moved up to the deepest cached ancestor, so
                    // the block below builds only the missing upper part of the chain.
                    sharedNode = parentFolder;
                    parentFolder = grandParentFolder;

                    if(grandParentFolder == null)
                    {
                        isParentAvailable = false;
                    }
                    else
                    {
                        grandParent = folderRepository.getOne(grandParentFolder.getLongId());

                        if(grandParent.getParent() == null)
                        {
                            return parentFolder;
                        }
                    }
                }
            }
        }

        Node grandParentFolder = null;
        Folder grandParent = null;

        boolean flag = true;
        // Nothing above was cached: load the parent Folder, wrap it in a Node and record it in
        // history before climbing.
        if(parentFolder == null)
        {
            Long parentId = sharedNode.getLongParentId();
            Folder parent = folderRepository.getOne(parentId);
            parentFolder = new Node(parentId, parent.getProperties(), parent.getObjType(), parent.getLastModifiedDate(), parent.getObjectKey());
            parentFolder.setCreatedBy(parent.getCreatedBy());
            parentFolder.setShared(true);
            parentFolder.setAllowDrop(false);
            history.put(parentId, parentFolder);
            // A top-level parent needs no climbing and is returned as the top node.
            if(parent.getParent() != null)
            {
                while(flag)
                {


                    // Folder entities are reused from availFolders and Nodes from history, so an
                    // ancestor is fetched and built at most once per call.
                    grandParent = availFolders.get(parent.getParent().getId());
                    if(grandParent == null) {
                        grandParent = folderRepository.getOne(parent.getParent().getId());
                        availFolders.put(parent.getParent().getId(), grandParent);
                    }
                    grandParentFolder = (Node)history.get(parent.getParent().getId());
                    if(grandParentFolder == null)
                    {
                        grandParentFolder = new Node(parent.getParent().getId(), grandParent.getProperties(), grandParent.getObjType(),grandParent.getLastModifiedDate(), grandParent.getObjectKey());
                        grandParentFolder.setCreatedBy(parent.getCreatedBy());
                        grandParentFolder.setShared(true);
                        grandParentFolder.setAllowDrop(false);
                        history.put(parent.getParent().getId(), grandParentFolder);
                    }

                    // Links the current level under its parent, then moves up one level; the loop
                    // ends after attaching to the folder whose parent is null, and that folder's
                    // Node is returned.
                    grandParentFolder.addChildren(parentFolder);
                    parent = grandParent;
                    parentFolder = grandParentFolder;
                    if(grandParent.getParent() == null)
                    {
                        flag = false;
                    }
                }
            }
            else
            {
                return parentFolder;
            }

        }
        else
        {
            return parentFolder;
        }


        return parentFolder;
    }

    /**
     * Searches the reports owned by and shared with the logged-in user
     * @param searchReportDTO
     * @return
     */
    public List<INode> searchReports(SearchReportDTO searchReportDTO)
    {
        logger.debug("Started search....");

        User user = SecurityUtils.loggedInUser();

        Long userId = user.getId();

        String name = null;

        if(StringUtils.isNoneBlank(searchReportDTO.getName()))
        {
            name = searchReportDTO.getName();
        }

        Long owner = Util.getOwnerIdfromUISearchFormat(searchReportDTO.getOwner());

        Date[] dates = null;
        // An unparsable date is only logged; dates stays null and no date filter is applied.
        try {
            dates = Util.getDatesfromUISearchFormat(searchReportDTO.getLastUpdateDate());
        } catch (ParseException e) {
           logger.error("Error when parsing last modified date in reports search", e);
        }

        // A set, so a report shared both directly and through a role appears once; this relies on
        // Node equals and hashCode.
        Set<Node> reports = new HashSet<>();

        // "ownedbyme" skips the shared lookups and "notownedbyme" skips the user's own reports;
        // any other owner value, null included, returns both.
        if(!"ownedbyme".equals(searchReportDTO.getOwner())) {
            List<Long> roleIds = new ArrayList<>();

            Set<Role> userRoles = user.getRoles();

            for (Role role : userRoles)
            {
                roleIds.add(role.getId());
            }

            Set<Group> userGroups = user.getGroups();
            for (Group group : userGroups)
            {
                Set<Role> groupRoles = group.getRoles();
                for(Role role : groupRoles)
                {
                    roleIds.add(role.getId());
                }

            }

            List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsByUser(userId);

            if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
                for (INode iNode : sharedNodesByUser) {
                    Node node = (Node) iNode;
                    node.setShared(true);
                    node.setAllowDrag(false);
                    reports.add(node);
                }
            }

            List<INode> sharedNodesByRoles = null;

            if (CollectionUtils.isNotEmpty(roleIds)) {
                sharedNodesByRoles = metaObjectRepository.findSharedReportsByRoles(userId, roleIds);


                for (INode iNode : sharedNodesByRoles) {
                    Node node = (Node) iNode;
                    node.setShared(true);
                    node.setAllowDrag(false);

                    reports.add(node);
                }
            }
        }

        //get all the user reports
        if(!"notownedbyme".equals(searchReportDTO.getOwner())) {

            List<Node> userReports = metaObjectRepository.getUserReports(userId);

            for (Node node : userReports) {
                node.setAllowDrag(true);
            }

            // HashSet.addAll keeps an element that is already present, so a report that is both
            // shared and owned stays as the shared instance, with dragging disabled.
            reports.addAll(userReports);
        }

        logger.debug("Search parameters");
        logger.debug("-----------------");

        // Each filter is chained onto the stream built so far; if no criterion is set the stream
        // stays null and every collected report is returned.
        Stream<Node> resultStream = null;

        if(owner != null)
        {
            logger.debug("Owner=>{}, value=>{}", searchReportDTO.getOwner(), owner);
            Long fOwner = owner;
            if(owner.longValue() == -1000)
            {
                //get the reports not owned by me
                resultStream = reports.parallelStream().filter(item -> !item.getCreatedBy().equals(fOwner));
            }
            else
            {
                resultStream = reports.parallelStream().filter(item -> item.getCreatedBy().equals(fOwner));
            }
        }

        if(StringUtils.isNoneBlank(name)){
            logger.debug("Name=>{}, value=>{}", searchReportDTO.getName(), name);
            String fName = name;
            if(resultStream == null)
            {
                resultStream = reports.parallelStream().filter(item -> StringUtils.containsIgnoreCase(item.getText(), fName));
            }
            else
            {
                resultStream = resultStream.filter(item -> StringUtils.containsIgnoreCase(item.getText(), fName));
            }
        }

        if(dates != null){

            logger.debug("Lastupdate Dates=>{}, value=>{}", searchReportDTO.getLastUpdateDate(), dates[0]+"-"+dates[1]);
            Date[] fDates = dates;
            if(resultStream == null)
            {
                // Both date bounds are exclusive: a report modified exactly at either bound is
                // left out.
                resultStream = reports.parallelStream().filter(item -> (item.getLastModifiedDate().after(fDates[0]) && item.getLastModifiedDate().before(fDates[1])));
            }
            else
            {
                resultStream = resultStream.filter(item -> (item.getLastModifiedDate().after(fDates[0]) && item.getLastModifiedDate().before(fDates[1])));
            }
        }

        if(searchReportDTO.getReportType()!=null){

            String[] reportTypes = searchReportDTO.getReportType();

            List<String> types = new ArrayList<>();

            // "analysis" expands to several widget types, including "-", which the filter below
            // uses for numeric widget types.
            for(String reportType: reportTypes){
                if("analysis".equals(reportType)){
                    types.add("-");
                    types.add("map");
                    types.add("card");
                    types.add("sankey");
                    types.add("grid");
                }
                else{
                    types.add(reportType);
                }
            }
            logger.debug("Report Types>{}, value={}", searchReportDTO.getReportType(), types);

            String[] fReportTypes = types.toArray(new String[types.size()]);

            if(resultStream == null)
            {
                resultStream = reports.parallelStream().filter(item -> {
                    // containsAny matches substrings, so a widget type that contains any requested
                    // type is kept.
                    if(StringUtils.containsAny(item.getWidgetType(),fReportTypes)){
                        return true;
                    }
                    else if (NumberUtils.isCreatable(item.getWidgetType())) {
                        return StringUtils.containsAny("-",fReportTypes);
                    }
                    else{
                        return false;
                    }
                });
            }
            else
            {
                resultStream = resultStream.filter(item -> {
                        if(StringUtils.containsAny(item.getWidgetType(),fReportTypes)){
                            return true;
                        }
                        else if (NumberUtils.isCreatable(item.getWidgetType())) {
                            return StringUtils.containsAny("-",fReportTypes);
                        }
                        else{
                            return false;
                        }
                    });
            }
        }

        logger.debug("Search done. returning result");

        // The order of the result is not defined, since reports is a HashSet and the streams are
        // parallel.
        if(resultStream != null)
        {
            return resultStream.collect(Collectors.toList());
        }
        else
        {
            return new ArrayList<>(reports);
        }

    }
    
    public List<INode> getReportAngles(Report report){
        List<INode> ownerInsights = metaObjectRepository.getAngles(report.getId(), report.getCreatedBy());
        User user = userRepository.getOne(report.getCreatedBy());
        // The report owner sees only their own angles.
        if(report.getCreatedBy().longValue() == SecurityUtils.loggedInUser().getId().longValue()){
            return ownerInsights;
        }
        
    	// Other users see their own angles plus the owner's angles whose shareInsight property is
    	// true, each labelled with the owner's login.
    	List<INode> result = metaObjectRepository.getAngles(report.getId(), SecurityUtils.loggedInUser().getId());
    	
    	for(INode iNode : ownerInsights) {
    		Node node =  (Node)iNode;
    		if(node.getProperties() != null && node.getProperties().get("shareInsight") != null && (Boolean)node.getProperties().get("shareInsight")) {
    			node.setOwner(user.getLogin());
    			result.add(node);
    		}
    	}
    	
    	return result;
    }

    /**
     * Returns true as soon as one of the owner's angles on the base report has shareInsight set;
     * returns false for a null or unknown owner login or when no angle is shared.
     */
    public Boolean isReportOwnerShareAngles(Long baseReportId, String baseReportOwner){
    	User baseReportuser = null;
    	if(baseReportOwner != null){
    		baseReportuser = userRepository.findOneByLoginIgnoreCase(baseReportOwner);
    	}
    	
    	if(baseReportuser != null) {
    		List<INode> result = metaObjectRepository.getAngles(baseReportId, baseReportuser.getId());
        	   	
        	for(INode iNode : result) {
        		Node node =  (Node)iNode;
        		// Node ids are strings here and must parse as a long, otherwise Long.parseLong
        		// throws.
        		Report report = (Report) metaObjectRepository.getOne(Long.parseLong(node.getId()));
        		Map<String, Object> properties = report.getProperties();
        		if(properties != null && properties.get("shareInsight") != null && (Boolean)properties.get("shareInsight")) {
        			return true;
        		}
        	}
    	}
    	
    	return false;
    }

}
