/*
 * Groups the SQL sentences that upgradeDb runs when the stored database version is below this
 * item's version, with a flag to continue past failing sentences.
 */
package com.brivivik.cocosales.sqlite;

import java.util.ArrayList;
import java.util.List;

public class SQLUpgradeItem {

    private int version;
    private List<String> listSQLSentences;
    private boolean ignoreErrors = false;

    public SQLUpgradeItem(int version, boolean ignoreErrors) {
        this.version = version;
        this.ignoreErrors = ignoreErrors;
        this.listSQLSentences = new ArrayList<String>();
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live list that addSQLSentence appends to, in insertion order.
     */
    public List<String> getListSQLSentences() {
        return listSQLSentences;
    }

    public void addSQLSentence(String sql){
        listSQLSentences.add(sql);
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }
}
