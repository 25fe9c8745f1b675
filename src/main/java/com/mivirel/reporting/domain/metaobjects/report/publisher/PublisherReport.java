/*
 * Holds a report definition (a name, templates, output formats and a tree of bands under a root
 * band) that XStream maps to a report element, with the name written as an attribute.
 * initializeAndGetQueryModels walks the bands depth first, starting from the root's children, and
 * gathers each band's query models into one map keyed by query name. When asked, the same walk
 * reads date and numeric column formats from those models and appends them to the report's formats
 * list, so that list is state changed by the walk.
 */
package com.mivirel.reporting.domain.metaobjects.report.publisher;

import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * All a report definition.
 */
@XStreamAlias("report")
public class PublisherReport extends TransBase {

    @XStreamAsAttribute private String name;
    private List<PublisherTemplate> templates = new ArrayList<>();
    private List<PublisherFormat> formats = new ArrayList<>();
    /**
     * Starts as a band named Root; only its child bands are walked for queries, so queries placed
     * on the root band itself are never collected.
     */
    private PublisherBand rootBand = new PublisherBand("Root");

    public PublisherReport() {}

    public PublisherReport(String name) {this.name = name;}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PublisherTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<PublisherTemplate> templates) {
        this.templates = templates;
    }

    public PublisherBand getRootBand() {
        return rootBand;
    }

    public void setRootBand(PublisherBand rootBand) {
        this.rootBand = rootBand;
    }


    public List<PublisherFormat> getFormats() {
        return formats;
    }

    public void setFormats(List<PublisherFormat> formats) {
        this.formats = formats;
    }

    /**
     * Appends through the getter, so it adds to whatever list setTemplates last stored.
     */
    public void addTemplate(PublisherTemplate template) {
        getTemplates().add(template);
    }

    public void addFormat(PublisherFormat format) {
        getFormats().add(format);
    }


    /**
     * Returns a new map on each call, with the extra params set on every collected query model.
     * With applyFormats true the formats list grows on every call, since entries are only appended
     * and never removed.
     */
    public Map<String,Object> initializeAndGetQueryModels(Map<String,Object> extraParams, boolean applyFormats){
        PublisherBand rootBand = getRootBand();
        Map<String,Object> queryModels = new HashMap<>();
        List<PublisherBand> childBands = rootBand.getBands();
        for(Iterator<PublisherBand> iterator = childBands.iterator();iterator.hasNext();){
            PublisherBand publisherBand = iterator.next();
            populateMap(publisherBand,queryModels,extraParams,applyFormats);
        }
        return queryModels;
    }

    /**
     * Pre-order walk: a band's own queries go in, in list order, before any of its children's, so
     * the first query of the first band with queries is the one marked for bursting. A later query
     * with the same name replaces the earlier model under that key.
     */
    private void populateMap(PublisherBand publisherBand, Map<String,Object> queryModels,Map<String,Object> extraParams,boolean applyFormats) {
        List<PublisherQuery> queries =  publisherBand.getQueries();
        for(Iterator<PublisherQuery> iterator = queries.iterator();iterator.hasNext();){
            PublisherQuery publisherQuery = iterator.next();
            ClientQueryModel clientQueryModel = publisherQuery.getClientQueryModel();
            clientQueryModel.setExtraParams(extraParams);
            queryModels.put(publisherQuery.getName(),clientQueryModel);
            if(applyFormats) {
                populateFormats(publisherBand,publisherQuery,clientQueryModel);
            }

            // the first query collected is also registered as the burst query
            if(queryModels.size() == 1){
                // The check follows the put, so the size is 1 only for the first model; the burst
                // entry makes it 2, so no later query matches. Example: a first query named orders
                // gives the keys orders and MARKED_BURST_QUERY_orders.
                queryModels.put("MARKED_BURST_QUERY_"+publisherQuery.getName(),clientQueryModel);
            }
        }
        List<PublisherBand> childBands = publisherBand.getBands();
        for(Iterator<PublisherBand> childIterator = childBands.iterator();childIterator.hasNext();){
            PublisherBand childBand = childIterator.next();
            populateMap(childBand,queryModels,extraParams,applyFormats);
        }
    }

    /**
     * colIndex counts every selection, formatted or not, so a format key points at the column's
     * position. Example: in band Sales, a text selection followed by a DECIMAL selection with fmt
     * 0.00% yields the format Sales.COL1 with 0.00\%.
     */
    private void populateFormats(PublisherBand publisherBand,PublisherQuery publisherQuery, ClientQueryModel clientQueryModel) {
        List<ClientSelection> selections = clientQueryModel.getSelections();
        int colIndex = 0;
        for(ClientSelection clientSelection : selections){
            // Selections with no properties, with any other datatype or with a blank fmt are
            // skipped; fmt must be a String or the cast fails.
            if(clientSelection.getProperties() != null && (
                    "DATE".equals(clientSelection.getProperties().get("datatype")) ||
                            "DATETIME".equals(clientSelection.getProperties().get("datatype")) ||
                            "DECIMAL".equals(clientSelection.getProperties().get("datatype")) ||
                            "INTEGER".equals(clientSelection.getProperties().get("datatype")))  &&
                    StringUtils.isNotBlank((String)clientSelection.getProperties().get("fmt"))) {
                String cformat = (String) clientSelection.getProperties().get("fmt");
                // The regex replacement puts a backslash before each percent sign, so 50% becomes
                // 50\%.
                PublisherFormat format = new PublisherFormat(publisherBand.getName() + ".COL" + colIndex, cformat.replaceAll("%", "\\\\%"));
                addFormat(format);
            }
            colIndex++;
        }
    }
}
