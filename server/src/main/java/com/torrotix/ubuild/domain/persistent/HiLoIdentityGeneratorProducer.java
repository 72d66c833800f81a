/*
 * Builds one HiLoIdentityGenerator from an XML configuration element and exposes it as the service
 * object. setConfiguration reads table-name, seq-name, grab-size and a data-source block with url,
 * driver-class, user-name and password. It builds a DBCP BasicDataSource from that block and wires
 * all of it into a new generator. getService returns null until setConfiguration has completed.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.service.ClassServiceProducer;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.commons.dbcp.BasicDataSource;
import org.w3c.dom.Element;

public class HiLoIdentityGeneratorProducer extends ClassServiceProducer {
    
    private HiLoIdentityGenerator target = null;
    
    public HiLoIdentityGeneratorProducer() {
    }
    
    public void setConfiguration(Element config) throws ClassNotFoundException {
        Element e = null;
        
        // table-name
        e = DOMUtils.getFirstChild(config, "table-name");
        String tableName = DOMUtils.getChildText(e);
        
        // seq-name
        e = DOMUtils.getFirstChild(config, "seq-name");
        String seqName = DOMUtils.getChildText(e);

        // grab-size
        e = DOMUtils.getFirstChild(config, "grab-size");
        String grabSizeStr = DOMUtils.getChildText(e);
        // Non-numeric grab-size text makes parseInt throw NumberFormatException before anything is
        // built, so any earlier target stays in place.
        int grabSize = Integer.parseInt(grabSizeStr);
        
        // data-source
        e = DOMUtils.getFirstChild(config, "data-source");
        Element urlElement = DOMUtils.getFirstChild(e, "url");
        String url = DOMUtils.getChildText(urlElement);
        Element driverElement = DOMUtils.getFirstChild(e, "driver-class");
        String driverClassName = DOMUtils.getChildText(driverElement);
        Element userElement = DOMUtils.getFirstChild(e, "user-name");
        String userName = DOMUtils.getChildText(userElement);
        Element passwordElement = DOMUtils.getFirstChild(e, "password");
        String password = DOMUtils.getChildText(passwordElement);

        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driverClassName);
        ds.setUsername(userName);
        ds.setPassword(password);
        ds.setUrl(url);

        // Each call replaces target with a fresh generator whose block state starts empty.
        target = new HiLoIdentityGenerator();
        target.setTableName(tableName);
        target.setSequenceName(seqName);
        target.setGrabSize(grabSize);
        target.setDataSource(ds);
    }
 
    public Object getService() {
        return target;
    }
}
