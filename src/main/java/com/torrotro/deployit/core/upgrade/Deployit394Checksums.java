/*
 * Repairs stored artifact checksums for version 3.9.4. doUpgrade walks the subtypes of
 * DeployableArtifact and skips virtual ones. For each node carrying a checksum property, it tests
 * whether the value is short enough to be suspect. A suspect value is compared with a SHA-1 digest
 * recomputed from the node's $data binary. The property is overwritten only when isReallyCorrupt
 * finds the stored value equal to the recomputed one up to a dropped '0'. Repository and I/O
 * failures abort the whole upgrade as UpgradeException.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.google.common.io.NullOutputStream;
import com.torrotro.deployit.io.Exploder;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.util.JavaCryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit394Checksums extends Upgrade {

	@Override
	public boolean doUpgrade(RawRepository repository) throws UpgradeException {
		Type type = Type.valueOf(DeployableArtifact.class);
		Collection<Type> subtypes = DescriptorRegistry.getSubtypes(type);
		
		for (Type subtype : subtypes) {
			try {
				upgradeNodesOfType(repository, subtype);
			} catch (RepositoryException e) {
				throw new UpgradeException("Upgrade failed due to", e);
			} catch (IOException e) {
				throw new UpgradeException("Upgrade failed due to", e);
			}
		}
		return true;
	}

	private void upgradeNodesOfType(RawRepository repository, Type type) throws RepositoryException, IOException {
		// Virtual types get no node search at all.
		if (!type.getDescriptor().isVirtual()) {
			logger.info("Reading all nodes of type [{}]", type);
			List<Node> nodesByType = repository.findNodesByType(type);
			for (Node node : nodesByType) {
				upgradeNode(type, node, repository);
			}
		}
	}

	private void upgradeNode(Type type, Node node, RawRepository repository) throws RepositoryException, IOException {
		if (node.hasProperty("checksum")) {
			logger.debug("Checking whether checksum of [{}] is broken", node.getPath());
			String checksum = node.getProperty("checksum").getString();
			// Values with 40 or more hex digits, or with any non-hex character, are kept without
			// reading the artifact data.
			if (isPossiblyCorrupt(checksum)) {
				logger.debug("Checksum [{}] of node [{}] needs verification", checksum, node.getPath());
				String realChecksum = calculateRealChecksum(type, node);
				if (isReallyCorrupt(checksum, realChecksum)) {
					logger.info("Fixing checksum [{}] of node [{}] to [{}]", checksum, node.getPath(), realChecksum);
					node.setProperty("checksum", realChecksum);
				}
			}
		} else {
			logger.debug("Skipping node [{}] as it has no checksum", node.getPath());
		}
	}

	private String calculateRealChecksum(Type type, Node node) throws IOException {
		MessageDigest sha1 = JavaCryptoUtils.getSha1();

		InputSupplier<InputStream> inputSupplier = getDataInputSupplier(node);
		// Folder artifacts are digested through Exploder.calculateCheckSum; every other artifact
		// type is hashed as its raw byte stream.
		if (type.isSubTypeOf(Type.valueOf(FolderArtifact.class))) {
			Exploder.calculateCheckSum(inputSupplier, sha1);
		} else {
			InputStream input = inputSupplier.getInput();
			try {
				// Reading through the DigestInputStream feeds every byte into sha1, while the
				// copied bytes themselves are discarded.
				ByteStreams.copy(new DigestInputStream(input, sha1), new NullOutputStream());
			} finally {
				// Runs even when the copy fails, so the binary stream is always closed.
				Closeables.closeQuietly(input);
			}
		}
		
		return JavaCryptoUtils.digest(sha1);
	}

	private InputSupplier<InputStream> getDataInputSupplier(final Node node) {
		return new InputSupplier<InputStream>() {

			// Opens a fresh stream on the $data binary per call; RepositoryException is wrapped
			// because getInput may only throw IOException.
			public InputStream getInput() throws IOException {
				try {
					return node.getProperty("$data").getBinary().getStream();
				} catch (RepositoryException e) {
					throw new IOException(e);
				}
			}
		};
	}

	@VisibleForTesting
	boolean isReallyCorrupt(String checksum, String realChecksum) {
		char[] checksumChars = checksum.toCharArray();
		char[] realChecksumChars = realChecksum.toCharArray();
		
		// Only the first differing position decides. With a recomputed "0a1f" and a stored "a1f",
		// index 0 holds 'a' against '0', and the next recomputed char 'a' equals the stored one,
		// so the result is true. A first mismatch against any char other than '0' returns false,
		// and so does a stored value that never differs.
		for (int i = 0; i < checksumChars.length; i++) {
			char checksumChar = checksumChars[i];
			char realChecksumChar = realChecksumChars[i];
			if (checksumChar != realChecksumChar) {
				if (realChecksumChar == '0') {
					realChecksumChar = realChecksumChars[i + 1];
					return (checksumChar == realChecksumChar);
				} else {
					return false;
				}
			}
		}
		return false;
	}

	@VisibleForTesting
	boolean isPossiblyCorrupt(String checksum) {
		// Matches 20 to 39 hex digits in either case and nothing else.
		return checksum.matches("^[0-9A-Fa-f]{20,39}$");
	}

	public Version upgradeVersion() {
		return Version.valueOf("deployit", "3.9.4");
	}

	private static final Logger logger = LoggerFactory.getLogger(Deployit394Checksums.class);

}
