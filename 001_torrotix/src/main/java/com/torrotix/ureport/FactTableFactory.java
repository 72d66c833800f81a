package com.torrotix.ureport;

public interface FactTableFactory {
    /**
     * @return the fact table, or null if there is no table of that name
     */
    FactTable getFactTable(String name);
}
