// Stand-in for the host platform: runs SQL over JDBC on the database of setting db.url (H2 in memory by default).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:qing;DB_CLOSE_DELAY=-1";

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL));
    }

    /**
     * The route only labels the error message, and every call connects to the db.url database,
     * while the platform chooses the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("query failed on " + route.getName() + ": " + sql, e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("execute failed on " + route.getName() + ": " + sql, e);
        }
    }
}
