/*
 * JPA entity for table ur_report that stores a saved report's unique name, description, query JSON
 * and display-settings JSON. Its key is random UUID text.
 */
package com.torrotix.ureport;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * A saved report: a named query (as JSON) and how to show its result (as JSON).
 */
@Entity
@Table(name="ur_report")
public class Report implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is a random UUID assigned when the object is created, so a new report has its key
     * before it is first saved; there is no setter.
     */
    @Id
    @Column(name="id")
    private String id = UUID.randomUUID().toString();

    /**
     * Names must be present and unique in the table, so saving a second report under an existing
     * name is rejected by the database.
     */
    @Column(name="name", unique=true, nullable=false)
    private String name;

    @Column(name="description")
    private String description;

    /**
     * Both JSON texts are large objects whose declared length is the largest int, so long queries
     * and settings fit.
     */
    @Lob
    @Column(name="query_json", length=Integer.MAX_VALUE)
    private String queryJson;

    @Lob
    @Column(name="output_config_json", length=Integer.MAX_VALUE)
    private String outputConfigJson;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQueryJson() {
        return queryJson;
    }

    public void setQueryJson(String queryJson) {
        this.queryJson = queryJson;
    }

    public String getOutputConfigJson() {
        return outputConfigJson;
    }

    public void setOutputConfigJson(String outputConfigJson) {
        this.outputConfigJson = outputConfigJson;
    }
}
