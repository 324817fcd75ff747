/*
 * Maps one preview image cached on disk to an ORMLite table row with a generated id. Width,
 * height, folio id and orientation together form a unique combination, and a version and the image
 * file are stored alongside them.
 */
package com.aldero.toolkit.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.model.Orientation;

import java.io.File;

/**
 * This ORMLite table represents the saved descriptor data and the location of an image cached on
 * disk.
 */
@DatabaseTable
public class FolioPreviewRecord
{
    @DatabaseField(generatedId =  true)
    protected int _id;

    @DatabaseField(
            columnName = "width",
            uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(
            columnName = "height",
            uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(
            columnName = "folioId",
            uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(
            columnName = "orientation",
            uniqueCombo = true)
    protected Orientation orientation = null;

    /**
     * version is outside the unique combination, so two rows that differ only in version would
     * break the uniqueness rule.
     */
    @DatabaseField(columnName = "version")
    protected int version = 0;

    /**
     * The File is stored as serialized bytes rather than as a plain path column.
     */
    @DatabaseField(
            dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite needs this no-argument constructor to create instances when it reads rows.
     */
    FolioPreviewRecord()
    {

    }
}
