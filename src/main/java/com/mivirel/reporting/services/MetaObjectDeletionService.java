/*
 * Deletes a domain and the rows that hang off it in the meta-object tables, either refusing or
 * cascading when reports depend on it. deleteDomainAndDependents asks getDependentReportIds for
 * reports built on the domain's logical columns and removes them through deleteReport when forced.
 * It then runs deleteDomain, which walks the logical and physical models, categories,
 * relationships, tables and columns. Most child kinds are removed in two steps: first the
 * detail-table row, matched through a subquery on orb_meta_object, then the orb_meta_object row
 * itself, so the detail delete has to come first. deleteReport recurses through dashboards,
 * dashboard parts and insights, and every method shares one lazily created
 * NamedParameterJdbcTemplate.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class MetaObjectDeletionService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Named-parameter templates used both on their own and spliced in as subqueries; callers must
	 * set both :ids (a single id or a collection) and :type before each use.
	 */
	String parentMetaObjectQuery = "select id from orb_meta_object where parent_id in (:ids) and obj_type = :type";
	String parentMetaObjectDeleteQuery = "delete from orb_meta_object where parent_id in (:ids) and obj_type = :type";

	/**
	 * Created on first use by deleteDomain, deleteReport or getDependentReportIds rather than
	 * injected, and reused after that.
	 */
	private NamedParameterJdbcTemplate jdbcTemplate;

	@Autowired
	private DataSource datasource;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@SuppressWarnings("resource")
	public void deleteDomainAndDependents(long domainID, boolean forceDelete) throws SQLException {
		List<Long> reportIds = getDependentReportIds(domainID);
		if (!reportIds.isEmpty() && !forceDelete) {
			logger.debug("Dependent reports count : {}", reportIds.size());
			throw new RuntimeException("Dependent objects found...");
		}
		if (!reportIds.isEmpty() && forceDelete) {
			logger.debug("Deleting Dependent reports count : {}", reportIds.size());
			for (Long id : reportIds) {
				this.deleteReport(id);
			}
		}
		deleteDomain(domainID);
	}

	/**
	 * Reuses one MapSqlParameterSource throughout; addValue replaces the earlier value under the
	 * same key, so each step resets both ids and type before its query.
	 */
	private void deleteDomain(long domainID) throws SQLException {
		if (this.jdbcTemplate == null) {
			this.jdbcTemplate = new NamedParameterJdbcTemplate(datasource);
		}
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		// A single id here; later steps put a List under the same key, which the template expands
		// into one placeholder per element. For example, logical models [10, 11] give "in (?, ?)".
		parameters.addValue("ids", domainID);
		parameters.addValue("type", MetaObjectType.LOGICAL_MODEL.getCode());

		List<Long> logicalModelIds = jdbcTemplate.query(
				parentMetaObjectQuery, parameters, new LongMapper());

		parameters.addValue("ids", domainID);
		parameters.addValue("type", MetaObjectType.SQL_PHYSICAL_MODEL.getCode());

		// Physical model ids are read up front, while both model kinds are still present under the
		// domain.
		List<Long> physicalModelIds = jdbcTemplate.query(
				parentMetaObjectQuery, parameters, new LongMapper());

		if (!logicalModelIds.isEmpty()) {

			parameters.addValue("ids", logicalModelIds);
			// Finds report columns that point at logical columns two levels below these logical
			// models, using the literal type codes in the subquery.
			List<Long> reportColumnIds = jdbcTemplate
					.query("select id from orb_report_column where logical_column_id in(select id from orb_meta_object where obj_type = 8 and parent_id in (select id from orb_meta_object where obj_type = 7 and parent_id in (:ids)))",
							parameters, new LongMapper());
			if (!reportColumnIds.isEmpty()) {
				logger.debug("Deleting logical filter columns {}", reportColumnIds.size());

				String deleteMoByIdAndType = "delete from orb_meta_object where id in (:ids) and obj_type = :type";

				parameters.addValue("ids", reportColumnIds);
				// Conditions are looked up before the columns are deleted, because they are found
				// through report_column_id.
				List<Long> reportConstraintIds = jdbcTemplate
						.query("select id from orb_report_condition where report_column_id in (:ids)", parameters,
								new LongMapper());

				parameters.addValue("ids", reportConstraintIds);
				parameters.addValue("type", MetaObjectType.REPORT_CONSTRIANT.getCode());
				// The delete is skipped when the list is empty, since an empty collection would
				// expand to an empty IN list.
				if (!reportConstraintIds.isEmpty()) {
					jdbcTemplate.update("delete from orb_report_condition where id in (:ids)", parameters);
				}

				parameters.addValue("ids", reportColumnIds);
				parameters.addValue("type", MetaObjectType.REPORT_COLUMN.getCode());
				// The detail rows go first, then the orb_meta_object rows with the same ids and
				// the REPORT_COLUMN type.
				jdbcTemplate.update("delete from orb_report_column where id in (:ids)", parameters);
				jdbcTemplate.update(deleteMoByIdAndType, parameters);

				// The constraint meta rows are removed only after their orb_report_condition rows
				// are gone.
				parameters.addValue("ids", reportConstraintIds);
				parameters.addValue("type", MetaObjectType.REPORT_CONSTRIANT.getCode());
				if (!reportConstraintIds.isEmpty()) {
					jdbcTemplate.update(deleteMoByIdAndType, parameters);
				}
			}

			logger.debug("Deleting categorys");

			parameters.addValue("ids", logicalModelIds);
			parameters.addValue("type", MetaObjectType.CATEGORY.getCode());

			// Categories directly under the logical models; each one is handled separately so its
			// reports can be deleted first.
			List<Long> categoryIds = jdbcTemplate.query(parentMetaObjectQuery, parameters, new LongMapper());

			for (Long categoryId : categoryIds) {
				// A single category id; the query below uses its own literal type code and ignores
				// the type parameter left from earlier.
				parameters.addValue("ids", categoryId);

				// reports built on top of this category
				List<Long> reportIds = jdbcTemplate.query(
						"select id FROM orb_meta_object WHERE inherited_meta_obj_id = :ids and obj_type =13", parameters,
						new LongMapper());

				if (!reportIds.isEmpty()) {
					for (Long reportId : reportIds) {
						deleteReport(reportId);
					}
				}
				// The category's meta row is removed through the repository only after every
				// report inheriting from it is gone.
				metaObjectRepository.deleteById(categoryId);
			}

			logger.debug("Deleting logical_relationships");
			parameters.addValue("ids", logicalModelIds);
			parameters.addValue("type", MetaObjectType.LOGICAL_RELATIONSHIP.getCode());

			// The detail delete must run before the meta delete on the next line, because the
			// subquery finds relationship ids through their orb_meta_object rows.
			jdbcTemplate.update("delete from orb_logical_relation where id in (" + parentMetaObjectQuery + ")",
					parameters);

			jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

			parameters.addValue("ids", logicalModelIds);
			parameters.addValue("type", MetaObjectType.LOGICAL_TABLE.getCode());

			// Logical tables are collected before the logical models are deleted, because they are
			// found through their model parent ids.
			List<Long> logicalTablelIds = jdbcTemplate.query(parentMetaObjectQuery, parameters, new LongMapper());

			if (!logicalTablelIds.isEmpty()) {
				deleteLogicalColumnsAndTable(logicalTablelIds);
			}

			logger.debug("Deleting logical_models");
			// Switches back to the domain id so the queries match the logical models themselves by
			// their parent.
			parameters.addValue("ids", domainID);
			parameters.addValue("type", MetaObjectType.LOGICAL_MODEL.getCode());

			jdbcTemplate.update("delete from orb_logical_model where id in (" + parentMetaObjectQuery + ")",
					parameters);

			jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);
		}
		if (!physicalModelIds.isEmpty()) {

			parameters.addValue("ids", physicalModelIds);
			parameters.addValue("type", MetaObjectType.SQL_PHYSICAL_TABLE.getCode());

			List<Long> physicalTableIds = jdbcTemplate.query(parentMetaObjectQuery, parameters, new LongMapper());

			if (!physicalTableIds.isEmpty()) {

				logger.debug("Deleting orb_data_file");
				// Data files reference physical tables by physical_table_id, so they are cleared
				// before the tables and columns are removed.
				parameters.addValue("ids", physicalTableIds);

				jdbcTemplate.update("delete from orb_data_file where physical_table_id in (:ids)", parameters);

				deletePhysicalColumnsAndTable(physicalTableIds);

			}

			logger.debug("Deleting sql_physical_models");
			parameters.addValue("ids", domainID);
			parameters.addValue("type", MetaObjectType.SQL_PHYSICAL_MODEL.getCode());

			jdbcTemplate.update("delete from orb_sql_physical_model where id in (" + parentMetaObjectQuery + ")",
					parameters);

			jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

		}

		// A plain JdbcTemplate with a positional parameter, used for refresh history rows keyed by
		// dataset_id.
		JdbcTemplate template = new JdbcTemplate(datasource);
		template.update("delete from orb_dataset_refresh_history where dataset_id = ?", domainID);

		logger.debug("Deleting DOMAIN....");
		// The domain's own meta row is removed last, after all model rows that name it as parent.
		metaObjectRepository.deleteById(domainID);

		logger.info("Done deleting domain {}", domainID);
	}

	/**
	 * Deletes the columns of each logical table, the tables, their meta rows and their refresh
	 * history, in batches when the driver supports them. The connection is used for the metadata
	 * check in both branches and for the batch statements only. The fallback branch uses the
	 * jdbcTemplate field, which deleteDomain, the only caller, has already created.
	 */
	private void deleteLogicalColumnsAndTable(List<Long> logicalTablelIds) throws SQLException {
		try (Connection conn = datasource.getConnection()) {

			if (conn.getMetaData().supportsBatchUpdates()) {
				logger.debug("Database supports query batching");

				try (PreparedStatement columnPreparedStatement = conn.prepareStatement(
						"delete from orb_logical_column where id in (select id from orb_meta_object where parent_id = ? and obj_type = ?)");
						PreparedStatement metaColumnPreparedStatement = conn
								.prepareStatement("delete from orb_meta_object where parent_id = ? and obj_type = ?");
						PreparedStatement tablePreparedStatement = conn
								.prepareStatement("delete from orb_logical_table where id =?");
						PreparedStatement datasetRefreshHistoryPreparedStatement = conn
								.prepareStatement("delete from orb_dataset_refresh_history where logical_table_id =?");
						PreparedStatement metaTablePreparedStatement = conn
								.prepareStatement("delete from orb_meta_object where id = ? and obj_type = ?")) {
					// Each table id adds one entry to each of the five batches, so the batches
					// stay aligned by table.
					for (Long ltableId : logicalTablelIds) {
						logger.debug("adding logical table {} to batch", ltableId);
						columnPreparedStatement.clearParameters();
						columnPreparedStatement.setLong(1, ltableId);
						columnPreparedStatement.setInt(2, MetaObjectType.LOGICAL_COLUMN.getCode());
						columnPreparedStatement.addBatch();

						metaColumnPreparedStatement.clearParameters();
						metaColumnPreparedStatement.setLong(1, ltableId);
						metaColumnPreparedStatement.setInt(2, MetaObjectType.LOGICAL_COLUMN.getCode());
						metaColumnPreparedStatement.addBatch();

						tablePreparedStatement.clearParameters();
						tablePreparedStatement.setLong(1, ltableId);
						tablePreparedStatement.addBatch();

						metaTablePreparedStatement.clearParameters();
						metaTablePreparedStatement.setLong(1, ltableId);
						metaTablePreparedStatement.setInt(2, MetaObjectType.LOGICAL_TABLE.getCode());
						metaTablePreparedStatement.addBatch();

						datasetRefreshHistoryPreparedStatement.clearParameters();
						datasetRefreshHistoryPreparedStatement.setLong(1, ltableId);
						datasetRefreshHistoryPreparedStatement.addBatch();

					}

					logger.debug("deleting logical columns...");
					// The column detail rows are deleted before the column meta rows, because
					// their subquery reads parent_id from orb_meta_object.
					columnPreparedStatement.executeBatch();
					columnPreparedStatement.clearBatch();

					logger.debug("deleting logical column meta objects...");
					metaColumnPreparedStatement.executeBatch();
					metaColumnPreparedStatement.clearBatch();

					logger.debug("Deleting dataset refresh history...");
					// History rows tied to a table are removed before the table row itself.
					datasetRefreshHistoryPreparedStatement.executeBatch();

					logger.debug("deleting logical tables...");
					tablePreparedStatement.executeBatch();
					tablePreparedStatement.clearBatch();

					logger.debug("deleting logical table meta objects...");
					metaTablePreparedStatement.executeBatch();
					metaTablePreparedStatement.clearBatch();
				}

			} else {

				// no batch support: delete table by table
				MapSqlParameterSource parameters = new MapSqlParameterSource();

				// The same order as the batch path, one table at a time through named parameters.
				for (Long ltableId : logicalTablelIds) {
					logger.debug("Deleting logical_columns, logical table id {}", ltableId);
					// A single id per pass, so the IN clause in parentMetaObjectQuery matches one
					// parent.
					parameters.addValue("ids", ltableId);
					parameters.addValue("type", MetaObjectType.LOGICAL_COLUMN.getCode());
					jdbcTemplate.update("delete from orb_logical_column where id in (" + parentMetaObjectQuery + ")",
							parameters);

					jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

					logger.debug("Deleting logical_table {}", ltableId);
					parameters.addValue("ids", ltableId);
					parameters.addValue("type", MetaObjectType.LOGICAL_TABLE.getCode());

					jdbcTemplate.update("delete from orb_dataset_refresh_history where logical_table_id = :ids",
							parameters);
					jdbcTemplate.update("delete from orb_logical_table where id = :ids", parameters);
					jdbcTemplate.update("delete from orb_meta_object where id = :ids and obj_type = :type", parameters);
				}

			}
		}
	}

	/**
	 * Mirrors deleteLogicalColumnsAndTable for physical tables, with four statements and no
	 * refresh history step. Data files were already removed by deleteDomain. The fallback also
	 * relies on the jdbcTemplate field created there.
	 */
	private void deletePhysicalColumnsAndTable(List<Long> physicalTableIds) throws SQLException {
		try (Connection conn = datasource.getConnection()) {

			if (conn.getMetaData().supportsBatchUpdates()) {
				logger.debug("Database supports query batching");

				try (PreparedStatement columnPreparedStatement = conn.prepareStatement(
						"delete from orb_sql_physical_column where id in (select id from orb_meta_object where parent_id = ? and obj_type = ?)");
						PreparedStatement metaColumnPreparedStatement = conn
								.prepareStatement("delete from orb_meta_object where parent_id = ? and obj_type = ?");
						PreparedStatement tablePreparedStatement = conn
								.prepareStatement("delete from orb_sql_physical_table where id =?");
						PreparedStatement metaTablePreparedStatement = conn
								.prepareStatement("delete from orb_meta_object where id = ? and obj_type = ?")) {
					// One entry per table in each of the four batches, executed below in the order
					// columns, column meta, tables, table meta.
					for (Long ptableId : physicalTableIds) {
						logger.debug("adding physical table {} to batch", ptableId);
						columnPreparedStatement.clearParameters();
						columnPreparedStatement.setLong(1, ptableId);
						columnPreparedStatement.setInt(2, MetaObjectType.SQL_PHYSICAL_COLUMN.getCode());
						columnPreparedStatement.addBatch();

						metaColumnPreparedStatement.clearParameters();
						metaColumnPreparedStatement.setLong(1, ptableId);
						metaColumnPreparedStatement.setInt(2, MetaObjectType.SQL_PHYSICAL_COLUMN.getCode());
						metaColumnPreparedStatement.addBatch();

						tablePreparedStatement.clearParameters();
						tablePreparedStatement.setLong(1, ptableId);
						tablePreparedStatement.addBatch();

						metaTablePreparedStatement.clearParameters();
						metaTablePreparedStatement.setLong(1, ptableId);
						metaTablePreparedStatement.setInt(2, MetaObjectType.SQL_PHYSICAL_TABLE.getCode());
						metaTablePreparedStatement.addBatch();

					}

					logger.debug("deleting physical columns...");
					columnPreparedStatement.executeBatch();
					columnPreparedStatement.clearBatch();

					logger.debug("deleting physical column meta objects...");
					metaColumnPreparedStatement.executeBatch();
					metaColumnPreparedStatement.clearBatch();

					logger.debug("deleting physical tables...");
					tablePreparedStatement.executeBatch();
					tablePreparedStatement.clearBatch();

					logger.debug("deleting physical table meta objects...");
					metaTablePreparedStatement.executeBatch();
					metaTablePreparedStatement.clearBatch();
				}

			} else {

				// no batch support: delete table by table
				MapSqlParameterSource parameters = new MapSqlParameterSource();

				// Without batch support each table gets its own column, column meta, table and
				// table meta deletes.
				for (Long ptableId : physicalTableIds) {
					logger.debug("Deleting sql_physical_columns, physical table {}", ptableId);
					parameters.addValue("ids", ptableId);
					parameters.addValue("type", MetaObjectType.SQL_PHYSICAL_COLUMN.getCode());
					jdbcTemplate
							.update("delete from orb_sql_physical_column where id in (" + parentMetaObjectQuery + ")",
									parameters);

					jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

					logger.debug("Deleting sql_physical_tables {}", ptableId);
					parameters.addValue("ids", ptableId);
					parameters.addValue("type", MetaObjectType.SQL_PHYSICAL_TABLE.getCode());

					jdbcTemplate.update("delete from orb_sql_physical_table where id = :ids", parameters);
					jdbcTemplate.update("delete from orb_meta_object where id = :ids and obj_type = :type", parameters);
				}

			}
		}
	}

	/**
	 * Removes a report and every row that references it, calling itself for reports in its
	 * dashboard parts, for dashboards that contain this report, and for insights under it. Public,
	 * so it sets up the template itself.
	 */
	public void deleteReport(Long reportId) {
		if (this.jdbcTemplate == null) {
			this.jdbcTemplate = new NamedParameterJdbcTemplate(datasource);
		}

		MapSqlParameterSource parameters = new MapSqlParameterSource();

		logger.debug("Deleting report_parameters");
		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.REPORT_PARAMETER.getCode());

		// Parameter detail rows go first, then their meta rows on the next line.
		jdbcTemplate.update("delete from orb_report_parameter where id in (" + parentMetaObjectQuery + ")",
				parameters);

		jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.REPORT_CONSTRIANT.getCode());
		// The columns used by conditions are read before the conditions are deleted, because
		// afterwards the report_column_id link is gone.
		List<Long> reportConstraintColumnIds = jdbcTemplate.query(
				"select report_column_id from orb_report_condition where id in(" + parentMetaObjectQuery + ")",
				parameters, new LongMapper());

		logger.debug("Deleting report_constriants");
		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.REPORT_CONSTRIANT.getCode());

		jdbcTemplate.update("delete from orb_report_condition where id in (" + parentMetaObjectQuery + ")", parameters);

		// Only when conditions existed; this also avoids expanding an empty list into the IN
		// clause.
		if (!reportConstraintColumnIds.isEmpty()) {
			logger.debug("Deleting report_constriant column {}", reportConstraintColumnIds.size());
			parameters.addValue("ids", reportConstraintColumnIds);
			parameters.addValue("type", MetaObjectType.REPORT_COLUMN.getCode());
			jdbcTemplate.update("delete from orb_report_column where id in (:ids)", parameters);
			jdbcTemplate.update("delete from orb_meta_object where id in (:ids) and obj_type = :type", parameters);
		}

		// The condition meta rows are removed only after the detail delete above has used them in
		// its subquery.
		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.REPORT_CONSTRIANT.getCode());
		jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

		logger.debug("Deleting report_columns");
		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.REPORT_COLUMN.getCode());

		jdbcTemplate.update("delete from orb_report_column where id in (" + parentMetaObjectQuery + ")", parameters);

		jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.DASHBOARD_GROUP.getCode());
		// Dashboard groups directly under this report; if there are none, the whole dashboard
		// block is skipped.
		List<Long> dbGroupIds = jdbcTemplate.query(parentMetaObjectQuery, parameters, new LongMapper());

		if (!dbGroupIds.isEmpty()) {

			parameters.addValue("ids", dbGroupIds);
			parameters.addValue("type", MetaObjectType.DASHBOARD_PART.getCode());
			// The referenced report ids are read before the part rows are deleted, since they live
			// in orb_dashboard_part.
			List<Long> dbPartReportIds = jdbcTemplate.query(
					"select report_id from orb_dashboard_part where id in(" + parentMetaObjectQuery + ")", parameters,
					new LongMapper());

			logger.debug("Deleting dashboard_parts");
			parameters.addValue("ids", dbGroupIds);
			parameters.addValue("type", MetaObjectType.DASHBOARD_PART.getCode());

			jdbcTemplate.update("delete from orb_dashboard_part where id in (" + parentMetaObjectQuery + ")",
					parameters);

			jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

			if (!dbPartReportIds.isEmpty()) {
				// Each report placed in a part of this dashboard is deleted recursively, after its
				// part row is already gone.
				for (Long DbPartReportId : dbPartReportIds) {
					deleteReport(DbPartReportId);
				}
			}

			logger.debug("Deleting orb_report_orb_dashboard_group");
			// Link rows go before the group detail and meta rows.
			parameters.addValue("ids", reportId);
			jdbcTemplate.update("delete from orb_report_orb_dashboard_group where report_id in (:ids)", parameters);

			logger.debug("Deleting dashboard_groups");
			parameters.addValue("ids", reportId);
			parameters.addValue("type", MetaObjectType.DASHBOARD_GROUP.getCode());

			jdbcTemplate.update("delete from orb_dashboard_group where id in (" + parentMetaObjectQuery + ")",
					parameters);

			jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

		}

		// dashboards that contain this report as a part are deleted as well
		parameters.addValue("ids", reportId);
		// Walks from a part that points at this report to its group and then to the group's
		// parent, giving each dashboard report that embeds this report. For example, part 40 in
		// group 30 under report 20 pointing at this report returns 20.
		String query = "select modg.parent_id  from orb_meta_object modp, orb_dashboard_part dp, orb_meta_object modg "
				+ "where dp.id =modp.id  and modp.parent_id = modg.id and dp.report_id in(:ids)";
		List<Long> dbParentReports = jdbcTemplate.query(query, parameters, new LongMapper());

		if (!dbParentReports.isEmpty()) {
			// Each containing dashboard is deleted recursively, and that call can in turn delete
			// this report through its own parts.
			for (Long dbParentReport : dbParentReports) {
				deleteReport(dbParentReport);
			}
		}

		logger.debug("Deleting orb_meta_object_security");
		parameters.addValue("ids", reportId);
		// Security, template, stats, recent item, favourite and view rows are removed by report id
		// before the report meta row.
		jdbcTemplate.update("delete from orb_meta_object_security where meta_object_id in (:ids)", parameters);

		logger.debug("Deleting orb_report_templates");
		parameters.addValue("ids", reportId);
		jdbcTemplate.update("delete from orb_report_template where report_id in (:ids)", parameters);

		logger.debug("Deleting orb_report_stats");
		parameters.addValue("ids", reportId);
		jdbcTemplate.update("delete from orb_report_stats where report_id in (:ids)", parameters);

		logger.debug("Deleting orb_recent_items");
		parameters.addValue("ids", reportId);
		jdbcTemplate.update("delete from orb_recent_item where metaobject_id in (:ids)", parameters);

		logger.debug("Deleting orb_favourites");
		parameters.addValue("ids", reportId);
		jdbcTemplate.update("delete from orb_favourite where metaobject_id in (:ids)", parameters);

		logger.debug("Deleting orb_report_views");
		parameters.addValue("ids", reportId);
		jdbcTemplate.update("delete from orb_report_view where report_id in (:ids)", parameters);

		logger.debug("Deleting delivery_plans");
		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.DELIVERY_PLAN.getCode());
		// Delivery plan rows are matched through their meta rows and then removed the same way as
		// the other child kinds.
		jdbcTemplate.update("delete from orb_delivery_plan where id in (" + parentMetaObjectQuery + ")", parameters);

		jdbcTemplate.update(parentMetaObjectDeleteQuery, parameters);

		logger.debug("Deleting insights");
		parameters.addValue("ids", reportId);
		parameters.addValue("type", MetaObjectType.REPORT.getCode());

		// Insights are reports linked through parent_meta_obj_id rather than parent_id; each is
		// deleted with the full recursive procedure.
		List<Long> insights = jdbcTemplate.query(
				"select id from orb_meta_object where parent_meta_obj_id in(:ids) and obj_type = :type", parameters,
				new LongMapper());

		for (Long insightReport : insights) {
			deleteReport(insightReport);
		}

		logger.debug("Deleting report");

		// A nested call through the dashboard hierarchy may already have removed this report; the
		// EmptyResultDataAccessException from that case is logged and ignored.
		try {
			metaObjectRepository.deleteById(reportId);
			logger.info("Done deleting report {}", reportId);
		} catch (EmptyResultDataAccessException e) {
			logger.debug("Report already deleted with dashboard hierarchy");
		}

	}

	/**
	 * Returns the ids of reports whose columns use logical columns under this domain, through the
	 * chain domain, type 6 child, type 7 child, logical column, report column and report. For
	 * example, domain 5 with child 10 (type 6), its child 20 (type 7), logical column 30 under 20,
	 * and report column 40 under report 50 pointing at 30, returns [50]. An empty list means
	 * nothing depends on the domain.
	 */
	public List<Long> getDependentReportIds(long domainID) {
		if (this.jdbcTemplate == null) {
			this.jdbcTemplate = new NamedParameterJdbcTemplate(datasource);
		}
		// reports having columns based on logical columns of this domain's logical models
		String reportQuery = "SELECT r.id\r\n"
				+ "  FROM orb_meta_object r\r\n"
				+ " WHERE r.obj_type = 13 AND EXISTS\r\n"
				+ "          (SELECT 1\r\n"
				+ "             FROM orb_report_column  rc,\r\n"
				+ "                  orb_logical_column lc,\r\n"
				+ "                  orb_meta_object    rc1,\r\n"
				+ "                  orb_meta_object    lc1\r\n"
				+ "            WHERE     rc.logical_column_id = lc.id\r\n"
				+ "                  AND rc1.id = rc.id\r\n"
				+ "                  AND rc1.parent_id = r.id\r\n"
				+ "                  AND lc1.id = lc.id\r\n"
				+ "                  AND lc1.parent_id IN\r\n"
				+ "                         (SELECT id\r\n"
				+ "                            FROM orb_meta_object\r\n"
				+ "                           WHERE     parent_id IN\r\n"
				+ "                                        (SELECT id\r\n"
				+ "                                           FROM orb_meta_object\r\n"
				+ "                                          WHERE     parent_id = :id\r\n"
				+ "                                                AND obj_type = 6)\r\n"
				+ "                                 AND obj_type = 7))";
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("id", domainID);
		return jdbcTemplate.query(reportQuery, parameters, new LongMapper());
	}

}
