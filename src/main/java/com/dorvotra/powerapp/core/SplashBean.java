/*
 * A plain holder for the boot page's answer: a list of entries, each pairing a code with a name,
 * read and set through getters and setters.
 */
package com.dorvotra.powerapp.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The boot page's answer: a list of code and value pairs.
 */
public class SplashBean {

    /**
     * Starts as an empty list, so getData returns null only if setData was given null.
     */
    private List<Data> data = new ArrayList<>();

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * One code and name pair; both fields stay null until they are set.
     */
    public static class Data {
        private String dictValueCode;
        private String dictValueName;

        public String getDictValueCode() {
            return dictValueCode;
        }

        public void setDictValueCode(String dictValueCode) {
            this.dictValueCode = dictValueCode;
        }

        public String getDictValueName() {
            return dictValueName;
        }

        public void setDictValueName(String dictValueName) {
            this.dictValueName = dictValueName;
        }
    }
}
