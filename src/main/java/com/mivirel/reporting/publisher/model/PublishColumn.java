/*
 * Serializable holder for a cell width and a value, both kept as strings and stored without
 * parsing or checks.
 */
package com.mivirel.reporting.publisher.model;

import java.io.Serializable;

public class PublishColumn implements Serializable{
	
	private String cellWidth;
    private String value;
    
    public String getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(String cellWidth) {
        this.cellWidth = cellWidth;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
	
}
