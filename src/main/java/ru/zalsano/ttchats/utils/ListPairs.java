/*
 * Collects string-keyed entries in order through chained add calls on a list the caller supplies,
 * and getList returns that same list object.
 */
package ru.zalsano.ttchats.utils;

import java.util.List;
import java.util.Map;

public class ListPairs {
    private List<Pair> pairsList;

    public ListPairs(List<Pair> pairsList) {
        this.pairsList = pairsList;
    }

    /**
     * Appends to the constructor's list and returns this, so calls can chain.
     */
    public ListPairs add(String key, Object data){
        pairsList.add(new Pair(key, data));
        return this;
    }

    public List<Pair> getList() {
        return pairsList;
    }

    /**
     * Non-static inner class, so each Pair needs an enclosing ListPairs; it implements raw
     * Map.Entry, hence the Object types.
     */
    public class Pair implements Map.Entry{
        private String key;
        private Object data;

        public Pair(String key, Object data) {
            this.key = key;
            this.data = data;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return data;
        }

        @Override
        public Object setValue(Object value) {
            Object previous = this.data;
            this.data = value;
            return previous;
        }
    }
}
