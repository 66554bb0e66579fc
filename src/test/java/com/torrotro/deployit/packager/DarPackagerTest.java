/*
 * Boots a synthetic artifact type with a password, a preScannedPlaceholders flag and two reference
 * properties. Each test builds a package with DarPackager into the temporary folder and reads the
 * deployit-manifest.xml of the archive back into elements keyed by name. The static folder, booted
 * types and shared file set up in bootTypes serve every test. Each test uses its own version under
 * the one application, so every package has its own id.
 */
package com.torrotro.deployit.packager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.packager.writers.ManifestXmlWriter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.overthere.local.LocalFile;

/**
 * The packager's rules: which passwords the export flags let through, which artifacts travel in the package, and
 * which artifacts are scanned again.
 */
public class DarPackagerTest {

    @TempDir
    static File temp;

    /**
     * The one local file attached to every artifact. Its content "a={{a}}" holds the single
     * placeholder a that scanning finds.
     */
    static File file;

    @BeforeAll
    static void bootTypes() throws IOException {
        File ext = new File(temp, "ext");
        ext.mkdirs();
        Files.write(new File(ext, "synthetic.xml").toPath(), ("<synthetic>"
                + "<type type='pkgtest.File' extends='udm.DeployableArtifact'><property name='password' password='true'/>"
                + "<property name='preScannedPlaceholders' kind='boolean'/><property name='peer' kind='ci' referenced-type='udm.Deployable'/>"
                + "<property name='environments' kind='set_of_ci' referenced-type='udm.Environment'/></type></synthetic>").getBytes(StandardCharsets.UTF_8));
        // The ext property is set only for the boot and cleared right after.
        System.setProperty("deployit.ext.dir", ext.getPath());
        LocalBooter.boot();
        System.clearProperty("deployit.ext.dir");
        file = new File(temp, "app.conf");
        Files.write(file.toPath(), "a={{a}}".getBytes(StandardCharsets.UTF_8));
    }

    static <T extends ConfigurationItem> T newCi(String type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }

    /**
     * Builds a package Applications/Shop/<version> with its application and the two password
     * export flags as booleans.
     */
    static DeploymentPackage pkg(String version, boolean exportAllPasswords, boolean exportOnlyPasswordPlaceholders) {
        DeploymentPackage pkg = newCi("udm.DeploymentPackage", "Applications/Shop/" + version);
        pkg.setProperty("application", newCi("udm.Application", "Applications/Shop"));
        pkg.setProperty("exportAllPasswords", exportAllPasswords);
        pkg.setProperty("exportOnlyPasswordPlaceholders", exportOnlyPasswordPlaceholders);
        return pkg;
    }

    /**
     * The artifact's id lies under the package id, its file is the shared file and its password is
     * the one given. Adding it to the deployables puts it in the built package.
     */
    static Artifact artifact(DeploymentPackage pkg, String name, String password) {
        Artifact artifact = newCi("pkgtest.File", pkg.getId() + "/" + name);
        artifact.setFile(LocalFile.valueOf(file));
        artifact.setProperty("password", password);
        pkg.getDeployables().add((Deployable) artifact);
        return artifact;
    }

    /** The deployables of the built package's manifest by name; every entry of the zip is checked to be in it. */
    static Map<String, Element> build(DeploymentPackage pkg, String... entries) throws Exception {
        // The packager gets the manifest writer and a SHA-1 function for checksums, and writes the
        // archive under temp.
        File dar = new DarPackager(new ManifestXmlWriter(), JavaCryptoUtils::getSha1).buildPackage(pkg, temp.getPath()).getFile();
        Map<String, Element> cis = new HashMap<String, Element>();
        try (ZipFile zip = new ZipFile(dar)) {
            for (String entry : entries) {
                assertTrue(zip.getEntry(entry) != null, entry);
            }
            try (InputStream in = zip.getInputStream(zip.getEntry("deployit-manifest.xml"))) {
                // Keys are the name attributes, which the tests expect to be the last id segment,
                // such as "plain", so names must be unique within one package.
                for (Element ci : new SAXBuilder().build(in).getRootElement().getChild("deployables").getChildren()) {
                    cis.put(ci.getAttributeValue("name"), ci);
                }
            }
        }
        return cis;
    }

