/*
 * Imports a package into the repository by giving it to the first registered importer that accepts
 * the source, then checking, building, validating and storing the configuration items that
 * importer produces. initImporters, run by Spring after construction, must fill the importer list
 * before listPackages or importPackage are used. Scanned importers are sorted by simple class
 * name, and the two built-in DAR importers are appended last, so any scanned importer that accepts
 * a source takes precedence over them. For each import, doImport drives one importer through
 * preparePackage, importEntities and cleanUp with one shared ImportingContext. Between those calls
 * it decides whether this is an upgrade or an initial import, checks permission, rejects
 * duplicates or missing directories, scans placeholders, and gathers everything into one set that
 * is validated and created in a single repository call.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.replacer.Placeholders;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.server.api.importer.ImportedPackage;
import com.torrotro.deployit.server.api.importer.Importer;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.ListableImporter;
import com.torrotro.deployit.server.api.importer.PackageInfo;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.deployit.service.replacement.PlaceholderScanningFailedException;
import com.torrotro.deployit.service.validation.Validator;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import nl.javadude.scannit.Scannit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Covers the unchecked cast of a property value to a collection of configuration items in
 * createEmbeddeds.
 */
@SuppressWarnings("unchecked")
public class ImporterServiceImpl implements ImporterService {
	private RepositoryService repositoryService;
	private Validator validator;
	private File importablePackageDirectory;
	/**
	 * Order matters: importPackage stops at the first importer whose canHandle returns true.
	 */
	private List<Importer> importers = Lists.newArrayList();

	@Autowired
	public ImporterServiceImpl(RepositoryService repositoryService, Validator validator) {
		this.repositoryService = repositoryService;
		this.validator = validator;
	}

