/*
 * Defines one console command: its name, a type taken from the name's leading word, an ordered
 * list of SMConsoleParam and a description. Parameters go in through addParam, which keeps every
 * required parameter ahead of any optional one, and makeAsDuplicateCommand puts a DataMgr choice
 * in front of the list. nameMatches compares typed words against the lowercased name tokens, while
 * minArgs and maxArgs give the range of argument counts. equals lets a command match another whose
 * list lacks its untyped parameters, and hashCode sums only typed parameter hashes to stay
 * consistent with that; toString and usage render the command for help output.
 */
package com.jaltatia.asm.datamgr.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds a command definition
 */
public class SMConsoleCommand implements Serializable {

	/**
	 * Each constant carries its lowercase keyword. get first looks for a keyword equal to the text
	 * ignoring case, then for a keyword the lowercased text starts with, so "status all" gives
	 * STATUS and "defined" gives DEFINE; anything else gives OTHER.
	 */
	public static enum CommandType { DEFINE("define"), METHODS("methods"), STATUS("status"), OTHER("other");
	private String cmdType;
	private CommandType(String typeName) {this.cmdType = typeName;}
	public static CommandType get(String cmdType) {
		for (CommandType curCmdType : CommandType.values()) {
			if (cmdType.toLowerCase().equalsIgnoreCase(curCmdType.cmdType)) {
				return curCmdType;
			}
		}
		for (CommandType curCmdType : CommandType.values()) {
			if (cmdType.toLowerCase().startsWith(curCmdType.cmdType)) {
				return curCmdType;
			}
		}
		return OTHER;
	}
	};

	private static final long serialVersionUID = -5732156171595174530L;
	private List<SMConsoleParam> paramList = new ArrayList<SMConsoleParam>();
	private String cmdName;
	private CommandType cmdType;
	/**
	 * Lowercased words of cmdName split on single spaces, used by nameMatches; doubled spaces
	 * leave empty entries here.
	 */
	private String[] cmdTokens;
	private String description;
	
	/**
	 * A null name becomes empty, which gives OTHER and a single empty token. Names beginning with
	 * a keyword are passed to CommandType.get, which resolves them by prefix, e.g. "methods list"
	 * to METHODS; all others are set to OTHER directly.
	 */
	public SMConsoleCommand(String name) {
		cmdName = (name == null) ? "" : name;
		if (cmdName.toLowerCase().startsWith(CommandType.METHODS.cmdType) || cmdName.toLowerCase().startsWith(CommandType.DEFINE.cmdType) ||
				cmdName.toLowerCase().startsWith(CommandType.STATUS.cmdType))
		{
			cmdType = CommandType.get(cmdName);
		}
		else {
			cmdType = CommandType.get("other");
		}
		cmdTokens = cmdName.toLowerCase().split(" ");
	}

	/**
	 * The given list itself becomes the parameter list, not a copy, and its order is not checked
	 * the way addParam checks it.
	 */
	public SMConsoleCommand(String name, List<SMConsoleParam> paramList) {
		this(name);
        this.paramList = paramList;
	}

	public CommandType getCmdType() {
		return cmdType;
	}
	
