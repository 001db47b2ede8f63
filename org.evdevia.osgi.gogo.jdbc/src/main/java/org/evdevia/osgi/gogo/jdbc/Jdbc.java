package org.evdevia.osgi.gogo.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.felix.service.command.Descriptor;
import org.osgi.framework.BundleContext;

/**
 * Gogo command object for the jdbc scope: runs SQL on a javax.sql.DataSource service chosen by
 * its datasource.name property.
 */
public class Jdbc {
    public static final String[] FUNCTIONS = new String[] {
            "execute"
    };

    private final BundleContext bundleContext;

    public Jdbc(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The SQL runs as given. A result set prints as a header of column labels and a line a row,
     * columns separated by '|'; any other statement prints its update count. The service and the
     * connection are released whatever happens.
     */
    @Descriptor("execute SQL on the DataSource service with the given datasource.name")
    public void execute(@Descriptor("datasource name") String datasource, @Descriptor("SQL statement") String sql)
            throws Exception {
        try (DataSourceContext dsc = new DataSourceContext(this.bundleContext, datasource);
                Connection connection = dsc.getDataSource().getConnection();
                Statement statement = connection.createStatement()) {
            if (!statement.execute(sql)) {
                System.out.println("Update count: " + statement.getUpdateCount());
                return;
            }
            try (ResultSet rs = statement.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    line.append(i > 1 ? "|" : "").append(md.getColumnLabel(i));
                System.out.println(line);
                while (rs.next()) {
                    line.setLength(0);
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        line.append(i > 1 ? "|" : "").append(rs.getString(i));
                    System.out.println(line);
                }
            }
        }
    }
}
