package com.torrotix.ureport;

import java.util.HashMap;

/**
 * The values of one fact or dimension row, by column path. A path "ROLE.COLUMN" gives a column of
 * the row that the ROLE reference column points to; paths nest, e.g. "REPORT.BUILD_LIFE.BUILD_LIFE_ID".
 */
public class Values extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
