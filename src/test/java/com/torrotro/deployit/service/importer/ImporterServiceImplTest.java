/*
 * Tests the importer service as the server wires it, with its repository and importable-packages
 * folder inside one temporary directory. start boots the types from a generated synthetic.xml,
 * then refreshes the Spring context with a DeployitConfig pointing into that directory. Each test
 * runs as the admin user, set before and cleared after it. The helpers build DAR zips from name
 * and content pairs, stream them into importPackage, and read back the files that a repository
 * read writes into a work dir. All tests share one repository, so each uses its own application
 * name and folder.
 */
package com.torrotro.deployit.service.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.DeployitConfig;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.service.importer.source.InputStreamSource;

/**
 * The importer service of the server's Spring context, on a Jackrabbit repository in a temporary directory, with the
 * types of an ext/synthetic.xml and DARs built from small inputs.
 */
public class ImporterServiceImplTest {

    /**
     * Static, so one directory serves every test and the repository and packages in it persist
     * from test to test.
     */
    @TempDir
    static File temp;

    /**
     * Set once in start and shared by all tests; the repository and importer are beans of this
     * context.
     */
    static GenericApplicationContext context;
    static RepositoryService repository;
    static ImporterService importer;

    /** As the server starts: types booted, then the server's Spring context, here on a configuration in a temp dir. */
    @BeforeAll
    static void start() throws Exception {
        // The ext directory must exist and hold synthetic.xml before the types are booted.
        File ext = new File(temp, "ext");
        ext.mkdirs();
        // imp.Config has an integer, a set and a map property, so the manifest forms of all three
        // are checked; imp.Resource is not an artifact and has a required jndi, which the
        // validation test leaves empty.
        write(new File(ext, "synthetic.xml"), "<synthetic>"
                + "<type type='imp.File' extends='udm.DeployableArtifact'/>"
                + "<type type='imp.Config' extends='udm.DeployableArtifact'><property name='port' kind='integer'/>"
                + "<property name='tags' kind='set_of_string'/><property name='settings' kind='map_string_string'/></type>"
                + "<type type='imp.Resource' extends='udm.Deployable'><property name='jndi' required='true'/></type></synthetic>");
        // The property is only present around boot and is cleared right after, so later code in
        // the same JVM does not see this temporary path.
        System.setProperty("deployit.ext.dir", ext.getPath());
        LocalBooter.boot();
        System.clearProperty("deployit.ext.dir");

        context = new GenericApplicationContext();
        // This only loads bean definitions; no bean is created until refresh.
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:spring/deployit-context.xml");
        // Registered before refresh, so the beans that use the configuration get one whose
        // repository and importable-packages paths lie in the temp dir.
        context.registerBeanDefinition("deployitConfig", BeanDefinitionBuilder.genericBeanDefinition(DeployitConfig.class)
                .addPropertyValue("jcrRepositoryPath", new File(temp, "repository").getPath())
                .addPropertyValue("importablePackagesPath", new File(temp, "importablePackages").getPath()).getBeanDefinition());
        // Creates the singletons, including the repository under temp/repository.
        context.refresh();
        repository = context.getBean(RepositoryService.class);
        importer = context.getBean(ImporterService.class);
    }

    @AfterAll
    static void stop() {
        // Shuts the context and its repository down while the temp directory still exists.
        context.close();
    }

    @BeforeEach
    void logIn() {
        // The import checks the logged-in user (see onlyTheAdminUserMayImport), so each test
        // starts as admin.
        logInAs("admin");
    }

    @AfterEach
    void logOut() {
        // Clears the user so that a login from one test, such as deployer, does not carry over on
        // this thread.
        SecurityContextHolder.clearContext();
    }

    private static void logInAs(String user) {
        // Every user gets ROLE_ADMIN, so the refusal of deployer shows that the import check does
        // not rest on this authority alone.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, "secret", AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
    }

