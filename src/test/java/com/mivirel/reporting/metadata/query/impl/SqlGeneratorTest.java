/*
 * Builds a small logical model of orders joined to customers and checks the SQL that SqlGenerator
 * writes for it under several dialects. One test compares the generated text for the default and
 * Teradata dialects. The others run generated statements on in-memory H2 databases through a query
 * executor that binds parameters as placeholders or one that writes them inline. Every test builds
 * its own Query over the shared model fields.
 */
package com.mivirel.reporting.metadata.query.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.query.dialect.AthenaDialect;
import com.mivirel.reporting.metadata.query.dialect.DefaultSQLDialect;
import com.mivirel.reporting.metadata.query.dialect.H2Dialect;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.metadata.query.dialect.TeraDataDialect;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.metadata.query.model.Constraint;
import com.mivirel.reporting.metadata.query.model.Order;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.query.model.Query;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Customers joined to their orders: name and SUM(amount) of the orders above [param:min], largest
 * total first, two rows.
 */
class SqlGeneratorTest {

	/**
	 * Must be declared first, because the table() calls in the following initializers add to it
	 * and instance fields are initialized in textual order.
	 */
	private final LogicalModel model = new LogicalModel();
	private final LogicalTable orders = table("BT_ORDERS", "ORDERS");
	private final LogicalTable customers = table("BT_CUSTOMERS", "CUSTOMERS");
	private final LogicalColumn orderCustomer = column(orders, "O_CUST", "CUSTOMER_ID");
	private final LogicalColumn amount = column(orders, "O_AMOUNT", "AMOUNT");
	private final LogicalColumn customerId = column(customers, "C_ID", "ID");
	private final LogicalColumn customerName = column(customers, "C_NAME", "NAME");

	{
		// Joins ORDERS.CUSTOMER_ID to CUSTOMERS.ID; this relationship produces the INNER JOIN ...
		// ON clause in BODY.
		model.addLogicalRelationship(new LogicalRelationship(model, orders, customers, orderCustomer, customerId));
	}

	/**
	 * The object key becomes the table alias in SQL, so ORDERS appears as "ORDERS BT_ORDERS". The
	 * table is registered with the model so that relationships and queries can find it.
	 */
	private LogicalTable table(String key, String name) {
		SqlPhysicalTable physical = new SqlPhysicalTable();
		physical.setTargetTable(name);
		LogicalTable table = new LogicalTable(model, physical);
		table.setObjectKey(key);
		model.addLogicalTable(table);
		return table;
	}

	/**
	 * The object key is what formula references such as [BT_ORDERS.O_AMOUNT] name, while the
	 * target column is what appears in the generated SQL.
	 */
	private static LogicalColumn column(LogicalTable table, String key, String target) {
		// The cast holds only for tables made by table(), whose physical table is a
		// SqlPhysicalTable.
		SqlPhysicalColumn physical = new SqlPhysicalColumn((SqlPhysicalTable) table.getPhysicalTable());
		physical.setTargetColumn(target);
		LogicalColumn column = new LogicalColumn();
		column.setObjectKey(key);
		column.setPhysicalColumn(physical);
		column.setLogicalTable(table);
		table.addLogicalColumn(column);
		return column;
	}

	/**
	 * Builds the same query for every dialect, so only the dialect changes the output. It selects
	 * the name and the summed amount, keeps amounts above min, orders by the sum descending and
	 * limits the result to two rows.
	 */
	private MappedQuery generate(SQLDialectInterface dialect) throws Exception {
		Query query = new Query(null, model);
		// Selections are aliased by position, COL0 then COL1, as BODY and the result-set reads
		// show.
		query.getSelections().add(new AliasedSelection(null, customerName, AggregationType.NONE, null));
		query.getSelections().add(new AliasedSelection(null, amount, AggregationType.SUM, null));
		query.getConstraints().add(new Constraint(CombinationType.AND, "[BT_ORDERS.O_AMOUNT] > [param:min]"));
		query.getParameters().add(new Parameter("min", DataType.DECIMAL, null));
		// The order uses a separate selection with the same column and aggregation. The default
		// dialect renders it as SUM(BT_ORDERS.AMOUNT), not as its alias.
		query.getOrders().add(new Order(new AliasedSelection(null, amount, AggregationType.SUM, null), Order.Type.DESC,
				Order.OrderNulls.DEFAULT));
		query.setLimit(2);
		return new SqlGenerator().generateSql(query, "en", null, new DatabaseMeta(dialect), new HashMap<>(), true);
	}