	@PostConstruct
	public void initImporters() {
		// Every non-abstract class on the scanned classpath that implements Importer becomes a
		// candidate.
		Set<Class<? extends Importer>> importers = Scannit.getInstance().getSubTypesOf(Importer.class);
		logger.debug("Found importers: {}", importers);
		for (Class<? extends Importer> importer : importers) {
			try {
				// the built-in DAR importers are registered separately below
				if (importer.isInterface() || Modifier.isAbstract(importer.getModifiers()) || (importer.equals(ManifestBasedDarImporter.class) || importer.equals(XmlManifestDarImporter.class))) {
					// Interfaces and abstract classes cannot be instantiated. The two DAR
					// importers are added by hand below; XmlManifestDarImporter also has only a
					// constructor taking a RepositoryService, so newInstance could not create it.
					continue;
				}
				logger.debug("Importer {} registered.", importer);
				// newInstance needs an accessible no-argument constructor. Any failure is rethrown
				// as IllegalStateException, which stops initImporters partway.
				this.importers.add(importer.newInstance());
			} catch(Exception e) {
				throw new IllegalStateException("Could not instantiate importer: " + importer, e);
			}
		}
		// Sorting by simple name gives a repeatable order, e.g. AlphaImporter is tried before
		// ZetaImporter. Collections.sort is stable, so equal simple names from different packages
		// keep their scan order.
		Collections.sort(this.importers, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2) {
				return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
			}
		});
		// The built-in DAR importers come after all other importers
		this.importers.add(new XmlManifestDarImporter(repositoryService));
		// The XML importer is added before the manifest-based one, so a source that both accept
		// goes to the XML importer.
		this.importers.add(new ManifestBasedDarImporter());
		logger.debug("Importer {} registered.", XmlManifestDarImporter.class);
		logger.debug("Importer {} registered.", ManifestBasedDarImporter.class);
		logger.info("Importers configured in Deployit: {}", this.importers);
	}

	public void setImportablePackageDirectory(File importablePackageDirectory) {
		this.importablePackageDirectory = importablePackageDirectory;
	}

	@Override
	public File getImportablePackageDirectory() {
		return importablePackageDirectory;
	}

	@Override
	public List<String> listPackages() {
		// Only ListableImporter instances contribute, all reading the same configured directory.
		// The combined list is sorted again, and a name reported by two importers appears twice.
		List<String> packagesFound = Lists.newArrayList();
		for(Importer importer : importers) {
			if (importer instanceof ListableImporter) {
				packagesFound.addAll(((ListableImporter) importer).list(importablePackageDirectory));
			}
		}
		Collections.sort(packagesFound);
		return packagesFound;
	}

	@Override
	public String importPackage(ImportSource source) {
		// The finally block cleans up the source whether an importer succeeds, throws, or none
		// matches.
		try {
			for (Importer importer : importers) {
				if (importer.canHandle(source)) {
					return doImport(source, importer);
				}
			}
			// Reached only when no importer's canHandle returned true.
			throw new ImporterException("Unable to obtain the package to import from the import source");
		} finally {
			source.cleanUp();
		}
	}

	private String doImport(ImportSource source, Importer importer) {
		// A fresh context per import carries state from preparePackage to importEntities and
		// cleanUp of the same importer.
		ImportingContext ctx = new DefaultImportingContext();
		// preparePackage runs before the try block, so if it throws, importer.cleanUp is not
		// called; the source cleanup in importPackage still runs.
		PackageInfo packageInfo = importer.preparePackage(source, ctx);
		try {
			// isUpgrade runs first: its result picks the permission checked and whether the
			// application itself is created, and on an upgrade it sets the directories on
			// packageInfo before the importer builds entities.
			boolean isUpgrade = isUpgrade(packageInfo);
			checkPermission(isUpgrade, packageInfo);
			checkImported(packageInfo);
			ImportedPackage importedPackage = importer.importEntities(packageInfo, ctx);
			scanPlaceholders(importedPackage);
			// A hash set removes any item reached twice, e.g. an embedded deployable also listed
			// directly.
			Set<ConfigurationItem> toCreate = Sets.newHashSet();
			createEntities(importedPackage, isUpgrade, toCreate);
			validate(toCreate);
			// All items are created in one call, and only after every one has passed validation.
			repositoryService.create(toCreate.toArray(new ConfigurationItem[toCreate.size()]));
			// The returned identifier is the id of the imported version item.
			return importedPackage.getVersion().getId();
		} finally {
			// Importer cleanup runs after success and after any failure in the checks, import,
			// validation or create.
			importer.cleanUp(packageInfo, ctx);
		}
	}

	/**
	 * Only versions that are DeploymentPackage instances are scanned, and within them only
	 * SourceArtifact deployables. A RuntimeException from scanning is handed to
	 * PlaceholderScanningFailedException together with the deployable's id.
	 */
	private void scanPlaceholders(ImportedPackage importedPackage) {
		if(importedPackage.getVersion() instanceof DeploymentPackage) {
			for (Deployable deployable : importedPackage.getDeployables()) {
				if (deployable instanceof SourceArtifact) {
					try {
						Placeholders.scanPlaceholders((SourceArtifact) deployable, new MustachePlaceholderScanner());
					} catch (RuntimeException re) {
						PlaceholderScanningFailedException.throwException(deployable.getId(), re);
					}
				}
			}
		}
	}

	private void checkImported(PackageInfo packageInfo) {
		// The version id is derived from the application id and version, so importing the same
		// version twice fails here.
		if (repositoryService.exists(IdGenerator.generateId(packageInfo.getApplicationId(), packageInfo.getApplicationVersion()))) {
			throw new ImporterException("Already imported version %s of application %s", packageInfo.getApplicationVersion(), packageInfo.getApplicationName());
		}
		// The parent path of the application id must already exist, e.g. "Applications/dir/App"
		// gives "Applications/dir". An id without "/" is returned whole, so the id itself is
		// checked.
		String dirs = subStringBeforeLast(packageInfo.getApplicationId(), "/");
		if (!repositoryService.exists(dirs)) {
			throw new ImporterException("The directory structure [%s] specified for the import of application [%s] does not exist.", dirs, subStringAfterLast(packageInfo.getApplicationId(), "/"));
		}
	}

    private void createEntities(ImportedPackage importedPackage, boolean isUpgrade, Set<ConfigurationItem> toCreateCollector) {
        // On an upgrade the application already exists in the repository, so only the new version
        // and its contents are created.
        if (!isUpgrade) {
            toCreateCollector.add(importedPackage.getApplication());
        }
        toCreateCollector.add(importedPackage.getVersion());
        if(importedPackage.getVersion() instanceof DeploymentPackage) {
        	// Only a DeploymentPackage contributes deployables; each one is then searched for
        	// nested embedded deployables.
        	final Set<? extends ConfigurationItem> deployables = Sets.newHashSet(importedPackage.getDeployables());
	        toCreateCollector.addAll(deployables);
	        for (ConfigurationItem ci : deployables) {
	        	createEmbeddeds(ci, toCreateCollector);
	        }
        }
    }
    
    /**
     * Walks every SET_OF_CI property whose referenced type is assignable to EmbeddedDeployable and
     * adds its members depth-first. The contains check skips items already collected, which also
     * ends the recursion if items refer back to each other.
     */
    private void createEmbeddeds(ConfigurationItem ci, Set<ConfigurationItem> toCreateCollector) {
    	@SuppressWarnings("rawtypes")
		final Collection<PropertyDescriptor> propertyDescriptors = ci.getType().getDescriptor().getPropertyDescriptors();
    	for(PropertyDescriptor propertyDescriptor : propertyDescriptors) {
    		if(propertyDescriptor.getKind() == PropertyKind.SET_OF_CI && propertyDescriptor.getReferencedType().getDescriptor().isAssignableTo(EmbeddedDeployable.class)) {
    			final Collection<ConfigurationItem> embeddeds = (Collection<ConfigurationItem>)propertyDescriptor.get(ci);
    			for(ConfigurationItem embedded : embeddeds) {
    				if(!toCreateCollector.contains(embedded)) {
    					toCreateCollector.add(embedded);
    					createEmbeddeds(embedded, toCreateCollector);
    				}
    			}
    		}
    	}
    }

	private void validate(Set<ConfigurationItem> toCreate) {
		// Each item is validated against a copy of the whole set, so references between new items
		// can be resolved. All messages are gathered before one ImporterException lists them.
		List<ValidationMessage> msgs = Lists.newArrayList();
		for(ConfigurationItem toCreateEntity : toCreate) {
			msgs.addAll(this.validator.validate(toCreateEntity, Lists.newArrayList(toCreate)));
		}
		if(!msgs.isEmpty()) {
			throw new ImporterException("Import failed with the following validation errors %s", msgs.toString());
		}
	}

	private boolean isUpgrade(PackageInfo packageInfo) {
		// udm.Application with given name do exist?
		String appId = null;
		// The repository is searched by the last path segment only, e.g. "dir/App" searches for
		// "App". A "/" in the name marks that the package asks for a specific location.
		String appName = subStringAfterLast(packageInfo.getApplicationName(), "/");
		boolean locationSpecified = packageInfo.getApplicationName().contains("/");
		List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class)).setName(appName));
		for (ConfigurationItemData application : applications) {
			// A second match trips this check and throws IllegalStateException, so names of
			// applications must be unique across directories.
			Preconditions.checkState(appId == null, "Found more than 1 udm.Application with the same name: [%s] and [%s]", appId, application);
			appId = application.getId();
		}
		// On a match, the directories become appId with the applications root name removed from
		// the front and as many trailing characters removed as the application name has, which
		// places the new version beside the existing application.
		if (appId != null) { // application exists, directory structure should match
			// A location given in the package must equal where the application already lives;
			// without a location the existing place is simply reused.
			if (locationSpecified && !appId.equals(packageInfo.getApplicationId())) {
				throw new ImporterException("The manifest contains the path [%s] to import the application into, but the application exists at the path [%s]", packageInfo.getApplicationId(), appId);
			}
			// the version is placed in the same directory as the already existing application
			packageInfo.setDirectories(appId.substring(Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName().length(), appId.length() - packageInfo.getApplicationName().length()));
			return true;
		}
		return false;
	}

	/**
	 * E.g. ("a/b/c", "/") gives "c"; without the separator the input is returned unchanged.
	 */
	private String subStringAfterLast(String s, String sep) {
		if(s.contains(sep)) {
			return s.substring(s.lastIndexOf(sep) + sep.length());
		}
		return s;
	}

	/**
	 * E.g. ("a/b/c", "/") gives "a/b"; without the separator the input is returned unchanged.
	 */
	private String subStringBeforeLast(String s, String sep) {
		if(s.contains(sep)) {
			return s.substring(0, s.lastIndexOf(sep));
		}
		return s;
	}

	/**
	 * Upgrades need IMPORT_UPGRADE and first imports IMPORT_INITIAL, both checked on the
	 * application id.
	 */
	private void checkPermission(boolean isUpgrade, PackageInfo packageInfo) {
		if (isUpgrade) {
			checkPermission(DeployitPermissions.IMPORT_UPGRADE, packageInfo.getApplicationId());
		} else {
			checkPermission(DeployitPermissions.IMPORT_INITIAL, packageInfo.getApplicationId());
		}
	}

	/**
	 * Package-private. Fails with PermissionDeniedException when the permission's handler denies
	 * access to the given id.
	 */
	void checkPermission(Permission permission, String onConfigurationItems) {
		if (!permission.getPermissionHandler().hasPermission(onConfigurationItems)) {
			throw PermissionDeniedException.forPermission(permission, onConfigurationItems);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(ImporterServiceImpl.class);
}
