/*
 * Keeps one process-wide source of JDBC connections. The first getInstance reads url, user and
 * password from database.properties. getConnection reuses a connection handed back with
 * freeConnection, and opens a new one through DriverManager when the queue is empty or the polled
 * connection is closed.
 */
package databasemanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One per process. Keeps the connections handed back with freeConnection and hands them out again;
 * URL, user and password come from database.properties on the classpath.
 */
public class DatabaseManager {
    public static final String SETTINGS_FILE = "database.properties";
    private static DatabaseManager instance;
    private final Properties settings;
    private final ConcurrentLinkedQueue<Connection> freeConnections;

    private DatabaseManager() throws IOException {
        settings = new Properties();
        // If the file isn't on the classpath, the stream is null and Properties.load throws
        // NullPointerException.
        try (InputStream in = DatabaseManager.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        }
        freeConnections = new ConcurrentLinkedQueue<>();
    }

    /**
     * Synchronized so that two first calls cannot both build an instance.
     */
    public static synchronized DatabaseManager getInstance() throws IOException {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        Connection connection = freeConnections.poll();
        // A closed connection taken here is dropped rather than put back.
        if (connection != null && !connection.isClosed()) {
            return connection;
        }
        return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
    }

    public void freeConnection(Connection connection) {
        freeConnections.offer(connection);
    }
}
