/*
 * Pairs a name with the SQL text that follows it in a table definition, as the tables'
 * prepareTableKeys build them.
 */
package com.garvarix.red_messenger.sql;

public class SqlKey {
    //txt - SERIAL
    private String NAME;
    private String TYPE;
    public SqlKey(String name, String type) {
        this.NAME = name;
        this.TYPE = type;
    }
    public String getName() {
        return this.NAME;
    }
    public String getType() {
        return this.TYPE;
    }

}
