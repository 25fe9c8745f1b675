/*
 * Acts as a YARG data loader that runs a stored client query model for a band query. Constraint
 * values are filled from report parameters, value-object evaluation, the parent band's current row
 * or an ancestor band's row. The run params must carry ORBIT_QUERY_MODELS (query name to model)
 * and REPORT_PARAMS, and may carry DELIVERY_PLAN with a burst value. The stored model is
 * deep-copied by serialization first, so changes made per band row land on the copy, not on the
 * model held in the params. Resolved values are collected in a list aligned by index with the
 * model's constraints; they are written into the copy before the query runs, and the band
 * expressions are put back afterwards.
 */
package com.mivirel.reporting.services.cuba;

import com.haulmont.yarg.loaders.ReportDataLoader;
import com.haulmont.yarg.structure.BandData;
import com.haulmont.yarg.structure.ReportQuery;
import com.mivirel.reporting.domain.metaobjects.report.DeliveryPlan;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <h3>OrbitDataLoader</h3>
 * <p>Data loader class for OrbitBI Reporting</p>
 *
 * Description:
 * <p>
 * This is used during the report run  and it implements <code>com.haulmont.yarg.loaders.ReportDataLoader</code>
 */
@Component
public class OrbitDataLoader implements ReportDataLoader {

    private static final Logger logger = LoggerFactory.getLogger(OrbitDataLoader.class);

    /**
     * Evaluates value objects and runs the finished model.
     */
    @Autowired
    protected QueryResultService queryResultService;

