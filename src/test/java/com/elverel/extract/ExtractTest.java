/*
 * Tests the extract API end to end against a file in a fresh temporary directory, reading results
 * back through SQLite over JDBC. Each test runs between ExtractAPI.initialize and cleanup. The
 * helpers build an id-and-name definition, insert one row, flatten query rows into strings and
 * check a failure's result code and message. The class's main method runs in a child JVM, so one
 * test can check that an extract left open is still written when the process exits.
 */
package com.elverel.extract;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.TableauException;
import com.elverel.common.Collation;
import com.elverel.common.Result;
import com.elverel.common.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ExtractTest {
	@TempDir
	Path dir;
	String file;

	@BeforeEach
	void initialize() throws TableauException {
		// Only the path is fixed here, and nothing in setup creates the file.
		file = dir.resolve("test.extract").toString();
		ExtractAPI.initialize();
	}

	@AfterEach
	void cleanup() {
		try {
			ExtractAPI.cleanup();
		} catch (TableauException e) {
			// A test that cleaned up already.
		}
	}

	/**
	 * Column 0 is an INTEGER id and column 1 a UNICODE_STRING name, both with the default BINARY
	 * collation.
	 */
	static TableDefinition idAndName() throws TableauException {
		TableDefinition definition = new TableDefinition();
		definition.addColumn("id", Type.INTEGER);
		definition.addColumn("name", Type.UNICODE_STRING);
		return definition;
	}

	static void insert(Table table, int id, String name) throws TableauException {
		// The row is built from the table's own definition, so it matches the schema of a reopened
		// table too.
		Row row = new Row(table.getTableDefinition());
		row.setInteger(0, id);
		row.setString(1, name);
		table.insert(row);
		row.close();
	}

	/** The rows that the query gives, each as its values joined by '|'. */
	List<String> query(String sql) throws SQLException {
		// Each query opens its own connection, so it sees what the native library has written so
		// far; try-with-resources closes the connection and result set.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
				ResultSet result = connection.createStatement().executeQuery(sql)) {
			List<String> rows = new ArrayList<>();
			while (result.next()) {
				StringJoiner row = new StringJoiner("|");
				// JDBC columns are 1-based, and a SQL NULL becomes the text "null" through
				// String.valueOf.
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					row.add(String.valueOf(result.getObject(i)));
				}
				rows.add(row.toString());
			}
			return rows;
		}
	}

	static void assertFails(Result code, String message, Executable call) {
		TableauException e = assertThrows(TableauException.class, call);
		assertEquals(code, e.getResultCode());
		// The message is passed as the failure text, so a mismatch shows the full message.
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void extractsAreMadeOnlyBetweenInitializeAndCleanup() throws Exception {
		Extract extract = new Extract(file);
		// An extract opened before cleanup can still be closed after it, but a new Extract fails
		// until initialize is called again.
		ExtractAPI.cleanup();
		extract.close();
		assertFails(Result.NOT_INITIALIZED, "not initialized", () -> new Extract(file));
		ExtractAPI.initialize();
		new Extract(file).close();
	}

	@Test
	void closeWritesTheExtractAndItCanBeReopened() throws Exception {
		Extract extract = new Extract(file);
		extract.addTable("Orders", idAndName());
		// Before close the table is not yet in the file, so sqlite_master counts 0.
		assertEquals(List.of("0"), query("select count(*) from sqlite_master where name = 'Orders'"));
		extract.close();
		// After close the empty table exists, so the query gives no rows rather than an error.
		assertEquals(List.of(), query("select * from Orders"));
		extract = new Extract(file);
		assertTrue(extract.hasTable("Orders"));
		extract.close();
	}

	@Test
	void aDefinitionGivesBackItsColumns() throws Exception {
		TableDefinition definition = new TableDefinition();
		assertEquals(Collation.BINARY, definition.getDefaultCollation());
		definition.addColumn("Größe", Type.DOUBLE);
		// A default collation applies only to columns added after it is set: Größe stays BINARY,
		// while name gets EN_US.
		definition.setDefaultCollation(Collation.EN_US);
		assertEquals(Collation.EN_US, definition.getDefaultCollation());
		definition.addColumn("name", Type.UNICODE_STRING);
		definition.addColumnWithCollation("code", Type.CHAR_STRING, Collation.EN_US_CI);
		assertEquals(3, definition.getColumnCount());
		assertEquals("Größe|DOUBLE|BINARY name|UNICODE_STRING|EN_US code|CHAR_STRING|EN_US_CI", columns(definition));
		definition.close();
	}

	static String columns(TableDefinition definition) throws TableauException {
		StringJoiner columns = new StringJoiner(" ");
		for (int i = 0; i < definition.getColumnCount(); i++) {
			columns.add(definition.getColumnName(i) + "|" + definition.getColumnType(i) + "|" + definition.getColumnCollation(i));
		}
		return columns.toString();
	}

	@Test
	void addTableMakesATableWithTheDefinedColumns() throws Exception {
		Extract extract = new Extract(file);
		insert(extract.addTable("Orders", idAndName()), 1, "Ann");
		extract.close();
		// The file stores INTEGER as SQLite INTEGER and UNICODE_STRING as TEXT.
		assertEquals(List.of("id|INTEGER", "name|TEXT"), query("select name, type from pragma_table_info('Orders')"));
		assertEquals(List.of("1|Ann"), query("select * from Orders"));
	}

	@Test
	void everySetterLandsInTheFile() throws Exception {
		TableDefinition definition = new TableDefinition();
		// Column 1 is INTEGER but is filled with setLongInteger, and column 10 is never set, so it
		// reads back null.
		Type[] types = { Type.INTEGER, Type.INTEGER, Type.DOUBLE, Type.BOOLEAN, Type.UNICODE_STRING, Type.CHAR_STRING,
				Type.DATE, Type.DATETIME, Type.DURATION, Type.SPATIAL, Type.INTEGER };
		for (int i = 0; i < types.length; i++) {
			definition.addColumn("c" + i, types[i]);
		}
		Extract extract = new Extract(file);
		Table table = extract.addTable("All", definition);
		Row row = new Row(definition);
		row.setInteger(0, -7);
		row.setLongInteger(1, 5000000000L);
		row.setDouble(2, 2.5);
		row.setBoolean(3, true);
		row.setString(4, "Zoë");
		row.setCharString(5, "abc");
		row.setDate(6, 2026, 3, 4);
		// The last argument counts ten-thousandths of a second, so 89 reads back as .0089.
		row.setDateTime(7, 2026, 3, 4, 5, 6, 7, 89);
		row.setDuration(8, 1, 2, 3, 4, 5);
		row.setSpatial(9, "POINT(1 2)");
		table.insert(row);
		// The row keeps every value that is not reset, so the second row differs only in c0, c3
		// and c8.
		row.setNull(0);
		row.setBoolean(3, false);
		row.setDuration(8, 0, 0, 10, 0, 0);
		table.insert(row);
		row.close();
		extract.close();
		assertEquals(List.of(
				"-7|5000000000|2.5|1|Zoë|abc|2026-03-04|2026-03-04 05:06:07.0089|-2 03:04:05|POINT(1 2)|null",
				"null|5000000000|2.5|0|Zoë|abc|2026-03-04|2026-03-04 05:06:07.0089|0 10:00:00|POINT(1 2)|null"),
				query("select * from \"All\""));
	}

	@Test
	void aReopenedTableTakesMoreRows() throws Exception {
		Extract extract = new Extract(file);
		insert(extract.addTable("Orders", idAndName()), 1, "Ann");
		extract.close();
		extract = new Extract(file);
		// openTable on a reopened extract appends, so the file holds both rows in insert order.
		insert(extract.openTable("Orders"), 2, "Bob");
		extract.close();
		assertEquals(List.of("1|Ann", "2|Bob"), query("select * from Orders"));
	}

	@Test
	void hasTableTellsWhichTablesThereAre() throws Exception {
		Extract extract = new Extract(file);
		extract.addTable("Orders", idAndName());
		assertTrue(extract.hasTable("Orders"));
		assertFalse(extract.hasTable("Customers"));
		extract.close();
	}

	@Test
	void aReopenedTableGivesBackItsDefinition() throws Exception {
		TableDefinition definition = idAndName();
		// The default is set after id and name were added, so they stay BINARY. Straße keeps its
		// explicit EN_US, and the default itself is stored and read back.
		definition.setDefaultCollation(Collation.EN_US_CI);
		definition.addColumnWithCollation("Straße", Type.DATE, Collation.EN_US);
		Extract extract = new Extract(file);
		extract.addTable("Orders", definition);
		extract.close();
		extract = new Extract(file);
		TableDefinition readBack = extract.openTable("Orders").getTableDefinition();
		assertEquals("id|INTEGER|BINARY name|UNICODE_STRING|BINARY Straße|DATE|EN_US", columns(readBack));
		assertEquals(Collation.EN_US_CI, readBack.getDefaultCollation());
		readBack.close();
		extract.close();
	}

	@Test
	void failuresCarryTheResultCodeAndMessage() throws Exception {
		Extract extract = new Extract(file);
		TableDefinition definition = idAndName();
		Table table = extract.addTable("Orders", definition);
		// Each message names what failed: the table, the index, or the column's type against the
		// setter's type.
		assertFails(Result.TABLE_ALREADY_EXISTS, "Orders", () -> extract.addTable("Orders", definition));
		assertFails(Result.TABLE_NOT_FOUND, "Customers", () -> extract.openTable("Customers"));
		assertFails(Result.OUT_OF_RANGE, "index 2", () -> definition.getColumnName(2));
		Row row = new Row(definition);
		assertFails(Result.WRONG_TYPE, "UNICODE_STRING, not INTEGER", () -> row.setInteger(1, 1));
		row.close();
		// After close, the row is refused with NULL_ARGUMENT.
		assertFails(Result.NULL_ARGUMENT, "row", () -> table.insert(row));
		TableDefinition other = new TableDefinition();
		other.addColumn("id", Type.INTEGER);
		// A row built from a one-column definition does not fit the two-column table.
		assertFails(Result.SCHEMA_MISMATCH, "Orders", () -> table.insert(new Row(other)));
		extract.close();
		Path text = Files.writeString(dir.resolve("text.extract"), "not an extract, but a text long enough to be read as one");
		assertFails(Result.FILE_ERROR, "not a database", () -> new Extract(text.toString()));
	}

	@Test
	void exitWritesAnExtractLeftOpen() throws Exception {
		// Runs this class's main in a new JVM with the same class path and JNA library path, so
		// the native library loads there as well.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Djna.library.path=" + System.getProperty("jna.library.path"),
				ExtractTest.class.getName(), file).inheritIO().start();
		assertEquals(0, child.waitFor());
		// The row shows up only if the child's exit wrote the extract, because the child never
		// closes it.
		assertEquals(List.of("1|Ann"), query("select * from Orders"));
	}

	/** The child of exitWritesAnExtractLeftOpen: inserts a row and exits without closing. */
	public static void main(String[] args) throws TableauException {
		ExtractAPI.initialize();
		// Neither the extract nor the API is closed here, so the file's content depends on what
		// runs at JVM exit.
		insert(new Extract(args[0]).addTable("Orders", idAndName()), 1, "Ann");
	}
}
