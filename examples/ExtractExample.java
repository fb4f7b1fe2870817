/*
 * Opens or creates the extract named by the first argument and makes sure it holds an Orders table
 * with one column of each type. It then appends two rows and prints each column's name, type and
 * collation. The API is initialized before the extract is opened and cleaned up only after the
 * extract is closed. One Row is filled once, and only columns 0, 2, 5 and 7 are changed before the
 * second insert, so the second row repeats the other values.
 */
import com.elverel.common.Collation;
import com.elverel.common.Type;
import com.elverel.extract.Extract;
import com.elverel.extract.ExtractAPI;
import com.elverel.extract.Row;
import com.elverel.extract.Table;
import com.elverel.extract.TableDefinition;

/**
 * Writes two rows to the table Orders of the extract given as the first argument, creating the
 * table on the first run, and prints the table's definition.
 */
public class ExtractExample {
	public static void main(String[] args) throws Exception {
		ExtractAPI.initialize();
		Extract extract = new Extract(args[0]);
		Table table;
		if (extract.hasTable("Orders")) {
			table = extract.openTable("Orders");
		} else {
			TableDefinition definition = new TableDefinition();
			definition.addColumn("Quantity", Type.INTEGER);
			definition.addColumn("Price", Type.DOUBLE);
			definition.addColumn("Shipped", Type.BOOLEAN);
			definition.addColumn("Order Date", Type.DATE);
			definition.addColumn("Updated", Type.DATETIME);
			definition.addColumn("Delivery Time", Type.DURATION);
			definition.addColumn("Code", Type.CHAR_STRING);
			definition.addColumnWithCollation("Customer", Type.UNICODE_STRING, Collation.EN_US_CI);
			definition.addColumn("Location", Type.SPATIAL);
			table = extract.addTable("Orders", definition);
			definition.close();
		}

		// The definition is read back from the table, so both branches use the table's stored
		// columns, including a table that already existed.
		TableDefinition definition = table.getTableDefinition();
		Row row = new Row(definition);
		row.setInteger(0, 3);
		row.setDouble(1, 9.75);
		row.setBoolean(2, true);
		row.setDate(3, 2026, 12, 15);
		row.setDateTime(4, 2026, 12, 15, 9, 30, 5, 1234);
		row.setDuration(5, 0, 2, 4, 0, 0);
		row.setCharString(6, "A-17");
		row.setString(7, "Zoë Müller");
		row.setSpatial(8, "POINT(13.4 52.5)");
		table.insert(row);
		// Column 0 is INTEGER, yet setLongInteger fills it with a value beyond int range.
		row.setLongInteger(0, 5000000000L);
		row.setBoolean(2, false);
		row.setNull(5);
		row.setString(7, "José");
		table.insert(row);
		row.close();

		for (int i = 0; i < definition.getColumnCount(); i++) {
			System.out.println(definition.getColumnName(i) + ": " + definition.getColumnType(i)
					+ ", " + definition.getColumnCollation(i));
		}
		// This definition came from getTableDefinition and is closed on its own, before the
		// extract.
		definition.close();
		extract.close();
		ExtractAPI.cleanup();
	}
}
