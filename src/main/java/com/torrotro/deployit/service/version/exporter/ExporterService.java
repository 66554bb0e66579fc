/*
 * Exports a stored deployment package as a DAR file inside a given work directory. exportDar reads
 * the configuration item by id through the repository service and checks that it is a deployment
 * package. It then builds the archive with a DarPackager under the work directory's absolute path
 * and returns the produced file as a LocalFile.
 */
package com.torrotro.deployit.service.version.exporter;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.packager.DarPackager;
import com.torrotro.deployit.packager.writers.ManifestXmlWriter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExporterService {

    private final RepositoryService repositoryService;

    @Autowired
    public ExporterService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public LocalFile exportDar(String versionId, WorkDir workDir) {
        // A null id fails here with a NullPointerException, before the repository is read.
        Preconditions.checkNotNull(versionId, "id of the version to be exported is null");
        ConfigurationItem ci = repositoryService.read(versionId, workDir);
        // instanceOf also accepts subtypes of udm.DeploymentPackage; any other type throws
        // IllegalArgumentException naming the actual type, before anything is written.
        Preconditions.checkArgument(ci.getType().instanceOf(Type.valueOf(DeploymentPackage.class)),
                "Expected udm.DeploymentPackage for exporting but got %s", ci.getType());

        File targetDir = new File(workDir.getPath());
        // A new packager is built on every call, so no packaging state is shared between exports.
        DarPackager darPackager = new DarPackager(new ManifestXmlWriter(), JavaCryptoUtils::getSha1);
        return (LocalFile) LocalFile.valueOf(darPackager.buildPackage((DeploymentPackage) ci, targetDir.getAbsolutePath()).getFile());
    }
}
