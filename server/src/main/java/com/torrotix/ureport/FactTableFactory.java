package com.torrotix.ureport;

import java.util.List;

public interface FactTableFactory {
    /**
     * @return the names of the fact tables, in name order
     */
    List<String> getFactTableNames();

    /**
     * @return the fact table, or null if there is no table of that name
     */
    FactTable getFactTable(String name);
}
