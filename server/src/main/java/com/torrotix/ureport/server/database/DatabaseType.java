package com.torrotix.ureport.server.database;

import java.util.List;

/**
 * The kinds of database the reporting tables can live in; named as in install.server.db.type.
 */
public enum DatabaseType {
    derby,
    mysql,
    oracle,
    sqlserver;

    /**
     * @return SQL joining the given text expressions into one text
     */
    String concat(List<String> expressions) {
        if (expressions.size() == 1) {
            return expressions.get(0);
        }
        if (this == mysql) {
            return "CONCAT(" + String.join(", ", expressions) + ")";
        }
        return "(" + String.join(this == sqlserver ? " + " : " || ", expressions) + ")";
    }
}