	public String getCmdName() {
		return cmdName;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
    /**
     * Counts words with StringTokenizer, which skips runs of spaces, so "status  all" counts 2
     * while cmdTokens holds three entries.
     */
    public int getCmdNameTokens()
    {
        StringTokenizer st = new StringTokenizer(cmdName,
            " ");
        return st.countTokens();
    }

	/**
	 * The new parameter is added before the order check and removed again when the exception is
	 * thrown. The rule is that no required parameter may follow an optional one.
	 */
	public void addParam(SMConsoleParam param) {
        // A null parameter is ignored. Example: with (int n, [String s]) already present, adding a
        // required int m fails the scan at m, so m is removed and the list stays as it was.
        if (param != null) {
            paramList.add(param);
            boolean haveOpt = false;
            for (SMConsoleParam p : paramList) {
                if (p.isRequired()) {
                    if (haveOpt) {
                        paramList.remove(paramList.size() - 1);
                        throw new IllegalArgumentException("invalid optional argument order");
                    }
                }
                else {
                    haveOpt = true;
                }
            }
        }		
	}

    /**
     * Clears all values associated to the parameters.
     */
    public void clearValues()
    {
        for (SMConsoleParam p : paramList)
        {
            p.setValue(null);
        }
    }
    
	/**
	 * Compares word by word only as far as the shorter of the two word lists, and each typed word
	 * must be a prefix of the matching name token. For a command "status all", "st a" and "status
	 * all extra" both match, "st x" does not, and an empty string matches any command.
	 */
	public boolean nameMatches(String toMatch) {
	    String[] wordsToMatch = toMatch.split(" ");
        for (int i = 0; i < wordsToMatch.length && i < cmdTokens.length; i++) {
        	if (!cmdTokens[i].startsWith(wordsToMatch[i])) {
        		return false;
        	}
        }
        return true;
	}
	
	/**
	 * Three cases: an empty list gets a new untyped DataMgr parameter allowing both names; a list
	 * whose first parameter does not accept otherDataMgrName gets that new parameter put in front;
	 * otherwise the existing first parameter also accepts curDataMgrName. Because the added
	 * parameter is untyped, equals still matches the command to its form without it, and hashCode
	 * is unchanged.
	 */
	public void makeAsDuplicateCommand(String otherDataMgrName, String curDataMgrName) {
		// get the first parameter, if it's DataMgr.  
		if (paramList.size() == 0) {
			SMConsoleParam param = new SMConsoleParam("DataMgr");
			param.addAllowedValue(otherDataMgrName);
			param.addAllowedValue(curDataMgrName);
			paramList.add(param);
		}
		else if (! paramList.get(0).isAllowedParam(otherDataMgrName)) {
			SMConsoleParam param = new SMConsoleParam("DataMgr");
			param.addAllowedValue(otherDataMgrName);
			param.addAllowedValue(curDataMgrName);
			paramList.add(0, param);			
		}
		else if (paramList.get(0).isAllowedParam(otherDataMgrName)) {
			SMConsoleParam param = paramList.get(0);
			param.addAllowedValue(curDataMgrName);
			paramList.set(0, param);			
		}
	}
	
	/**
	 * Returns the first parameter whose name equals the given one ignoring case, or null when none
	 * does.
	 */
	public SMConsoleParam getParam(String name) {
		if (paramList.size() == 0) {
			return null;
		}
		for (SMConsoleParam param : paramList) {
			if (param.getParamName().equalsIgnoreCase(name)) {
				return param;
			}
		}
		return null;
	}
	
	/**
	 * Typed parameter hashes are added, so the order of the parameters does not change the result.
	 */
	public int hashCode() {
		int retValue = cmdName.hashCode();
		for (SMConsoleParam p : paramList) {
			if (p.isTypedParam()) {
				retValue += p.hashCode();
			}
		}
		return retValue;
	}
	
	public boolean equals(Object o) {
		if (o == null || ! (o instanceof SMConsoleCommand)) {
			return false;
		}
		SMConsoleCommand cmd = (SMConsoleCommand)o;
		// Names must match exactly. The lists then match either fully or when one command's typed
		// parameters alone equal the other's whole list. For example, (int n, "DataMgr") equals
		// (int n), and the other way round.
		if (cmdName.equals(cmd.getCmdName())) {
			// same name, check the list
			if (paramList.equals(cmd.paramList)) {
				return true;
			}
			// Keeps only this command's typed parameters to compare with the other's full list;
			// the check below does the same the other way round.
			List<SMConsoleParam> paramTypeList = new ArrayList<SMConsoleParam>();
			for (SMConsoleParam p : paramList) {
				if (p.isTypedParam()) {
					paramTypeList.add(p);
				}
			}
			
			if (paramTypeList.equals(cmd.paramList)) {
				return true;
			}
			List<SMConsoleParam> otherTypeList = new ArrayList<SMConsoleParam>();
			for (SMConsoleParam p : cmd.paramList) {
				if (p.isTypedParam()) {
					otherTypeList.add(p);
				}
			}
			if (otherTypeList.equals(paramList)) {
				return true;
			}
		}
		return false;
	}
	
    public SMConsoleParam getParam(int ix)
    {
        return paramList.get(ix);
    }

    public int getParamCount()
    {
        return paramList.size();
    }

	public int getTypedParamCount() {
		int count = 0;
        for (SMConsoleParam p : paramList)
        {
        	if (p.isTypedParam()) {
        		count++;
        	}
        }
        return count;
    }

	public List<SMConsoleParam> getParams()
	{
		return paramList;
	}

	/**
	 * Counts required parameters; when addParam has kept required ones first, this is also the
	 * number of leading arguments that must be present.
	 */
	public int minArgs()
    {
        Iterator<SMConsoleParam> iter = paramList.iterator();
        int minArgs = 0;
        while (iter.hasNext())
        {
            SMConsoleParam arg = (SMConsoleParam)iter.next();
            if (arg.isRequired()) {
                minArgs++;
            }
        }
        return minArgs;
    }

    /**
     * The list length, or Integer.MAX_VALUE when the last parameter is an array type, making the
     * count open-ended. (int n, String[] rest) gives MAX_VALUE; (int n, [String s]) gives 2.
     */
    public int maxArgs()
    {
        int maxArgs = paramList.size();
        if (!paramList.isEmpty())
        {
            SMConsoleParam arg = (SMConsoleParam)paramList.get(paramList.size() - 1);

            if (arg.isArray())
            {
                maxArgs = Integer.MAX_VALUE;
            }
        }
        return maxArgs;
    }

    /**
     * Produces one help line, the toString form, " - ", then the description, ending in a newline,
     * with a placeholder when no description is set.
     */
    public String usage()
    {
        String retStr = toString() + " - ";
        String description = this.description;
        if (description == null || description.isEmpty())
        {
            description = "No description provided";
        }
        retStr += description + "\n";
        return retStr;
    }

    /**
     * Writes the name, then the parameters in parentheses separated by commas, e.g. "define (int
     * n, [String s])"; no parameters gives the bare name. An optional parameter with no name ends
     * the list as "[params...]" and any parameters after it are not shown.
     */
    public String toString()
    {
        StringBuilder retStr = new StringBuilder();
        boolean firstMethodParam = true;

        retStr.append(cmdName);
        for (SMConsoleParam param : paramList)
        {
            if (firstMethodParam)
            {
                retStr.append(" (");
            }
            else
            {
                retStr.append(", ");
            }
            firstMethodParam = false;
            if (!param.isRequired() && 
            		(param.getParamName() == null || param.getParamName().length() == 0))
            		{
            	retStr.append("[params...]");
            	break;
            }
            retStr.append(param.toString());
        }
        if (!firstMethodParam)
        {
            retStr.append(")");
        }
        return retStr.toString();
    }
}
