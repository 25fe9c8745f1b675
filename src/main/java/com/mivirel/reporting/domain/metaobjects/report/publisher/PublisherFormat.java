package com.mivirel.reporting.domain.metaobjects.report.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A value format of a publisher report: the band column it applies to ("Band.COL2") and the
 * format pattern, written as a YARG format element.
 */
@XStreamAlias("format")
public class PublisherFormat extends TransBase {

    private static final long serialVersionUID = 1L;

    @XStreamAsAttribute private String name;
    @XStreamAsAttribute private String format;

    public PublisherFormat() {}

    public PublisherFormat(String name, String format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
