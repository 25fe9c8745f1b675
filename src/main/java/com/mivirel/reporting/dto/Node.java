/*
 * Builds entries for a client-side tree from metadata object properties or from plain name and
 * description values. It derives the display text, an HTML-escaped tooltip, a row class and an
 * icon class from the object type code and the id. Most constructors hand off to one of the
 * property-map or name-based base constructors, then fill in the parent, creator, access and owner
 * fields. initStyles and setReportsTreeIcons choose the styling, while populateAccessPermissions
 * and consolidatePermissions convert between ACL values and a nine-flag array. Equality and
 * hashing use only the id, ordering compares display text case-insensitively, and null fields are
 * left out of JSON.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.metaobjects.security.SecurityOwner;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.services.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Node implements INode, Serializable, Comparable<INode> {
	private static final long serialVersionUID = 1L;

	private String id;
	private String text;
	private boolean expanded;
	private boolean loaded;
	private boolean leaf;
	private Collection<INode> children;
	/**
	 * Object type code. It decides drag permission (type 4), the icon chosen in initStyles, and
	 * the report handling for types 13 and 14.
	 */
	private int nodeType;
	//***************** For Dnd
	private String qtip;
	private Date lastModifiedDate;
	private boolean allowDrag;
	/**
	 * Drop is allowed by default, while drag is turned on only for type 4 and for types 13 and 14
	 * in the constructors.
	 */
	private boolean allowDrop = true;
	//***************** End For Dnd
	//***************** For Icons
	private String cls;
	private String iconCls;
	private String icon;
	private String objectKey;
	private Map<String,Object> properties;
	private Map<String,Object> childProperties;
	private boolean shared;
	private DataSecurityDTO dataSecurity = null;
	private int categoryType;
	private String categoryName;
	private String parentId;
	private String widgetType;
	private Long createdBy;
	private Boolean checked;
	/**
	 * Summed ACL value, set through the constructors, setAccess or consolidatePermissions.
	 */
	private int access;
	private Boolean scheduleOnly;
	private String owner;
	
	private Long favoriteId;
	
	/**
	 * Nine permission flags, where index i matches the value 1 << i (1 up to 256) in
	 * populateAccessPermissions; kept out of JSON.
	 */
	@JsonIgnore
	private boolean[] accessPermissions = {false,false,false,false,false,false,false,false,false};
	
	public Node(){}

    /**
     * Delegates to the owner overload, which passes a parent id of -1 and access 0, and then
     * records the favorite id.
     */
    public Node(Long id, Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey,Long createdBy, String owner, Long favoriteId) {
        this(id,props,objectType,lastModifiedDate,objectKey,createdBy, owner);
        this.favoriteId = favoriteId;
    }

	public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey, Long createdBy, String owner){
		// A parent of -1 is stored as the string "-1", so getLongParentId returns -1 for these
		// nodes.
		this(id,props,objectType,lastModifiedDate,objectKey,Long.valueOf(-1L),createdBy, 0);
		this.owner = owner;
	}

	public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey,Long parentId,Long createdBy, String owner){
    	this(id,props,objectType,lastModifiedDate,objectKey,parentId,createdBy, 0);
    	this.owner = owner;
	}

	public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey,Long parentId,Long createdBy, int access, String owner){
		this(id,props,objectType,lastModifiedDate,objectKey,parentId,createdBy, access);
		this.owner = owner;
	}
	
	/**
	 * Base for the parent, creator and access overloads; reads report_type into widgetType again.
	 * A null parentId stays null instead of becoming "null".
	 */
	public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey,Long parentId,Long createdBy, int access){
    	this(id,props,objectType,lastModifiedDate,objectKey);
    	if(props != null){
		widgetType = (String) props.get("report_type");
    	}
    	this.parentId = parentId != null ? parentId.toString() : null;
    	this.createdBy = createdBy;
    	this.access = access;
    }
    
    /**
     * Keeps the full property map only when the flag is Boolean.TRUE; otherwise properties stays
     * null unless the delegated constructor set it for type 6.
     */
    public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey,Boolean loadProperties){
    	this(id,props,objectType,lastModifiedDate,objectKey);
    	if(loadProperties == Boolean.TRUE)
    		this.properties = props;
    }

	/**
	 * String-id variant, used by the IMetaObject constructor. The "name" entry must be a
	 * LocalizedString, and its default-locale text becomes the node text.
	 */
	public Node(String id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey){
		this.id = id;
		this.objectKey = objectKey;
		this.text =  ((LocalizedString) props.get("name")).getDefaultLocaleString();
		// The description's default-locale text, or the name when no description entry exists, is
		// HTML-escaped for the tooltip.
		this.qtip = EscapeChars.forHTMLTag( props.get("description") != null ? ((LocalizedString) props.get("description")).getDefaultLocaleString() : this.text) ;
		this.nodeType = objectType;
		this.lastModifiedDate = lastModifiedDate;
		if(this.nodeType == 4){
			this.allowDrag = true;
		}
		// -99 marks an id that is not numeric. initStyles then gives a child row class and no
		// icon, because -99 is neither positive nor -100.
		int idValue = -99;
		try {
		    String id1 = this.id;
	        // For a compound id only the part after the first "~" is parsed: "5~42" gives 42,
	        // while "abc" fails to parse and keeps -99.
	        if(id.contains("~")) {
	            id1 = StringUtils.substringAfter(id1, "~");
	        }
			idValue = Integer.parseInt(id1);
		} catch (NumberFormatException nfe) {
		    //nothing
		}
		this.initStyles(idValue, objectType, props);
	}
	
	/**
	 * Name-based variant with a String id. A blank description falls back to the name, and because
	 * no property map is passed, a type 8 node always gets the text icon.
	 */
	public Node(String id,String name,String description,int objectType,Date lastModifiedDate,String objectKey){
		this.id = id;
		this.objectKey = objectKey;
		this.text =  name;
		this.qtip = EscapeChars.forHTMLTag( StringUtils.isNotBlank(description) ? description : this.text) ;
		this.nodeType = objectType;
		this.lastModifiedDate = lastModifiedDate;
		if(this.nodeType == 4){
			this.allowDrag = true;
		}
		int idValue = -99;
		try {
		    String id1 = this.id;
            if(id.contains("~")) {
                id1 = StringUtils.substringAfter(id1, "~");
            }
			idValue = Integer.parseInt(id1);
		} catch (NumberFormatException nfe) {
            //nothing
		}
		this.initStyles(idValue, objectType, null);
	}
	
	public Node(Long id, String name,String description,int objectType,Date lastModifiedDate,String objectKey, String owner){
	    this(id,name,description,objectType,lastModifiedDate,objectKey);
	    this.owner = owner;
	}
	
	/**
	 * Long-id variant. The id is stored as its decimal string and passed straight to initStyles
	 * without any parsing.
	 */
	public Node(Long id, String name,String description,int objectType,Date lastModifiedDate,String objectKey){
		this.id = ""+id;
		this.objectKey = objectKey;
		this.text =  name;
		this.qtip = EscapeChars.forHTMLTag( StringUtils.isNotBlank(description) ? description : this.text) ;
		this.nodeType = objectType;
		this.lastModifiedDate = lastModifiedDate;
		if(this.nodeType == 4){
			this.allowDrag = true;
		}
		this.initStyles(id, objectType, null);
	}	
	
	public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey){
		this(id,props,objectType,lastModifiedDate,objectKey,(Long)null);
	}
	
	/**
	 * Central map-based constructor. scheduleOnly is true only when runType equals "SCHEDULEONLY",
	 * and report_type is copied into widgetType.
	 */
	public Node(Long id,Map<String,Object> props,int objectType,Date lastModifiedDate,String objectKey,Long securityid){
		this.id = ""+id;
		this.objectKey = objectKey;
		this.text =  ((LocalizedString) props.get("name")).getDefaultLocaleString();
		LocalizedString localizedDescription = ((LocalizedString) props.get("description"));
		String description = localizedDescription != null ? localizedDescription.getDefaultLocaleString() : null ;
		this.qtip = EscapeChars.forHTMLTag( StringUtils.isNotBlank(description) ? description : this.text) ;
		this.nodeType = objectType;
		this.lastModifiedDate = lastModifiedDate;
		this.scheduleOnly ="SCHEDULEONLY".equals(props.get("runType"));
		widgetType = (String) props.get("report_type");
		if(this.nodeType == 4){
			this.allowDrag = true;
		}
		// Type 6 keeps the whole property map and copies any row-level security into a
		// DataSecurityDTO. Each security owner key adds one role constraint carrying its type,
		// name and formula.
		if(objectType == 6){
			this.properties = props;
    		if(props != null && props.containsKey("rls")){
    			RowLevelSecurity rls = (RowLevelSecurity)props.get("rls");
    			this.dataSecurity = new DataSecurityDTO();
    			this.dataSecurity.setType(rls.getType().toString());
    			this.dataSecurity.setGlobalConstraint(rls.getGlobalConstraint());
    			this.dataSecurity.setInitializationBlock(rls.getInitilaizationBlock());
    			Map<SecurityOwner, String> roleBasedConstrains = rls.getRoleBasedConstraintMap();
    			if(roleBasedConstrains != null){
    				for(SecurityOwner key : roleBasedConstrains.keySet()){
    					RoleBasedConstraintsDTO rbcd = new RoleBasedConstraintsDTO();
    					rbcd.setType(key.getOwnerType().toString());
    					rbcd.setName(key.getOwnerName());
    					rbcd.setFormula(roleBasedConstrains.get(key));
    					this.dataSecurity.getRoleConstraints().add(rbcd);
    				}
    			}
    		}
    	}
		// Types 13 and 14 skip initStyles, so cls stays null. They are marked as draggable leaves
		// and take their icon from setReportsTreeIcons instead.
		if(objectType != 13 && objectType != 14){
			this.initStyles(id, objectType, props);
		}
		else{
			this.leaf = true;
			this.allowDrag = true;
			if(props!=null){
				String reportType=null;
				if( props.containsKey("report_type")) {
					reportType = (String) props.get("report_type");
					// A report whose report_type is "dashboard" is switched to type 14, both on
					// the node and in the local copy, so it gets the dashboard icon.
					if("dashboard".equals(reportType)) {
						setNodeType(14);
						objectType=14;
					}
				} 
				setReportsTreeIcons(id,objectType,reportType);
			}
		}
	}
	
	/**
	 * Goes through the String-id constructor, so the numeric id is turned into text and then
	 * parsed back for styling.
	 */
	public Node(IMetaObject mo){
		this(""+mo.getId().longValue(),mo.getProperties(),mo.getObjType(),mo.getLastModifiedDate(),mo.getObjectKey());
	}
	
	/**
	 * Node with no id. Passing -100 lets initStyles assign the type icon; cls becomes the child
	 * class, and the id and text stay null.
	 */
	public Node(int objType){
	    this.nodeType = objType;
		this.initStyles(-100, objType, null);
	}

	/**
	 * Type 14 always gets the dashboard icon. For type 13 with a widget type, the checks run in
	 * order: a numeric value gets a custom-widget class ending in that number; a value containing
	 * "oper" has it replaced by "grid" ("oper_table" becomes orb-icon-grid_table); pub, script,
	 * CUSTOM and FINANCE get fixed classes; anything else is inserted into a generic analysis
	 * class. A null widget type or any other type code leaves iconCls unchanged.
	 */
	public void setReportsTreeIcons(long id,int objType,String widgetType) { // Icon finder of the analysis reports
		if(objType == 14) {
			this.iconCls  = "ORBIT-Icons orb-dashboard2 dashboard-icon-style ";
		} else if(objType == 13 && widgetType != null) {
			if(StringUtils.isNumeric(widgetType)) {	
				this.iconCls = "orb-custom-widget-"+widgetType; 
			}else if( widgetType != null && widgetType.indexOf("oper") >= 0) {
				this.iconCls = "ORBIT-Icons orb-icon-"+widgetType.replace("oper", "grid")+" oper-icon-style ";
			}else if(widgetType != null && widgetType.equals("pub")) {
				this.iconCls = "ORBIT-Icons orb-publish-report-2 pub-icon-style ";
			} else if (widgetType != null && widgetType.equals("script")) {
				this.iconCls = "ORBIT-Icons orb-script script-icon-style ";
			}else if (widgetType != null && widgetType.equals("CUSTOM")) {
				this.iconCls = "ORBIT-Icons custom-icon-style orb-custom-report ";
			}else if (widgetType != null && widgetType.equals("FINANCE")) {
				this.iconCls = "ORBIT-Icons custom-icon-style orb-finance-report-2 ";
			}else {
				this.iconCls = "ORBIT-Icons orb-icon-"+widgetType+" analysis-icon-style ";
			}			
		}
	}
	
	/**
	 * Ids -1 and -2 get the main-node row class and every other id gets the child class. Icons are
	 * set only for positive ids or -100, so 0, -1, -2 and -99 keep whatever iconCls they already
	 * had. Type codes not listed in the switch also leave iconCls unchanged.
	 */
	public void initStyles(long id,int objType,Map<String,Object> props){
		if(id == -1L || id == -2L) {
			this.cls = "tree-panel-main-node";
		} else {
			this.cls = "tree-panel-child-node";
		}
		// -100 marks nodes created without an id
		if(id > 0 || id == -100L){
		switch(objType){
		case 12:
			this.iconCls = "ORBIT-Icons orb-icon-grid x-fa fa-folder";
			break;		
		case 11:
			this.iconCls = "x-fa fa-cube";
			break;
		case 6:
			this.iconCls = "x-fa fa-cubes";
			break;
		case 7:
			this.iconCls = "x-fa fa-columns";
			break;
		case 2:
			this.iconCls = "x-fa fa-object-ungroup";
			break;
		case 9:
			this.iconCls = "x-fa fa-diamond";
			break;	
		case 4:
			this.iconCls = "x-fa fa-table";
			break;
		case 8:
			this.iconCls = "ORBIT-Icons orb-text data-text-style";
			if(props != null){
				// The FACT or DECIMAL test comes first, so a FACT column with an INTEGER data type
				// still gets the hashtag icon. A column matching none of the tests keeps the text
				// icon set above.
				if( (FieldType) props.get("ft") == FieldType.FACT || (DataType)props.get("datatype") == DataType.DECIMAL){
					this.iconCls = "ORBIT-Icons orb-hashtag data-currency-style";					
				}else if((DataType)props.get("datatype") == DataType.INTEGER){
					this.iconCls = "ORBIT-Icons orb-number data-number-style";
				}else if((DataType)props.get("datatype") == DataType.DATE){
					this.iconCls = "ORBIT-Icons orb-date data-date-style";
				}else if((DataType)props.get("datatype") == DataType.DATETIME){
					this.iconCls = "ORBIT-Icons orb-timestamp data-date-style";
				}
			}
			break;	
		case 41:
			this.iconCls = "ORBIT-Icons orb-sql-qurry";
			break;
		default:
			break;
		}
		}
	}
	
	/**
	 * Returns -1 when the id does not parse as a long, for example a null id or "5~42". Kept out
	 * of JSON.
	 */
	@JsonIgnore
	public Long getLongId() {
		try {
			return Long.parseLong(this.id);
		} catch (Exception e) {
			return -1L;
		}
	}
	
	/**
	 * Returns -1 for a null or non-numeric parent id, the same way getLongId does.
	 */
	@JsonIgnore
	public Long getLongParentId() {
		try {
			return Long.parseLong(this.parentId);
		} catch (Exception e) {
			return -1L;
		}
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	
	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getQtip() {
		return qtip;
	}

	public void setQtip(String qtip) {
		this.qtip = qtip;
	}

	public boolean isAllowDrag() {
		return allowDrag;
	}

	public void setAllowDrag(boolean allowDrag) {
		this.allowDrag = allowDrag;
	}

	public boolean isAllowDrop() {
		return allowDrop;
	}

	public void setAllowDrop(boolean allowDrop) {
		this.allowDrop = allowDrop;
	}
	
	@Override
	public int compareTo(INode o) {
		return this.text.toUpperCase().compareTo(o.getText().toUpperCase());
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Collection<INode> getChildren() {
		return children;
	}

	/**
	 * Copies the children into an insertion-ordered set, so children with duplicate ids (by
	 * equals) collapse into one. A null or empty argument leaves the current children unchanged.
	 */
	public void setChildren(Collection<INode> children) {
		if (children != null && !children.isEmpty()) {
			this.children = new LinkedHashSet<INode>(children);
		}
	}
	
	/**
	 * Creates the set on first use. Adding a child whose id equals an existing child's id has no
	 * effect.
	 */
	public void addChildren(INode in){
		if(this.children == null){
			this.children = new LinkedHashSet<INode>();
		}
		this.children.add(in);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
	
	public void setProperties(Map<String,Object> properties){
		this.properties = properties;
	}

	public DataSecurityDTO getDataSecurity() {
		return dataSecurity;
	}

	public void setDataSecurity(DataSecurityDTO dataSecurity) {
		this.dataSecurity = dataSecurity;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public Map<String, Object> getChildProperties() {
		return childProperties;
	}

	public void setChildProperties(Map<String, Object> childProperties) {
		this.childProperties = childProperties;
	}

	public boolean isShared() {
		return this.shared;
	}
	
	public void setShared(boolean shared){
		this.shared = shared;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getWidgetType() {
		return widgetType;
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	
	 public Boolean getChecked() {
		 	return checked;
		 }
	    public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public Boolean getScheduleOnly() {
		return scheduleOnly;
	}

	public void setScheduleOnly(Boolean scheduleOnly) {
		this.scheduleOnly = scheduleOnly;
	}
	
	/**
	 * Each value returned by Util.getAcls for the sum that equals a power of two from 1 to 256
	 * sets its matching flag; for example, values 1 and 4 set flags 0 and 2. Other values are
	 * ignored. Flags are only ever set here, never cleared.
	 */
	public void populateAccessPermissions(int aclSum){
		Integer[] subset = Util.getAcls(new Integer(aclSum));
		if(subset != null && subset.length >0){
			for(Integer permission : subset){
				if(permission.intValue() == 1){
					accessPermissions[0] = true;
				}
				if(permission.intValue() == 2){
					accessPermissions[1] = true;
				}
				if(permission.intValue() == 4){
					accessPermissions[2] = true;
				}
				if(permission.intValue() == 8){
					accessPermissions[3] = true;
				}
				if(permission.intValue() == 16){
					accessPermissions[4] = true;
				}
				if(permission.intValue() == 32){
					accessPermissions[5] = true;
				}
				if(permission.intValue() == 64){
					accessPermissions[6] = true;
				}
				if(permission.intValue() == 128){
					accessPermissions[7] = true;
				}
				if(permission.intValue() == 256){
					accessPermissions[8] = true;
				}
			}
		}
	}
	
	/**
	 * Adds acls[i] for every flag that is set and stores the total in access; with flags 0 and 2
	 * set, access becomes acls[0] + acls[2]. The loop runs over the length of Util.getAcls(),
	 * which must not be more than nine.
	 */
	public void consolidatePermissions(){
		int access=0;
		int[] acls = Util.getAcls();
		for(int i=0;i<acls.length;i++){
			if(accessPermissions[i]){
				access += acls[i];
			}
		}
		this.setAccess(access);
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Returns the array this node holds, so changing it changes this node's flags.
	 */
	public boolean[] getAccessPermissions() {
		return accessPermissions;
	}

	public void setAccessPermissions(boolean[] accessPermissions) {
		this.accessPermissions = accessPermissions;
	}

	public Long getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(Long favoriteId) {
		this.favoriteId = favoriteId;
	}
	
	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * The hash depends only on the id, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Node other = (Node) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
