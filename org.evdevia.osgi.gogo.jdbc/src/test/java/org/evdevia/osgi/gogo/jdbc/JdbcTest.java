/*
 * Starts one Felix framework with the gogo runtime and jdbc activators on its own context,
 * registers an H2 in-memory DataSource named "sample", and runs jdbc:execute through fresh Gogo
 * sessions. Each session's output is captured and compared with the expected text. After each
 * test, the DataSource reference is checked for using bundles. Finding none shows that every
 * command released the service, even when it threw.
 */
package org.evdevia.osgi.gogo.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs jdbc:execute through a Gogo session on a real Felix framework, with the gogo runtime's and
 * this bundle's activators started on the framework's context.
 */
public class JdbcTest {

    @TempDir
    static File dir;

    static Framework framework;

    static BundleContext context;

    static BundleActivator gogo;

    static BundleActivator jdbc;

    static ServiceRegistration<DataSource> registration;

    static ServiceRegistration<DataSource> register(String name) {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive while no connection is open.
        // Without it, the table created by one command would vanish when that command's connection
        // closed.
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        // jdbc:execute picks its DataSource by this property. Registering the same name twice
        // makes the lookup ambiguous.
        return context.registerService(DataSource.class, ds, new Hashtable<>(Map.of("datasource.name", name)));
    }

    @BeforeAll
    static void startFramework() throws Exception {
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, new File(dir, "cache").getPath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        context = framework.getBundleContext();
        gogo = new org.apache.felix.gogo.runtime.activator.Activator();
        gogo.start(context);
        jdbc = new Activator();
        jdbc.start(context);
        registration = register("sample");
    }

    @AfterAll
    static void stopFramework() throws Exception {
        jdbc.stop(context);
        gogo.stop(context);
        framework.stop();
        framework.waitForStop(10000);
    }

    static String run(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true);
        CommandProcessor processor = context.getService(context.getServiceReference(CommandProcessor.class));
        try (CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), ps, ps)) {
            // The command's return value is ignored. The tests rely on what jdbc:execute prints to
            // System.out landing in ps.
            session.execute(command);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void executePrintsUpdateCountsAndRows() throws Exception {
        // A DDL statement produces no result set, so jdbc:execute prints its update count, 0.
        assertEquals("Update count: 0\n", run("jdbc:execute sample \"create table t (id int, name varchar(20))\""));
        assertEquals("Update count: 2\n", run("jdbc:execute sample \"insert into t values (1, 'one'), (2, null)\""));
        // H2 upper-cases unquoted identifiers, giving the labels ID and LABEL. The SQL null in row
        // 2 prints as "null".
        assertEquals("ID|LABEL\n1|one\n2|null\n", run("jdbc:execute sample \"select id, name as label from t order by id\""));
        // A null list of using bundles means the command released its service reference.
        assertNull(registration.getReference().getUsingBundles());
    }

    @Test
    public void unknownOrAmbiguousNamesAndSqlErrorsAreRefused() throws Exception {
        // No service has datasource.name=nothing, so the lookup is refused.
        assertThrows(IllegalArgumentException.class, () -> run("jdbc:execute nothing \"select 1\""));
        // A second "sample" makes the name ambiguous. Unregistering it in finally restores a
        // single match for the next command.
        ServiceRegistration<DataSource> twin = register("sample");
        try {
            assertThrows(IllegalArgumentException.class, () -> run("jdbc:execute sample \"select 1\""));
        }
        finally {
            twin.unregister();
        }
        // The SQL error escapes as SQLException, and the check below shows the service is released
        // on this path too.
        assertThrows(SQLException.class, () -> run("jdbc:execute sample \"select nope from nowhere\""));
        assertNull(registration.getReference().getUsingBundles());
    }
}
