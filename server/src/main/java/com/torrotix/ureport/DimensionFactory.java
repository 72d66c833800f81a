package com.torrotix.ureport;

import java.util.List;

public interface DimensionFactory {
    /**
     * @return the names of the dimensions, in name order
     */
    List<String> getDimensionNames();

    /**
     * @return the dimension, or null if there is no table of that name
     */
    Dimension getDimension(String name);
}
