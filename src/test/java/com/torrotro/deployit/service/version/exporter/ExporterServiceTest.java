/*
 * Exports a deployment package from one Jackrabbit repository as a DAR, checks the zip and its XML
 * manifest, then imports that DAR into a second, empty repository and compares the result with the
 * original. bootTypes boots a file type with a password property and a folder type from a
 * generated synthetic.xml. newRepository creates each repository in its own folder under temp and
 * records its factory so stopRepositories can shut it down. The test builds the CIs by hand, while
 * the static helpers read zip entries, parse the manifest, sort value lists and compute the SHA-1
 * that the manifest's checksum must match.
 */
package com.torrotro.deployit.service.version.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.jcr.RepositoryException;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.service.importer.ImporterServiceImpl;
import com.torrotro.deployit.service.importer.source.InputStreamSource;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.overthere.local.LocalFile;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.SubTypeScanner;

/**
 * A deployment package in the repository exported as a DAR, and that DAR imported into an empty repository.
 */
public class ExporterServiceTest {

    /**
     * Shared by the whole class: the ext folder, both repositories, the inputs, work dirs and the
     * exported DAR all live here.
     */
    @TempDir
    static File temp;

    /**
     * Each factory created by newRepository; destroyed in stopRepositories so every repository is
     * shut down at the end.
     */
    static List<JackrabbitRepositoryFactoryBean> factories = new ArrayList<JackrabbitRepositoryFactoryBean>();

    @BeforeAll
    static void bootTypes() throws IOException {
        File ext = new File(temp, "ext");
        ext.mkdirs();
        // exptest.File has a password property, which the export must not write out, and a plain
        // targetPath; exptest.Folder is a folder artifact.
        Files.write(new File(ext, "synthetic.xml").toPath(), ("<synthetic>"
                + "<type type='exptest.File' extends='udm.DeployableArtifact'><property name='password' password='true'/>"
                + "<property name='targetPath'/></type>"
                + "<type type='exptest.Folder' extends='udm.FolderArtifact'/></synthetic>").getBytes(StandardCharsets.UTF_8));
        // Set only for the boot and cleared right after, so later code in the same JVM does not
        // read this path.
        System.setProperty("deployit.ext.dir", ext.getPath());
        LocalBooter.boot();
        System.clearProperty("deployit.ext.dir");
    }

    static RepositoryService newRepository(String name) throws IOException, RepositoryException {
        // Configured and started by hand as a Spring container would: all setters first, then
        // afterPropertiesSet, and only then getObject.
        JackrabbitRepositoryFactoryBean factory = new JackrabbitRepositoryFactoryBean();
        factory.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        // The name picks the home folder, so "source" and "target" are separate repositories.
        factory.setHomeDir(new FileSystemResource(new File(temp, name)));
        factory.setAutoInitialize(true);
        factory.afterPropertiesSet();
        factories.add(factory);
        return new JcrRepositoryService(new JcrTemplate(factory.getObject()));
    }

    @AfterAll
    static void stopRepositories() {
        for (JackrabbitRepositoryFactoryBean factory : factories) {
            factory.destroy();
        }
    }

    static <T extends ConfigurationItem> T newCi(String type, String id) {
        // Looks up a booted type, so it works only after bootTypes has run.
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }

