/*
 * Adds per-user install state, installed version and local storage id to a section's descriptor
 * fields.
 */
package com.aldero.toolkit.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
