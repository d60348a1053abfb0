package com.dorleno.entity;

/**
 * The integrity check's answer, read by Gson from {"passed": true|false}. A missing key reads as
 * false.
 */
public class IntegrityObject {

    private boolean passed;

    public boolean isPassed() {
        return passed;
    }
}
