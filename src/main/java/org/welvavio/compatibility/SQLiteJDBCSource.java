/*
 * Stores and reads rows in a SQLite database over JDBC through one shared connection, opened and
 * given its four tables by the constructor. Every call binds its parameters as strings. Single
 * statements and transactional batches take the write lock; queries take the read lock and return
 * each row as an array of column strings. SQL errors are printed and swallowed, so callers get no
 * exception and, from query, an empty or partial result.
 */
package org.welvavio.compatibility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.welvavio.base.util.RuntimePropertiesProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SQLiteJDBCSource implements ISQLiteSource {

    /**
     * Guards the single connection: execute and executeInTransaction hold the exclusive write
     * lock, while query holds the shared read lock.
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private Connection connection;

    /**
     * The path is appended unchanged to the jdbc:sqlite: URL, so it may be a file path or a
     * special name such as ":memory:".
     */
    private SQLiteJDBCSource(String db_path) {
        try {
            // Loads the driver class so DriverManager can resolve jdbc:sqlite URLs; if it is
            // absent, the catch below prints the error and connection stays null.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + db_path);
            // With autocommit on, each execute call commits on its own; executeInTransaction turns
            // it off only for the duration of a batch.
            connection.setAutoCommit(true);
            Statement statement = connection.createStatement();
            try {
                // "if not exists" makes reopening an existing database file harmless, and existing
                // rows are kept.
                statement.execute("CREATE TABLE if not exists mapobject (type text, id text, map_id text, serialized text, partialserialized text, timestamp integer)");
                statement.execute("CREATE TABLE if not exists accountobject (type text, id text, account_id text, serialized text, partialserialized text, timestamp integer)");
                statement.execute("CREATE TABLE if not exists genericobject (type text, id text, serialized text)");
                statement.execute("CREATE TABLE if not exists applocal (id text, value text)");
                try {
                    // add the partialserialized column if it doesn't exist, do nothing if it does, yuck, but works
                    statement.execute("ALTER TABLE accountobject add column partialserialized text");
                } catch (Exception e) {
                    // do nothing
                }
            } finally {
                // Closing in finally releases the statement even when one of the DDL statements
                // throws.
                statement.close();
            }
        } catch (Exception e) {
            // Any failure here is printed and swallowed, so the object is still constructed.
            e.printStackTrace();
        }
    }

    @Autowired
    public SQLiteJDBCSource(RuntimePropertiesProvider props) {
        // The database file is topo.sqlite inside the application data directory.
        this(new File(props.getAppDataDirName(), "topo.sqlite").getAbsolutePath());
    }

    public static SQLiteJDBCSource getInMemoryDatabase() {
        // Each call opens a fresh, empty in-memory database that exists only on this connection.
        return new SQLiteJDBCSource(":memory:");
    }

    /**
     * A null parameters array means the query has no placeholders.
     */
    public void execute(String query, String[] parameters) {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(query);
            if(parameters != null) {
                for(int i=0; i<parameters.length; i++) {
                    // JDBC placeholders are 1-based, so parameters[0] fills the first '?'.
                    ps.setString(i+1, parameters[i]);
                }
            }
            ps.execute();
        } catch(Exception e) {
            // Errors are printed rather than thrown, so callers cannot tell whether the statement
            // ran.
            e.printStackTrace();
        }
        finally {
            lock.unlock();
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each row holds the SQL at index 0 and its parameters after it, e.g. {"delete from
     * genericobject where type=? and id=?", "foo", "1"} binds "foo" to placeholder 1 and "1" to
     * placeholder 2. Either every statement commits or none does.
     */
    public void executeInTransaction(String[][] queriesWithParameters) {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            try {
                // Turning autocommit off groups the whole batch into one transaction, ended by
                // commit or rollback.
                connection.setAutoCommit(false);
                for(int i=0; i<queriesWithParameters.length; i++) {
                    PreparedStatement ps = connection.prepareStatement(queriesWithParameters[i][0]);
                    try {
                        for(int j=1; j<queriesWithParameters[i].length; j++) {
                            ps.setString(j, queriesWithParameters[i][j]);
                        }
                        ps.execute();
                    } finally {
                        ps.close();
                    }
                }
                connection.commit();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in any statement undoes all the earlier statements in the batch.
                connection.rollback();
            } finally {
                // Autocommit is restored even after a rollback, so later execute calls commit on
                // their own again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // Catches SQLException from rollback or setAutoCommit, which the inner handlers do not
            // cover.
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds the read lock and copies every row into a String array sized to the result's column
     * count, using getString, so SQL NULL becomes null.
     */
    public String[][] query(String query, String[] parameters) {
        List<String[]> results = new ArrayList<String[]>();
        Lock lock = readWriteLock.readLock();
        lock.lock();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(query);
            if(parameters != null) {
                for(int i=0; i<parameters.length; i++) {
                    ps.setString(i+1, parameters[i]);
                }
            }
            ResultSet rs = ps.executeQuery();
            int columns = rs.getMetaData().getColumnCount();
            while(rs.next()) {
                String[] result = new String[columns];
                for(int i=0; i<result.length; i++) {
                    result[i] = rs.getString(i+1);
                }
                results.add(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns an empty array when there are no rows or when the query failed before any row
        // was read.
        return results.toArray(new String[results.size()][]);
    }

    public static void main(String[] args) {
        // Uses topo.sqlite relative to the working directory, not the app data directory.
        SQLiteJDBCSource source = new SQLiteJDBCSource("topo.sqlite");
        source.execute("delete from genericobject where type=? and id=?", new String[] {"foo", "1"});
        source.execute("insert into genericobject(type, id, serialized) values (?, ?, ?)", new String[] {"foo", "1", "abcd"});
        String[][] results = source.query("select serialized from genericobject where type=? and id=?", new String[] {"foo", "1"});
        for(int i=0; i<results.length; i++) {
            System.out.println(results[i][0]);
        }
        // The third statement names a column genericobject lacks, so it throws. The earlier insert
        // of "def" and the delete are rolled back, and the following query prints the same "abcd"
        // row as before.
        source.executeInTransaction(new String[][] {
                {"insert into genericobject(type, id, serialized) values (?, ?, ?)", "foo", "1", "def"},
                {"delete from genericobject where type=? and id=?", "foo", "1"},
                {"insert into genericobject(typae, id, serialized) values (?, ?, ?)", "foo", "1", "ehg"}
        });
        results = source.query("select serialized from genericobject where type=? and id=?", new String[] {"foo", "1"});
        for(int i=0; i<results.length; i++) {
            System.out.println(results[i][0]);
        }
    }
}
