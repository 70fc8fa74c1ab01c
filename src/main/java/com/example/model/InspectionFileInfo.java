/*
 * Carries the metadata of one file tied to an inspection record, with fastjson JSONField
 * annotations mapping several fields to capitalised JSON keys. Fields without an annotation take
 * names that fastjson derives from their getters. Every field is private and is read and written
 * only through a plain getter and setter pair.
 */
package com.example.model;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.annotation.JSONField;

public class InspectionFileInfo {
    /**
     * The field spellings mix capitalised and camel case; the annotation pins the JSON key
     * regardless of how the Java field is spelled.
     */
    @JSONField(name = "Guid")
    private String Guid;

    @JSONField(name = "FileName")
    private String fileName;
    @JSONField(name = "FileMd5")
    private String fileMd5;

    @JSONField(name = "RelatedGuid")
    private String RelatedGuid;

    @JSONField(name = "FileType")
    private String FileType;

    @JSONField(name = "State")
    private String State;


    /**
     * Has no JSONField name, so its key comes from getUploadDate; the value is a hutool DateTime.
     */
    private DateTime UploadDate;

    private String InspectionTableGuid;
    private String InspectionItemGuid;
    private String Points;
    /**
     * An int, so a JSON object without an IsHidden key leaves it at 0 rather than null.
     */
    @JSONField(name = "IsHidden")
    private int isHidden;

    /**
     * ServerId and Operator have no annotations, so their keys follow the getters (serverId,
     * operator) rather than the capitalised field names.
     */
    private String ServerId;
    private String Operator;
    @JSONField(name = "ImageUrl")
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getRelatedGuid() {
        return RelatedGuid;
    }

    public void setRelatedGuid(String relatedGuid) {
        RelatedGuid = relatedGuid;
    }


    public String getFileType() {
        return FileType;
    }

    public void setFileType(String fileType) {
        FileType = fileType;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getServerId() {
        return ServerId;
    }

    public void setServerId(String serverId) {
        ServerId = serverId;
    }

    public String getOperator() {
        return Operator;
    }

    public void setOperator(String operator) {
        Operator = operator;
    }

    public DateTime getUploadDate() {
        return UploadDate;
    }

    public void setUploadDate(DateTime uploadDate) {
        UploadDate = uploadDate;
    }

    public String getInspectionTableGuid() {
        return InspectionTableGuid;
    }

    public void setInspectionTableGuid(String inspectionTableGuid) {
        InspectionTableGuid = inspectionTableGuid;
    }

    public String getInspectionItemGuid() {
        return InspectionItemGuid;
    }

    public void setInspectionItemGuid(String inspectionItemGuid) {
        InspectionItemGuid = inspectionItemGuid;
    }

    public String getPoints() {
        return Points;
    }

    public void setPoints(String points) {
        Points = points;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(int isHidden) {
        this.isHidden = isHidden;
    }
}