    private static void write(File file, String text) throws IOException {
        // Creates parent folders, so nested paths such as importablePackages/notes.txt can be
        // written first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A DAR in the folder; entries are name, content pairs. */
    private static File dar(String folder, String name, String... entries) throws IOException {
        // The folder is relative to temp; only DARs under importablePackages are seen by
        // listPackages, the rest are used through importFile alone.
        File dar = new File(new File(temp, folder), name);
        dar.getParentFile().mkdirs();
        // The stream is closed in finally because closing writes the zip's central directory;
        // without it the DAR could not be read.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dar));
        try {
            // Arguments are taken two at a time, so their count must be even; an odd count fails
            // on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        return dar;
    }

    private static File xmlDar(String folder, String name, String manifest, String... files) throws IOException {
        // copyOf pads the two manifest strings with nulls up to the full length, and arraycopy
        // fills the rest; e.g. four file arguments give six entries, manifest first.
        String[] entries = Arrays.copyOf(new String[] { "deployit-manifest.xml", manifest }, 2 + files.length);
        System.arraycopy(files, 0, entries, 2, files.length);
        return dar(folder, name, entries);
    }

    private static String importFile(File dar) throws IOException {
        // Returns the id of the imported deployment package, e.g. Applications/XmlApp/1.0.
        return importer.importPackage(new InputStreamSource(dar.getName(), new FileInputStream(dar)));
    }

    private static String readFile(WorkDir workDir, String id, String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(workDir.getPath(), id + "/" + fileName).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listsAndImportsAnXmlManifestDarAndALegacyManifestDar() throws IOException {
        // The application and version attributes make the id Applications/XmlApp/1.0; each file
        // attribute names an entry of the DAR; the port, tags and settings show the integer, set
        // and map forms.
        File xml = xmlDar("importablePackages", "XmlApp-1.0.dar", "<udm.DeploymentPackage application='XmlApp' version='1.0'><deployables>"
                + "<imp.File name='readme' file='readme/readme.txt'/>"
                + "<imp.Config name='config' file='config/app.properties'><port>8080</port><tags><value>a</value><value>b</value></tags>"
                + "<settings><entry key='k'>v</entry></settings></imp.Config></deployables></udm.DeploymentPackage>",
                "readme/readme.txt", "hello", "config/app.properties", "url={{DB_URL}}\nuser={{DB_USER}}\n");
        // The main section gives the application and version; each Name section is a CI of
        // CI-Type, and datasource, which names no entry in the zip, is a resource whose CI-jndi
        // header sets its jndi property.
        File legacy = dar("importablePackages/legacy", "LegacyApp-2.0.dar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"
                + "CI-Application: LegacyApp\nCI-Version: 2.0\n\nName: lib/app.txt\nCI-Type: imp.File\nCI-Name: app\n\n"
                + "Name: datasource\nCI-Type: imp.Resource\nCI-jndi: jdbc/app\n\nName: conf/other.txt\nCI-Type: imp.File\n\n",
                "lib/app.txt", "legacy", "conf/other.txt", "other");
        // A file that is not a DAR, which the listing must leave out.
        write(new File(temp, "importablePackages/notes.txt"), "not a package");

        // Names are relative to importablePackages, with a subfolder shown as a path prefix.
        assertEquals(Arrays.asList("XmlApp-1.0.dar", "legacy/LegacyApp-2.0.dar"), importer.listPackages());

        assertEquals("Applications/XmlApp/1.0", importFile(xml));
        // A separate work dir under temp/work receives the artifact files read back from the
        // repository.
        WorkDir workDir = new WorkDirFactory(new File(temp, "work").getPath()).newWorkDir("import");
        DeploymentPackage pkg = repository.read("Applications/XmlApp/1.0", workDir);
        assertEquals("Applications/XmlApp", pkg.getApplication().getId());
        assertEquals(2, pkg.getDeployables().size());
        ConfigurationItem config = repository.read("Applications/XmlApp/1.0/config");
        assertEquals(8080, config.<Integer> getProperty("port").intValue());
        assertEquals(Sets.newHashSet("a", "b"), config.getProperty("tags"));
        assertEquals(ImmutableMap.of("k", "v"), config.getProperty("settings"));
        // The manifest declares no placeholders; the import finds DB_URL and DB_USER in the
        // {{...}} markers of app.properties.
        assertEquals(Sets.newHashSet("DB_URL", "DB_USER"), config.getProperty("placeholders"));
        assertEquals("hello", readFile(workDir, "Applications/XmlApp/1.0/readme", "readme.txt"));
        assertEquals("url={{DB_URL}}\nuser={{DB_USER}}\n", readFile(workDir, "Applications/XmlApp/1.0/config", "app.properties"));

        assertEquals("Applications/LegacyApp/2.0", importFile(legacy));
        assertEquals("jdbc/app", repository.read("Applications/LegacyApp/2.0/datasource").getProperty("jndi"));
        repository.read("Applications/LegacyApp/2.0", workDir);
        // CI-Name sets the CI id to .../app, while the file keeps its own name app.txt.
        assertEquals("legacy", readFile(workDir, "Applications/LegacyApp/2.0/app", "app.txt"));
        // Without CI-Name, an entry in a folder is named after its file alone.
        assertEquals("other", readFile(workDir, "Applications/LegacyApp/2.0/other.txt", "other.txt"));
    }

    /**
     * The first %s takes the package attributes and the second the body of the resource; an empty
     * body leaves jndi unset.
     */
    private static final String RESOURCE_PACKAGE = "<udm.DeploymentPackage %s><deployables><imp.Resource name='ds'>%s</imp.Resource>"
            + "</deployables></udm.DeploymentPackage>";

    @Test
    public void refusesToImportAVersionTwiceAndImportsTheNextVersionIntoTheExistingApplication() throws IOException {
        String jndi = "<jndi>jdbc/up</jndi>";
        assertEquals("Applications/UpApp/1.0", importFile(xmlDar("up", "a.dar", String.format(RESOURCE_PACKAGE, "application='UpApp' version='1.0'", jndi))));
        // Another file name with the same application and version, so the refusal depends on the
        // manifest and not on the DAR's name.
        final File again = xmlDar("up", "b.dar", String.format(RESOURCE_PACKAGE, "application='UpApp' version='1.0'", jndi));
        ImporterException e = assertThrows(ImporterException.class, () -> importFile(again));
        assertTrue(e.getMessage().startsWith("Already imported version 1.0 of application UpApp"), e.getMessage());
        // A new version is accepted and placed under the application created by the first import.
        assertEquals("Applications/UpApp/2.0", importFile(xmlDar("up", "c.dar", String.format(RESOURCE_PACKAGE, "application='UpApp' version='2.0'", jndi))));
        assertEquals("Applications/UpApp", repository.<DeploymentPackage> read("Applications/UpApp/2.0").getApplication().getId());
    }

    @Test
    public void refusesAManifestWithoutApplicationOrVersion() throws IOException {
        // Leaves out the version once and the application once; both give the same message.
        for (String attributes : Arrays.asList("version='1.0'", "application='NoVersion'")) {
            final File dar = xmlDar("incomplete", "x.dar", String.format(RESOURCE_PACKAGE, attributes, "<jndi>jdbc/x</jndi>"));
            ImporterException e = assertThrows(ImporterException.class, () -> importFile(dar));
            assertTrue(e.getMessage().startsWith("Missing or empty required attribute"), e.getMessage());
        }
        // A legacy manifest without CI-Version; its error names the missing header.
        final File legacy = dar("incomplete", "y.dar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCI-Application: NoVersion\n\n");
        ImporterException e = assertThrows(ImporterException.class, () -> importFile(legacy));
        assertTrue(e.getMessage().contains("CI-Version"), e.getMessage());
        // A refused package leaves nothing behind, not even its application.
        assertFalse(repository.exists("Applications/NoVersion"));
    }

    @Test
    public void refusesAPackageWithACiThatFailsValidation() throws IOException {
        final File dar = xmlDar("invalid", "x.dar", String.format(RESOURCE_PACKAGE, "application='Invalid' version='1.0'", ""));
        ImporterException e = assertThrows(ImporterException.class, () -> importFile(dar));
        // The validation message names the field as <ci id>.<property name>.
        assertTrue(e.getMessage().contains("Applications/Invalid/1.0/ds.jndi"), e.getMessage());
        assertFalse(repository.exists("Applications/Invalid"));
    }

    @Test
    public void onlyTheAdminUserMayImport() throws IOException {
        // deployer still has ROLE_ADMIN, yet the import is refused.
        logInAs("deployer");
        final File dar = xmlDar("denied", "x.dar", String.format(RESOURCE_PACKAGE, "application='Denied' version='1.0'", "<jndi>jdbc/x</jndi>"));
        assertThrows(PermissionDeniedException.class, () -> importFile(dar));
        // Refusal happens before anything is stored.
        assertFalse(repository.exists("Applications/Denied"));
    }
}
