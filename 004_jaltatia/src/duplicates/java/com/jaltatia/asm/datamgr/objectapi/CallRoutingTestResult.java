package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for callRoutingTestQuery
 */
public class CallRoutingTestResult implements Serializable {
    
    /**
     * Results come back from other hosts through the DDL, so this id must match on both ends for
     * deserialization to succeed.
     */
    private static final long serialVersionUID = -478267528978233335L;
    
    /**
     * Both lists start empty rather than null. The setters store the given list itself, so later
     * changes made by the caller show through.
     */
    private List<String> flowInfoList = new ArrayList<String>();
    private List<String> destInfoList = new ArrayList<String>();


    /**
     * @return the flowInfoList
     */
    public List<String> getFlowInfoList() {
        return flowInfoList;
    }

    /**
     * @param flowInfoList the flowInfoList to set
     */
    public void setFlowInfoList(List<String> flowInfoList) {
        this.flowInfoList = flowInfoList;
    }
    
    /**
     * @return the destInfoList
     */
    public List<String> getDestInfoList() {
        return destInfoList;
    }

    /**
     * @param destInfoList the destInfoList to set
     */
    public void setDestInfoList(List<String> destInfoList) {
        this.destInfoList = destInfoList;
    }
   
    /**
     * Override of the default <code>toString</code> method to return a string
     * describing this object.
     * 
     * @return Returns a string describing this object.
     */
    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("CallRoutingTestResult");
        buffer.append(":");
        buffer.append("\n");
        buffer.append("flowInfoList" + ": " + flowInfoList.toString() + " \n");
        buffer.append(" destInfoList" + ":" + " " + destInfoList);
        

        return buffer.toString();
    }
}
