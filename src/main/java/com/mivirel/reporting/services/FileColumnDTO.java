/*
 * Pairs an Apache POI spreadsheet cell with the column label text read for it, as a simple mutable
 * holder.
 */
package com.mivirel.reporting.services;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Response class to contain cell object and the real column label.
 */
public class FileColumnDTO {

    /**
     * The spreadsheet cell the label was taken from.
     */
    private Cell cell;

    /**
     * The column label as text, held apart from the cell.
     */
    private String columnValue;

    public FileColumnDTO(Cell cell, String columnValue) {
        this.cell = cell;
        this.columnValue = columnValue;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public String getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(String columnValue) {
        this.columnValue = columnValue;
    }
}
