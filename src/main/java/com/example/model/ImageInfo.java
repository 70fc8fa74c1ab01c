package com.example.model;

/**
 * A photo picked or taken on this device: a file record whose ImageUrl is set and whose FileMd5
 * stays empty until the server has the upload.
 */
public class ImageInfo extends InspectionFileInfo {
}
