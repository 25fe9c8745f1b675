package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectSecurityDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityListDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.repositories.FolderRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
	private MetaObjectSecurityRepository metaObjectSecurityRepository;

	
	public List<INode> getSharedReports(String excludeWidgetType,String fromWidgetScreen,String currentReportType) {
		logger.debug("Started shared reports root node");
		
		boolean widgetsOnly = "Y".equals(fromWidgetScreen);
		User user = SecurityUtils.loggedInUser();
		List<INode> securedObjs = new ArrayList<INode>();
		List<INode> sharedNodes = null;
		Long userId = user.getId();
		List<Long> roleIds = new ArrayList<Long>();

		Set<Role> userRoles = user.getRoles();
		for (Role role : userRoles) {
			roleIds.add(role.getId());
		}
		Set<Group> userGroups = user.getGroups();
		for (Group group : userGroups) {
			Set<Role> groupRoles = group.getRoles();
			for (Role role : groupRoles) {
				roleIds.add(role.getId());
			}
		}
		List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsWithAccessByUser(userId);
		for (INode iNode : sharedNodesByUser) {
			Node node = (Node) iNode;
			node.populateAccessPermissions(node.getAccess());
		}
		Set<INode> sharedNodes1 = new HashSet<INode>();
		if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
			sharedNodes1.addAll(sharedNodesByUser);
		}
		List<INode> sharedNodesByRoles = null;
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedNodesByRoles = metaObjectRepository.findSharedReportsWithAccessByRoles(userId, roleIds);
			for (INode iNode : sharedNodesByRoles) {
				Node node = (Node) iNode;
				if (sharedNodes1.contains(node)) {
					for (INode iNode2 : sharedNodes1) {
						Node node1 = (Node) iNode2;
						if (node1.equals(node)) {
							node1.populateAccessPermissions(node.getAccess());
						}
					}
				} else {
					node.populateAccessPermissions(node.getAccess());
					sharedNodes1.add(node);
				}
			}
			for (INode iNode : sharedNodes1) {
				Node node = (Node) iNode;
				node.consolidatePermissions();
			}
		}

		sharedNodes = new ArrayList<INode>(sharedNodes1);
		logger.debug("Got all the shared reports");
		Node sharedNode;
		Map<Long, INode> history = new HashMap<Long, INode>();
		Map<Long, Folder> availFolders = new HashMap<Long, Folder>();
		for (INode node : sharedNodes) {
			sharedNode = (Node)node;
			if(sharedNode.getAccess() <= 0) {
				continue;
			}
			if (excludeWidgetType != null && excludeWidgetType.equals(sharedNode.getWidgetType())) {
				continue;
			}
			if(widgetsOnly) {
				if("oper".equals(currentReportType)) {
					String reportType = sharedNode.getWidgetType();
					if("CUSTOM".equals(reportType)) {
						continue;
					}
				} else if("dashboard".equals(currentReportType)) {
					String reportType = sharedNode.getWidgetType();
					if("oper".equals(reportType) || "dashboard".equals(reportType) || "pub".equals(reportType) || 
						"script".equals(reportType) || "CUSTOM".equals(reportType)) {
						continue;
					}
				} else if(!"pub".equals(currentReportType) && !"script".equals(currentReportType)) {
					String reportType = sharedNode.getWidgetType();
					if("oper".equals(reportType) || "CUSTOM".equals(reportType)) {
						continue;
					}
				}
			}
			sharedNode.setShared(true);
			Node topNode = getFolderHeirarchy(sharedNode,history,availFolders);
			int index = securedObjs.indexOf(topNode);
			if(index >= 0) {
				securedObjs.set(index, topNode);
			} else {
				securedObjs.add(topNode);
			}
		}
		logger.debug("After shared folder hierarchy is build.");
		return securedObjs;
	}

	private Node getFolderHeirarchy(Node sharedNode,Map<Long, INode> history,Map<Long, Folder> availFolders) {

		Node parentFolder = (Node) history.get(sharedNode.getLongParentId());
		Folder grandParent = null;
		boolean isParentAvailable = true;
		if (parentFolder != null) {
			while(isParentAvailable) {
				grandParent = availFolders.get(parentFolder.getLongId());
				if(grandParent == null) {
					grandParent = folderRepository.getOne(parentFolder.getLongId());
					availFolders.put(parentFolder.getLongId(), grandParent);
				}
				if(grandParent.getParent() == null) {
					isParentAvailable = false;
					parentFolder.addChildren(sharedNode);
					return parentFolder;
				} else {
					parentFolder.addChildren(sharedNode);
					Node grandParentFolder = (Node) history.get(grandParent.getParent().getId());
					sharedNode = parentFolder;
					parentFolder = grandParentFolder;
					if(grandParentFolder == null) {
						isParentAvailable = false;
					} else {
						grandParent = folderRepository.getOne(grandParentFolder.getLongId());
						if(grandParent.getParent() == null) {
							return parentFolder;
						}
					}
				}
			}
		}
		Node grandParentFolder = null;
		grandParent = null;
		boolean flag = true;
		if (parentFolder == null) {
			Long parentId = sharedNode.getLongParentId();
			Folder parent = folderRepository.getOne(parentId);
			parentFolder = new Node(parentId,parent.getProperties(), parent.getObjType(),parent.getLastModifiedDate(), parent.getObjectKey());
			parentFolder.setCreatedBy(parent.getCreatedBy());
			parentFolder.setShared(true);
			parentFolder.setAllowDrop(false);
			history.put(parentId, parentFolder);
			if (sharedNode != null) {
				parentFolder.addChildren(sharedNode);
			}
			if (parent.getParent() == null) {
				return parentFolder;
			} else {
				while (flag) {
					grandParent = availFolders.get(parent.getParent().getId());
					if(grandParent == null) {
						grandParent = folderRepository.getOne(parent.getParent().getId());
						availFolders.put(parent.getParent().getId(), grandParent);
					}
					grandParentFolder = (Node) history.get(parent.getParent().getId());
					if (grandParentFolder == null) {
						grandParentFolder = new Node(parent.getParent().getId(),grandParent.getProperties(), grandParent.getObjType(),grandParent.getLastModifiedDate(), grandParent.getObjectKey());
						grandParentFolder.setCreatedBy(parent.getCreatedBy());
						grandParentFolder.setShared(true);
						grandParentFolder.setAllowDrop(false);
						history.put(parent.getParent().getId(), grandParentFolder);
					}
					grandParentFolder.addChildren(parentFolder);
					parent = grandParent;
					parentFolder = grandParentFolder;
					if (grandParent.getParent() == null) {
						flag = false;
					}
				}
			}
		} else {
			if (sharedNode != null) {
				parentFolder.addChildren(sharedNode);
			}
		}
		return parentFolder;

	}

	@Transactional
	public void mapUsersAndRolesToMO(MetaObjectSecurityListDTO metaobjectDTO, Boolean applyToSubfolders, boolean fromSecondAndThirdTab) throws Exception {
		MetaObject metaObject ;
		if(metaobjectDTO.getMetaObjectId() != null) {
			metaObject = metaObjectRepository.getOne(metaobjectDTO.getMetaObjectId());
			if(metaObject != null) {
				if(metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
					shareReportFolder(metaObject,metaobjectDTO,applyToSubfolders,fromSecondAndThirdTab);
				} else {
			        Set<MetaObjectSecurity> secs = new HashSet<>();
			        Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
			        
			        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
			        
			        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
			        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
			        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

			        	// If the security record for this combination of role and user is new (is null), create a new security record
			        	if (security == null) {
							security = new MetaObjectSecurity();
							security.setMetaObject(metaObject);
							security.setRole(metaObjectSecurityDTO.getRole());
							security.setUser(metaObjectSecurityDTO.getUser());
			        	} 
			        	// regardless of whether there was a previous security object defined for the current role/user combination,
			        	// set the access to the value provided in this save
						security.setAccess(metaObjectSecurityDTO.getAccessPermission());
						
						if(fromSecondAndThirdTab) {
							metaObjectSecurityRepository.save(security);
						}else {
							secs.add(security);
						}
			        	

					}
			        if(!fromSecondAndThirdTab) {
						metaObject.setMetaObjectSecurity(secs);
						metaObjectRepository.save(metaObject);
			        }
				}
				
			}else {
				logger.error("Meta object does not exists in db {}",metaobjectDTO);
			}
			
		}else {
			throw new Exception("Please select any report or folder and try again...");
		}
		
	}
	@Transactional
	public void saveMetaObjectSecurity(MetaObjectSecurityListDTO metaobjectDTO) throws Exception {
		MetaObject metaObject = null;
		if(metaobjectDTO.getMetaObjectId() != null) {
			metaObject = metaObjectRepository.getOne(metaobjectDTO.getMetaObjectId());
			if(metaObject != null) {
		        Set<MetaObjectSecurity> secs = new HashSet<>();
		        Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
		        
		        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
		        
		        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
		        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
		        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

		        	// If the security record for this combination of role and user is new (is null), create a new security record
		        	if (security == null) {
						security = new MetaObjectSecurity();
						security.setMetaObject(metaObject);
						security.setRole(metaObjectSecurityDTO.getRole());
						security.setUser(metaObjectSecurityDTO.getUser());
		        	} 
					security.setAccess(metaObjectSecurityDTO.getAccessPermission());
					secs.add(security);
				}
				metaObject.setMetaObjectSecurity(secs);
				metaObjectRepository.save(metaObject);
			}else {
				logger.error("Meta object does not exists in db {}",metaobjectDTO);
				throw new Exception("Meta object does not exists in db...");
			}
			
		}else {
			throw new Exception("Please select any report or folder and try again...");
		}
	}
	
	/**
	 * Maps user and roles security to dataset.
	 * @param metaobjectDTO
	 * @throws Exception
	 */
	@Transactional
	public void mapUsersAndRolesToDataSet(MetaObjectSecurityListDTO metaobjectDTO) throws Exception {
		MetaObject metaObject;
		if(metaobjectDTO.getMetaObjectId() != null) {
			metaObject = null;
			metaObject = metaObjectRepository.getOne(metaobjectDTO.getMetaObjectId());
			if(metaObject != null) {
				Category datasetBusinessObject = null;
				Domain domain = (Domain) metaObject;
				String datasetLogicalModelKey = (String) domain.getProperty("DATASET_LOGICAL_MODEL_KEY");
				if(StringUtils.isNotBlank(datasetLogicalModelKey)) {
					LogicalModel datasetLogicalModel = domain.findLogicalModel(datasetLogicalModelKey);
					if(CollectionUtils.isNotEmpty(datasetLogicalModel.getCategories())) {
						datasetBusinessObject = (Category) datasetLogicalModel.getCategories().get(0);
					}
					if(datasetBusinessObject != null) {
						logger.debug("Found dataset business object.");
						List<MetaObjectSecurity> msecs = new ArrayList<>();
						Set<MetaObjectSecurity> metaObjectSecurity = datasetBusinessObject.getMetaObjectSecurity();
						for (MetaObjectSecurity mos : metaObjectSecurity) {
							if(mos.getUser() != null && !mos.getUser().getId().equals(metaObject.getCreatedBy())) {
								msecs.add(mos);
							}
							if(mos.getRole() != null) {
								msecs.add(mos);
							}
						}
						datasetBusinessObject.getMetaObjectSecurity().removeAll(msecs);
					}
				}
		        Set<MetaObjectSecurity> secs = new HashSet<>();
		        Set<MetaObjectSecurity> boSecs = new HashSet<>();
		        Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
		        
		        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
		        
		        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
		        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
		        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

		        	// If the security record for this combination of role and user is new (is null), create a new security record
		        	if (security == null) {
						security = new MetaObjectSecurity();
						security.setMetaObject(metaObject);
						security.setRole(metaObjectSecurityDTO.getRole());
						security.setUser(metaObjectSecurityDTO.getUser());
		        	} 
					security.setAccess(metaObjectSecurityDTO.getAccessPermission());
					Integer [] acls = Util.getAcls(metaObjectSecurityDTO.getAccessPermission());
					if(acls[0] == 1 && datasetBusinessObject != null && security.getId() == null) {
						MetaObjectSecurity boSecurity = new MetaObjectSecurity();
						boSecurity.setMetaObject(datasetBusinessObject);
						boSecurity.setRole(metaObjectSecurityDTO.getRole());
						boSecurity.setUser(metaObjectSecurityDTO.getUser());
						boSecs.add(boSecurity);
						logger.debug("Added security to dataset business object.");
					}
					secs.add(security);
				}
		        if(datasetBusinessObject != null && CollectionUtils.isNotEmpty(boSecs)) {
		        	datasetBusinessObject.getMetaObjectSecurity().addAll(boSecs);
		        	metaObjectRepository.save(datasetBusinessObject);
		        	logger.debug("dataset business object security saved successfully.");
		        }
				metaObject.setMetaObjectSecurity(secs);
				metaObjectRepository.save(metaObject);
				logger.debug("dataset security saved successfully.");
			}else {
				logger.error("Meta object does not exists in db {}",metaobjectDTO);
			}
			
		}else {
			throw new Exception("Please select any report or folder and try again...");
		}
		
	}
	
	private void shareReportFolder(MetaObject metaObject,MetaObjectSecurityListDTO metaobjectDTO, Boolean applyToSubfolders, boolean fromSecondAndThirdTab) {
		Set<MetaObjectSecurity> secs = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        boolean rolesTab = false;
        boolean usersTab = false;
        if(fromSecondAndThirdTab) {
			for(MetaObjectSecurityDTO securityDTO : metaobjectDTO.getSecurity()) {
				if(securityDTO.getRole() != null) {
					rolesTab = true;
					break;
				}else if(securityDTO.getUser() != null) {
					usersTab = true;
					break;
				}
			}
        }
        
        for(MetaObjectSecurityDTO securityDTO : metaobjectDTO.getSecurity()) {
        	if(securityDTO.getId() != null) {
        		ids.add(securityDTO.getId());
        	}
        }
        
		Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
		Set<MetaObjectSecurity> delSecs = new HashSet<>();
		if(!ids.isEmpty()) {
			for (MetaObjectSecurity security : allSecs) {
				if(!ids.contains(security.getId()) && !fromSecondAndThirdTab) {
					if((rolesTab && security.getRole() != null) || (usersTab && security.getUser() != null)){
						delSecs.add(security);
					}
				}
			}
		}else {
			for (MetaObjectSecurity security : allSecs) {
				delSecs.add(security);
			}
		}
		
        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
        
        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

        	// If the security record for this combination of role and user is new (is null), create a new security record
        	if (security == null) {
				security = new MetaObjectSecurity();
				security.setMetaObject(metaObject);
				security.setRole(metaObjectSecurityDTO.getRole());
				security.setUser(metaObjectSecurityDTO.getUser());
        	} 
        	// regardless of whether there was a previous security object defined for the current role/user combination,
        	// set the access to the value provided in this save
			security.setAccess(metaObjectSecurityDTO.getAccessPermission());
			if(fromSecondAndThirdTab) {
				metaObjectSecurityRepository.save(security);
			}else {
				secs.add(security);
			}
			

		}
        if(!fromSecondAndThirdTab) {
        	metaObject.setMetaObjectSecurity(secs);
            metaObjectRepository.save(metaObject);
        }
        
		if(metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
			List<IMetaObject> children = metaObject.getChildren();
			for (IMetaObject imetaObj : children) {
				MetaObject metaObj = (MetaObject)imetaObj;
				if(metaObj.getObjType() == MetaObjectType.REPORT.getCode()) {
					Set<MetaObjectSecurity> secs1 = metaObj.getMetaObjectSecurity();
					Set<MetaObjectSecurity> secstoremove =new HashSet<>();
					for (MetaObjectSecurity metaObjectSecurity : secs1) {
						for (MetaObjectSecurity delMetaObjectSecurity : delSecs) {
							if((metaObjectSecurity.getRole() != null && metaObjectSecurity.getRole().equals(delMetaObjectSecurity.getRole())) || 
									(metaObjectSecurity.getUser() != null && metaObjectSecurity.getUser().equals(delMetaObjectSecurity.getUser()))) {
								secstoremove.add(metaObjectSecurity);
							}
						}
					}
					secs1.removeAll(secstoremove);
					allSecsMap = secs1.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
					
					
					for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
			        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
			        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

			        	// If the security record for this combination of role and user is new (is null), create a new security record
			        	if (security == null) {
							security = new MetaObjectSecurity();
							security.setMetaObject(metaObj);
							security.setRole(metaObjectSecurityDTO.getRole());
							security.setUser(metaObjectSecurityDTO.getUser());
			        	} 
			        	// regardless of whether there was a previous security object defined for the current role/user combination,
			        	// set the access to the value provided in this save
						security.setAccess(metaObjectSecurityDTO.getAccessPermission());
						if(fromSecondAndThirdTab) {
							metaObjectSecurityRepository.save(security);
						}else {
							secs1.add(security);
						}
						

					}
					if(!fromSecondAndThirdTab) {
						metaObj.setMetaObjectSecurity(secs1);
					}
					metaObjectRepository.save(metaObj);
				} else if(applyToSubfolders && metaObj.getObjType() == MetaObjectType.FOLDER.getCode() && metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
					applyToSubfolders(metaObj,metaobjectDTO,fromSecondAndThirdTab,delSecs);
				}
			}
		}
	}
	
}
