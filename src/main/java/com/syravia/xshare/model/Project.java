package com.syravia.xshare.model;

/**
 * A work as the server describes it; field names are the JSON keys.
 */
public class Project {
    /**
     * Gson fills these fields by name, so renaming a field stops that JSON key from being read.
     */
    private int project_id;
    private String project_hash_id;
    private String project_name;
    private String project_cover;
    /**
     * Unlike the other keys, this one is camel case; the field must match the server's key
     * exactly.
     */
    private String createTime;

    public int getProject_id() {
        return project_id;
    }

    public String getProject_hash_id() {
        return project_hash_id;
    }

    public String getProject_name() {
        return project_name;
    }

    public String getProject_cover() {
        return project_cover;
    }

    public String getCreateTime() {
        return createTime;
    }
}
