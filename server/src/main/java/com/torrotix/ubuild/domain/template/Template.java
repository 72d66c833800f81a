/*
 * Holds a persistent template: its name, description, template text and content type. Each setter
 * calls setDirty before it assigns, so the persistence layer knows to write the change even if the
 * value is the same. isUsed asks TemplateFactory, which passes the template's id to
 * TemplateDaoSql.
 */
package com.torrotix.ubuild.domain.template;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

public class Template extends AbstractPersistent {

    private static final long serialVersionUID = 1448342022664013349L;

    /**
     * The fields are package-visible; TemplateXMLMarshaller sets name, templateText and
     * description by these exact field names through ClassMetaData, so renaming one breaks
     * unmarshalling.
     */
    String name;
    String description;
    String templateText;
    String contentType;


    public Template() {
        super();
    }


    /**
     * TemplateXMLMarshaller passes false here when it rebuilds a template from XML.
     */
    public Template(boolean isNew) {
        super(isNew);
    }


    @Override
    public String getName() {
        return this.name;
    }


    public void setName(String name) {
        setDirty();
        this.name = name;
    }


    public String getTemplateText() {
        return this.templateText;
    }


    public void setTemplateText(String templateText) {
        setDirty();
        this.templateText = templateText;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }


    public String getContentType() {
        return contentType;
    }


    public void setContentType(String contentType) {
        setDirty();
        this.contentType = contentType;
    }

    @Override
    public void delete() {
        super.delete();
    }


    public boolean isUsed() throws PersistenceException {
        return TemplateFactory.getInstance().isTemplateUsed(this);
    }
}
