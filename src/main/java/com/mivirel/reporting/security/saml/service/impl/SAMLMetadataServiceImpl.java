/*
 * Registers SAML identity-provider metadata with the shared Spring Security SAML MetadataManager,
 * from either an uploaded XML file or a remote URL, and reads the IdP entity ID from it. Every
 * registration follows the same order: take the manager's provider list, append an
 * ExtendedMetadataDelegate with the trust check turned off, set the list back, then refresh so the
 * manager sees the new provider. Lookups by URL scan the available providers for an HTTP provider
 * whose URI matches exactly. saveOrUpdateSAMLAuthority drives this: it limits each tenant to one
 * SAML authority, clears the domain's IdP, then decides from the file flag and the stored and new
 * URLs whether to register anything.
 */
package com.mivirel.reporting.security.saml.service.impl;

import com.mivirel.reporting.domain.security.AuthDefinition;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.security.saml.InvalidSamlIdpException;
import com.mivirel.reporting.security.saml.service.ISAMLAuthorityService;
import com.mivirel.reporting.security.saml.service.SAMLMetadataService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Timer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.ParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.stereotype.Service;

/**
 * A service to add SAML specific SSO configuration details
 */
@Service
public class SAMLMetadataServiceImpl implements SAMLMetadataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAMLMetadataServiceImpl.class);

    @Autowired
    private ISAMLAuthorityService samlAuthorityService;

    @Autowired
    private HttpClient httpClient;

    @Autowired
    private ParserPool parserPool;

    @Autowired
    private MetadataManager metadata;

    @Autowired
    private AuthorityRepository authorityRepository;

    /**
     * Concrete service distinct from the interface-typed samlAuthorityService above; used only for
     * removeSamlIdp during save or update.
     */
    @Autowired
    private SAMLAuthorityService authorityService;

    /**
     * One daemon timer shared by every HTTPMetadataProvider created here to schedule their
     * background refreshes; being a daemon thread, it does not keep the JVM running.
     */
    private final Timer metadataTimer = new Timer(true);

    /**
     * Registers the file just long enough to read its entity ID and then asks the manager to drop
     * it. It returns null when the file is null or the root element is not a single
     * EntityDescriptor; in that second case the deregistration and second refresh are skipped, so
     * the provider stays registered.
     */
    @Override
    public String getIdPEntityId(File metadataFile) throws InvalidSamlIdpException {
        String entityId = null;
        try {
            if (metadataFile != null) {
                List<MetadataProvider> metadataProviders = metadata.getProviders();
                //crete instance of file system provider
                FilesystemMetadataProvider filesystemMetadataProvider = new FilesystemMetadataProvider(metadataFile);
                // The parser pool must be set before initialize, because initialize is what parses
                // the file.
                filesystemMetadataProvider.setParserPool(parserPool);
                // initialize runs on the raw provider before anything is added to the manager, so
                // a missing or unparsable file throws here and nothing is registered.
                ExtendedMetadataDelegate extendedMetadataDelegate = new ExtendedMetadataDelegate(filesystemMetadataProvider);
                //initialize here explicitly to catch the error when validation fails
                filesystemMetadataProvider.initialize();
                LOGGER.info("Metadata provider initialization completed for IdP metadata file : [{}]", metadataFile.getAbsolutePath());
                // With the trust check off, the manager accepts this metadata without verifying
                // trust in its signature.
                extendedMetadataDelegate.setMetadataTrustCheck(false);
                metadataProviders.add(extendedMetadataDelegate);
                //Refresh metadata providers here so we can get the data from metadata provider
                metadata.setProviders(metadataProviders);
                // Without this refresh the manager would not yet index the provider just added.
                metadata.refreshMetadata();
                LOGGER.info("Metadata provider refresh completed for IdP metadata file : [{}]", metadataFile.getAbsolutePath());
                XMLObject object = filesystemMetadataProvider.getMetadata();
                // Only a single EntityDescriptor root yields an ID; an EntitiesDescriptor root,
                // for example, falls through and leaves entityId null.
                if (object instanceof EntityDescriptor) {
                    EntityDescriptor descriptor = (EntityDescriptor) object;
                    entityId = descriptor.getEntityID();
                    LOGGER.info("Found IdP metadata file entity id : [{}] for IdP metadata file : [{}]", entityId, metadataFile.getAbsolutePath());
                    // as file is only needed to read the entity id remove this provider after read
                    metadata.removeMetadataProvider(filesystemMetadataProvider);
                    LOGGER.debug("Metadata provider derigisterred for IdP metadata file : [{}]", metadataFile.getAbsolutePath());
                    // The second refresh rebuilds the manager's view without the removed provider.
                    metadata.refreshMetadata();
                    LOGGER.info("Metadata provider refresh completed after deregister for IdP metadata file : [{}]", metadataFile.getAbsolutePath());
                }
            }
        } catch (MetadataProviderException e) {
            // Failures from parsing, initialize or refresh all reach callers as
            // InvalidSamlIdpException, with the same message for file and URL sources.
            LOGGER.error("Unable to load / parse SAML metadata provider");
            throw new InvalidSamlIdpException("Authority save operation failed. Reason : Invalid SAML IdP URL provided or unknown host URL");
        }
        return entityId;
    }

    /**
     * A non-null file takes precedence and url is ignored; the file provider stays registered
     * afterwards. Without a file, the URL is registered only if no existing HTTP provider for it
     * yields an entity ID. For example, if the URL is already registered with entity X, X is
     * returned and nothing is added. Otherwise a provider is added and the lookup runs again,
     * which can still return null.
     */
    @Override
    public String initializeMetadataProvider(final String metadataUrl, File metadataFile) throws InvalidSamlIdpException {
        String entityId = null;
        try {
            // check if metadata file is passed
            if (metadataFile != null) {
                List<MetadataProvider> metadataProviders = metadata.getProviders();
                //crete instance of file system provider
                FilesystemMetadataProvider filesystemMetadataProvider = new FilesystemMetadataProvider(metadataFile);
                filesystemMetadataProvider.setParserPool(parserPool);
                ExtendedMetadataDelegate extendedMetadataDelegate = new ExtendedMetadataDelegate(filesystemMetadataProvider);
                //initialize here explicitly to catch the error when validation fails
                filesystemMetadataProvider.initialize();
                extendedMetadataDelegate.setMetadataTrustCheck(false);
                metadataProviders.add(extendedMetadataDelegate);
                //Refresh metadata providers here so we can get the data from metadata provider
                metadata.setProviders(metadataProviders);
                metadata.refreshMetadata();
                // Reads the root parsed by this provider directly instead of scanning the
                // manager's providers.
                XMLObject object = filesystemMetadataProvider.getMetadata();
                if (object instanceof EntityDescriptor) {
                    EntityDescriptor descriptor = (EntityDescriptor) object;
                    entityId = descriptor.getEntityID();
                    LOGGER.info("Found IdP metadata file entity id : [{}]", entityId);
                }
            } else {
                //check for url
                entityId = getEntityId(metadataUrl);
                List<MetadataProvider> metadataProviders = metadata.getProviders();
                // check with available providers if needed to add
                if (StringUtils.isBlank(entityId)) {
                    HTTPMetadataProvider httpMetadataProvider = new HTTPMetadataProvider(metadataTimer, httpClient,
                            metadataUrl);
                    httpMetadataProvider.setParserPool(parserPool);
                    ExtendedMetadataDelegate extendedMetadataDelegate = new ExtendedMetadataDelegate(httpMetadataProvider);
                    extendedMetadataDelegate.setMetadataTrustCheck(false);
                    metadataProviders.add(extendedMetadataDelegate);
                    //Refresh metadata providers here so we can get the data from metadata provider
                    metadata.setProviders(metadataProviders);
                    metadata.refreshMetadata();
                    // The second lookup only succeeds if the refresh loaded metadata from the URL.
                    entityId = getEntityId(metadataUrl);
                }
            }
        } catch (MetadataProviderException e) {
            LOGGER.error("Unable to load / parse SAML metadata provider");
            throw new InvalidSamlIdpException("Authority save operation failed. Reason : Invalid SAML IdP URL provided or unknown host URL");
        }
        LOGGER.debug("Get the entity id for metadata url -> [{}] and entity id is [{}]", metadataUrl, entityId);
        return entityId;
    }

    /**
     * A method get entity id based on metadata
     *
     * @param metadataUrl a parameter to hold metadata url
     * @return entity id string
     * @throws MetadataProviderException an exception thrown when meta data load is failed
     */
    private String getEntityId(final String metadataUrl) throws MetadataProviderException {
        // Scans the manager's available providers in order and returns the first entity ID from an
        // HTTP provider whose URI matches. It returns null for an empty list, when nothing
        // matches, or when metadataUrl is null, since equals(null) is false.
        String entityId = null;
        List<ExtendedMetadataDelegate> provider = metadata.getAvailableProviders();
        //check if available to get the entity id
        if (CollectionUtils.isNotEmpty(provider)) {
            for (ExtendedMetadataDelegate extendedMetadataDelegate : provider) {
                if (extendedMetadataDelegate.getDelegate() instanceof HTTPMetadataProvider) {
                    HTTPMetadataProvider httpMetadataProvider = (HTTPMetadataProvider) extendedMetadataDelegate.getDelegate();
                    String metadataUri = httpMetadataProvider.getMetadataURI();
                    if (metadataUri.equals(metadataUrl)) {
                        XMLObject object = extendedMetadataDelegate.getMetadata();
                        if (object instanceof EntityDescriptor) {
                            EntityDescriptor descriptor = (EntityDescriptor) object;
                            entityId = descriptor.getEntityID();
                            break;
                        }
                    }
                }
            }
        }
        LOGGER.debug("Get the entity id for metadata url -> [{}] and entity id is [{}]", metadataUrl, entityId);
        return entityId;
    }

    /**
     * Removes every HTTP provider registered for the URL, then refreshes.
     */
    @Override
    public boolean removeMetadataProvider(String metadataUrl) throws InvalidSamlIdpException {
        LOGGER.info("Invoking remove metadata provider for url -> [{}]", metadataUrl);
        boolean flag = false;
        // The parallel stream may issue removeMetadataProvider calls from several threads at once.
        metadata.getAvailableProviders().parallelStream().forEach(provider -> {
            if (provider.getDelegate() instanceof HTTPMetadataProvider) {
                HTTPMetadataProvider httpMetadataProvider = (HTTPMetadataProvider) provider.getDelegate();
                String metadataUri = httpMetadataProvider.getMetadataURI();
                if (metadataUri.equals(metadataUrl)) {
                    metadata.removeMetadataProvider(provider);
                }
            }
        });
        //Refresh metadata providers here so we can get the data from metadata provider
        metadata.refreshMetadata();
        // Set without checking whether any provider matched, so true means only that the refresh
        // did not throw.
        flag = true;
        LOGGER.info("Removed metadata provider with url -> [{}] and status is [{}]", metadataUrl, flag);
        return flag;
    }

    /**
     * Returns true only when a provider registration was attempted and did not throw.
     */
    @Override
    public boolean saveOrUpdateSAMLAuthority(Authority authority, String domain, boolean metadataFileExist) throws InvalidSamlIdpException, IOException {
        // one tenant one auth restricted to SAML. So, check and fail the operation.
        if (authority.getId() < 0) {
            // A negative id marks a new authority; creating one fails when the current tenant
            // already has a SAML definition.
            SamlAuthDefinition definition = samlAuthorityService.getSAMLAuthorityByCurrentTenant();
            if (definition != null) {
                String message = "Authority save operation failed. Reason : Already SAML Auth configured";
                throw new InvalidSamlIdpException(
                        "Authority save operation failed. Reason : Already SAML Auth configured");
            }
        }
        Long authorityId = null;
        if (authority != null) {
            authorityId = authority.getId();
        }
        // The domain's IdP is removed before any new registration and on every path, including
        // paths that go on to register nothing and return false.
        authorityService.removeSamlIdp(domain);
        boolean result = false;
        File metadataFile = null;
        //check for metadata file in request if there
        if (metadataFileExist) {
            AuthDefinition authDefinition = authority.getAuthentication().getAuthorityDefinition();
            if (authDefinition instanceof SamlAuthDefinition) {
                SamlAuthDefinition samlAuthDefinition = (SamlAuthDefinition) authDefinition;
                // The file is left on disk, because the registered FilesystemMetadataProvider
                // reads its metadata from this path.
                Path tmpCustomPrefixAndSuffix = Files.createTempFile("orbit_saml_metadata", ".xml");
                metadataFile = tmpCustomPrefixAndSuffix.toFile();
                FileUtils.writeByteArrayToFile(metadataFile, samlAuthDefinition.getMetadata());
                // A null URL sends initializeMetadataProvider down its file branch.
                String entityId = initializeMetadataProvider(null, metadataFile);
                LOGGER.info("Metadata provider initialization completed for IdP metadata entity id : [{}]", entityId);
                // If the definition is not SAML, nothing is registered and the result stays false.
                result = true;
            }
        } else {
            String oldSAMLMetadataUrl = null;
            String addSAMLMetadataUrl = null;
            //check for metadata url of the stored authority if exist
            if (authorityId != null && authorityId > 0) {
                // getOne gives a lazy JPA reference; a missing id surfaces as
                // EntityNotFoundException when the authentication is read.
                Authority oldAuthority = authorityRepository.getOne(authorityId);
                AuthDefinition authDefinition = oldAuthority.getAuthentication().getAuthorityDefinition();
                if (authDefinition instanceof SamlAuthDefinition) {
                    oldSAMLMetadataUrl = ((SamlAuthDefinition) authDefinition).getUrl();
                    LOGGER.info("SAML IdP metadata url exist [{}]", oldSAMLMetadataUrl);
                }
            }
            AuthDefinition authDefinition = authority.getAuthentication().getAuthorityDefinition();
            if (authDefinition instanceof SamlAuthDefinition) {
                addSAMLMetadataUrl = ((SamlAuthDefinition) authDefinition).getUrl();
                LOGGER.info("New SAML IdP metadata url passed in request for save or update operation : [{}]", addSAMLMetadataUrl);
            }
            // check if there is no old metadata url but new one is passed or
            // old should not be equal to new, then add the metadata provider
            // with url to construct the entity id another case if old is not
            // equals new
            if ((StringUtils.isBlank(oldSAMLMetadataUrl) && StringUtils
                    .isNotBlank(addSAMLMetadataUrl))) {
                String entityId = initializeMetadataProvider(addSAMLMetadataUrl, metadataFile);
                LOGGER.info("Added new SAML provider with url [{}] and returned entity id [{}]", addSAMLMetadataUrl, entityId);
                result = true;
            } else if (oldSAMLMetadataUrl != null && !oldSAMLMetadataUrl.equals(addSAMLMetadataUrl)) {
                String entityId = initializeMetadataProvider(addSAMLMetadataUrl, metadataFile);
                LOGGER.info("Added new SAML provider with url [{}] and returned entity id [{}]", addSAMLMetadataUrl, entityId);
                result = true;
            }
        }
        return result;
    }
}
