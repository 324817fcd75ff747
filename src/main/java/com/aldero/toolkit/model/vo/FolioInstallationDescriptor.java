package com.aldero.toolkit.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor that describes the user-specific installation information of a Folio.
 * This descriptor is used to record user-specific information on top of the information in {@link FolioDescriptor}.
 * 
 */
public class FolioInstallationDescriptor extends FolioDescriptor {
    /**
     * Installation lists start empty, matching the parent's article and section lists.
     */
    public Boolean isInstalled = null;
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
    
    /**
     * Compared against serverVersion to decide whether the installed folio is out of date.
     */
    public Integer installedVersion = null;
    public String localStorageId = null;
}
