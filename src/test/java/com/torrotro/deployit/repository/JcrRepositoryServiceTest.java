/*
 * Starts a Jackrabbit repository in a temporary folder, with types booted from a synthetic file
 * and a fresh AES key for password encryption. It then drives JcrRepositoryService through create,
 * read, list, update and delete, change sets with referential checks, and reading artifacts into a
 * work directory. The repository is started once before all tests and destroyed after them, so
 * tests share it and use distinct ids. The encryption key is set before the service is built, and
 * one test reads a raw node to confirm the stored password is encrypted.
 */
package com.torrotro.deployit.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.local.LocalFile;

/**
 * The repository layer on a Jackrabbit repository in a temporary directory, set up as the server's setup does.
 */
public class JcrRepositoryServiceTest {

    @TempDir
    static File temp;

    /**
     * Kept to build a second JcrTemplate on the raw repository and to destroy the repository after
     * the tests.
     */
    static JackrabbitRepositoryFactoryBean factory;
    static RepositoryService repository;

    @BeforeAll
    static void startRepository() throws IOException, RepositoryException, NoSuchAlgorithmException {
        File ext = new File(temp, "ext");
        ext.mkdirs();
        Files.write(new File(ext, "synthetic.xml").toPath(), ("<synthetic>"
                + "<type type='repotest.Host' extends='udm.Container'><property name='address'/><property name='port' kind='integer'/>"
                + "<property name='secure' kind='boolean'/><property name='tags' kind='set_of_string'/><property name='password' password='true'/></type>"
                + "<type type='repotest.File' extends='udm.DeployableArtifact'/>"
                + "<type type='repotest.Folder' extends='udm.FolderArtifact'/></synthetic>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("deployit.ext.dir", ext.getPath());
        LocalBooter.boot();
        System.clearProperty("deployit.ext.dir");
        // A random 128-bit AES key per run, so stored passwords can be decrypted only within this
        // run.
        KeyGenerator keys = KeyGenerator.getInstance("AES");
        keys.init(128);
        PasswordEncrypter.init(keys.generateKey());

        // The repository is built from the classpath configuration into temp/repository. getObject
        // is used only after afterPropertiesSet has initialized it.
        factory = new JackrabbitRepositoryFactoryBean();
        factory.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        factory.setHomeDir(new FileSystemResource(new File(temp, "repository")));
        factory.setAutoInitialize(true);
        factory.afterPropertiesSet();
        repository = new JcrRepositoryService(new JcrTemplate(factory.getObject()));
    }

    @AfterAll
    static void stopRepository() {
        factory.destroy();
    }

    private static <T extends ConfigurationItem> T newCi(String type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }

    /**
     * Sets a value for each declared kind: string, integer, boolean, set of strings and password,
     * so one round trip covers each conversion.
     */
    private static ConfigurationItem host(String id, String address) {
        ConfigurationItem host = newCi("repotest.Host", id);
        host.setProperty("address", address);
        host.setProperty("port", 22);
        host.setProperty("secure", true);
        host.setProperty("tags", Sets.newHashSet("a", "b"));
        host.setProperty("password", "secret");
        return host;
    }

    @Test
    public void createsReadsListsUpdatesAndDeletesItemsOfSeveralTypes() {
        // The directory is the parent of the environment and both hosts.
        Directory dir = newCi("core.Directory", "Environments/Crud");
        ConfigurationItem web = host("Environments/Crud/web", "10.0.0.1");
        ConfigurationItem db = host("Environments/Crud/db", "10.0.0.2");
        Environment env = newCi("udm.Environment", "Environments/Crud/Dev");
        env.getMembers().add((Container) web);
        env.getMembers().add((Container) db);
        // children before their parent: one call creates them all
        repository.create(env, web, db, dir);

        // Members come back as references whose ids match the hosts created.
        Environment readEnv = repository.read("Environments/Crud/Dev");
        Set<String> memberIds = new HashSet<String>();
        for (Container member : readEnv.getMembers()) {
            memberIds.add(member.getId());
        }
        assertEquals(Sets.newHashSet("Environments/Crud/web", "Environments/Crud/db"), memberIds);
        ConfigurationItem readWeb = repository.read("Environments/Crud/web");
        assertEquals(Type.valueOf("repotest.Host"), readWeb.getType());
        assertEquals("10.0.0.1", readWeb.getProperty("address"));
        assertEquals(22, readWeb.<Integer> getProperty("port").intValue());
        assertEquals(Boolean.TRUE, readWeb.getProperty("secure"));
        assertEquals(Sets.newHashSet("a", "b"), readWeb.getProperty("tags"));
        assertEquals("secret", readWeb.getProperty("password"));
        // Reading the node directly skips the service. The stored value is an encrypted string
        // that PasswordEncrypter.decrypt turns back into "secret", while the service read above
        // already returns it decrypted.
        String stored = new JcrTemplate(factory.getObject()).execute(new JcrCallback<String>() {
            @Override
            public String doInJcr(Session session) throws RepositoryException {
                return session.getNode("/Environments/Crud/web").getProperty("password").getString();
            }
        });
        assertEquals("secret", PasswordEncrypter.decrypt(stored));

        // setParent limits the search to items under Environments/Crud, giving the 2 hosts. A
        // Container search named "db" finds the repotest.Host, so subtypes match. An Application
        // search with the same name finds nothing.
        assertEquals(2, repository.list(new SearchParameters().setType(Type.valueOf("repotest.Host")).setParent("Environments/Crud")).size());
        List<ConfigurationItemData> named = repository.list(new SearchParameters().setType(Type.valueOf(Container.class)).setName("db"));
        assertEquals(1, named.size());
        assertEquals("Environments/Crud/db", named.get(0).getId());
        assertTrue(repository.list(new SearchParameters().setType(Type.valueOf(Application.class)).setName("db")).isEmpty());

        readWeb.setProperty("address", "10.0.0.9");
        // Clearing tags and updating may read back as null or as an empty set; the check accepts
        // either.
        readWeb.setProperty("tags", null);
        repository.update(readWeb);
        ConfigurationItem updated = repository.read("Environments/Crud/web");
        assertEquals("10.0.0.9", updated.getProperty("address"));
        assertTrue(updated.<Set<?>> getProperty("tags") == null || updated.<Set<?>> getProperty("tags").isEmpty());

        // Deleting the environment leaves its members, since they are referenced, not children.
        repository.delete("Environments/Crud/Dev");
        assertFalse(repository.exists("Environments/Crud/Dev"));
        assertTrue(repository.exists("Environments/Crud/web"));
        assertThrows(NotFoundException.class, () -> repository.read("Environments/Crud/Dev"));
    }

    @Test
    public void refusesToCreateWhatExistsOrHasNoParent() {
        // A missing parent gives NotFoundException. A second create of an existing id gives
        // DeployitException and keeps the first item's address "x".
        assertThrows(NotFoundException.class, () -> repository.create(host("Environments/NoSuchDir/h", "x")));
        repository.create(host("Environments/twice", "x"));
        assertThrows(DeployitException.class, () -> repository.create(host("Environments/twice", "y")));
        assertEquals("x", repository.read("Environments/twice").getProperty("address"));
    }

    @Test
    public void changeSetThatDeletesAReferencedItemIsRefused() {
        ConfigurationItem host = host("Environments/refHost", "h");
        Environment env = newCi("udm.Environment", "Environments/RefEnv");
        env.getMembers().add((Container) host);
        // The host is created and the environment referring to it is created or updated in one
        // change set, which passes the integrity check.
        ChangeSet create = new ChangeSet();
        create.create(host);
        create.createOrUpdate(env);
        repository.checkReferentialIntegrity(create);
        repository.execute(create);

        ChangeSet deleteHost = new ChangeSet();
        deleteHost.delete(host);
        // Deleting the host while the environment still refers to it is refused. Updating the
        // environment with the same members in the same set does not help.
        assertThrows(DeployitException.class, () -> repository.checkReferentialIntegrity(deleteHost));
        ChangeSet keepReferring = new ChangeSet();
        keepReferring.update(env);
        keepReferring.delete(host);
        assertThrows(DeployitException.class, () -> repository.checkReferentialIntegrity(keepReferring));

        // Deleting both the host and its referrer together passes.
        ChangeSet deleteBoth = new ChangeSet();
        deleteBoth.delete(host);
        deleteBoth.delete(env);
        repository.checkReferentialIntegrity(deleteBoth);
        repository.execute(deleteBoth);
        assertFalse(repository.exists("Environments/refHost"));
        assertFalse(repository.exists("Environments/RefEnv"));
    }

    @Test
    public void readsArtifactsIntoTheWorkDir() throws IOException {
        // A war file and a folder with a nested file, stored as a package's deployables.
        File file = new File(temp, "in/app.war");
        File folder = new File(temp, "in/conf");
        new File(folder, "sub").mkdirs();
        Files.write(file.toPath(), "war".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "sub/x.properties").toPath(), "x=1".getBytes(StandardCharsets.UTF_8));
        Application app = newCi("udm.Application", "Applications/Shop");
        DeploymentPackage pkg = newCi("udm.DeploymentPackage", "Applications/Shop/1.0");
        pkg.setProperty("application", app);
        Artifact war = newCi("repotest.File", "Applications/Shop/1.0/app");
        war.setFile(LocalFile.valueOf(file));
        Artifact conf = newCi("repotest.Folder", "Applications/Shop/1.0/conf");
        conf.setFile(LocalFile.valueOf(folder));
        repository.create(app, pkg, war, conf);

        // Reading with a work directory copies each artifact's file under the work path. The path
        // is the artifact id plus the file or folder name, so the folder lands at
        // Applications/Shop/1.0/conf/conf/sub/x.properties. Reading without a work directory gives
        // no file.
        WorkDir workDir = new WorkDirFactory(new File(temp, "work").getPath()).newWorkDir("export");
        DeploymentPackage read = repository.read("Applications/Shop/1.0", workDir);
        assertEquals("Applications/Shop", read.getApplication().getId());
        assertEquals(2, read.getDeployables().size());
        File readWar = new File(workDir.getPath(), "Applications/Shop/1.0/app/app.war");
        assertEquals(Arrays.asList("war"), Files.readAllLines(readWar.toPath()));
        assertEquals(Arrays.asList("x=1"), Files.readAllLines(new File(workDir.getPath(), "Applications/Shop/1.0/conf/conf/sub/x.properties").toPath()));
        Artifact withoutWorkDir = repository.read("Applications/Shop/1.0/app");
        assertNull(withoutWorkDir.getFile());
    }
}
