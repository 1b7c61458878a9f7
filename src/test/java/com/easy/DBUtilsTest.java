/*
 * Integration tests for DBUtils against a live MySQL database. register adds the "test" tag once
 * per class, and the pool it creates lives in the shared DBUtils singleton for every test. Before
 * each test, createTables opens a connection, rebuilds item with three seed rows and an empty
 * item_copy, and close releases that connection afterwards. The tests cover connection configs,
 * mapping rows onto models, single, batch and upsert updates, DDL, DataFrame reads with tags and
 * indexes, onWrite, and the SQL and model text generators. column and map are small helpers for
 * reading results back and building parameter maps.
 */
package com.easy;

import com.easy.DataFrame.IndexFunction;
import com.easy.DataFrame.TagFunction;
import com.easy.component.utils.DBUtils;
import com.easy.entity.ExpertReponse;
import com.easy.util.DataFrameGenerateUtils;
import com.easy.util.DataFrameUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * Runs against the database that db.url, db.user and db.password (or DB_URL, DB_USER, DB_PASSWORD) name.
 */
public class DBUtilsTest {

    /**
     * Resolution order is system property, then environment variable, then fallback.
     */
    static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    static final String URL = setting("db.url", "DB_URL", "jdbc:mysql://localhost:3306/easy_test?useSSL=false");
    static final String USER = setting("db.user", "DB_USER", "easy");
    static final String PASSWORD = setting("db.password", "DB_PASSWORD", "easy");
    static final String TAG = "test";

    public static class Item {
        private Long id;
        private String name;
        private Integer qty;
        private Date created;
        private BigDecimal price;
        private Boolean flag;
        private String md5;
        private String note;

        public Item() {
        }

        Item(long id, String name, int qty) {
            this.id = id;
            this.name = name;
            this.qty = qty;
        }
    }

    public static class Dated {
        private Long id;
        private java.sql.Date created;

        public Dated() {
        }
    }

    /**
     * getInstance returns a singleton, so configs added by one test stay registered for the
     * others.
     */
    private final DBUtils db = DBUtils.getInstance();
    private Connection conn;

    @BeforeClass
    public static void register() {
        DBUtils.getInstance().addMySQLConfig(TAG, 2, URL, USER, PASSWORD);
    }

    @Before
    public void createTables() throws Exception {
        conn = db.getConnection(TAG);
        // The prefix is left unclosed so that each CREATE adds its own last column and the closing
        // parenthesis: item ends with flag INT and item_copy with md5 VARCHAR(32).
        String columns = "(id BIGINT PRIMARY KEY, name VARCHAR(20), qty INT, created DATETIME, price DECIMAL(10,2)";
        db.onExecuteDDL(conn, "DROP TABLE IF EXISTS item");
        db.onExecuteDDL(conn, "DROP TABLE IF EXISTS item_copy");
        db.onExecuteDDL(conn, "CREATE TABLE item" + columns + ", flag INT)");
        db.onExecuteDDL(conn, "CREATE TABLE item_copy" + columns + ", md5 VARCHAR(32))");
        // Row 1 has every value set, row 2 has no created value, and row 3 has no created, price
        // or flag; null is passed as the parameter model because the statement has no
        // placeholders.
        db.onUpdate(conn, "INSERT INTO item VALUES (1,'a',1,'2026-01-02 03:04:05',1.50,1),"
                + "(2,'b',2,NULL,2.50,0),(3,'c',3,NULL,NULL,NULL)", null);
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /**
     * Collects column 1 of every row in result order, and the try closes both the statement and
     * the result set.
     */
    private static List<Object> column(Connection connection, String sql) throws Exception {
        List<Object> values = new ArrayList<>();
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        }
        return values;
    }

