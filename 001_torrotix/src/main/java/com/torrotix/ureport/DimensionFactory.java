package com.torrotix.ureport;

public interface DimensionFactory {
    /**
     * @return the dimension, or null if there is no table of that name
     */
    Dimension getDimension(String name);
}
