/*
 * Boots the type system once for the class from a synthetic XML file in a temporary ext folder.
 * The tests then check what the descriptor registry holds: built-in and synthetic types registered
 * once, even after a second boot. They also cover property metadata and value conversion through
 * property descriptors, the choice of the most specific deployed type, and refusal of a type whose
 * supertype is unknown. The registry is static, so every test sees the state left by
 * bootWithExtFolder, and the failing boot in the last test must not add to it.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.service.deployment.TypeCalculator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LocalBooterTest {

    /**
     * SubServer extends Server, and DeployedFileOnSub narrows DeployedFile's container type to
     * SubServer, so the type calculator has two candidates on a SubServer. port is an integer
     * defaulting to 22, and secret is both password and hidden, with alias pwd.
     */
    private static final String TYPES = "<synthetic>\n"
            + "  <type type='boottest.Server' extends='udm.Container'>\n"
            + "    <property name='host' required='true'/>\n"
            + "    <property name='port' kind='integer' default='22'/>\n"
            + "    <property name='secret' password='true' hidden='true' aliases='pwd'/>\n"
            + "  </type>\n"
            + "  <type type='boottest.SubServer' extends='boottest.Server'/>\n"
            + "  <type type='boottest.File' extends='udm.DeployableArtifact'>\n"
            + "    <property name='targets' kind='list_of_ci' referenced-type='boottest.Server'/>\n"
            + "  </type>\n"
            + "  <type type='boottest.DeployedFile' extends='udm.Deployed' deployable-type='boottest.File' container-type='boottest.Server'/>\n"
            + "  <type type='boottest.DeployedFileOnSub' extends='boottest.DeployedFile' container-type='boottest.SubServer'/>\n"
            + "</synthetic>\n";

    @TempDir
    static File home;

    @BeforeAll
    static void bootWithExtFolder() throws Exception {
        bootWith(new File(home, "ext"), TYPES);
    }

    /**
     * Writes xml as synthetic.xml into ext and boots with deployit.ext.dir pointing there. The
     * property's former value, or its absence, is restored in finally even when the boot throws,
     * so a failing boot cannot redirect later boots.
     */
    private static void bootWith(File ext, String xml) throws Exception {
        ext.mkdirs();
        Files.write(new File(ext, "synthetic.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        String previous = System.getProperty("deployit.ext.dir");
        System.setProperty("deployit.ext.dir", ext.getPath());
        try {
            LocalBooter.boot();
        } finally {
            if (previous == null) {
                System.clearProperty("deployit.ext.dir");
            } else {
                System.setProperty("deployit.ext.dir", previous);
            }
        }
    }

    /**
     * Collects the type of each registered descriptor in registry iteration order. The list is
     * later compared for equality, so that comparison also depends on the order staying the same.
     */
    private static List<Type> registeredTypes() {
        List<Type> types = new ArrayList<Type>();
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            types.add(descriptor.getType());
        }
        return types;
    }

    @Test
    void bootRegistersBuiltInAndSyntheticTypesOnce() throws Exception {
        List<Type> types = registeredTypes();
        for (String name : Arrays.asList("udm.DeploymentPackage", "udm.Environment", "core.Directory", "boottest.Server", "boottest.File", "boottest.DeployedFile")) {
            assertTrue(types.contains(Type.valueOf(name)), name);
        }
        // A set as large as the list means no type was registered twice.
        assertEquals(types.size(), new HashSet<Type>(types).size());

        // A second boot with the same file must give exactly the same list, neither adding
        // duplicates nor dropping types.
        bootWith(new File(home, "ext"), TYPES);
        assertEquals(types, registeredTypes());

        // The version comes from the id's last segment: "Applications/App/1.0" gives "1.0".
        DeploymentPackage dp = Type.valueOf("udm.DeploymentPackage").getDescriptor().newInstance("Applications/App/1.0");
        assertEquals("1.0", dp.getVersion());
        assertEquals(Boolean.FALSE, dp.getProperty("exportAllPasswords"));
        assertEquals(Boolean.FALSE, dp.getProperty("exportOnlyPasswordPlaceholders"));
        PropertyDescriptor deployables = dp.getType().getDescriptor().getPropertyDescriptor("deployables");
        assertEquals(PropertyKind.SET_OF_CI, deployables.getKind());
        assertTrue(deployables.isAsContainment());
        assertEquals(Type.valueOf("udm.Deployable"), deployables.getReferencedType());
    }

    @Test
    void syntheticPropertiesAreSetAndReadThroughPropertyDescriptors() {
        Descriptor serverDescriptor = Type.valueOf("boottest.Server").getDescriptor();
        ConfigurationItem server = serverDescriptor.newInstance("Infrastructure/host1");
        assertTrue(server instanceof Container);
        assertEquals(Type.valueOf("boottest.Server"), server.getType());
        // The declared default of 22 is already applied when the instance is created.
        assertEquals(22, (int) server.<Integer>getProperty("port"));

        PropertyDescriptor host = serverDescriptor.getPropertyDescriptor("host");
        host.set(server, "example.local");
        assertEquals("example.local", host.get(server));
        // The string "8080" is converted to the integer 8080 because the property's kind is
        // integer.
        serverDescriptor.getPropertyDescriptor("port").set(server, "8080");
        assertEquals(8080, (int) server.<Integer>getProperty("port"));
        assertTrue(host.isRequired());
        PropertyDescriptor secret = serverDescriptor.getPropertyDescriptor("secret");
        assertTrue(secret.isPassword() && secret.isHidden());
        assertEquals(Collections.singleton("pwd"), secret.getAliases());
        // The server type declares no placeholders property, so the instance does not have one.
        assertFalse(server.hasProperty("placeholders"));

        // A synthetic artifact keeps its built-in properties in fields and its own ones in the map.
        Descriptor fileDescriptor = Type.valueOf("boottest.File").getDescriptor();
        DeployableArtifact file = fileDescriptor.newInstance("Applications/App/1.0/file");
        // The synthetic artifact counts as a SourceArtifact type. A built-in property set by name,
        // such as fileUri, is visible through its getter.
        assertTrue(file.getType().instanceOf(Type.valueOf(SourceArtifact.class)));
        file.setProperty("fileUri", "http://example.local/f.txt");
        assertEquals("http://example.local/f.txt", file.getFileUri());
        fileDescriptor.getPropertyDescriptor("targets").set(file, Collections.singletonList(server));
        assertEquals(Collections.singletonList(server), file.getProperty("targets"));
        assertEquals(Type.valueOf("boottest.Server"), fileDescriptor.getPropertyDescriptor("targets").getReferencedType());

        // The importer sets values as read from a manifest: strings, and lists for set properties.
        DeploymentPackage dp = Type.valueOf("udm.DeploymentPackage").getDescriptor().newInstance("Applications/App/1.0");
        dp.setProperty("exportAllPasswords", "true");
        // The string "true" becomes Boolean.TRUE, and the List given for the set_of_ci deployables
        // is read back as a set.
        dp.setProperty("deployables", Arrays.asList(file));
        assertEquals(Boolean.TRUE, dp.getProperty("exportAllPasswords"));
        assertEquals(Collections.singleton(file), dp.getDeployables());

        // other starts with no targets, so it differs from file. Once given a separate instance
        // with the same id as file's target, the two compare equal, so areEqual does not need the
        // very same instance.
        DeployableArtifact other = fileDescriptor.newInstance("Applications/App/2.0/file");
        PropertyDescriptor targets = fileDescriptor.getPropertyDescriptor("targets");
        assertFalse(targets.areEqual(file, other));
        targets.set(other, Collections.singletonList(serverDescriptor.newInstance("Infrastructure/host1")));
        assertTrue(targets.areEqual(file, other));
    }

    @Test
    void typeCalculatorFindsTheMostSpecificDeployedType() {
        // For boottest.File on a Server only DeployedFile fits. On a SubServer both DeployedFile
        // and DeployedFileOnSub fit, and the subtype is returned. When no deployed type pairs
        // FolderArtifact with Server, the result is null.
        TypeCalculator calculator = new TypeCalculator();
        Type file = Type.valueOf("boottest.File");
        assertEquals(Type.valueOf("boottest.DeployedFile"),
                calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(file, Type.valueOf("boottest.Server")));
        assertEquals(Type.valueOf("boottest.DeployedFileOnSub"),
                calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(file, Type.valueOf("boottest.SubServer")));
        assertNull(calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(Type.valueOf("udm.FolderArtifact"), Type.valueOf("boottest.Server")));
        assertTrue(Type.valueOf("boottest.Server").isSuperTypeOf(Type.valueOf("boottest.SubServer")));
        // isSuperTypeOf is strict: a type is not its own supertype.
        assertFalse(Type.valueOf("boottest.Server").isSuperTypeOf(Type.valueOf("boottest.Server")));
    }

    @Test
    void typeWithUnknownSuperTypeIsRefusedAndNothingOfItsFileIsRegistered() {
        // Fine is valid and comes first, and Thing extends the unknown Nope. The boot must fail
        // with a message naming both, and Fine must stay unregistered, so the file is refused as a
        // whole, not type by type.
        String xml = "<synthetic><type type='badtest.Fine' extends='udm.Container'/><type type='badtest.Thing' extends='badtest.Nope'/></synthetic>";
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> bootWith(new File(home, "bad"), xml));
        assertTrue(e.getMessage().contains("badtest.Thing") && e.getMessage().contains("badtest.Nope"), e.getMessage());
        assertFalse(DescriptorRegistry.exists(Type.valueOf("badtest.Fine")));
    }
}
