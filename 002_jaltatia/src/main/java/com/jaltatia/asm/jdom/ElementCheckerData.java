package com.jaltatia.asm.jdom;

/**
 * Occurrence counter of one element in one parse.
 */
public class ElementCheckerData {

    private int count;

    public void Clear() {
        count = 0;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
