package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.BusinessObjectCategoriesDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectSecurityDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private MetaObjectSecurityRepository metaObjectSecurityRepository;

    /**
     * Returns a single root node of type 11 that accepts drops but cannot be dragged.
     */
    @Transactional(readOnly = true)
    public List<INode> loadBusinessObjectParent(Long businessObjectId){
        Category businessObject = (Category) metaObjectRepository.getOne(businessObjectId);
        if(businessObject == null){
            throw new IllegalStateException("businessObject not found with ID : "+businessObjectId);
        }
        Node mainNode = new Node(businessObject.getId(),
                businessObject.getDefaultLocaleName(),
                businessObject.getDefaultLocaleDescription(),
                11,
                businessObject.getLastModifiedDate(),
                businessObject.getObjectKey());
        mainNode.setAllowDrop(true);
        mainNode.setAllowDrag(false);
        List<INode> nodes = new ArrayList<>();
        nodes.add(mainNode);
        return nodes;
    }

    public List<INode> loadBusinessObjectChildrenByType(Long businessObjectId, Long type, boolean applySecurity){
        List<INode> nodes = new ArrayList<>();
        // A positive type returns the two virtual groups, Measures first. Otherwise -1 lists
        // dimension fields, -2 lists facts, and any other value lists attr, key and other. type
        // must not be null.
        if(type > 0l){
            // top level: virtual "Dimensions" (-1) and "Measures" (-2) groups
            Node node1 = new Node(-1l, "Dimensions", "Shows all dimension fields in this business object", -21, null, null);
            Node node2 = new Node(-2l, "Measures", "Shows all measure fields in this business object", -22, null, null);

            nodes.add(node2);
            nodes.add(node1);
        }
        else{
            Category categoryMain = (Category) metaObjectRepository.getOne(businessObjectId);
            String attrType = "attr,key,other";
            if(type.intValue() == -1){
                attrType = "dim,attr,key,other";
            }
            else if(type.intValue() == -2){
                attrType = "fact";
            }
            // Only subcategories are walked; columns attached directly to the business object are
            // not listed here.
            List<Category> categories = categoryMain.getCategories();
            for (Category category : categories) {
                nodes.addAll(getAllColumnsUnderCategory(category, attrType, applySecurity));
            }
        }
        return nodes;
    }

    private List<INode> getAllColumnsUnderCategory(Category category, String attrType, boolean applySecurity){
        List<INode> nodes = new ArrayList<>();
        List<LogicalColumn> logicalColumns = category.getLogicalColumns();
        for (LogicalColumn logicalColumn : logicalColumns) {
            // Visible when security is off, or when the column has no security rows at all.
            // Otherwise hasSecurity decides.
            boolean hasSecurity = false;
            if(!applySecurity){
                hasSecurity = true;
            }
            else {
                if (metaObjectSecurityRepository.hasSecurityDefined(logicalColumn.getId()) == 0) {
                    hasSecurity = true;
                } else {
                    hasSecurity = hasSecurity(logicalColumn.getId());
                }
            }
            try {
                // A true "hdn" property hides the column whatever its security. A missing property
                // map or a non-Boolean value throws, is ignored, and the column keeps its security
                // result.
                if (logicalColumn.getProperties().get("hdn") != null && (true == (boolean) logicalColumn.getProperties().get("hdn"))) {
                    hasSecurity = false;
                }
            }
            catch(Exception e){
                //ignore
            }
            // The field type code is matched by substring against the comma-separated list, so
            // "fact" only passes for type -2.
            if(hasSecurity && attrType.indexOf(logicalColumn.getFieldType().getCode()) != -1) {
                // Node ids are composite, category id then column id, e.g. category 12 and column
                // 345 give "12~345".
                Node node = new Node(category.getId()+"~"+logicalColumn.getId(), logicalColumn.getProperties(),
                        8,
                        logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
                node.setLeaf(true);
                node.setAllowDrop(false);
                node.setAllowDrag(true);
                node.setProperties(logicalColumn.getProperties());
                node.setCategoryName(category.getDefaultLocaleName());
                nodes.add(node);
            }

        }
        // A subcategory that fails the security check hides all of its descendants. Those that
        // pass are flattened into the same list.
        List<Category> categories = category.getCategories();
        for(Category category1 : categories) {
            boolean hasSecurity = false;
            if(!applySecurity){
                hasSecurity = true;
            }
            else {
                if (metaObjectSecurityRepository.hasSecurityDefined(category1.getId()) == 0) {
                    hasSecurity = true;
                } else {
                    hasSecurity = hasSecurity(category1.getId());
                }
            }
            if(hasSecurity) {
                nodes.addAll(getAllColumnsUnderCategory(category1, attrType, applySecurity));
            }
        }
        return nodes;
    }

    /**
     * Returns permitted categories first, then the permitted direct columns. reportEditor must not
     * be null.
     */
    public List<INode> loadBusinessObjectChildren(Long businessObjectId, Boolean reportEditor, boolean applySecurity){
        Category categoryMain = (Category) metaObjectRepository.getOne(businessObjectId);
        List<INode> nodes = new ArrayList<>();
        List<Category> categories = categoryMain.getCategories();
        if(categories != null){
            for (Category category : categories) {
                boolean hasSecurity = false;
                if(!applySecurity){
                    hasSecurity = true;
                }
                else {
                    if (metaObjectSecurityRepository.hasSecurityDefined(category.getId()) == 0) {
                        hasSecurity = true;
                    } else {
                        hasSecurity = hasSecurity(category.getId());
                    }
                }
                if(hasSecurity) {
                    Node node = new Node(category.getId(), category.getDefaultLocaleName(), category.getDefaultLocaleDescription(), category.getObjType(), category.getLastModifiedDate(), category.getObjectKey());
                    // Categories can be dragged only outside the report editor, except
                    // hierarchies, which are always draggable.
                    node.setAllowDrag(!reportEditor);
                    node.setAllowDrop(true);
                    node.setCategoryType(category.getCategoryType().getCode());
                    node.setCategoryName(category.getDefaultLocaleName());
                    node.setProperties(category.getProperties());
                    // Hierarchy categories come with their columns preloaded. These columns skip
                    // the security and "hdn" checks applied to direct columns below.
                    if(category.getProperties().get("hier") != null){
                        node.setIconCls("x-fa fa-sitemap");
                        node.setAllowDrag(true);
                        List<INode> childNodes = new ArrayList<>();
                        List<LogicalColumn> logicalColumns = category.getLogicalColumns();
                        for (LogicalColumn logicalColumn : logicalColumns) {
                            Node childNode = new Node(category.getId() + "~" + logicalColumn.getId(), logicalColumn.getProperties(),
                                    8,
                                    logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
                            childNode.setLeaf(true);
                            if (!applySecurity) {
                                // The source table tip is added only when security is not applied.
                                childNode.setQtip("Derived from logical table =>" + logicalColumn.getLogicalTable().getDefaultLocaleName());
                            }
                            childNode.setAllowDrop(false);
                            childNode.setAllowDrag(true);
                            childNode.setProperties(logicalColumn.getProperties());
                            childNodes.add(childNode);
                        }
                        node.setChildren(childNodes);
                    }
                    nodes.add(node);
                }
            }
        }
        List<LogicalColumn> logicalColumns = categoryMain.getLogicalColumns();
        for (LogicalColumn logicalColumn : logicalColumns) {
            boolean hasSecurity = false;
            if(!applySecurity){
                hasSecurity = true;
            }
            else {
                if (metaObjectSecurityRepository.hasSecurityDefined(logicalColumn.getId()) == 0) {
                    hasSecurity = true;
                } else {
                    hasSecurity = hasSecurity(logicalColumn.getId());
                }
            }
            try {
                if (logicalColumn.getProperties().get("hdn") != null && (true == (boolean) logicalColumn.getProperties().get("hdn"))) {
                    hasSecurity = false;
                }
            }
            catch(Exception e){
                //ignore
            }
            if(hasSecurity) {
                Node node = new Node(categoryMain.getId() + "~" + logicalColumn.getId(), logicalColumn.getProperties(),
                        8,
                        logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
                node.setLeaf(true);
                node.setAllowDrop(false);
                node.setAllowDrag(true);
                if (!applySecurity) {
                    node.setQtip("Derived from logical table =>" + logicalColumn.getLogicalTable().getDefaultLocaleName());
                }
                node.setProperties(logicalColumn.getProperties());
                nodes.add(node);
            }

        }

        return nodes;
    }

    /**
     * Builds the whole subtree eagerly and marks it loaded. Columns are type 8 with their plain
     * id, nested categories type 10.
     */
    private INode getBusinessObject(Category cat, int objectType){
        Node mainNode = new Node(cat.getId(), cat.getDefaultLocaleName(), cat.getDefaultLocaleDescription(),
                objectType, cat.getLastModifiedDate(), cat.getObjectKey());
        mainNode.setLoaded(true);
        List<LogicalColumn> logicalColumns = cat.getLogicalColumns();
        for(LogicalColumn logicalColumn : logicalColumns){
            Node node = new Node(logicalColumn.getId(),logicalColumn.getDefaultLocaleName(), logicalColumn.getDefaultLocaleDescription(),
                    8, logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
            node.setLeaf(true);
            node.setAllowDrop(false);
            mainNode.addChildren(node);
        }
        List<Category> categories = cat.getCategories();
        for (Category category : categories){
            mainNode.addChildren(getBusinessObject(category, 10));
        }
        return mainNode;
    }

    /**
     * Report columns tied to removed entries are deleted first, then the security rows for those
     * entries, and only then is the tree rewritten. removedCols maps a logical column id to its
     * category id, or a category id to itself when the whole category was removed.
     */
    @Transactional
    public void saveBusinessObjectChanges(BusinessObjectCategoriesDTO businessObjectDTO, HashMap<Long, Long> removedCols){
        HashMap<String, List<Long>> logicalCols = new HashMap<>();
        if(removedCols != null && !removedCols.keySet().isEmpty()) {
            logicalCols = findReportColOnCategoryCol(removedCols);
        }if(logicalCols != null && !logicalCols.isEmpty()){
            deleteReportColBasedonLogicalCol(logicalCols);
        }
        if(removedCols != null && !removedCols.keySet().isEmpty()) {
            Set<MetaObjectSecurity> secs = new HashSet<>();
            Set<Map.Entry<Long, Long>> entries = removedCols.entrySet();
            for(Map.Entry<Long, Long> entry : entries){
                Long key = entry.getKey();
                Long value = entry.getValue();
                // A key equal to its value marks a removed category, so every security row of that
                // category goes. Otherwise only the rows for that column inside that category go.
                if(key.equals(value)){
                    List<MetaObjectSecurity> security = metaObjectSecurityRepository.findSecurityByCategoryId(value);
                    secs.addAll(security);
                }
                else {
                    List<MetaObjectSecurity> security = metaObjectSecurityRepository.findSecurityByCategoryIdAndLogicalColumnId(value, key);
                    secs.addAll(security);
                }
            }

            if(secs != null){
                metaObjectSecurityRepository.deleteAll(secs);
            }
        }
        Category businessObject = (Category) metaObjectRepository.getOne(businessObjectDTO.getId());
        // Children, security and name are written only for a loaded DTO. A blank text keeps the
        // existing name.
        if(businessObjectDTO.getLoaded()){
            setBusinessObjectChildren(businessObject, businessObjectDTO);
            setSecurityRolesAndUsers(businessObject, businessObjectDTO, null);
            if(StringUtils.isNotBlank(businessObjectDTO.getText())){
                businessObject.setDefaultLocaleName(businessObjectDTO.getText());
            }
            metaObjectRepository.save(businessObject);
        }
        // The domain is the business object's grandparent; its modified stamp is updated even when
        // nothing was loaded. Any failure here is swallowed so the save above still stands.
        try {
            MetaObject domain = (MetaObject) businessObject.getParent().getParent();
            if(domain != null){
                domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
                domain.setLastModifiedDate(new Date());
                metaObjectRepository.save(domain);
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Does nothing unless the DTO is marked modified. A non-null category means metaObject is a
     * logical column whose security is kept per category. A null category means the security set
     * of a business object or category is replaced wholesale.
     */
    private void setSecurityRolesAndUsers(MetaObject metaObject, BusinessObjectCategoriesDTO businessObjectDTO, Category category){
        if(businessObjectDTO.isModified()) {
            if (CollectionUtils.isNotEmpty(businessObjectDTO.getSecurityList().getSecurity())) {

                Set<MetaObjectSecurityDTO> secs = businessObjectDTO.getSecurityList().getSecurity();
                Set<MetaObjectSecurity> secs1 = new HashSet<>();

                // An existing row for the same role or user is reused, so saving twice updates
                // access rather than adding duplicates.
                for (MetaObjectSecurityDTO metaObjectSecurityDTO : secs) {
                    MetaObjectSecurity security = null;
                    if (metaObjectSecurityDTO.getRole() != null) {
                        if (businessObjectDTO.getNodeType() == 8) {
                            security = metaObjectSecurityRepository.findByMetaObjectAndRoleAndCategory(metaObject, metaObjectSecurityDTO.getRole(), category);
                        } else {
                            security = metaObjectSecurityRepository.findByMetaObjectAndRole(metaObject, metaObjectSecurityDTO.getRole());
                        }
                    } else {
                        User user = null;
                        // A user sent without a login is reloaded by id before lookup, so the
                        // stored entity is what gets matched and saved.
                        if (StringUtils.isBlank(metaObjectSecurityDTO.getUser().getLogin())) {
                            user = (User) userRepository.getOne(metaObjectSecurityDTO.getUser().getId());
                            metaObjectSecurityDTO.setUser(user);
                        }
                        if (businessObjectDTO.getNodeType() == 8) {
                            security = metaObjectSecurityRepository.findByMetaObjectAndUserAndCategory(metaObject, metaObjectSecurityDTO.getUser(), category);
                        } else {
                            security = metaObjectSecurityRepository.findByMetaObjectAndUser(metaObject, metaObjectSecurityDTO.getUser());
                        }
                    }
                    if (security == null) {
                        security = new MetaObjectSecurity();
                        security.setMetaObject(metaObject);
                        security.setRole(metaObjectSecurityDTO.getRole());
                        security.setUser(metaObjectSecurityDTO.getUser());
                        if (businessObjectDTO.getNodeType() == 8) {
                            security.setCategory(category);
                        }
                    }
                    security.setAccess(metaObjectSecurityDTO.getAccessPermission());
                    secs1.add(security);
                }

                // Column rows for this category are deleted, then the rebuilt set is saved, so
                // rows for roles or users left out of the DTO disappear.
                if (category != null) {//Logical Column
                    metaObjectSecurityRepository.deleteMetaObjectSecurityByMetaObjectAndCategory(metaObject, category);
                    metaObjectSecurityRepository.saveAll(secs1);
                } else {//Business Object
                    metaObject.setMetaObjectSecurity(secs1);
                }

            } else {
                if (category != null) {//Logical Column
                    metaObjectSecurityRepository.deleteMetaObjectSecurityByMetaObjectAndCategory(metaObject, category);
                } else {//Business Object
                    metaObject.setMetaObjectSecurity(null);
                }
            }
        }
    }

    /**
     * Replaces the parent's column and category lists with exactly the DTO children, so any child
     * missing from the DTO is detached. Node types other than 8 and 10 are dropped as well.
     */
    private void setBusinessObjectChildren(Category parent, BusinessObjectCategoriesDTO businessObjectDTO){
        List<Category> bussCategories = new ArrayList<>();
        List<LogicalColumn> logicalColumns = new ArrayList<>();
        List<BusinessObjectCategoriesDTO> nodes = businessObjectDTO.getChildren();
        for(BusinessObjectCategoriesDTO node : nodes){
            if(node.getNodeType() == 10){
                Category category = null;
                // An id of zero or less marks a category created in the editor. Category type 2
                // makes it a hierarchy through the "hier" property.
                if(node.getId() <= 0) {
                    category = new Category();
                    category.setParent(parent);
                    if(node.getCategoryType() ==2){
                        category.setProperty("hier", true);
                    }
                    category.setCategoryType(CategoryType.CATEGORY);
                }
                else{
                    category = (Category) metaObjectRepository.getOne(node.getId());
                }
                category.setDefaultLocaleName(node.getText());
                setSecurityRolesAndUsers(category,node, null);
                bussCategories.add(category);
                // Only loaded categories are rewritten. An unloaded existing category keeps its
                // stored children untouched.
                if(node.getLoaded()){
                    setBusinessObjectChildren(category, node);
                }
            }
            else if(node.getNodeType() == 8){
                LogicalColumn logicalColumn = null;
                // An id of zero or less marks a column newly placed here, so the entity is fetched
                // by its column id instead.
                if(node.getId() <= 0) {
                    logicalColumn = (LogicalColumn) metaObjectRepository.getOne(node.getColumnId());
                }
                else{
                    logicalColumn = (LogicalColumn) metaObjectRepository.getOne(node.getId());
                }
                setSecurityRolesAndUsers(logicalColumn,node, parent);
                logicalColumns.add(logicalColumn);
            }
        }
        parent.setLogicalColumns(logicalColumns);
        parent.setCategories(bussCategories);
    }

    /**
     * The domain supplies the locales; without domainId it is derived from the object itself.
     * previousProperties holds the inherited object's properties when there is one.
     */
    public List<PropertiesNodeDTO> loadObjectProperties(Long objectId, Long domainId){
        Domain domain = null;
        List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<>();
        MetaObject metaObject = metaObjectRepository.getOne(objectId);
        Map<String, Object> childProperties = metaObject.getChildProperties();
        IMetaObject inheritedParent =  metaObject.getInheritedMetaObject();
        if(domainId == null) {
            domain = (Domain) metaObject.getDomainFromMetaObject();
        }else {
            domain = (Domain) metaObjectRepository.getOne(domainId);
        }
        PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO(metaObject.getId(), metaObject.getProperties(), childProperties, "Y", metaObject.getObjType(), domain.getLocales());
        if(inheritedParent != null){
            propertiesNode.setPreviousProperties(inheritedParent.getProperties());
        }
        propertiesNode.setNodeType(metaObject.getObjType());
        propertiesNode.setObjectKey(metaObject.getObjectKey());

        propertiesNodeList.add(propertiesNode);

        return propertiesNodeList;
    }

    public List<PropertiesNodeDTO> loadChildrenProperties(Long objectId, Long domainId){
        Domain domain = null;
        List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<>();
        MetaObject metaObject = metaObjectRepository.getOne(objectId);
        if(domainId == null) {
            domain = (Domain) metaObject.getDomainFromMetaObject();
        }else {
            domain = (Domain) metaObjectRepository.getOne(domainId);
        }
        List<IMetaObject> children = metaObject.getChildren();
        for(IMetaObject iMetaObject : children){
            int objType = iMetaObject.getObjType();
            // Logical relationships are left out of the property list.
            if(objType != MetaObjectType.LOGICAL_RELATIONSHIP.getCode()){
                Map<String, Object>  childProperties = iMetaObject.getChildProperties();
                IMetaObject inheritedParent =  iMetaObject.getInheritedMetaObject();
                PropertiesNodeDTO childNode = new PropertiesNodeDTO(iMetaObject.getId(), iMetaObject.getProperties(), childProperties, "Y",  iMetaObject.getObjType(), domain.getLocales());
                if(inheritedParent != null){
                    childNode.setPreviousProperties(inheritedParent.getProperties());
                }

                // For logical and SQL physical columns, the parent's label becomes the parent
                // name. The parent's properties are merged over the inherited ones, winning on
                // equal keys.
                if(objType == MetaObjectType.LOGICAL_COLUMN.getCode() || objType == MetaObjectType.SQL_PHYSICAL_COLUMN.getCode() ) {
                    IMetaObject parentMetaObj = iMetaObject.getParentMetaObject();
                    if (parentMetaObj != null) {
                        Map<String, Object> parentMetaObjectProps  = parentMetaObj.getProperties();
                        childNode.setParentMetaObject((String)parentMetaObjectProps.get("label"));
                        childNode.setParentMOProperties(parentMetaObjectProps);
                        Map<String, Object> parentProps = childNode.getPreviousProperties();
                        if(parentProps == null){
                            parentProps = parentMetaObjectProps;
                        }
                        else{
                            parentProps.putAll(parentMetaObjectProps);
                        }
                        childNode.setPreviousProperties(parentProps);
                    }
                }
                childNode.setLeaf(true);
                childNode.setNodeType(iMetaObject.getObjType());
                childNode.setObjectKey(iMetaObject.getObjectKey());
                propertiesNodeList.add(childNode);
            }
        }
        return propertiesNodeList;
    }

}