    /**
     * Pairs are read as key, value; for example map("qty", 8, "id", 3L) gives {qty=8, id=3}. An
     * odd count fails on pairs[i + 1].
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void configsByTagGivePooledConnections() throws Exception {
        URI uri = URI.create(URL.substring(5));
        db.addMySQLConfig("source", 2, uri.getHost(), uri.getPort() < 0 ? 3306 : uri.getPort(),
                uri.getPath().substring(1), USER, PASSWORD);
        assertTrue(db.hasConfig(TAG));
        assertFalse(db.hasConfig("nothing"));
        for (String tag : Arrays.asList(TAG, "source")) {
            try (Connection connection = db.getConnection(tag)) {
                assertEquals(Collections.singletonList(3L), column(connection, "SELECT COUNT(*) FROM item"));
            }
        }
        // An unregistered tag fails with a RuntimeException whose message names the tag.
        try {
            db.getConnection("nothing");
            fail();
        } catch (RuntimeException e) {
            assertEquals("tagName:nothing is not init", e.getMessage());
        }
    }

    @Test
    public void onQueryMapsRowsOntoNewModels() throws Exception {
        List<Statement> opened = new ArrayList<>();
        // The proxy forwards every call to conn and records each Statement it returns, which lets
        // the test count and inspect the statements onQuery opens.
        Connection tracked = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(conn, args);
                    if (result instanceof Statement) {
                        opened.add((Statement) result);
                    }
                    return result;
                });
        // With qty 1 the filter qty > 1 matches the rows with ids 2 and 3, in that order.
        Item params = new Item(0, null, 1);
        String sql = "SELECT id,name,qty FROM item WHERE qty > ${qty,Integer} ORDER BY id";
        // The tag overload and the connection overload must give the same rows.
        for (List<Item> rows : Arrays.asList(db.onQuery(TAG, sql, params), db.onQuery(tracked, sql, params))) {
            assertEquals(2, rows.size());
            assertNotSame(params, rows.get(0));
            assertEquals(Long.valueOf(2), rows.get(0).id);
            assertEquals("c", rows.get(1).name);
            assertEquals(Integer.valueOf(3), rows.get(1).qty);
        }
        // Through the connection overload exactly one statement was opened, and it is closed by
        // the time onQuery returns.
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).isClosed());
    }

    @Test
    public void onQueryConvertsValuesAndSkipsColumnsWithoutField() throws Exception {
        // The column "other" has no Item field and is skipped; note is never selected, so it stays
        // null.
        List<Item> rows = db.onQuery(conn, "SELECT id,created,price,flag,'x' AS other FROM item ORDER BY id", new Item());
        // The deprecated constructor counts years from 1900 and months from 0, so this builds the
        // created value seeded for row 1 in local time.
        assertEquals(new Date(126, 0, 2, 3, 4, 5).getTime(), rows.get(0).created.getTime());
        assertEquals(new BigDecimal("1.50"), rows.get(0).price);
        // The flag column, an INT holding 1, 0 or NULL, arrives as TRUE, FALSE and null.
        assertEquals(Boolean.TRUE, rows.get(0).flag);
        assertEquals(Boolean.FALSE, rows.get(1).flag);
        assertNull(rows.get(2).flag);
        assertNull(rows.get(0).note);
    }

    @Test
    public void onUpdateRunsOneStatementAndReturnsItsCount() throws Exception {
        // With id 2 and qty 7, the rows with ids 2 and 3 match, so the returned count is 2.
        String sql = "UPDATE item SET qty = ${qty,Integer} WHERE id >= ${id,Long}";
        ExpertReponse<Object> response = db.onUpdateAndReturn(conn, sql, new Item(2, null, 7));
        assertTrue(response.isSuccessful());
        assertEquals(2, response.getResponse());
        // Map parameters bind by key: the row with id 3 gets qty 8, leaving the qty values 1, 7,
        // 8.
        assertTrue(db.onUpdate(TAG, sql, map("qty", 8, "id", 3L)));
        assertEquals(Arrays.asList(1, 7, 8), column(conn, "SELECT qty FROM item ORDER BY id"));

        // When the statement is a SELECT, the response holds the open ResultSet, and closing it
        // also closes the statement behind it.
        response = db.onUpdateAndReturn(conn, "SELECT name FROM item WHERE id = ${id,Long}", map("id", 2L));
        ResultSet rs = (ResultSet) response.getResponse();
        assertTrue(rs.next());
        assertEquals("b", rs.getString(1));
        Statement statement = rs.getStatement();
        rs.close();
        assertTrue(statement.isClosed());
    }

    @Test
    public void nullParameterIsBoundAsSqlNull() throws Exception {
        // The map has no price key, and name maps to null; both are bound as SQL NULL, so only row
        // 1 matches (row 3 still has name 'c').
        db.onUpdate(conn, "UPDATE item SET name = ${name,String}, price = ${price,BigDecimal} WHERE id = ${id,Long}",
                map("name", null, "id", 1L));
        assertEquals(Collections.singletonList(1L), column(conn, "SELECT COUNT(*) FROM item WHERE name IS NULL AND price IS NULL"));
    }

    @Test
    public void batchUpdateReturnsOneCountPerModel() throws Exception {
        // One update count per model, in list order.
        int[] counts = db.onUpdate(conn, "INSERT INTO item(id,name,qty) VALUES(${id,Long},${name,String},${qty,Integer})",
                Arrays.asList(new Item(4, "d", 4), new Item(5, "e", 5)));
        assertArrayEquals(new int[]{1, 1}, counts);
        assertEquals(Arrays.asList("d", "e"), column(conn, "SELECT name FROM item WHERE id > 3 ORDER BY id"));
    }

    @Test
    public void onUpsertUpdatesExistingRowsAndInsertsTheRest() throws Exception {
        // Each model is first tried with the UPDATE, and the ones that match no row go to the
        // INSERT. Id 1 is updated while ids 9 and 8 are inserted, so key 1 holds 1 and key 2 holds
        // 2.
        Map<Integer, Integer> counts = db.onUpsert(conn,
                "UPDATE item SET name=${name,String} WHERE id=${id,Long}",
                "INSERT INTO item(id,name,qty) VALUES(${id,Long},${name,String},${qty,Integer})",
                Arrays.asList(new Item(1, "x", 1), new Item(9, "y", 9), new Item(8, "z", 8)));
        assertEquals(Integer.valueOf(1), counts.get(1));
        assertEquals(Integer.valueOf(2), counts.get(2));
        // Sorted by id the names read 1 x, 2 b, 3 c, 8 z, 9 y.
        assertEquals(Arrays.asList("x", "b", "c", "z", "y"), column(conn, "SELECT name FROM item ORDER BY id"));
    }

    @Test
    public void onExecuteDDLCreatesAndDropsATable() throws Exception {
        // false matches what JDBC's Statement.execute returns for a statement that produces no
        // result set.
        assertFalse(db.onExecuteDDL(conn, "CREATE TABLE ddl_check (id INT)"));
        assertEquals(Collections.singletonList("ddl_check"), column(conn, "SHOW TABLES LIKE 'ddl_check'"));
        db.onExecuteDDL(conn, "DROP TABLE ddl_check");
        assertTrue(column(conn, "SHOW TABLES LIKE 'ddl_check'").isEmpty());
    }

    @Test
    public void onGetResultReadsTagsAndIndexes() throws Exception {
        String sql = "SELECT id,name,qty FROM item WHERE qty > ${qty,Integer} ORDER BY id";
        // Without an index function the rows are numbered 0 and 1; row 0 is id 2, whose BIGINT
        // arrives as a Long.
        joinery.DataFrame<Object> plain = db.onGetResult(conn, sql, map("qty", 1));
        assertEquals(Arrays.asList(0, 1), new ArrayList<>(plain.index()));
        assertEquals(Arrays.asList(2L, "b", 2), plain.row(0));

        // tagColumn appends the column name once, and tagAction appends qty * 2 to each row, so
        // the row for "c" (qty 3) gets 6.
        TagFunction<Object> tag = new TagFunction<Object>() {
            @Override
            public void tagColumn(List<String> columns) {
                columns.add("double");
            }

            @Override
            public void tagAction(List<String> columns, List<Object> values) {
                values.add((Integer) values.get(columns.indexOf("qty")) * 2);
            }
        };
        // Rows are indexed by "n" plus their name, so row c is found under "nc".
        IndexFunction<Object> index = (columns, values) -> "n" + values.get(columns.indexOf("name"));
        joinery.DataFrame<Object> tagged = db.onGetResult(conn, sql, map("qty", 1), tag, index);
        assertEquals(Arrays.asList("id", "name", "qty", "double"), new ArrayList<>(tagged.columns()));
        assertEquals(6, tagged.get("nc", "double"));

        // An index list of id replaces the row numbers with the id values 2L and 3L, while id also
        // stays a data column.
        joinery.DataFrame<Object> byId = db.onGetResult(conn, sql, map("qty", 1), null, Collections.singletonList("id"));
        assertEquals(Arrays.asList(2L, 3L), new ArrayList<>(byId.index()));
        assertEquals("c", byId.get(3L, "name"));
    }

    private joinery.DataFrame<Object> readItems() throws Exception {
        // Reads id, name and qty of rows with qty above 0, keyed by id and name; the index joins
        // the key values with "#", as in "1#a", and an md5 column is appended.
        return db.onGetResult(conn, Arrays.asList("id", "name", "qty"), Arrays.asList("id", "name"), "item", "qty > 0");
    }

    @Test
    public void onGetResultByFieldsAddsMd5AndJoinsKeys() throws Exception {
        joinery.DataFrame<Object> first = readItems();
        assertEquals(Arrays.asList("id", "name", "qty", "md5"), new ArrayList<>(first.columns()));
        assertEquals(Arrays.asList("1#a", "2#b", "3#c"), new ArrayList<>(first.index()));
        assertTrue(first.get("1#a", "md5").toString().matches("[0-9a-f]{32}"));

        // Changing qty on row 2 changes only that row's md5, while row 1's digest stays the same,
        // so the digest follows the row's values.
        db.onUpdate(conn, "UPDATE item SET qty = 9 WHERE id = 2", null);
        joinery.DataFrame<Object> second = readItems();
        assertEquals(first.get("1#a", "md5"), second.get("1#a", "md5"));
        assertNotEquals(first.get("2#b", "md5"), second.get("2#b", "md5"));
    }

    @Test
    public void onWriteInsertsThenUpdatesWithoutDuplicates() throws Exception {
        // Keeps the rows with qty above 1 (ids 2 and 3); column 3 of this frame is md5, which the
        // first write copies into item_copy.
        joinery.DataFrame<Object> frame = DataFrameUtils.select(readItems(),
                (selector, values) -> (Integer) selector.getValue("qty") > 1, true);
        db.onWrite(conn, frame, Collections.singletonList("id"), "item_copy", Item.class);
        assertEquals(Arrays.asList(2, 3), column(conn, "SELECT qty FROM item_copy ORDER BY id"));
        assertEquals(frame.get(0, 3), column(conn, "SELECT md5 FROM item_copy ORDER BY id").get(0));

        // Row 0 gets qty 20 and row 1 gets the name "skipped". Because name is in the second list,
        // the write below changes qty but leaves both stored names as b and c.
        frame.set(0, 2, 20);
        frame.set(1, 1, "skipped");
        db.onWrite(conn, frame, Arrays.asList("id", "name", "qty"), Collections.singletonList("name"),
                Collections.singletonList("id"), "item_copy", Item.class, 1);
        assertEquals(Arrays.asList(20, 3), column(conn, "SELECT qty FROM item_copy ORDER BY id"));
        assertEquals(Arrays.asList("b", "c"), column(conn, "SELECT name FROM item_copy ORDER BY id"));

        // The Dated model carries created as java.sql.Date, so the DATETIME comes back at midnight
        // of the same day, with its time of day dropped.
        db.onWrite(conn, db.onGetResult(conn, Arrays.asList("id", "created"), Collections.singletonList("id"), "item", "id = 1"),
                Collections.singletonList("id"), "item_copy", Dated.class);
        assertEquals(new Date(126, 0, 2).getTime(), ((Date) column(conn, "SELECT created FROM item_copy WHERE id = 1").get(0)).getTime());
    }

    @Test
    public void onWriteNeedsAKeyThatIsAModelField() throws Exception {
        try {
            // md5x is not a field of Item, so onWrite throws with this message and writes no rows
            // into item_copy.
            db.onWrite(conn, readItems(), Collections.singletonList("md5x"), "item_copy", Item.class);
            fail();
        } catch (Exception e) {
            assertEquals("where条件生生失败", e.getMessage());
        }
        assertTrue(column(conn, "SELECT id FROM item_copy").isEmpty());
    }

    /**
     * Shared by the three generator tests so that all of them describe the same five columns.
     */
    private static final String GENERATOR_SQL = "SELECT id,name,qty,created,price FROM item";

