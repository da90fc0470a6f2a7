/*
 * Runs a Vaadin item as the named-parameter source for Spring JDBC against an in-memory H2
 * database. Each property of the item serves as the parameter of the same name. Its value is read
 * whenever a statement runs, and its SQL type comes from the property type unless one is
 * registered.
 */
package net.sf.dorvitia.rhinodin.spring.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vaadin.data.util.PropertysetItem;

import java.sql.Types;
import java.util.Collections;

import net.sf.dorvitia.rhinodin.RI;
import net.sf.dorvitia.util.RUtil;

import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

public class ItemSqlParameterSourceTest {

	@Test
	public void itemPropertiesAreTheNamedParametersOfSql() {
		// A unique database name keeps this test from sharing tables with any other embedded
		// database in the JVM.
		EmbeddedDatabase db = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build();
		try {
			NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(db);
			jdbc.getJdbcOperations().execute("CREATE TABLE person (name VARCHAR(20), age INT)");
			// Giving the class Integer as the value makes "age" an Integer property with no value,
			// so the row is first inserted with a null age.
			PropertysetItem item = RI.itemOf(RUtil.<String, Object>mapOf("name", "ann", "age", Integer.class));
			ItemSqlParameterSource params = new ItemSqlParameterSource(item);
			assertEquals(1, jdbc.update("INSERT INTO person (name, age) VALUES (:name, :age)", params));
			// The same params object is reused after the change, which only works if the value is
			// read from the item at each update.
			item.getItemProperty("age").setValue(41);
			jdbc.update("UPDATE person SET age = :age WHERE name = :name AND age IS NULL", params);
			assertEquals(Integer.valueOf(41), jdbc.queryForObject("SELECT age FROM person WHERE name = :name", params, Integer.class));

			// The SQL type comes from the property type Integer; unknown names give TYPE_UNKNOWN,
			// and a registered type takes precedence over the derived one.
			assertEquals(Types.INTEGER, params.getSqlType("age"));
			assertEquals(SqlParameterSource.TYPE_UNKNOWN, params.getSqlType("missing"));
			params.registerSqlType("age", Types.VARCHAR);
			assertEquals(Types.VARCHAR, params.getSqlType("age"));
			assertFalse(params.hasValue("missing"));
			// Two sources over the same item are expected to be equal.
			assertEquals(new ItemSqlParameterSource(item), params);
			assertEquals(Collections.singletonList("ann"),
					jdbc.queryForList("SELECT name FROM person", Collections.<String, Object>emptyMap(), String.class));
		} finally {
			// Shut down in finally so the database is dropped even when an assertion fails.
			db.shutdown();
		}
	}
}
