package com.mivirel.reporting.domain.metaobjects.report.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A band of a publisher (YARG) report: its queries fill the template range of the same name, and
 * child bands nest inside it. XStream writes it in YARG's report XML form
 * (band name/orientation attributes, then bands, then queries), so keep the field order.
 */
@XStreamAlias("band")
public class PublisherBand extends TransBase {

    private static final long serialVersionUID = 1L;

    @XStreamAsAttribute private String name;
    /** "H" (horizontal) or "V" (vertical), as YARG reads it. */
    @XStreamAsAttribute private String orientation = "H";
    /**
     * Starts null and is created on the first getBands call.
     */
    private List<PublisherBand> bands = null;
    private List<PublisherQuery> queries = new ArrayList<>();

    public PublisherBand() {}

    public PublisherBand(String name) {this.name = name;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public List<PublisherBand> getBands() {
        if (bands == null) {
            bands = new ArrayList<>();
        }
        return bands;
    }

    public void setBands(List<PublisherBand> bands) {
        this.bands = bands;
    }

    public List<PublisherQuery> getQueries() {
        return queries;
    }

    public void setQueries(List<PublisherQuery> queries) {
        this.queries = queries;
    }

    public void addBand(PublisherBand band) {
        getBands().add(band);
    }

    public void addQuery(PublisherQuery query) {
        getQueries().add(query);
    }
}
