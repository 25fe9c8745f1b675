/*
 * Describes a script definition that XStream maps to an sbean element, with name, type and logic
 * as XML attributes. Each bean can hold its own queries and a nested list of child beans, so
 * definitions form a tree.
 */
package com.mivirel.reporting.domain.metaobjects.report.script;

import com.mivirel.reporting.domain.metaobjects.report.publisher.TransBase;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("sbean")
public class ScriptBean extends TransBase {
    /**
     * Name, type and logic all default to empty strings rather than null.
     */
    @XStreamAsAttribute private String scriptLogic="";
    @XStreamAsAttribute
    private String name     = "";
    @XStreamAsAttribute
    private String scriptType     = "";
    /**
     * Null until first read, because getBands creates the list on demand; after setBands(null) the
     * next read yields a fresh empty list.
     */
    private List<ScriptBean> beans = null;
    /**
     * Created up front, unlike beans, so getQueries returns null only after setQueries(null).
     */
    private List<ScriptQuery> queries = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getScriptLogic() {
        return scriptLogic;
    }

    public void setScriptLogic(String scriptLogic) {
        this.scriptLogic = scriptLogic;
    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }
    public List<ScriptBean> getBands() {
        if (beans == null) {
            beans = new ArrayList<ScriptBean>();
        }
        return beans;
    }

    public void setBands(List<ScriptBean> beans) {
        this.beans = beans;
    }


    public List<ScriptQuery> getQueries() {
        return queries;
    }

    public void setQueries(List<ScriptQuery> queries) {
        this.queries = queries;
    }



    /**
     * Goes through getBands, so it works even before any child list exists.
     */
    public void addBand(ScriptBean beans) {
        getBands().add(beans);
    }

    public void addQuery(ScriptQuery query) {
        getQueries().add(query);
    }
}
