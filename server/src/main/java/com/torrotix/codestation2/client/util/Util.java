package com.torrotix.codestation2.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collection helpers of the client.
 */
public class Util {

    /**
     * @return an unmodifiable copy of the list.
     */
    public static <T> List<T> immutableList(List<? extends T> list) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
    }
}
