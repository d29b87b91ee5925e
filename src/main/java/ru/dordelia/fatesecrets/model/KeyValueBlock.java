/*
 * Collects string key/value pairs in insertion order and renders them as plain text blocks. rate
 * is stored with the block and only returned.
 */
package ru.dordelia.fatesecrets.model;

import java.util.LinkedHashMap;

public class KeyValueBlock {
    private LinkedHashMap entries;
    private int rate;

    public KeyValueBlock(int rate) {
        entries = new LinkedHashMap();
        this.rate = rate;
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }
    /**
     * Example: put("a","b") then put("c","d") gives "a", "b", blank, "c", "d", blank, each ending
     * in the system line separator.
     */
    public String format() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object key:entries.keySet()) {
            stringBuilder.append(key);
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(entries.get(key));
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(System.getProperty("line.separator"));
        }
        return stringBuilder.toString();
    }
    public int getRate() {
        return rate;
    }

}
