/*
 * Exercises SQLiteDatabaseProvider through ActiveObjects against a fresh database file in a
 * temporary folder for each test. setUp builds the URI and manager, and tearDown disposes the
 * provider. schema() reads the stored CREATE statements from sqlite_master, so migrations can be
 * checked by their DDL text. The tests cover repeated and changed migrations, a string primary
 * key, queries and counts, create, save and delete with unique constraints, and the DROP INDEX
 * rendering.
 */
package org.melnofen.nongnu.laksvij.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;
import net.java.ao.schema.ddl.DDLAction;
import net.java.ao.schema.ddl.DDLActionType;
import net.java.ao.schema.ddl.DDLIndex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLiteDatabaseProviderTest {

	public interface Author extends Entity {
		@Unique
		String getName();
		void setName(String name);

		@Default("unknown")
		String getCountry();
		void setCountry(String country);
	}

	public interface Book extends Entity {
		String getTitle();
		void setTitle(String title);

		int getYear();
		void setYear(int year);

		Author getAuthor();
		void setAuthor(Author author);
	}

	/** Keyed by a code that is not auto-increment. */
	public interface Shelf extends RawEntity<String> {
		@PrimaryKey("code")
		String getCode();
		void setCode(String code);
	}

	/** Author as it is after a change: country gone, born added. */
	@Table("author")
	public interface ChangedAuthor extends Entity {
		@Unique
		String getName();
		void setName(String name);

		int getBorn();
		void setBorn(int born);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String uri;
	private EntityManager manager;

	@Before
	public void setUp() throws Exception {
		// The rule gives each test a new root folder, so every test starts on an empty file.
		uri = "jdbc:sqlite:" + new File(folder.getRoot(), "test.db").getPath();
		manager = open();
	}

	@After
	public void tearDown() {
		manager.getProvider().dispose();
	}

	/**
	 * Builds a separate manager over the same file, used to read rows back through another
	 * provider.
	 */
	private EntityManager open() {
		return new EntityManager(new SQLiteDatabaseProvider(uri));
	}

	private String schema(String table) throws SQLException {
		Connection conn = manager.getProvider().getConnection();
		// group_concat joins the table's own CREATE and its index statements with ';'; with no
		// matching rows it yields NULL, which is why schema("book") is null once book is dropped.
		PreparedStatement stmt = conn.prepareStatement("SELECT group_concat(sql, ';') FROM sqlite_master WHERE tbl_name = ?");
		stmt.setString(1, table);
		ResultSet res = stmt.executeQuery();
		// An aggregate query always returns exactly one row, so next() needs no check.
		res.next();
		String back = res.getString(1);
		stmt.close();
		conn.close();
		return back;
	}

	@Test
	public void testMigrate() throws Exception {
		manager.migrate(Author.class, Book.class);
		String author = schema("author");
		String book = schema("book");
		assertTrue(author.contains("id INTEGER PRIMARY KEY AUTOINCREMENT"));
		assertTrue(author.contains("name VARCHAR(255) UNIQUE NOT NULL"));
		assertTrue(author.endsWith("country VARCHAR(255) DEFAULT 'unknown')"));
		assertTrue(book.contains("FOREIGN KEY (authorID) REFERENCES author(id)"));
		assertTrue(book.contains("CREATE INDEX"));

		Author tolkien = manager.create(Author.class, new DBParam("name", "Tolkien"));
		// Migrating unchanged classes again must leave the DDL identical and keep existing rows.
		manager.migrate(Author.class, Book.class);
		assertEquals(author, schema("author"));
		assertEquals(book, schema("book"));
		assertEquals("Tolkien", manager.get(Author.class, tolkien.getID()).getName());

		// Only ChangedAuthor is passed, so country is dropped, born added, the one author row
		// kept, and book removed.
		manager.migrate(ChangedAuthor.class);
		String changed = schema("author");
		assertTrue(changed.contains("born INTEGER"));
		assertFalse(changed.contains("country"));
		assertNull(schema("book"));
		assertEquals(1, manager.count(ChangedAuthor.class));

		manager.migrate(Shelf.class);
		assertTrue(schema("shelf").contains("code VARCHAR(255) PRIMARY KEY"));
		// The string key must be stored as a real primary key, so a second "A1" insert has to
		// fail.
		manager.create(Shelf.class, new DBParam("code", "A1"));
		manager.migrate(Shelf.class);
		assertEquals("A1", manager.get(Shelf.class, "A1").getCode());
		try {
			manager.create(Shelf.class, new DBParam("code", "A1"));
			fail("a second shelf with the same key was made");
		} catch (SQLException e) {
		}
	}

	@Test
	public void testFindAndCount() throws Exception {
		manager.migrate(Author.class, Book.class);
		Author author = manager.create(Author.class, new DBParam("name", "Le Guin"));
		for (int year : new int[] {1968, 1969, 1974}) {
			manager.create(Book.class, new DBParam("title", "Book " + year),
					new DBParam("year", year), new DBParam("authorID", author));
		}
		// Years above 1968 are 1969 and 1974; descending order with limit 1 leaves only 1974.
		Book[] books = manager.find(Book.class, Query.select().where("year > ?", 1968).order("year DESC").limit(1));
		assertEquals(1, books.length);
		assertEquals("Book 1974", books[0].getTitle());
		assertEquals("Le Guin", books[0].getAuthor().getName());
		assertEquals(0, manager.find(Book.class, "year < ?", 1900).length);
		assertEquals(3, manager.count(Book.class));
		// Only 1968 and 1969 fall below 1970, giving 2.
		assertEquals(2, manager.count(Book.class, "year < ?", 1970));
	}

	@Test
	public void testCreateSaveDelete() throws Exception {
		manager.migrate(Author.class, Book.class);
		Book first = manager.create(Book.class, new DBParam("title", "Dune"));
		Book second = manager.create(Book.class);
		assertEquals(first.getID() + 1, second.getID());
		second.setTitle("Foundation");
		second.save();
		// Reading through a fresh manager shows save() wrote the title to the file.
		assertEquals("Foundation", open().get(Book.class, second.getID()).getTitle());

		manager.delete(first);
		assertEquals(1, manager.count(Book.class));
		manager.create(Author.class, new DBParam("name", "Asimov"));
		try {
			manager.create(Author.class, new DBParam("name", "Asimov"));
			fail("a second author with the same unique name was made");
		} catch (SQLException e) {
		}
	}

	@Test
	public void testRenderDropIndex() {
		DDLIndex index = new DDLIndex();
		index.setTable("book");
		index.setField("authorID");
		DDLAction action = new DDLAction(DDLActionType.DROP_INDEX);
		action.setIndex(index);
		// The expected SQL names only the index, with no table clause.
		assertArrayEquals(new String[] {"DROP INDEX " + index.getName()},
				new SQLiteDatabaseProvider(uri).renderAction(action));
	}
}
