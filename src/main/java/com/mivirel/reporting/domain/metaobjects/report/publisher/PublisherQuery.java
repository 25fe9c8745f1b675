package com.mivirel.reporting.domain.metaobjects.report.publisher;

import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * A query of a publisher band. type is the YARG loader ("sql", "groovy", ...) or "orbitqe" for a
 * query model that the Orbit query engine runs. The text goes to YARG as the query script; the
 * query model is not part of the report XML.
 */
@XStreamAlias("query")
public class PublisherQuery extends TransBase {

    private static final long serialVersionUID = 1L;

    @XStreamAsAttribute private String name;
    @XStreamAsAttribute private String type;
    @XStreamAlias("script") private String sql;
    @XStreamOmitField private ClientQueryModel clientQueryModel = new ClientQueryModel();

    public PublisherQuery() {}

    public PublisherQuery(String name) {this.name = name;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public ClientQueryModel getClientQueryModel() {
        return clientQueryModel;
    }

    public void setClientQueryModel(ClientQueryModel clientQueryModel) {
        this.clientQueryModel = clientQueryModel;
    }
}
