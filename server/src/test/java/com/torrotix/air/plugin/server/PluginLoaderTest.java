/*
 * Writes small plug-in zips into a stage folder under a temporary plug-in folder and loads each
 * through PluginLoader against an in-memory Derby database. It then reads the stored plug-ins back
 * through PluginFactory and the REST collection resource. The database and the plug-in and
 * property configuration singletons are set up once for the class, while each test gets a fresh
 * plug-in folder. Every load and read opens and commits a transaction on the thread-bound current
 * session.
 */
package com.torrotix.air.plugin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryImpl;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryImpl;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.ubuild.main.server.properties.PropertySessionLookup;
import com.torrotix.ubuild.web.rest.plugin.PluginCollectionResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the zips of the plug-in stage folder as the server's start does, into the plug-in entities
 * of an in-memory database, and finds the loaded commands as the steps find them.
 */
public class PluginLoaderTest {
    private static final HibernateUtil2 util = new HibernateUtil2();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stage folder of the current test's plug-in folder, where stagedZip writes; set again before
     * each test.
     */
    private File stage;

    @BeforeClass
    public static void configurePersistence() {
        // create=true makes the Derby database on first connect, hbm2ddl create builds the schema
        // from the mapped classes, and the thread context ties getCurrentSession to the calling
        // thread.
        Configuration config = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:derby:memory:plugins;create=true")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.cache.use_second_level_cache", "false")
                .setProperty("hibernate.current_session_context_class", "thread");
        PluginConfiguration.configurePersistentClasses(config);
        // The property classes are mapped too, since loaded commands carry property sheet
        // definitions that the tests read back.
        PropertyConfiguration.configurePersistentClasses(config);
        PropSheetDefFactoryRegistry.getInstance().setFactory(new PropSheetDefFactoryImpl());
        PropSheetGroupFactoryRegistry.getInstance().setFactory(new PropSheetGroupFactoryImpl());
        // The same util goes to the property lookup and the plug-in configuration, so loader,
        // factory and property code share one session per thread.
        util.init(config.buildSessionFactory());
        PropertyConfiguration.getInstance().setSessionLookup(new PropertySessionLookup(util));
        PluginConfiguration.getInstance().setHibernateUtil(util);
    }

    @AfterClass
    public static void close() {
        util.getSessionFactory().close();
    }

    @Before
    public void configurePlugins() throws IOException {
        File pluginDir = temp.newFolder("plugins");
        // The TemporaryFolder rule gives each test a new empty plug-in folder, so zips from one
        // test never reach another; the database, by contrast, is shared by all tests of the
        // class.
        PluginConfiguration.getInstance().setPluginDir(pluginDir);
        stage = new File(pluginDir, "stage");
        stage.mkdir();
    }

    /**
     * Writes a zip with one entry holding the text as UTF-8; try-with-resources closes the stream,
     * which writes the zip's central directory before the loader reads the file.
     */
    private File stagedZip(String name, String entry, String content) throws IOException {
        File file = new File(stage, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Loads one zip in its own transaction and commits even when loading throws, so no transaction
     * stays open; an exception from loadPlugin still propagates after the commit.
     */
    private Plugin load(File zip) throws IOException {
        util.getCurrentSession().beginTransaction();
        try {
            return new PluginLoader(PluginConfiguration.getInstance()).loadPlugin(zip);
        }
        finally {
            util.getCurrentSession().getTransaction().commit();
        }
    }

    @Test
    public void aStagedZipIsLoadedAndItsCommandsAreFound() throws Exception {
        load(stagedZip("say.zip", "plugin.xml", "<plugin><header><identifier id='com.example.say' version='3'"
                + " name='Say'/></header><automation-properties/><step-type name='Say'><properties>"
                + "<property name='greeting' required='true'/></properties>"
                + "<command program='/bin/sh'/></step-type></plugin>"));
        // The loaded zip lands in the plug-in folder as id_version.zip, here com.example.say_3.zip
        // from id com.example.say and version 3.
        assertTrue(new File(PluginConfiguration.getInstance().getPluginDir(), "com.example.say_3.zip").isFile());

        util.getCurrentSession().beginTransaction();
        try {
            PluginFactory factory = PluginFactory.getInstance();
            assertEquals("Say", factory.getAllAutomationPlugins().get(0).getName());
            // Finds the newest version by plug-in id, then its command by the step-type name from
            // plugin.xml.
            PluginCommand command = factory.getLatestPluginVersion("com.example.say").getCommandByName("Say");
            // The command's id round-trips: looking it up by getId returns an equal command.
            assertEquals(command, factory.getCommandForId(command.getId()));
            // required='true' in plugin.xml shows up on the stored property definition.
            assertTrue(command.getPropSheetDef().getPropDef("greeting").isRequired());
        }
        finally {
            util.getCurrentSession().getTransaction().commit();
        }
    }

    @Test
    public void aZipWithoutPluginXmlIsRefused() throws Exception {
        // The only entry is readme.txt, so the zip has no plugin.xml descriptor.
        File zip = stagedZip("empty.zip", "readme.txt", "no descriptor");
        try {
            load(zip);
            fail("loaded a zip without plugin.xml");
        }
        catch (IOException e) {
            // The message names the zip through File.toString, which is its path.
            assertEquals("No plugin.xml in " + zip, e.getMessage());
        }
    }

    @Test
    public void theNewestVersionOfARenamedPluginIsTheLatest() throws Exception {
        // Version 1 is named Zed Tick and version 2 Tick, so ordering by name would put version 1
        // after version 2.
        load(stagedZip("tick-1.zip", "plugin.xml", "<plugin><header><identifier id='com.example.tick' version='1'"
                + " name='Zed Tick'/></header><automation-properties/><step-type name='Tick'>"
                + "<command program='/bin/sh'/></step-type></plugin>"));
        load(stagedZip("tick-2.zip", "plugin.xml", "<plugin><header><identifier id='com.example.tick' version='2'"
                + " name='Tick'/></header><automation-properties/><step-type name='Tick'>"
                + "<command program='/bin/sh'/></step-type></plugin>"));

        util.getCurrentSession().beginTransaction();
        try {
            // The loop keeps the last entry with this id, so the check passes only if version 2 is
            // listed after version 1 or alone.
            Long latest = null;
            for (Plugin plugin : PluginFactory.getInstance().getAllAutomationPlugins()) {
                if (plugin.getPluginId().equals("com.example.tick")) {
                    latest = plugin.getPluginVersion();
                }
            }
            assertEquals(Long.valueOf(2), latest);
        }
        finally {
            util.getCurrentSession().getTransaction().commit();
        }
    }

    @Test
    public void theRestCollectionListsThePluginsOfTheAskedType() throws Exception {
        // A dashboard plug-in and a source plug-in without step types; the other tests load only
        // automation plug-ins, so each asked type should list exactly one.
        load(stagedZip("board.zip", "plugin.xml", "<plugin><header><identifier id='com.example.board' version='1'"
                + " name='Board'/></header><dashboard-properties/></plugin>"));
        load(stagedZip("repo.zip", "plugin.xml", "<plugin><header><identifier id='com.example.repo' version='1'"
                + " name='Repo'/></header><source-properties/></plugin>"));

        util.getCurrentSession().beginTransaction();
        try {
            // Each pair is the type passed to the resource and the name of the one plug-in
            // expected back.
            for (String[] typeAndName : new String[][] {{"Dashboard", "Board"}, {"Source", "Repo"}}) {
                JSONArray plugins = (JSONArray) new PluginCollectionResource()
                        .getAllPlugins(null, null, typeAndName[0]).getEntity();
                // The type is the assertion message, so a failure names the type that listed the
                // wrong count.
                assertEquals(typeAndName[0], 1, plugins.length());
                assertEquals(typeAndName[1], plugins.getJSONObject(0).getString("name"));
            }
        }
        finally {
            util.getCurrentSession().getTransaction().commit();
        }
    }
}
