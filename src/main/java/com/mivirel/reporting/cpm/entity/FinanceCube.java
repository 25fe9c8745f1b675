/*
 * JPA entity for a finance cube, stored as a subtype of `MetaObject` in its own table joined on
 * the parent id. It links a required SQL data source, an optional source connection, a drill-down
 * flag and a balance count to a set of batches that it persists and removes along with itself. A
 * copy constructor duplicates the settings while sharing the linked entities, and equality is
 * delegated to the parent plus an id check.
 */
package com.mivirel.reporting.cpm.entity;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Joined inheritance: a row here shares its key with the parent row, and the discriminator value
 * "31" marks parent rows of this type.
 */
@Entity
@Table(name = "orb_cpm_finance_cube")
@PrimaryKeyJoinColumn(referencedColumnName="id")
@DiscriminatorValue(value="31")
public class FinanceCube extends MetaObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * JPA needs this no-argument constructor to create instances when it loads them.
	 */
	public FinanceCube() {
	}
    /**
     * Constructor invoked to clone copy this object..
     * @param financeCube
     */
    public FinanceCube(FinanceCube financeCube) {
    	// The data source and connection are copied by reference, so the copy points at the same
    	// linked entities. No batches and no id are copied, so the copy starts with an empty batch
    	// set.
    	this.dataSource = financeCube.getDataSource();
    	this.sourceDataConnection = financeCube.getSourceDataConnection();
    	this.setDefaultLocaleName(financeCube.getDefaultLocaleName());
    	this.setDefaultLocaleDescription(financeCube.getDefaultLocaleDescription());
    	this.setIsDrillDownEnabled(financeCube.getIsDrillDownEnabled());
    	this.setNoOfBal(financeCube.getNoOfBal());
    }
	
	/**
	 * `FinanceCubeBatch.financeCube` owns the foreign key. Persist and remove cascade to batches,
	 * and a batch taken out of this set is deleted as an orphan.
	 */
	@OneToMany(cascade = {CascadeType.REMOVE, CascadeType.PERSIST}, 
			fetch =FetchType.LAZY, 
			mappedBy = "financeCube",
			targetEntity = FinanceCubeBatch.class, 
			orphanRemoval = true)
	private Set<FinanceCubeBatch> financeCubeBatches = new HashSet<>();
	
	/**
	 * This returns the live managed set, so adding or removing batches through it is what the
	 * persistence context tracks.
	 */
	public Set<FinanceCubeBatch> getFinanceCubeBatches() {
		return financeCubeBatches;
	}
	
	/**
	 * A data source is required, because the join column is non-nullable, and it is loaded lazily
	 * on first access.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="datasource_id", nullable = false)
	private SqlDataSource dataSource;
	
	public SqlDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(SqlDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	@Column(name="drilldown_enabled")
	private Boolean isDrillDownEnabled;
	
	
	/**
	 * Number of balances 
	 */
	@Column(name="no_bal_formula")
	private int noOfBal;
	
	/**
	 * This connection is optional and typed as a general `MetaObject`, so any parent-type entity
	 * can be linked here.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "source_connection_id")
	private MetaObject sourceDataConnection;


	public MetaObject getSourceDataConnection() {
		return sourceDataConnection;
	}
	public void setSourceDataConnection(MetaObject sourceDataConnection) {
		this.sourceDataConnection = sourceDataConnection;
	}
	public Boolean getIsDrillDownEnabled() {
		return isDrillDownEnabled;
	}
	public void setIsDrillDownEnabled(Boolean isDrillDownEnabled) {
		this.isDrillDownEnabled = isDrillDownEnabled;
	}
	public int getNoOfBal() {
		return noOfBal;
	}
	public void setNoOfBal(int noOfBal) {
		this.noOfBal = noOfBal;
	}
	public void setFinanceCubeBatches(Set<FinanceCubeBatch> financeCubeBatches) {
		this.financeCubeBatches = financeCubeBatches;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// `super.equals` must accept the object before the cast; after that, the ids are compared,
		// which needs `getId()` to be non-null on this object.
		if(!super.equals(obj))
			return false;
		
		FinanceCube fobj = (FinanceCube) obj;
		
		if( !this.getId().equals(fobj.getId()) ) {
			return false;
		}
		return true;
	}	
	
}
