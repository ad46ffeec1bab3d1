package org.melnofen.nongnu.laksvij.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import net.java.ao.DBParam;
import net.java.ao.DatabaseFunction;
import net.java.ao.DatabaseProvider;
import net.java.ao.Query;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.ddl.DDLField;
import net.java.ao.schema.ddl.DDLForeignKey;
import net.java.ao.schema.ddl.DDLIndex;
import net.java.ao.schema.ddl.DDLTable;

public class SQLiteDatabaseProvider extends DatabaseProvider {
	
	public SQLiteDatabaseProvider(String uri) {
		// SQLite is reached by URI alone, so no user name or password is passed.
		super(uri, null, null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Driver> getDriverClass()
			throws ClassNotFoundException {
		//TODO should this be the place to register a driver?
		return (Class<? extends Driver>) Class.forName("org.sqlite.JDBC");
	}
	
	@Override
	protected Connection getConnectionImpl() throws SQLException {
		// Every connection handed out by this provider is wrapped in SQLiteConnection.
		return new SQLiteConnection(super.getConnectionImpl());
	}

	@Override
	public ResultSet getTables(Connection conn) throws SQLException {
		// Only plain tables, or migrate would drop SQLite's own sqlite_master and sqlite_sequence.
		return conn.getMetaData().getTables(null, null, "", new String[] {"TABLE"});
	}

	@Override
	public <T> T insertReturningKey(Connection conn, Class<T> pkType, String pkField,
			boolean pkIdentity, String table, DBParam... params) throws SQLException {
		if (params.length > 0) {
			return super.insertReturningKey(conn, pkType, pkField, pkIdentity, table, params);
		}
		// SQLite takes no DEFAULT in VALUES; a NULL key gets the next one.
		return executeInsertReturningKey(conn, pkType, pkField,
				"INSERT INTO " + table + " (" + pkField + ") VALUES (NULL)");
	}

	@Override
	protected String getDateFormat() {
		return super.getDateFormat();
	}

	@Override
	protected String[] renderAlterTableAddColumn(DDLTable table, DDLField field) {
		return super.renderAlterTableAddColumn(table, field);
	}

	@Override
	protected String renderAlterTableAddKey(DDLForeignKey key) {
		return super.renderAlterTableAddKey(key);
	}

	@Override
	protected String[] renderAlterTableChangeColumn(DDLTable table,
			DDLField oldField, DDLField field) {
		return super.renderAlterTableChangeColumn(table, oldField, field);
	}

	@Override
	protected String renderAlterTableChangeColumnStatement(DDLTable table,
			DDLField oldField, DDLField field) {
		return super.renderAlterTableChangeColumnStatement(table, oldField, field);
	}

	@Override
	protected String[] renderAlterTableDropColumn(DDLTable table, DDLField field) {
		return super.renderAlterTableDropColumn(table, field);
	}

	@Override
	protected String renderAlterTableDropKey(DDLForeignKey key) {
		return super.renderAlterTableDropKey(key);
	}

	/**
	 * Auto-increment is rendered in renderField together with the primary key
	 */
	@Override
	protected String renderAutoIncrement() {
		// Must stay empty, or the keyword would be emitted twice alongside what renderField
		// writes.
		return "";
	}

	/**
	 * Copy paste, not special at all
	 */
	@Override
	protected String renderCalendar(Calendar calendar) {
		return super.renderCalendar(calendar);
	}

	@Override
	protected String renderConstraintsForTable(DDLTable table) {
		StringBuilder back = new StringBuilder();

		String comma = ",";
		for (DDLForeignKey key : table.getForeignKeys()) {
			// Every key gets a trailing comma. The last comma found is therefore always the final
			// key's, and removing it leaves "\n" before the closing parenthesis. No keys gives an
			// empty string.
			back.append("    ").append(renderForeignKey(key)).append(",\n"); 
		}
		int lastComma = back.lastIndexOf(comma);
		if (lastComma != -1) {
			back.deleteCharAt(lastComma);			
		}
		return back.toString();
	}

	@Override
	protected String[] renderDropFunctions(DDLTable table) {
		return super.renderDropFunctions(table);
	}

	@Override
	protected String renderDropIndex(DDLIndex index) {
		StringBuilder back = new StringBuilder();
		// SQLite's DROP INDEX takes only the index name, with no table.
		back.append("DROP INDEX ").append(index.getName());
		return back.toString();
	}

	@Override
	protected String[] renderDropSequences(DDLTable table) {
		return super.renderDropSequences(table);
	}

	@Override
	protected String renderDropTable(DDLTable table) {
		return super.renderDropTable(table);
	}

	@Override
	protected String[] renderDropTriggers(DDLTable table) {
		return super.renderDropTriggers(table);
	}

	@Override
	protected String renderField(DDLField field) {
		// Builds one column definition for CREATE TABLE. Unique fields always get NOT NULL, even
		// if the field itself allows null.
		StringBuilder back = new StringBuilder();
		back.append(field.getName());
		back.append(" ");
		back.append(renderFieldType(field));
		back.append(renderFieldPrecision(field));
		// PRIMARY KEY AUTOINCREMENT is written only for an auto-increment primary key whose type
		// name is INTEGER, because SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY.
		// Any other primary key gets a plain PRIMARY KEY clause.
		if (field.isPrimaryKey()){ 
			if (field.isAutoIncrement() && "INTEGER".equals(field.getType().getDefaultName())) {		
				back.append(" PRIMARY KEY AUTOINCREMENT ");
			} else {
				back.append(" PRIMARY KEY");
			}
		}
		if (field.getDefaultValue()!= null){
			back.append(" DEFAULT ");
			back.append(renderValue(field.getDefaultValue()));
		}
		
		if (field.isUnique()) {
			String renderUnique = renderUnique();
			// A blank unique clause is skipped so no stray space is added.
			if (!renderUnique.trim().equals(""))
				back.append(' ').append(renderUnique);
		}
		if (field.isNotNull() || field.isUnique())
			back.append(" NOT NULL");		
		if (field.getOnUpdate()!=null)
			back.append(renderOnUpdate(field));
		
		return back.toString();

	}

	/**
	 * We just use copy-paste
	 */
	@Override
	protected String renderFieldPrecision(DDLField field) {
		return super.renderFieldPrecision(field);
	}

	@Override
	protected String renderFieldType(DDLField field) {
		return super.renderFieldType(field);
	}

	@Override
	protected String renderFunction(DatabaseFunction func) {
		return super.renderFunction(func);
	}

	@Override
	protected String renderFunctionForField(DDLTable table, DDLField field) {
		return super.renderFunctionForField(table, field);
	}

	@Override
	protected String[] renderFunctions(DDLTable table) {
		return super.renderFunctions(table);
	}
	
	protected String renderOnUpdate(DDLField field) {
		//TODO this one can be tricky
		return "";
	}
	
	@Override
	protected String renderQueryGroupBy(Query query) {
		return super.renderQueryGroupBy(query);
	}

	@Override
	protected String renderQueryJoins(Query query,
			TableNameConverter tableNameConverter) {
		return super.renderQueryJoins(query, tableNameConverter);
	}

	@Override
	protected String renderQueryLimit(Query query) {
		return super.renderQueryLimit(query);
	}

	@Override
	protected String renderQueryOrderBy(Query query) {
		return super.renderQueryOrderBy(query);
	}
	/**
	 * Gives query ready for SQLite driver. Only handles SELECT, quite a 
	 * lot of default fallthrough :). Otherwise just good for copypaste.
	 */
	protected String renderQuerySelect(Query query,
			TableNameConverter tableNameConverter, boolean count) {

		StringBuilder sql = new StringBuilder();
		String tableName = query.getTable();
		// if the query is expressed in terms of a type, we use the converter to find the associated table's name
		if (tableName == null) {
			tableName = tableNameConverter.getName(query.getTableType());
		}

		// Only SELECT produces text. Other query types return an empty string.
		switch (query.getType()) {
			case SELECT:
				sql.append("SELECT ");
				if (query.isDistinct())
					sql.append("DISTINCT ");
				if(!count) {
					StringBuilder fields = new StringBuilder(); 
					for (String field : query.getFields()) {
						fields.append(field).append(',');
					}
					if (query.getFields().length > 0) {
						// Removes the trailing comma. It only runs when at least one field was
						// appended.
						fields.setLength(fields.length()-1);
					}			
					sql.append(fields);
				} else {
					// In count mode the field list is replaced by COUNT(*).
					sql.append("COUNT(*)");
				}
				sql.append(" FROM ").append(tableName);
				break;
			default:
				break;
		}

		return sql.toString();
	}

	@Override
	protected String renderQueryWhere(Query query) {
		return super.renderQueryWhere(query);
	}

	@Override
	protected String[] renderSequences(DDLTable table) {
		return super.renderSequences(table);
	}

	@Override
	protected String renderTable(DDLTable table) {
		//Table format for createtable is: CREATE TABLE name ( fields ) append. Lets hope for something
		//TODO check constraints when they work. In the mean time, lets not touch the append
		StringBuilder back = new StringBuilder("CREATE TABLE ");
		back.append(table.getName());
		back.append(" (\n");
		
		String commaEndl = ",\n";
		StringBuilder fields = new StringBuilder();
		for (DDLField field : table.getFields()){
			fields.append("    ").append(renderField(field)).append(commaEndl);   
		}
		// Each field ends with ",\n", so dropping the last occurrence leaves the final field
		// without a separator. With fields a and b this gives "    a ...,\n    b ...".
		int lastComma = fields.lastIndexOf(commaEndl);
		if (lastComma != -1) {
			fields.delete(lastComma, lastComma + commaEndl.length());				
		}
		back.append(fields);
		
		String constraints = renderConstraintsForTable(table);
		
		// The separator goes in only when there are constraints, so a table without foreign keys
		// ends at its last field.
		if (!constraints.trim().isEmpty()){
			back.append(commaEndl);											
		}		
		back.append(constraints);
		back.append(")");
				
		// I really hope that this is intended for things at the end of tablestatements, becaues "FIRST" in alter table will not work for SQLite.
		String tailAppend = renderAppend();
		// A null append clause adds nothing, not even the space.
		if (tailAppend != null){
			back.append(' ');
			back.append(tailAppend);			
		}		
		
		return back.toString();
	}

	@Override
	protected String renderTriggerForField(DDLTable table, DDLField field) {
		return super.renderTriggerForField(table, field);
	}

	@Override
	protected String[] renderTriggers(DDLTable table) {
		return super.renderTriggers(table);
	}

	@Override
	protected String renderValue(Object value) {
		return super.renderValue(value);
	}
	
}