    static File write(String path, String text) throws IOException {
        File file = new File(temp, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void exportsAPackageOfTheRepositoryAsADarThatImportsBack() throws Exception {
        // The placeholders db.url and db.user contain dots; the export must list them as found.
        File properties = write("in/app.properties", "url={{db.url}}\nuser={{db.user}}");
        write("in/web/index.html", "<h1>{{title}}</h1>");
        // A nested file, so the folder artifact's export keeps subfolders.
        write("in/web/img/logo.svg", "<svg/>");
        RepositoryService repository = newRepository("source");
        ConfigurationItem app = newCi("udm.Application", "Applications/Shop");
        ConfigurationItem pkg = newCi("udm.DeploymentPackage", "Applications/Shop/1.0");
        pkg.setProperty("application", app);
        Artifact config = newCi("exptest.File", "Applications/Shop/1.0/config");
        config.setFile(LocalFile.valueOf(properties));
        // The password is set in the source; the manifest below must carry an empty value.
        config.setProperty("password", "secret");
        // A non-ASCII value, to check that the manifest keeps its encoding.
        config.setProperty("targetPath", "/opt/café");
        Artifact web = newCi("exptest.Folder", "Applications/Shop/1.0/web");
        // The folder artifact points at the in/web directory itself.
        web.setFile(LocalFile.valueOf(new File(temp, "in/web")));
        repository.create(app, pkg, config, web);

        // exportDar writes the DAR into a work dir under temp/work; its string form is the DAR's
        // path.
        File dar = new File(new ExporterService(repository).exportDar("Applications/Shop/1.0",
                new WorkDirFactory(new File(temp, "work").getPath()).newWorkDir("export")).toString());

        // The name comes from application and version: Shop and 1.0 give Shop-1.0.dar.
        assertEquals("Shop-1.0.dar", dar.getName());
        Map<String, Element> cis = new HashMap<String, Element>();
        try (ZipFile zip = new ZipFile(dar)) {
            List<String> names = new ArrayList<String>();
            // Directory entries are skipped and names sorted, so only the set of files is
            // compared, not their order in the zip.
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
            Collections.sort(names);
            // Each artifact's content sits under a folder named after its CI; the folder artifact
            // keeps its own directory name, hence web/web/....
            assertEquals(Arrays.asList("config/app.properties", "deployit-manifest.xml", "web/web/img/logo.svg", "web/web/index.html"), names);
            assertEquals("url={{db.url}}\nuser={{db.user}}", read(zip, "config/app.properties"));
            assertEquals("<h1>{{title}}</h1>", read(zip, "web/web/index.html"));
            Element manifest = manifest(zip);
            assertEquals("udm.DeploymentPackage", manifest.getName());
            assertEquals("Shop", manifest.getAttributeValue("application"));
            assertEquals("1.0", manifest.getAttributeValue("version"));
            // Maps CI name to manifest element, used again after the import to compare checksums
            // and placeholders.
            for (Element ci : manifest.getChild("deployables").getChildren()) {
                cis.put(ci.getAttributeValue("name"), ci);
            }
        }
        Element configCi = cis.get("config");
        assertEquals("exptest.File", configCi.getName());
        assertEquals("config/app.properties", configCi.getAttributeValue("file"));
        assertEquals("", configCi.getChildText("password"));
        assertEquals("/opt/café", configCi.getChildText("targetPath"));
        // The checksum equals the SHA-1 of the file's bytes in the form JavaCryptoUtils.digest
        // produces.
        assertEquals(sha1(properties), configCi.getChildText("checksum"));
        assertEquals(Arrays.asList("db.url", "db.user"), values(configCi.getChild("placeholders")));
        Element webCi = cis.get("web");
        assertEquals("exptest.Folder", webCi.getName());
        assertEquals("web/web", webCi.getAttributeValue("file"));
        // Only the length is checked for the folder: 40 characters, the hex width of a 160-bit
        // SHA-1.
        assertEquals(40, webCi.getChildText("checksum").length());
        assertEquals(Arrays.asList("title"), values(webCi.getChild("placeholders")));

        RepositoryService empty = newRepository("target");
        // The importer is built without the Spring context, so its directory and importers are set
        // up by hand below.
        ImporterServiceImpl importer = new ImporterServiceImpl(empty, new Validator());
        importer.setImportablePackageDirectory(new File(temp, "importablePackages"));
        // Scannit is booted once per JVM; it is booted here only if no earlier code has done it,
        // and it must be booted before initImporters.
        if (!Scannit.isBooted()) {
            Scannit.boot(Configuration.config().with(new SubTypeScanner()).scan("com.torrotro"));
        }
        importer.initImporters();
        // The import checks the logged-in user; the login is cleared in finally so it does not
        // outlive this import.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("admin", "admin", AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
        try (InputStream in = new FileInputStream(dar)) {
            assertEquals("Applications/Shop/1.0", importer.importPackage(new InputStreamSource(dar.getName(), in)));
        } finally {
            SecurityContextHolder.clearContext();
        }
        WorkDir back = new WorkDirFactory(new File(temp, "work").getPath()).newWorkDir("import");
        DeploymentPackage imported = empty.read("Applications/Shop/1.0", back);
        DeploymentPackage original = repository.read("Applications/Shop/1.0");
        assertEquals("Applications/Shop", imported.getApplication().getId());
        assertEquals(2, imported.getDeployables().size());
        // Each property is compared except passwords, which are not exported, and checksum and
        // placeholders, which are compared with the manifest's values below.
        for (Deployable deployable : original.getDeployables()) {
            ConfigurationItem copy = empty.read(deployable.getId());
            assertEquals(deployable.getType(), copy.getType());
            for (PropertyDescriptor pd : deployable.getType().getDescriptor().getPropertyDescriptors()) {
                if (!pd.isPassword() && !Arrays.asList("checksum", "placeholders").contains(pd.getName())) {
                    assertTrue(pd.areEqual(deployable, copy), pd.getName());
                }
            }
            assertEquals(cis.get(deployable.getName()).getChildText("checksum"), copy.getProperty("checksum"));
            // The set is sorted through a TreeSet to match the sorted list that values returns.
            assertEquals(values(cis.get(deployable.getName()).getChild("placeholders")), new ArrayList<String>(new TreeSet<String>(copy.<Set<String>> getProperty("placeholders"))));
        }
        // The empty password in the manifest comes back as no value at all.
        assertNull(empty.read("Applications/Shop/1.0/config").getProperty("password"));
        assertEquals("url={{db.url}}\nuser={{db.user}}", text(new File(back.getPath(), "Applications/Shop/1.0/config/app.properties")));
        assertEquals("<svg/>", text(new File(back.getPath(), "Applications/Shop/1.0/web/web/img/logo.svg")));
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String read(ZipFile zip, String entry) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(entry))) {
            return new String(com.google.common.io.ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    static Element manifest(ZipFile zip) throws IOException, JDOMException {
        try (InputStream in = zip.getInputStream(zip.getEntry("deployit-manifest.xml"))) {
            return new SAXBuilder().build(in).getRootElement();
        }
    }

    /**
     * A TreeSet sorts and drops duplicates, so the order of value elements in the XML does not
     * affect comparisons.
     */
    static List<String> values(Element property) {
        TreeSet<String> values = new TreeSet<String>();
        for (Element value : property.getChildren("value")) {
            values.add(value.getText());
        }
        return new ArrayList<String>(values);
    }

    static String sha1(File file) throws IOException {
        java.security.MessageDigest digest = JavaCryptoUtils.getSha1();
        digest.update(Files.readAllBytes(file.toPath()));
        return JavaCryptoUtils.digest(digest);
    }
}
