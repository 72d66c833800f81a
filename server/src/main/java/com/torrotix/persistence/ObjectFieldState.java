package com.torrotix.persistence;

import java.util.HashMap;

/**
 *
 * A persistent state for the creation and update of an object.
 */
public class ObjectFieldState extends HashMap<String, Object> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 1L;

}
