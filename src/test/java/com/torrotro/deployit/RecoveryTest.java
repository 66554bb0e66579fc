/*
 * Checks Recovery in two ways. First, run() throws IllegalStateException in this test, which has
 * no console. Second, the private recoverNodes is reached by reflection, which skips run()'s
 * console prompt, and is run on a Jackrabbit repository built in a temporary home. That repository
 * holds one node marked only with deployit:configurationItem and typed as an Application, and one
 * untyped node. Only the first node is expected to gain mix:referenceable and mix:versionable.
 */
package com.torrotro.deployit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;

public class RecoveryTest {

    @Test
    public void refusesWithoutAConsole() {
        assertThrows(IllegalStateException.class, () -> new Recovery(new DeployitOptions()).run());
    }

    /** The repair itself (run() asks on the console first): nodes of a known type get the mixins they lack. */
    @Test
    public void addsTheMissingMixinsToNodesOfEveryType(@TempDir File home) throws Exception {
        Recovery recovery = new Recovery(new DeployitOptions());
        JackrabbitRepositoryFactoryBean factory = new JackrabbitRepositoryFactoryBean();
        factory.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        factory.setHomeDir(new FileSystemResource(home));
        factory.setAutoInitialize(true);
        factory.afterPropertiesSet();
        Session session = factory.getObject().login(new SimpleCredentials("admin", "admin".toCharArray()));
        try {
            Node broken = session.getNode("/Applications").addNode("Broken");
            broken.addMixin("deployit:configurationItem");
            // Only Broken carries a type, so exactly one Application node is expected before the
            // repair.
            broken.setProperty("$configuration.item.type", Type.valueOf(Application.class).toString());
            // NoCi gets neither the mixin nor a type, so the repair must leave it alone.
            Node untyped = session.getNode("/Applications").addNode("NoCi");
            session.save();

            RawRepositoryImpl raw = new RawRepositoryImpl(session);
            assertEquals(1, raw.findNodesByType(Type.valueOf(Application.class)).size());
            Method recoverNodes = Recovery.class.getDeclaredMethod("recoverNodes", RawRepositoryImpl.class);
            recoverNodes.setAccessible(true);
            recoverNodes.invoke(recovery, raw);
            // Saves the changes that recoverNodes made in the session.
            session.save();

            assertTrue(broken.isNodeType("mix:referenceable"));
            assertTrue(broken.isNodeType("mix:versionable"));
            assertFalse(untyped.isNodeType("mix:versionable"));
        } finally {
            // The session is logged out before the factory that owns its repository is destroyed.
            session.logout();
            factory.destroy();
        }
    }
}
