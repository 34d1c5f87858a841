package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to store the outputs for a generated SIP response returned to Call Routing
 *
 */
public class CallRoutingTestResult implements Serializable {

	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = -478267528978233335L;
	/** incoming mock invite */
	private String incomingInvite;
	/** outgoing invite */
	private String outgoingInvite;
	/** routing flow info */
	private List<String> flowInfoList = new ArrayList<String>();
	/** destination info */
	private final List<String> destInfoList = new ArrayList<String>();
	
	/**
	 * Constructor for the call routing result
	 */
	public CallRoutingTestResult() {
		
	}
	
	/**
	 * Setter for IncomingInvite
	 * @param incomingInvite String representation of the incoming Invite
	 */
	public void setIncomingInvite(String incomingInvite) {
		// The stored text is the header-sorted form, not the string passed in. A null argument
		// throws NullPointerException.
		this.incomingInvite = sortHeaders(incomingInvite);
	}
	
	/**
	 * Getter for IncomingInvite
	 * @return Incoming Invite
	 */
	public String getIncomingInvite() {
		return incomingInvite;
	}
	
	/**
	 * Sets outgoing invite
	 * @param outgoingInvite String for outgoing invite
	 */
	public void setOutgoingInvite(String outgoingInvite) {
		this.outgoingInvite = sortHeaders(outgoingInvite);
	}
	
	/**
	 * Returns outgoing invite
	 * @return outgoing Invite
	 */
	public String getOutgoingInvite() {
		return outgoingInvite;
	}
	
	/**
	 * Returns the flow info list
	 * @return flowInfoList
	 */
	public List<String> getFlowInfoList() {
		// Returns the live list, so changes made by the caller show up in this result.
		return flowInfoList;
	}
	
	/**
	 * destination info list
	 * @return destInfoList
	 */
	public List<String> getDestInfoList() {
		return destInfoList;
	}
	
	/**
	 * Adds destinationInfo String to the destInfoList
	 * @param destInfo String
	 */
	public void addDestInfo(String destInfo) {
		destInfoList.add(destInfo);
	}
	
	/**
	 * Adds routingInfo info to the flow info list
	 * @param routingInfo String
	 */
	public void addRoutingInfo(String routingInfo) {
		flowInfoList.add(routingInfo);
	}
	
	/**
	 * Puts the headers into a fixed order so results can be compared. The request line stays
	 * first. Header lines are grouped by the text before the first colon and the groups are sorted
	 * by String order, which is case-sensitive, so "Via" sorts before "from". Lines in the same
	 * group keep their original order. The blank line and everything after it are copied
	 * unchanged. For example, "INVITE x\r\nVia: a\r\nFrom: b\r\nVia: c\r\n\r\nbody" becomes
	 * "INVITE x\nFrom: b\nVia: a\nVia: c\n\nbody\n".
	 */
	private String sortHeaders(String originalInvite) {
        Map<String, List<String>> headers = new HashMap<String,List<String>>();
        // Accepts CRLF or LF, but the output always uses LF and ends every line with it. split
        // drops trailing empty strings, so trailing blank lines are lost.
        String[] lines = originalInvite.split("\\r?\\n");
        StringBuilder sortedInvite = new StringBuilder();

        //skip the INVITE line, so start at 1 instead of 0
        int i=1;
        sortedInvite.append(lines[0]);
        sortedInvite.append("\n");

        for (; i < lines.length; i++) {
            // The first empty line ends the headers. The index i is reused below to copy that line
            // and the body.
            if ("".equals(lines[i])) {
                break;
            }

            //get the name of the header that this line represents
            String headerName = lines[i].split(":")[0];

            //group the header by name so lines like
            //  Route: header1
            //  Route: header2
            //are combined in the headers map, grouped by name.
            List<String> headerLines = headers.get(headerName);
            if (headerLines == null) {
                headerLines = new ArrayList<String>();
                headers.put(headerName, headerLines);
            }

            headerLines.add(lines[i]);
        }

        // The headers are held in a HashMap, so sorting the keys is what makes the output order
        // repeatable.
        List<String> sortedKeyList = new ArrayList<String>(headers.keySet());
        Collections.sort(sortedKeyList);

        for (String currentKey : sortedKeyList) {
            for (String headerString : headers.get(currentKey)) {
                sortedInvite.append(headerString);
                sortedInvite.append("\n");
            }
        }

        for (; i < lines.length; i++) {
            sortedInvite.append(lines[i]);
            sortedInvite.append("\n");
        }

        return sortedInvite.toString();
    }


	
	public String toString() {
		// The invites are left out of this text.
		return "CallRoutingTestResult:\n" + 
				"flowInfoList: " + this.flowInfoList.toString() + " \n " +
				"destInfoList: " + this.destInfoList;
	}
}
