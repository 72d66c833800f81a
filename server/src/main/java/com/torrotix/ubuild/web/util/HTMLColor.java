/*
 * Loads named HTML colours from html_colors.properties on the class path on the first getColors
 * call and caches them, sorted by name, in a static collection. Each property key becomes a colour
 * name and its value becomes the hex code, both trimmed.
 */
package com.torrotix.ubuild.web.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HTMLColor {
//  Class Logger:
    private static Logger log = Logger.getLogger(HTMLColor.class);
    
//  Class Members:
    private static Collection colors;
    
    /**
     * Synchronized, so concurrent first calls read the file only once. If an IOException occurs,
     * it is logged, null is returned, and the next call tries again.
     */
    public static synchronized Collection getColors() {
        if (colors == null) {
            Properties colorProps = new Properties();
            
            try {
                ArrayList colorList = new ArrayList();
                
                log.debug("Loading properties");
                InputStream colorStream = HTMLColor.class.getClassLoader().getResourceAsStream("html_colors.properties");
                try {
                    colorProps.load(colorStream);
                }
                finally {
                    // getResourceAsStream returns null when the resource is missing, so the close
                    // is guarded.
                    if (colorStream != null) {
                        colorStream.close();
                    }
                }
                log.debug("Loaded " + colorProps.size() + " colors");
                
                Enumeration colorEnum = colorProps.keys();
                while (colorEnum.hasMoreElements()) {
                    String colorName = ((String)colorEnum.nextElement()).trim();
                    String colorHex = colorProps.getProperty(colorName).trim();
                    colorList.add(new HTMLColor(colorName, colorHex));
                }
                
                // The list is sorted before it is stored in colors, so callers only ever see it
                // sorted.
                Collections.sort(colorList, new HTMLColorComparator());
                colors = colorList;
            }
            catch (IOException e) {
                log.debug("Unable to load HTML Colors from property file: " + e.getMessage());
            }
        }
        
        return colors;
    }
    
    private static class HTMLColorComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 8997418204906481931L;

        public HTMLColorComparator() { }
        
        public int compare(Object o1, Object o2) {
            if (o1 instanceof HTMLColor && o2 instanceof HTMLColor) {
                HTMLColor c1 = (HTMLColor)o1;
                HTMLColor c2 = (HTMLColor)o2;
                return c1.getName().compareTo(c2.getName());
            }
            // Two arguments that are not both HTMLColor compare as equal.
            return 0;
        }
    }
    
//  Instance Members:
    private String name;
    private String hexCode;
    
    public HTMLColor(String name, String hexCode) {
        setName(name);
        setHexCode(hexCode);
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getHexCode() {
        return hexCode;
    }
    
    public void setHexCode(String hexCode) {
        this.hexCode = hexCode;
    }
}