    @Test
    public void onGenerateTemporaryTableWritesTheColumnsDDL() throws Exception {
        // Each line is a tab, the column name padded to 30 characters and the type as the driver
        // reports it, such as BIGINT(20) or INT(11). Every line ends in CRLF, and every type but
        // the last is followed by a comma.
        assertEquals("CREATE TEMPORARY TABLE tmp\r\n(\r\n"
                        + String.format("\t%-30s%s\r\n", "id", "BIGINT(20),")
                        + String.format("\t%-30s%s\r\n", "name", "VARCHAR(20),")
                        + String.format("\t%-30s%s\r\n", "qty", "INT(11),")
                        + String.format("\t%-30s%s\r\n", "created", "DATETIME,")
                        + String.format("\t%-30s%s\r\n", "price", "DECIMAL(10,2)")
                        + ")",
                db.onGenerateTemporaryTable(conn, GENERATOR_SQL, "tmp"));
    }

    @Test
    public void onGenerateTableInsertWritesTheTemplate() throws Exception {
        // With 2 as the last argument, a CRLF follows every second column in both lists; DATETIME
        // maps to Date and DECIMAL to Double in the ${...} types.
        assertEquals("INSERT INTO t(id,name,\r\nqty,created,\r\nprice)\r\n"
                        + "VALUES(${id,Long},${name,String},\r\n${qty,Integer},${created,Date},\r\n${price,Double})",
                db.onGenerateTableInsert(conn, GENERATOR_SQL, "t", 2));
    }

    @Test
    public void onCreateModelWritesTheFields() throws Exception {
        // The class text pads each Java type to 30 characters after a tab; DECIMAL becomes Double
        // here as well.
        assertEquals("public class M {\r\n"
                        + String.format("\t%-30sid;\r\n", "Long")
                        + String.format("\t%-30sname;\r\n", "String")
                        + String.format("\t%-30sqty;\r\n", "Integer")
                        + String.format("\t%-30screated;\r\n", "Date")
                        + String.format("\t%-30sprice;\r\n", "Double")
                        + "}\r\n",
                db.onCreateModel(conn, GENERATOR_SQL, "M"));
    }

    @Test
    public void dataFrameGenerateUtilsReadsTheRows() throws Exception {
        joinery.DataFrame<Object> frame = DataFrameGenerateUtils.readSql(conn, "SELECT id,name FROM item ORDER BY id");
        assertEquals(Arrays.asList("id", "name"), new ArrayList<>(frame.columns()));
        assertEquals(3, frame.length());
        // get(2, 1) is positional: third row, second column, that is the name of id 3.
        assertEquals("c", frame.get(2, 1));
    }
}
