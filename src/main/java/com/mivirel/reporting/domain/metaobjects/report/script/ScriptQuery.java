package com.mivirel.reporting.domain.metaobjects.report.script;

import com.mivirel.reporting.domain.metaobjects.report.publisher.TransBase;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A named input of a script bean. For type "orbitqe" the query model is run and its result handed
 * to the script as a CSV file; otherwise sql is handed over as given. The script refers to it as
 * ${name}.
 */
@XStreamAlias("squery")
public class ScriptQuery extends TransBase {

    private static final long serialVersionUID = 1L;

    @XStreamAsAttribute private String id;
    @XStreamAsAttribute private String name;
    @XStreamAsAttribute private String type;
    private String sql;
    private ClientQueryModel clientQueryModel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
