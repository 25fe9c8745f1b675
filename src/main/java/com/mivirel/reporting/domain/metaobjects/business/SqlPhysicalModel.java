/*
 * A JPA entity for an SQL physical model, stored in its own table joined to the MetaObject table
 * and marked with discriminator value 2. Settings such as the query executor name and the default
 * parent metaobject codes live in the inherited property store, which the constructor seeds and
 * the getters read back. The owning domain is held as the inherited parent. The physical tables
 * are this model's only children and are saved and deleted along with it.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.fasterxml.jackson.annotation.JsonView;
import com.mivirel.reporting.config.View;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "orb_sql_physical_model")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "2")
public class SqlPhysicalModel extends MetaObject implements IPhysicalModel {
	private static final long serialVersionUID = 1L;

	private static final String CLASS_ID = "IPhysicalModel";

	public static final String DEFAULT_QUERY_EXECUTOR_NAME = "default";
	public static final String QUERY_EXECUTOR_NAME = "qen";

	// default parent metaobject property keys
	public static final String CURRENCY_PARENT_METAOBJECT = "cpmo";
	public static final String ID_PARENT_METAOBJECT = "ipmo";
	public static final String BOOLEAN_PARENT_METAOBJECT = "bpmo";
	public static final String DATE_PARENT_METAOBJECT = "dpmo";
	public static final String DATETIME_PARENT_METAOBJECT = "dtmo";
	public static final String STRING_PARENT_METAOBJECT = "spmo";
	public static final String BASE_PARENT_METAOBJECT = "bapmo";
	
	/**
	 * Seeds each default parent metaobject key with its own key as the value, and the executor
	 * name with "default", so a new model has these settings before any configuration.
	 */
	public SqlPhysicalModel() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		
		// set default parent codes
		setProperty(CURRENCY_PARENT_METAOBJECT, CURRENCY_PARENT_METAOBJECT);
		setProperty(ID_PARENT_METAOBJECT, ID_PARENT_METAOBJECT);
		setProperty(BOOLEAN_PARENT_METAOBJECT, BOOLEAN_PARENT_METAOBJECT);
		setProperty(DATE_PARENT_METAOBJECT, DATE_PARENT_METAOBJECT);
		setProperty(DATETIME_PARENT_METAOBJECT, DATETIME_PARENT_METAOBJECT);
		setProperty(STRING_PARENT_METAOBJECT, STRING_PARENT_METAOBJECT);
		setProperty(BASE_PARENT_METAOBJECT, BASE_PARENT_METAOBJECT);
		
		setQueryExecName(DEFAULT_QUERY_EXECUTOR_NAME);
	}

    /**
     * The domain is stored as the generic parent; getDomain casts it back, so a non-null parent
     * that is not a Domain makes getDomain throw ClassCastException.
     */
    public void setDomain(Domain domain) {
        this.setParent(domain);
    }
    
    @JsonView(View.SummaryWithDetails.class)
    public Domain getDomain() {
        return (Domain) this.getParent();
    }
	
	@Override
    public List<String> getUniqueId(){
        // Always a one-element list; for example, id 42 gives "IPhysicalModel-42", and a null id
        // gives "IPhysicalModel-null".
        List<String> uid = new ArrayList<>();
        uid.add(CLASS_ID.concat("-") + this.getId());
        
        return uid;
    }
    
    @Override
	public List<IMetaObject> getChildren(){
	    // A new list is built, so callers who change the result do not change physicalTables.
	    List<IMetaObject> children = new ArrayList<>();
	    children.addAll(this.physicalTables);
	    
	    return children;
	}

	@Override
	public String getQueryExecName() {
		// A null, empty or whitespace-only value such as "  " falls back to "default"; a stored
		// value that is not a String would fail this cast.
		String executor = (String) getProperty(QUERY_EXECUTOR_NAME);
		if(StringUtils.isBlank(executor)) {
			executor =  DEFAULT_QUERY_EXECUTOR_NAME;
		}
		
		return executor;
	}
	
	public void setQueryExecName(String queryExecName) {
		setProperty(QUERY_EXECUTOR_NAME, queryExecName);
	}
	
	@Override
	public String getDefaultQueryExecClassname() {
		return "com.mivirel.reporting.metadata.query.impl.DefaultQueryExecutor";
	}

	/**
	 * Loaded lazily through the datasource_id column.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "datasource_id")
	private SqlDataSource datasource;
	
	public void setDatasource(SqlDataSource datasource) {
		this.datasource = datasource;
	}

	public SqlDataSource getDatasource() {
		return datasource;
	}

    /**
     * CascadeType.ALL makes persist, merge and remove of the model apply to every table in this
     * list.
     */
    @JsonView(View.SummaryWithDetails.class)
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent")
	private List<SqlPhysicalTable> physicalTables = new ArrayList<SqlPhysicalTable>();
	
	@Override
	public List<SqlPhysicalTable> getPhysicalTables() {
		// Returns the live list, not a copy.
		return physicalTables;
	}

	public void setPhysicalTables(List<SqlPhysicalTable> physicalTables) {
		this.physicalTables = physicalTables;
	}

	/**
	 * Only appends to the list; because the table side owns the mapping through its parent field,
	 * that field must also be set for the link to be saved.
	 */
	public void addPhysicalTable(SqlPhysicalTable table) {
		this.physicalTables.add(table);
	}

}