    @Test
    public void exportFlagsDecideWhichPasswordsAreWritten() throws Exception {
        // With both flags false, every password is written empty, even a placeholder.
        DeploymentPackage blanked = pkg("1.0", false, false);
        artifact(blanked, "plain", "secret");
        artifact(blanked, "placeholder", "{{db.password}}");
        Map<String, Element> cis = build(blanked);
        assertEquals("", cis.get("plain").getChildText("password"));
        assertEquals("", cis.get("placeholder").getChildText("password"));

        // With only the placeholders flag, a literal password is emptied while "{{db.password}}"
        // is kept.
        DeploymentPackage placeholders = pkg("2.0", false, true);
        artifact(placeholders, "plain", "secret");
        artifact(placeholders, "placeholder", "{{db.password}}");
        cis = build(placeholders);
        assertEquals("", cis.get("plain").getChildText("password"));
        assertEquals("{{db.password}}", cis.get("placeholder").getChildText("password"));

        // With exportAllPasswords, the literal "secret" is written as is.
        DeploymentPackage all = pkg("3.0", true, true);
        artifact(all, "plain", "secret");
        assertEquals("secret", build(all).get("plain").getChildText("password"));
    }

    @Test
    public void onlyLocalArtifactsTravelInThePackage() throws Exception {
        DeploymentPackage pkg = pkg("4.0", false, false);
        // "uploaded" keeps its local file and gets an internal: fileUri, while "remote" has no
        // file and an http fileUri.
        artifact(pkg, "uploaded", "").setProperty("fileUri", "internal:abc");
        Artifact remote = artifact(pkg, "remote", "");
        remote.setFile(null);
        remote.setProperty("fileUri", "http://repo/shop.war");

        // The uploaded artifact is stored as the entry name plus file name, "uploaded/app.conf",
        // and its fileUri is left out. The remote one gets no file attribute, keeps its fileUri
        // and has no checksum.
        Map<String, Element> cis = build(pkg, "uploaded/app.conf");
        assertEquals("uploaded/app.conf", cis.get("uploaded").getAttributeValue("file"));
        assertNull(cis.get("uploaded").getChild("fileUri"));
        assertNull(cis.get("remote").getAttributeValue("file"));
        assertEquals("http://repo/shop.war", cis.get("remote").getChildText("fileUri"));
        assertNull(cis.get("remote").getChild("checksum"));
    }

    @Test
    public void referencesNameTheCisOfThePackageByNameAndOthersById() throws Exception {
        DeploymentPackage pkg = pkg("6.0", false, false);
        Artifact first = artifact(pkg, "first", "");
        artifact(pkg, "second", "");
        // the reference is read as an instance of its own, as the repository does
        first.setProperty("peer", newCi("pkgtest.File", pkg.getId() + "/second"));
        first.setProperty("environments", Collections.singleton(newCi("udm.Environment", "Environments/Dev")));

        // peer names a CI inside the package, so it is written by name as "second". The
        // environment lies outside the package, so its full id is written.
        Element ci = build(pkg).get("first");
        assertEquals("second", ci.getChild("peer").getAttributeValue("ref"));
        assertEquals("Environments/Dev", ci.getChild("environments").getChild("ci").getAttributeValue("ref"));
    }

    @Test
    public void scannedArtifactsAreMarkedAndNotScannedAgain() throws Exception {
        DeploymentPackage pkg = pkg("5.0", false, false);
        Artifact fresh = artifact(pkg, "fresh", "");
        Artifact preScanned = artifact(pkg, "prescanned", "");
        // The prescanned artifact already has a checksum "0123" and the flag; the fresh one has
        // neither.
        preScanned.setProperty("checksum", "0123");
        preScanned.setProperty("preScannedPlaceholders", true);

        Map<String, Element> cis = build(pkg);
        // Building scans the fresh artifact. It sets the flag both in the manifest and on the
        // in-memory object, writes a 40-character SHA-1 hex checksum, and finds placeholder a in
        // "a={{a}}". The prescanned artifact keeps its checksum and gets an empty placeholders
        // list, since it is not scanned again.
        assertEquals("true", cis.get("fresh").getChildText("preScannedPlaceholders"));
        assertEquals(40, cis.get("fresh").getChildText("checksum").length());
        assertEquals(true, fresh.<Boolean>getProperty("preScannedPlaceholders"));
        assertEquals("0123", cis.get("prescanned").getChildText("checksum"));
        assertTrue(cis.get("prescanned").getChild("placeholders").getChildren().isEmpty());
        assertEquals("a", cis.get("fresh").getChild("placeholders").getChildText("value"));
    }
}
