package com.torrotro.deployit.repository;

/**
 * Hands the server's {@link RepositoryService} to code that Spring does not create (task listeners). The Spring
 * context sets it when it creates the holder bean.
 */
public class RepositoryServiceHolder {

    private static RepositoryService repositoryService;

    public RepositoryServiceHolder(RepositoryService repositoryService) {
        RepositoryServiceHolder.repositoryService = repositoryService;
    }

    public static RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
