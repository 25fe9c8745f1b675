/*
 * Holds a mutable annotation whose src and context are fixed by the constructor and whose other
 * fields are set afterwards. The shapes list exists from construction and grows only through
 * addShapes or through the live list getShapes returns. Because instances are Java-serialized into
 * storage, the class shape and its serialVersionUID together decide whether stored rows can still
 * be read.
 */
package com.mivirel.reporting.collaboration.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One annotation drawn on a snapshot: its shapes, text and badge bounds. Stored serialized in the
 * annotation column of {@code CollaborationSnapshotAnnotation} and sent to the client as JSON.
 */
public class Annotation implements Serializable {

    /**
     * Java serialization checks this value against stored data. Changing it, or changing fields
     * incompatibly, makes previously stored annotations fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setId is called; the constructor does not set it.
     */
    private Long id;
    private final String src;
    private final String context;
    private String text;
    private boolean editable;
    private Date createdDate;
    private String createdBy;
    private int sequence;
    /**
     * Created empty and final, so it is never null, even for an annotation with no shapes.
     */
    private final List<AnnotationShape> shapes = new ArrayList<>();
    private AnnotationBadgetBoundData badgetBoundData;

    public Annotation(String src, String context) {
        this.src = src;
        this.context = context;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSrc() {
        return src;
    }

    public String getContext() {
        return context;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Returns the live list, not a copy, so additions or removals made by a caller change this
     * annotation.
     */
    public List<AnnotationShape> getShapes() {
        return shapes;
    }

    /**
     * Appends exactly one shape per call, despite the plural name. Duplicates are kept and order
     * of calls is preserved.
     */
    public void addShapes(AnnotationShape shape) {
        this.shapes.add(shape);
    }

    public AnnotationBadgetBoundData getBadgetBoundData() {
        return badgetBoundData;
    }

    public void setBadgetBoundData(AnnotationBadgetBoundData badgetBoundData) {
        this.badgetBoundData = badgetBoundData;
    }
}
