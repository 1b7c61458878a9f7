/*
 * Runs DBUtils from start to finish against one MySQL connection. It registers the config under
 * the tag "example", opens a connection by that tag and recreates two tables. It then
 * batch-inserts three Item models through a ${name,Type} template and reads matching rows back as
 * new Item objects. Finally it loads the table into a joinery DataFrame keyed by id, writes that
 * frame into the copy table and prints temporary-table DDL built from a query. The
 * try-with-resources block closes the connection once all of these steps are done.
 */
import com.easy.component.utils.DBUtils;
import joinery.DataFrame;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A short tour of DBUtils against the database that db.url, db.user and db.password (or DB_URL,
 * DB_USER, DB_PASSWORD) name. Run it as the README says.
 */
public class Example {

    /**
     * Field names line up with both the ${...} parameter names and the selected column labels,
     * which is how values reach and leave the model.
     */
    public static class Item {
        private Long id;
        private String name;
        private Integer qty;

        public Item() {
        }

        Item(long id, String name, int qty) {
            this.id = id;
            this.name = name;
            this.qty = qty;
        }

        @Override
        public String toString() {
            return id + " " + name + " " + qty;
        }
    }

    /**
     * A system property wins over the environment variable, and the fallback applies only when
     * neither is set; for example, with DB_URL exported and no -Ddb.url, the exported URL is used.
     */
    static String setting(String property, String env, String fallback) {
        return System.getProperty(property, System.getenv().getOrDefault(env, fallback));
    }

    public static void main(String[] args) throws Exception {
        DBUtils db = DBUtils.getInstance();
        // The tag "example" is the key that getConnection looks the pool up by below.
        db.addMySQLConfig("example", 2,
                setting("db.url", "DB_URL", "jdbc:mysql://localhost:3306/easy_test?useSSL=false"),
                setting("db.user", "DB_USER", "easy"),
                setting("db.password", "DB_PASSWORD", "easy"));

        try (Connection conn = db.getConnection("example")) {
            // Dropping before creating lets the example be rerun on a database that already holds
            // the tables; the md5 column is there for onWrite to fill.
            for (String table : Arrays.asList("example_item", "example_copy")) {
                db.onExecuteDDL(conn, "DROP TABLE IF EXISTS " + table);
                System.out.println("created " + table + ": "
                        + db.onExecuteDDL(conn, "CREATE TABLE " + table + " (id BIGINT PRIMARY KEY, name VARCHAR(20), qty INT, md5 VARCHAR(32))"));
            }

            // The template runs once per model, so counts holds one entry per Item, for example
            // [1, 1, 1].
            int[] counts = db.onUpdate(conn,
                    "INSERT INTO example_item(id,name,qty) VALUES(${id,Long},${name,String},${qty,Integer})",
                    Arrays.asList(new Item(1, "apple", 5), new Item(2, "pear", 2), new Item(3, "plum", 8)));
            System.out.println("inserted: " + Arrays.toString(counts));

            // Only qty is read by the template, so with qty 3 the rows apple (5) and plum (8) come
            // back as new Item objects.
            Item params = new Item(0, null, 3);
            List<Item> items = db.onQuery(conn, "SELECT id,name,qty FROM example_item WHERE qty > ${qty,Integer}", params);
            System.out.println("qty > 3: " + items);

            // The frame is indexed by id and limited to rows with qty above 0.
            DataFrame<Object> frame = db.onGetResult(conn, Arrays.asList("id", "name", "qty"),
                    Collections.singletonList("id"), "example_item", "qty > 0");
            System.out.println("frame:\n" + frame);

            db.onWrite(conn, frame, Collections.singletonList("id"), "example_copy", Item.class);
            // The query has no parameters, so params is passed only to fill the model argument.
            System.out.println("copied: " + db.onQuery(conn, "SELECT id,name,qty FROM example_copy", params));

            // The DDL is only printed here, not executed.
            System.out.println(db.onGenerateTemporaryTable(conn, "SELECT id,name,qty FROM example_item", "tmp_item"));
        }
    }
}