	/**
	 * Shared middle of the expected statements. NAME is grouped because it is the only
	 * non-aggregated selection, and [param:min] becomes a ? placeholder.
	 */
	private static final String BODY = """
			          BT_CUSTOMERS.NAME AS COL0
			         ,SUM(BT_ORDERS.AMOUNT) AS COL1
			FROM
			          CUSTOMERS BT_CUSTOMERS
			          INNER JOIN ORDERS BT_ORDERS
			          ON ( (BT_ORDERS.CUSTOMER_ID = BT_CUSTOMERS.ID) )
			WHERE
			          ( (BT_ORDERS.AMOUNT > ?) )
			GROUP BY
			          BT_CUSTOMERS.NAME
			""";

	@Test
	void writesTheSqlOfTheDefaultDialectAndTheTeradataPaging() throws Exception {
		// The default dialect puts the limit as TOP 2 straight after SELECT DISTINCT.
		MappedQuery generic = generate(new DefaultSQLDialect());
		assertThat(generic.getQuery()).isEqualTo("SELECT DISTINCT TOP 2\n" + BODY + """
				ORDER BY
				          SUM(BT_ORDERS.AMOUNT) DESC
				""");
		// Parameter names are listed in placeholder order, here the single ? for min.
		assertThat(generic.getParamList()).containsExactly("min");
		// Maps the alias back to the column key with its aggregation appended.
		assertThat(generic.getMap()).containsEntry("COL1", "BT_ORDERS.O_AMOUNT.SUM");

		// Teradata cannot combine TOP and DISTINCT: the statement is wrapped and ordered by alias
		assertThat(generate(new TeraDataDialect()).getQuery()).isEqualTo("SELECT TOP 2 a.* FROM (SELECT DISTINCT\n" + BODY
				+ """
						) a ORDER BY\s
						          a.COL1 DESC
						""");
	}

