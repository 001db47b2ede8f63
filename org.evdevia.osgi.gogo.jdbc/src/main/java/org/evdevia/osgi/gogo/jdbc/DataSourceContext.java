/*
 * Looks up the single DataSource service whose datasource.name property equals a given name, holds
 * it, and releases it on close, so it fits a try-with-resources block. The constructor escapes the
 * name into an LDAP filter, fails unless exactly one service matches, then gets that service.
 * close ungets it once and clears the fields, so later close calls do nothing.
 */
package org.evdevia.osgi.gogo.jdbc;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DataSourceContext implements AutoCloseable {
    private BundleContext bundleContext;
    private ServiceReference<DataSource> ref;
    private DataSource dataSource;

    @SuppressWarnings("unchecked")
    public DataSourceContext(BundleContext bundleContext, String datasourceName) throws InvalidSyntaxException {
        ServiceReference<?>[] refs = bundleContext
                .getServiceReferences("javax.sql.DataSource", "(datasource.name=" + escapeFilterValue(datasourceName) + ")");
        // Zero matches or several matches both fail, so an ambiguous name never selects an
        // arbitrary service.
        if (refs == null || refs.length != 1)
            throw new IllegalArgumentException("DataSource with name [" + datasourceName + "] is not available.");
        this.bundleContext = bundleContext;
        ref = (ServiceReference<DataSource>) refs[0];
        dataSource = bundleContext.getService(ref);
    }

    // Escapes characters with special meaning in an LDAP filter value.
    private static String escapeFilterValue(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // For example, a(b* becomes a\(b\*, so the name matches literally rather than as a
            // wildcard or as filter syntax.
            if (c == '\\' || c == '*' || c == '(' || c == ')')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void close() throws Exception {
        if (ref != null) {
            bundleContext.ungetService(ref);
            ref = null;
            dataSource = null;
            bundleContext = null;
        }
    }
}
