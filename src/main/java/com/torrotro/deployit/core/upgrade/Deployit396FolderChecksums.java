/*
 * Recomputes folder-artifact checksums for version 3.9.6 with an algorithm that also digests
 * paths. doUpgrade collects FolderArtifact together with its subtypes and processes each type's
 * nodes in turn. A node gets a new checksum when it has none, when the stored value is empty, or
 * when the stored value equals the checksum computed without paths. Any other stored value is
 * kept. Both checksums come from Exploder.calculateCheckSum over the node's $data binary, and
 * pending changes are saved to the JCR session every 500 nodes.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.InputSupplier;
import com.torrotro.deployit.io.Exploder;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;
import com.torrotro.deployit.util.JavaCryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit396FolderChecksums extends Upgrade {

    /**
     * Number of nodes between session saves in upgradeNodesOfType.
     */
    public static final int BATCH_SIZE = 500;
    private static String CHECKSUM_PROPERTY_NAME = "checksum";
    
    @Override
    @SuppressWarnings("unchecked")
    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        logger.info("*** Running Deployit 3.9.6 Upgrade: Update Folder Checksums ***");

        Type folderType = Type.valueOf(FolderArtifact.class);
        Collection<Type> types = Lists.newArrayList(DescriptorRegistry.getSubtypes(folderType));
        // The base type is added explicitly, so its own nodes are processed along with those of
        // its subtypes.
        types.add(folderType);

        for (Type type : types) {
            try {
                upgradeNodesOfType(repository, type);
            } catch (RepositoryException e) {
                throw new UpgradeException("Upgrade failed due to", e);
            } catch (IOException e) {
                throw new UpgradeException("Upgrade failed due to", e);
            }
        }
        logger.info("*** Done Deployit 3.9.6 upgrade -- Update Folder Checksums ***");
        
        return true;
    }

    private void upgradeNodesOfType(RawRepository repository, Type type) throws RepositoryException, IOException {
        logger.info("Searching all nodes of type: {}", type);
        List<Node> nodes = repository.findNodesByType(type);
        logger.info("Found {} candidate nodes of type: {}", nodes.size(), type);
        
        if (nodes.isEmpty()) {
            return;
        }
        
        logger.info("Calculating checksums, please wait...");

        // The cast requires a RawRepositoryImpl; any other RawRepository makes it throw
        // ClassCastException. The session is needed for the periodic saves below.
        Session session = ((RawRepositoryImpl) repository).getSession();
        
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.hasProperty(CHECKSUM_PROPERTY_NAME)) {
                String currentChecksum = node.getProperty(CHECKSUM_PROPERTY_NAME).getString();
                if (Strings.isNullOrEmpty(currentChecksum)) {
                    updateChecksum(node);
                } else if (currentChecksum.equals(calculateChecksum(node, false))) {
                    updateChecksum(node);
                } else {
                    String ciId = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
                    logger.debug("Checksum of {} does not need to be updated.", ciId);
                }
            } else {
                updateChecksum(node);
            }

            // Saves after index 500, 1000 and so on, so 1200 nodes lead to two saves here. Index 0
            // is excluded because 0 % 500 is also 0.
            if (i > 0 && i % BATCH_SIZE == 0) {
                logger.info("Flushing changes to repository");
                session.save();
            }
        }
    }

    private void updateChecksum(Node node) throws RepositoryException, IOException {
        String ciId = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
        // digestPaths true selects the new algorithm. Per JCR, setProperty changes the node only
        // within the session until a session save persists it.
        String newAlgorithmChecksum = calculateChecksum(node, true);
        logger.info("Updating checksum property of {} :: {}", ciId, newAlgorithmChecksum);
        node.setProperty(CHECKSUM_PROPERTY_NAME, newAlgorithmChecksum);
    }

    private String calculateChecksum(Node node, boolean digestPaths) throws IOException {
        MessageDigest sha1 = JavaCryptoUtils.getSha1();

        // Both modes read the same $data supplier; only the digestPaths flag changes the result.
        Exploder.calculateCheckSum(getDataInputSupplier(node), sha1, digestPaths);

        return JavaCryptoUtils.digest(sha1);
    }

    private InputSupplier<InputStream> getDataInputSupplier(final Node node) {
        return new InputSupplier<InputStream>() {

            // Each call opens a new stream on the $data binary, with RepositoryException wrapped
            // to fit the IOException-only signature.
            public InputStream getInput() throws IOException {
                try {
                    return node.getProperty("$data").getBinary().getStream();
                } catch (RepositoryException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    public Version upgradeVersion() {
        return Version.valueOf("deployit", "3.9.6");
    }

    private static final Logger logger = LoggerFactory.getLogger(Deployit396FolderChecksums.class);

}
