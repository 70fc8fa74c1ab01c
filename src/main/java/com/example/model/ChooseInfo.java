/*
 * Holds one selectable entry: an identifier, a display value, an optional job string and a checked
 * flag, filled in by the constructors or the setters.
 */
package com.example.model;

public class ChooseInfo {
    private String guid;
    private String value;
    /**
     * Boxed, so the no-argument constructor leaves it null and getCheck can return null; the other
     * constructors box their primitive argument.
     */
    private Boolean isCheck;

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    private String job;

    public ChooseInfo(){}

    public ChooseInfo(String guid, String value, boolean isCheck) {
        this.guid = guid;
        this.value = value;
        this.isCheck = isCheck;
    }

    public ChooseInfo(String guid, String value, String job, boolean isCheck) {
        this.guid = guid;
        this.value = value;
        this.isCheck = isCheck;
        this.job = job;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getCheck() {
        return isCheck;
    }

    public void setCheck(Boolean check) {
        isCheck = check;
    }
}
