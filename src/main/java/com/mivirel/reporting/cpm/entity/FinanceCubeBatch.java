/*
 * JPA entity for a cube batch, stored in orb_cpm_cube_batch and joined to the MetaObject table on
 * id, with discriminator 32 marking its rows. It keeps a status string, a lazily loaded required
 * link to its FinanceCube, a process id and a clear-batch integer. The copy constructor carries
 * over these fields, both locale texts and the batchFiles property. Equality builds on
 * MetaObject's check plus the id.
 */
package com.mivirel.reporting.cpm.entity;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "orb_cpm_cube_batch")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "32")
public class FinanceCubeBatch extends MetaObject {
	
	private static final long serialVersionUID = 1L;
	@Column
	private String  status;
	/**
	 * Lazy, so the cube loads on first access; the join column is non-null, so set a cube before
	 * persisting.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="finance_cube_id", nullable=false)
	private FinanceCube financeCube;
	@Column(name = "process_id")
	private Long processId;
	@Column(name = "clear_batch")
	private Integer clearBatch;
	
	public FinanceCubeBatch(){
		
	}
	
	/**
	 * Does not copy the id; the cube reference is shared, not duplicated.
	 */
	public FinanceCubeBatch(FinanceCubeBatch financeCubeBatch){
		this.status=financeCubeBatch.status;
		this.financeCube=financeCubeBatch.financeCube;
		this.processId = financeCubeBatch.processId;
		this.clearBatch = financeCubeBatch.clearBatch;
		this.setDefaultLocaleName(financeCubeBatch.getDefaultLocaleName());
		this.setDefaultLocaleDescription(financeCubeBatch.getDefaultLocaleDescription());
		this.setProperty("batchFiles", financeCubeBatch.getProperty("batchFiles"));
	}

	public Long getProcessId() {
		return processId;
	}
	public void setProcessId(Long processId) {
		this.processId = processId;
	}
	public FinanceCube getFinanceCube() {
		return financeCube;
	}
	public String getStatus() {
		return status;
	}
	public void setFinanceCube(FinanceCube financeCube) {
		this.financeCube=financeCube;
	}
	public void setStatus(String status) {
		this.status=status;
	}
	
	public Integer getClearBatch() {
		return clearBatch;
	}

	public void setClearBatch(Integer clearBatch) {
		this.clearBatch = clearBatch;
	}

	/**
	 * Holds only when MetaObject's equals holds and both ids match, compared null-safely.
	 */
	public boolean equals(Object obj) {
		if(!super.equals(obj))
			return false;
		FinanceCubeBatch fobj=(FinanceCubeBatch)obj;
		return Objects.equals(getId(), fobj.getId());
	}
	
	public int hashCode(){
		return super.hashCode();
	}
}