    /**
     * Resolves each constraint of the model registered under this query's name against report
     * params, the parent band row or an ancestor band. It then runs the query and puts the band
     * expressions back. Returns null when no model is registered; a query exception is rethrown as
     * IllegalStateException, as OrbitInMemoryDataLoader does.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> loadData(ReportQuery reportQuery, BandData parentBand, Map<String, Object> params) {

        logger.debug("Started loading data for the query=>{}", reportQuery.getName());
        logger.debug("bandName=>{},queryName=>{}", parentBand.getName(), reportQuery.getName());

        List<Map<String, Object>> resultMap;
        try {
            //Get the client query model registered for this query.
            ClientQueryModel sourceModel = ((HashMap<String, ClientQueryModel>) params.get("ORBIT_QUERY_MODELS")).get(reportQuery.getName());
            //Clone
            ClientQueryModel clientQueryModel = SerializationUtils.clone(sourceModel);

            // Starts as a placeholder; each constraint gets a fresh one at the top of the loop,
            // and the report-parameter case swaps in the constraint itself.
            ClientConstraint copyConstraint = new ClientConstraint();
            Object value = null;
            String expression = null;
            // Entry i belongs to model constraint i, with null marking a constraint that was not
            // resolved.
            List<ClientConstraint> constraints = new ArrayList<>();

            if (clientQueryModel != null) {

                // Report params are merged into the model's parameter values and are also used
                // below to resolve constraint values by key.
                Map<String, Object> reportParams = (HashMap<String, Object>) params.get("REPORT_PARAMS");
                clientQueryModel.getParameterValues().putAll(reportParams);

                // Putting band data for subquery based on SQL Query
                if (clientQueryModel.getConstraints().size() > 0) {
                    // The keys of this row drive the resolution loop, so when the parent row is
                    // empty no constraint is recorded in the list.
                    Map<String, Object> currentRow = parentBand.getData();
                    Set<String> keys = currentRow.keySet();
                    String bandname;
                    String columnname;
                    String parentName;
                    int position = 0;
                    // The label lets the ancestor search jump straight to the next constraint.
                    loop:
                    for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
                        copyConstraint = new ClientConstraint();
                        // Earlier unresolved constraints hold a null entry so positions line up.
                        while (constraints.size() < position) {
                            constraints.add(null);
                        }
                        // Example: if the first constraint records nothing, the list is padded to
                        // [null] before the second is handled, so the second's entry lands at
                        // index 1.
                        position++;
                        // Single value object and no literal value yet: the value is resolved here
                        // before the key loop.
                        if (constraint.getValueObject() != null && constraint.getValue() == null) {
                            // Use the report parameter matching the formula when present
                            Object formula = constraint.getValueObject().getFormula();
                            // A list-valued parameter goes to values and any other value to value;
                            // the value object is cleared so only the parameter value remains.
                            if (constraint.getValueObject().getFormula() != null && reportParams.containsKey(formula)) {
                                Object condVal = reportParams.get(formula);
                                if (condVal instanceof ArrayList) {
                                    constraint.setValues((ArrayList<Object>) condVal);
                                    constraint.setValue(null);
                                } else {
                                    constraint.setValue(condVal);
                                    constraint.setValues(null);
                                }
                                constraint.setValueObject(null);
                            } else if (constraint.getValueObject() != null) {
                                // With no matching parameter, evaluateValue computes the value
                                // from the value object and the report params.
                                Object cValue = queryResultService.evaluateValue(constraint.getValueObject(), 50, reportParams);
                                constraint.setValue(cValue);
                            }
                        } else if (CollectionUtils.isNotEmpty(constraint.getValueObjects()) && constraint.getValues() == null) {
                            // Index counts every slot, null ones included, so a list-valued
                            // parameter is read at the same position; value objects with formula P
                            // and P = [10, 20] give values [10, 20]. Null value objects add
                            // nothing.
                            List<Object> values = new ArrayList<>();
                            //Resolve each value object from the report parameters or by evaluation
                            int index = 0;
                            for (ValueObject vo : constraint.getValueObjects()) {
                                if (vo != null) {
                                    Object formula = vo.getFormula();
                                    if (formula != null && formula instanceof String && reportParams.containsKey(formula)) {
                                        Object condVal = reportParams.get(formula);
                                        if (!(condVal instanceof ArrayList)) {
                                            values.add(condVal);
                                        } else {
                                            ArrayList<Object> indexedValues = (ArrayList<Object>) condVal;
                                            values.add(indexedValues.get(index));
                                        }
                                    } else {
                                        Object cValue = queryResultService.evaluateValue(vo, 50, reportParams);
                                        values.add(cValue);
                                    }
                                }
                                index++;
                            }
                            constraint.setValues(values);
                            constraint.setValueObjects(null);
                        }

                        // Three cases are tried for each key of the parent row, and each one that
                        // records an entry also ends the search, so at most one entry is added per
                        // constraint.
                        for (String key : keys) {
                            // Case one: the value names a report parameter. Here copyConstraint is
                            // the model constraint itself, so it is updated in place before being
                            // recorded.
                            if (reportParams != null && constraint.getValue() != null && reportParams.containsKey(constraint.getValue())) {
                                Object paramValue = reportParams.get(constraint.getValue());
                                copyConstraint = constraint;
                                if (paramValue instanceof ArrayList) {
                                    copyConstraint.setValues((ArrayList<Object>) paramValue);
                                } else {
                                    copyConstraint.setValue(paramValue);
                                }
                                constraints.add(copyConstraint);
                                break;
                            }

                            // Case two: the value is ${parent.key} for this row; the row's value
                            // is used, and the expression is kept so it can be restored after the
                            // query.
                            if (constraint.getValue() != null && constraint.getValue().equals("${" + parentBand.getName() + "." + key + "}")) {
                                value = currentRow.get(key);
                                expression = "${" + parentBand.getName() + "." + key + "}";
                                copyConstraint.setValue(value);
                                copyConstraint.setExpression(expression);
                                constraints.add(copyConstraint);
                                break;
                            } else if (constraint.getValue() != null
                                    && !reportParams.containsKey(constraint.getValue())
                                    && !constraint.getValue().equals("${" + parentBand.getName() + "." + key + "}")) {
                                // Case three: the value is read as ${band.column} of some ancestor
                                // band and is looked up by walking upward.
                                try {
                                    BandData currentBand = parentBand;
                                    BandData loopData = null;
                                    parentName = constraint.getValue().toString();
                                    // Example: ${customer.region} gives band customer and column
                                    // region. A value without braces or a dot throws here and is
                                    // passed over by the catch below, so the next key is tried.
                                    String[] parentKeys = parentName.substring(parentName.indexOf("{") + 1, parentName.indexOf("}")).split("\\.");
                                    bandname = parentKeys[0];
                                    columnname = parentKeys[1];
                                    logger.debug("BandName : " + bandname + " with Column Key : " + columnname + ", " + key);
                                    // The named band is the parent itself but its key did not
                                    // match in case two, so the next key is tried.
                                    if (currentBand.getName().equals(bandname)) {
                                        continue;
                                    }
                                    // Climbs parent bands until the name matches; reaching the top
                                    // without a match moves on to the next constraint with nothing
                                    // recorded.
                                    while (true) {
                                        loopData = currentBand.getParentBand();
                                        if (loopData == null) continue loop;
                                        if (loopData.getName().equals(bandname)) {
                                            for (Map.Entry<String, Object> data : loopData.getData().entrySet()) {
                                                if (data.getKey().equals(columnname)) {
                                                    // A null column value becomes an empty string, so
                                                    // the constraint still receives a value.
                                                    value = data.getValue() != null
                                                            ? data.getValue()
                                                            : "";
                                                    expression = "${" + bandname + "." + columnname + "}";
                                                    copyConstraint.setValue(value);
                                                    copyConstraint.setExpression(expression);
                                                    constraints.add(copyConstraint);
                                                    logger.debug("BandName : " + bandname + " with Column Key : " + columnname + ", " + key + " has Value : " + data.getValue());
                                                    break;
                                                }
                                            }
                                            // Moves on to the next constraint whether or not the
                                            // column was found in the matched band.
                                            continue loop;
                                        } else {
                                            currentBand = loopData;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                // Resolved values are copied into the model constraints at the same index; null
                // entries leave their constraint as it was.
                if (constraints != null && constraints.size() > 0) {
                    int i = 0;
                    for (ClientConstraint stored : constraints) {
                        if (stored != null) clientQueryModel.getConstraints().get(i).setValue(stored.getValue());
                        i++;
                    }
                }

                //Find report delivery and bursting options
                addBurstingClientConstraint(clientQueryModel, reportQuery, params);

                //Set the query mode to default
                clientQueryModel.setMode("DEFAULT");
                // Runs with the substituted values, the bursting constraint when one was added,
                // and mode DEFAULT.
                OrbitQueryResult result = queryResultService.getQueryResult(clientQueryModel);
                // After the run, each resolved constraint gets its stored expression back as its
                // value, for example ${orders.id}.
                if (constraints != null && constraints.size() > 0) {
                    int i = 0;
                    for (ClientConstraint stored : constraints) {
                        if (stored != null) clientQueryModel.getConstraints().get(i).setValue(stored.getExpression());
                        i++;
                    }
                }
                resultMap = result.getRowMap();
                logger.debug("Returning result to template.");
                return resultMap;
            }
            // Reached when the models map has no entry under this query name, which leads to the
            // null return.
            logger.debug("No query attached for the Query Band=>{}", reportQuery.getName());
        } catch (DataSourceConnectionFailedException e) {
            // Each checked query failure becomes an IllegalStateException whose message names the
            // exception type and whose cause is the original.
            logger.debug("DataSourceConnectionFailedException =>{}", e);
            throw new IllegalStateException("DataSourceConnectionFailedException", e);
        } catch (OrbitMetadataException e) {
            logger.debug("OrbitMetadataException =>{}", e);
            throw new IllegalStateException("OrbitMetadataException", e);
        } catch (QueryExecutorCreationException e) {
            logger.debug("QueryExecutorCreationException =>{}", e);
            throw new IllegalStateException("QueryExecutorCreationException", e);
        } catch (OrbitQueryExecutionException e) {
            logger.debug("OrbitQueryExecutionException =>{}", e);
            throw new IllegalStateException("OrbitQueryExecutionException", e);
        }
        return null;
    }

    /**
     * Adds an equality constraint on the mapped column for bursting, only when DELIVERY_PLAN is
     * set and a model is registered under MARKED_BURST_QUERY_ plus the query name; that model is
     * only checked for presence.
     */
    @SuppressWarnings("unchecked")
    private void addBurstingClientConstraint(ClientQueryModel clientQueryModel, ReportQuery reportQuery, Map<String, Object> params) {
        if (params.get("DELIVERY_PLAN") != null) {
            logger.debug("Delivery plan exists for parent client query model.");
            DeliveryPlan deliveryPlan = (DeliveryPlan) params.get("DELIVERY_PLAN");
            ClientQueryModel burstClientQueryModel = ((HashMap<String, ClientQueryModel>) params.get("ORBIT_QUERY_MODELS")).get("MARKED_BURST_QUERY_" + reportQuery.getName());
            if (burstClientQueryModel != null) {
                logger.debug("Found bursting client query model.");
                List<ClientSelection> selections = clientQueryModel.getSelections();
                int index = 0;
                boolean flag = false;
                for (ClientSelection clientSelection : selections) {
                    // A selection matches when its logical column id, as a string, or its formula
                    // equals the plan's map field; for example id 42 matches map field 42. Only
                    // the first match is used.
                    if ((clientSelection.getLogicalColumnId() != null && String.valueOf(clientSelection.getLogicalColumnId()).equals(deliveryPlan.getMapField())) || (clientSelection.getFormula() != null && clientSelection.getFormula().equals(deliveryPlan.getMapField()))) {
                        ClientConstraint clientConstraint = new ClientConstraint();
                        clientConstraint.setClientSelection(clientSelection);
                        clientConstraint.setOperator("=");
                        // BUSRTING_VALUE takes precedence over BUSRTING_VALUES; with neither set,
                        // the constraint is added with no value.
                        if (params.get("BUSRTING_VALUE") != null) {
                            clientConstraint.setValue(params.get("BUSRTING_VALUE"));
                        } else if (params.get("BUSRTING_VALUES") != null) {
                            clientConstraint.setValues((List<Object>) params.get("BUSRTING_VALUES"));
                        }
                        clientQueryModel.getConstraints().add(clientConstraint);
                        logger.debug("Added client constraint for parent query with value=>{}", params.get("BUSRTING_VALUE"));
                        flag = true;
                        break;
                    }
                    index++;
                }
                // No selection matched the map field, so the band load is aborted with a
                // RuntimeException.
                if (!flag) {
                    throw new RuntimeException("Invalid report mapping field in delivery options.");
                }
            }

        }
    }


}
