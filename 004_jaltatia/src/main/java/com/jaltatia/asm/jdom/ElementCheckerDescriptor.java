/*
 * Holds the occurrence counters for one checked element, one slot per index handed out by
 * ElementChecker; the slot count is fixed when the descriptor is built.
 */
package com.jaltatia.asm.jdom;

public class ElementCheckerDescriptor {

    private ElementCheckerData[] dataArr;

    public ElementCheckerDescriptor(int numElements){
        dataArr = new ElementCheckerData[numElements];
        for (int i = 0; i<dataArr.length; i++)
        {
            dataArr[i] = new ElementCheckerData ();
        }
    }

    public void Clear() {
        for (ElementCheckerData data : dataArr) {
            data.Clear();
        }
    }

    /**
     * An index at or past the constructor's size throws ArrayIndexOutOfBoundsException.
     */
    public int getCount(int index) {
        return dataArr[index].getCount();
    }

    public void setCount(int index, int count) {
        dataArr[index].setCount(count);
    }
}
