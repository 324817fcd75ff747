package com.aldero.toolkit.model.vo;

/**
 * Descriptor that describes the user-specific installation information of an Article.
 * This descriptor is used to record user-specific information on top of the information in {@link ArticleDescriptor}.
 * 
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {
    /**
     * Boxed like the parent's fields: null means the installation state is unknown, distinct from
     * false.
     */
    public Boolean isInstalled = null;
    /**
     * Compared against serverVersion in the parent to tell whether the installed copy is current.
     */
    public Integer installedVersion = null;
    public String localStorageId = null;
}