	@Test
	void runsOnH2WithTheParameterBound() throws Exception {
		String url = "jdbc:h2:mem:sqlgenerator";
		// The setup connection stays open for the whole test. An H2 in-memory database lives only
		// while a connection to it is open, so the executor's second connection sees these tables.
		try (Connection setup = DriverManager.getConnection(url); Statement st = setup.createStatement()) {
			st.execute("CREATE TABLE CUSTOMERS (ID INT, NAME VARCHAR(20))");
			st.execute("CREATE TABLE ORDERS (CUSTOMER_ID INT, AMOUNT DECIMAL(10,2))");
			st.execute("INSERT INTO CUSTOMERS VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
			// Only amounts above 5 count, so the totals are Ann 10+20=30, Bob 7 and Cy 50. Ordered
			// descending and cut at two rows, this leaves Cy then Ann.
			st.execute("INSERT INTO ORDERS VALUES (1, 10), (1, 20), (2, 7), (2, 3), (3, 50), (3, 1)");

			DefaultQueryExecutor executor = new DefaultQueryExecutor();
			executor.setParameter(new Parameter("min", DataType.DECIMAL, null), new BigDecimal("5"));
			List<String> rows = new ArrayList<>();
			executor.getResults(generate(new H2Dialect()), DriverManager.getConnection(url), null, rs -> {
				while (rs.next()) {
					// stripTrailingZeros turns DECIMAL(10,2) sums such as 50.00 into 50, so the
					// strings compare exactly.
					rows.add(rs.getString("COL0") + "=" + rs.getBigDecimal("COL1").stripTrailingZeros().toPlainString());
				}
			});

			// orders of 5 or less are left out; Bob's 7 is the third total, beyond the limit
			assertThat(rows).containsExactly("Cy=50", "Ann=30");
		}
	}

	@Test
	void runsAStringParameterThatHoldsAQuestionMarkInline() throws Exception {
		// Each test uses its own database name, so the tables created here do not clash with the
		// other tests' tables.
		String url = "jdbc:h2:mem:inlineparams";
		try (Connection setup = DriverManager.getConnection(url); Statement st = setup.createStatement()) {
			st.execute("CREATE TABLE CUSTOMERS (ID INT, NAME VARCHAR(20))");
			// Who? is excluded by the <> constraint and Ann by ID > 1, which leaves only Cy. The ?
			// in the value must not be taken for a placeholder once it is written into the SQL.
			st.execute("INSERT INTO CUSTOMERS VALUES (1, 'Ann'), (2, 'Who?'), (3, 'Cy')");
			Query query = new Query(null, model);
			query.getSelections().add(new AliasedSelection(null, customerName, AggregationType.NONE, null));
			query.getConstraints().add(new Constraint(CombinationType.AND, "[BT_CUSTOMERS.C_NAME] <> [param:name]"));
			query.getConstraints().add(new Constraint(CombinationType.AND, "[BT_CUSTOMERS.C_ID] > [param:min]"));
			query.getParameters().add(new Parameter("name", DataType.STRING, null));
			query.getParameters().add(new Parameter("min", DataType.INTEGER, null));

			InlineParamQueryExecutor executor = new InlineParamQueryExecutor();
			// Values are set on the Parameter objects held by the query, in the order they were
			// added.
			executor.setParameter(query.getParameters().get(0), "Who?");
			executor.setParameter(query.getParameters().get(1), 1);
			List<String> rows = new ArrayList<>();
			executor.getResults(new SqlGenerator().generateSql(query, "en", null, new DatabaseMeta(new H2Dialect()),
					new HashMap<>(), true), DriverManager.getConnection(url), null, rs -> {
						while (rs.next()) {
							rows.add(rs.getString("COL0"));
						}
					});

			assertThat(rows).containsExactly("Cy");
		}
	}

	@Test
	void athenaLeftKeepsShortValuesAndIsNullFindsMissingOnes() throws Exception {
		String url = "jdbc:h2:mem:athenaformulas";
		try (Connection setup = DriverManager.getConnection(url); Statement st = setup.createStatement()) {
			st.execute("CREATE TABLE CUSTOMERS (ID INT, NAME VARCHAR(20))");
			st.execute("INSERT INTO CUSTOMERS VALUES (1, 'Ann'), (2, NULL), (3, 'Cy')");
			Query query = new Query(null, model);
			// Only the customer id is selected, so COL0 holds ids.
			query.getSelections().add(new AliasedSelection(null, customerId, AggregationType.NONE, null));
			// Formula arguments are separated by semicolons. The row with id 2 passes through
			// ISNULL, Cy passes because LEFT of Cy to 3 characters is still Cy, and Ann fails
			// both.
			query.getConstraints().add(new Constraint(CombinationType.AND,
					"OR(ISNULL([BT_CUSTOMERS.C_NAME]); LEFT([BT_CUSTOMERS.C_NAME]; 3) = \"Cy\")"));

			List<Integer> ids = new ArrayList<>();
			// The SQL is written by the Athena dialect but executed on H2, so the functions it
			// emits for ISNULL and LEFT have to run there.
			new DefaultQueryExecutor().getResults(new SqlGenerator().generateSql(query, "en", null,
					new DatabaseMeta(new AthenaDialect()), new HashMap<>(), true), DriverManager.getConnection(url), null,
					rs -> {
						while (rs.next()) {
							ids.add(rs.getInt("COL0"));
						}
					});

			assertThat(ids).containsExactlyInAnyOrder(2, 3);
		}
	}
}
