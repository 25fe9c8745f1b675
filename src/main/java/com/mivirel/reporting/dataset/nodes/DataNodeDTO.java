package com.mivirel.reporting.dataset.nodes;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the data node tree the dataset wizard shows: a data node, or a file with one child per
 * sheet. Null fields are left out of the JSON, so a node whose checked is null has no check box.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DataNodeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String text;
	private String qtip;
	private DataNode dataNode;
	private Boolean checked;
	private boolean leaf;
	private String errorMessage;
	private List<DataNodeDTO> children;

	public DataNodeDTO() {
	}

	public DataNodeDTO(int id, String text, String qtip, DataNode dataNode) {
		this.id = id;
		this.text = text;
		this.qtip = qtip;
		this.dataNode = dataNode;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getQtip() {
		return qtip;
	}

	public void setQtip(String qtip) {
		this.qtip = qtip;
	}

	public DataNode getDataNode() {
		return dataNode;
	}

	public void setDataNode(DataNode dataNode) {
		this.dataNode = dataNode;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public List<DataNodeDTO> getChildren() {
		return children;
	}

	public void setChildren(List<DataNodeDTO> children) {
		this.children = children;
	}

	public void addChidren(DataNodeDTO child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}
}
