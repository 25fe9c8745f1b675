/*
 * Loads a band's query results into an internal table instead of returning rows. loadData finds
 * the band's query model and any table name already stored under the query name in the shared
 * params maps. Only when no name is stored does it run getQueryData, hand the rows to
 * orbitInternalDataPopulator and store the new table name, so later loads of that query skip the
 * work. getQueryData fills constraint values from report parameters, formulas or band fields
 * before running the query through queryResultService.
 */
package com.mivirel.reporting.services.cuba;

import com.haulmont.yarg.structure.BandData;
import com.haulmont.yarg.structure.ReportQuery;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.export.OrbitInternalDataPopulator;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class OrbitInMemoryDataLoader extends OrbitDataLoader {

	private static final Logger logger = LoggerFactory.getLogger(OrbitDataLoader.class);

	@Autowired
	private OrbitInternalDataPopulator orbitInternalDataPopulator;

	/**
	 * Always returns null. params must hold "ORBIT_QUERY_MODELS" and "TABLE_NAMES" as HashMaps,
	 * since both are cast and used without checks.
	 */
	@Override
	public List<Map<String, Object>> loadData(ReportQuery reportQuery, BandData parentBand,
			Map<String, Object> params) {

		logger.debug("Started loading data for the query=>{}", reportQuery.getName());
		logger.debug("bandName=>{},queryName=>{}", parentBand.getName(), reportQuery.getName());

		// clientQueryModels is all the query models for all the associated bands. But
		// for this band, there will be single
		// query model. Get it.
		ClientQueryModel clientQueryModel = ((HashMap<String, ClientQueryModel>) params.get("ORBIT_QUERY_MODELS"))
				.get(reportQuery.getName());
		String tableName = ((HashMap<String, String>) params.get("TABLE_NAMES")).get(reportQuery.getName());
		try {
			// A null, empty or blank name means the query is not loaded yet. The name written back
			// below makes later calls with the same query name do nothing.
			if (StringUtils.isBlank(tableName)) {
				List<Map<String, Object>> data = getQueryData(clientQueryModel, reportQuery, parentBand, params);
				tableName = orbitInternalDataPopulator.populateOrbitInternalData(clientQueryModel, null, data);
				((HashMap<String, String>) params.get("TABLE_NAMES")).put(reportQuery.getName(), tableName);
			}
		} catch (SQLException e) {
			// getQueryData declares no checked exceptions, so this SQLException comes from the
			// populator.
			logger.error("Error when data populating for the query=>{}. Error=>{}", reportQuery.getName(), e);
			throw new IllegalStateException("Error when data populating for the query " + reportQuery.getName(), e);
		}

		return null;
	}

	/**
	 * Resolves constraint values from report params, formulas or ancestor band fields, then runs
	 * the query. Afterwards the constraint expressions are restored. Returns null when there is no
	 * model.
	 */
	private List<Map<String, Object>> getQueryData(ClientQueryModel clientQueryModel, ReportQuery reportQuery,
			BandData parentBand, Map<String, Object> params) {
		try {
			ClientConstraint copyConstraint = new ClientConstraint();
			Object val = null;
			String expr = null;
			// These are parallel lists: entry i of constraints holds the resolved value and its
			// placeholder, and entry i of targets holds the model constraint it came from. They
			// are always appended together.
			List<ClientConstraint> constraints = new ArrayList<>();
			List<ClientConstraint> targets = new ArrayList<>();
			if (clientQueryModel != null) {
				if (clientQueryModel.getConstraints().size() > 0) {
					Map<String, Object> reportParams = ((HashMap<String, Object>) params.get("REPORT_PARAMS"));
					constraintLoop: for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
						copyConstraint = new ClientConstraint();
						// The formula text is tried as a report parameter name first. A list goes
						// into values and anything else into value, then the value object is
						// dropped, which changes the model constraint in place.
						if (constraint.getValueObject() != null && constraint.getValue() == null) {
							if (constraint.getValueObject().getFormula() != null
									&& reportParams.containsKey(constraint.getValueObject().getFormula())) {
								Object condVal = reportParams.get(constraint.getValueObject().getFormula());
								if (condVal instanceof ArrayList<?>) {
									constraint.setValues((ArrayList<Object>) condVal);
									constraint.setValue(null);
								} else {
									constraint.setValue(condVal);
									constraint.setValues(null);
								}

								constraint.setValueObject(null);
							} else {
								// A non-null evaluated value stops this branch from being taken
								// again for the constraint.
								constraint.setValue(queryResultService.evaluateValue(constraint.getValueObject(),
										50, reportParams));
							}

						} else if (CollectionUtils.isNotEmpty(constraint.getValueObjects())
								&& constraint.getValues() == null) {
							// For a list parameter with no single value set, the element at the
							// value object's position is taken: the second value object with [10,
							// 20, 30] adds 20, and a shorter list throws
							// IndexOutOfBoundsException.
							List<Object> values = new ArrayList<Object>();
							int ind = 0;
							for (ValueObject vo : constraint.getValueObjects()) {
								if (vo != null) {
									Object object = vo.getFormula();
									if (object != null && object instanceof String
											&& reportParams.containsKey(object)) {
										Object condVal = reportParams.get(object);
										if (constraint.getValue() != null) {
											values.add(condVal);
										} else if (condVal instanceof ArrayList<?>) {
											ArrayList<Object> vals = (ArrayList<Object>) condVal;
											values.add(vals.get(ind));
										} else {
											values.add(condVal);
										}
									} else {
										values.add(queryResultService.evaluateValue(vo, 50, reportParams));
									}

								}
								// The position advances for null value objects too, which keeps it
								// aligned with the parameter list.
								ind++;
							}
							constraint.setValues(values);
							constraint.setValueObjects(null);
						}
						// An empty parent row records nothing, so the constraint keeps the value
						// set above.
						Map<String, Object> currentRow = parentBand.getData();
						Set<String> keys = currentRow.keySet();
						for (final String key : keys) {
							// Case one: the value names a report parameter. The constraint itself
							// is the recorded entry, so the restore writes back its own
							// expression.
							if ((reportParams != null && constraint.getValue() != null)
									&& (reportParams.containsKey(constraint.getValue()))) {
								Object val1 = reportParams.get(constraint.getValue());
								copyConstraint = constraint;
								if (val1 instanceof ArrayList<?>) {
									copyConstraint.setValues((ArrayList<Object>) val1);
								} else {
									copyConstraint.setValue(val1);
								}
								constraints.add(copyConstraint);
								targets.add(constraint);
								break;
							} else if (constraint.getValue() != null
									&& constraint.getValue().equals("${" + parentBand.getName() + "." + key + "}")) {
								// Case two: the value is the exact placeholder for this field,
								// e.g. "${Lines.qty}" with band Lines and key qty.
								val = currentRow.get(key);
								expr = "${" + parentBand.getName() + "." + key + "}";
								copyConstraint.setValue(val);
								copyConstraint.setExpression(expr);
								constraints.add(copyConstraint);
								targets.add(constraint);
								break;
							} else if ((constraint.getValue() != null
									&& !reportParams.containsKey(constraint.getValue()))
									&& !constraint.getValue().equals("${" + parentBand.getName() + "." + key + "}")) {
								try {
									BandData currentBand = parentBand;
									BandData loopData = null;
									// Case three: the text between the first "{" and the first "}"
									// is split on dots, so "${Orders.id}" gives band Orders and
									// column id. Text without braces or without a dot throws here,
									// and the next key is tried.
									String parentName = constraint.getValue().toString();
									String[] ParentKeys = parentName
											.substring(parentName.indexOf("{") + 1, parentName.indexOf("}"))
											.split("\\.");
									String bandname = ParentKeys[0];
									String columnname = ParentKeys[1];
									logger.debug("BandName : " + bandname + " with Column Key : " + columnname + ", "
											+ key);
									// If the placeholder names the parent band itself, the next
									// key is tried, since case two may still match it.
									if (!currentBand.getName().equals(bandname)) {
										// The first ancestor with that name ends work on this
										// constraint, whether or not the column is found. With
										// Orders > Lines > Details, parent Details and
										// "${Orders.id}", the walk passes Lines and records the id
										// of Orders.
										while ((loopData = currentBand.getParentBand()) != null) {
											if (loopData.getName().equals(bandname)) {
												for (Map.Entry<String, Object> data : loopData.getData().entrySet()) {
													if (data.getKey().equals(columnname)) {
														val = data.getValue() != null ? data.getValue() : "";
														expr = "${" + bandname + "." + columnname + "}";
														copyConstraint.setValue(val);
														copyConstraint.setExpression(expr);
														constraints.add(copyConstraint);
														targets.add(constraint);
														logger.debug("BandName : " + bandname + " with Column Key : "
																+ columnname + ", " + key + " has Value : "
																+ data.getValue());
														break;
													}
												}
												continue constraintLoop;
											}
											currentBand = loopData;
										}
										// No ancestor band with that name: move on to the next constraint
										continue constraintLoop;
									}
								} catch (Exception e) {
								}
							}
						}
					}
				}

				// Each resolved entry is written back to the model constraint it was resolved
				// from.
				if (constraints != null && constraints.size() > 0) {
					int i = 0;
					for (ClientConstraint consts : constraints) {
						targets.get(i).setValue(consts.getValue());
						i++;
					}
				}

				clientQueryModel.setMode("DEFAULT");
				OrbitQueryResult result = queryResultService.getQueryResult(clientQueryModel);

				if (constraints != null && constraints.size() > 0) {
					int i = 0;
					for (ClientConstraint consts : constraints) {
						// This puts the placeholders back, e.g. a target holding 7 returns to
						// "${Orders.id}".
						targets.get(i).setValue(consts.getExpression());
						i++;
					}
				}
				logger.debug("Returning result to template.");
				return result.getRowMap();
			} else {
				logger.debug("No query attached for the Query Band=>{}", reportQuery.getName());
			}
		} catch (DataSourceConnectionFailedException e) {
			// Checked query-service failures are logged and rethrown unchecked, with the exception
			// type name as the message.
			logger.error("DataSourceConnectionFailedException =>{}", e);
			throw new IllegalStateException("DataSourceConnectionFailedException", e);
		} catch (OrbitMetadataException e) {
			logger.error("OrbitMetadataException =>{}", e);
			throw new IllegalStateException("OrbitMetadataException", e);
		} catch (QueryExecutorCreationException e) {
			logger.error("QueryExecutorCreationException =>{}", e);
			throw new IllegalStateException("QueryExecutorCreationException", e);
		} catch (OrbitQueryExecutionException e) {
			logger.error("OrbitQueryExecutionException =>{}", e);
			throw new IllegalStateException("OrbitQueryExecutionException", e);
		}
		return null;
	}
}
