package com.jaltatia.asm.datamgr.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents and handles information associated with a single command in the
 * SMConsole. Used as part of the SMConsole task.
 * 
 */
public class SMConsoleCommand implements Serializable {

    private static final long serialVersionUID = -5732156171595174530L;

    /**
     * Command types and their names.
     */
    public static enum CommandType {
        DEFINE("define"), METHODS("methods"), STATUS("status"), OTHER("other");

        private String cmdType;

        /**
         * Constructs an Enum.
         * 
         * @param typeName
         *            (input) Enum Name.
         */
        CommandType(String typeName) {
            this.cmdType = typeName;
        }

        /**
         * Returns an Enum corresponding to a specified string, or OTHER
         * if an appropriate Enum cannot be found.
         * 
         * @param cmdType
         *            (input) The string describing the enum.
         * @return the matching command type
         */
        public static CommandType get(String cmdType) {
            // Try for exact match
            for (CommandType curCmdType : CommandType.values()) {
                // The exact pass is case-insensitive. It runs first so a name equal to a type name
                // is matched before any prefix rule. A null argument throws NullPointerException.
                if (cmdType.toLowerCase().equalsIgnoreCase(curCmdType.cmdType)) {
                    return curCmdType;
                }
            }

            // Try for match based on shortened version
            for (CommandType curCmdType : CommandType.values()) {
                // Only the input is lowercased, and the enum names are already lowercase. So
                // "Status all" yields STATUS through the prefix "status".
                if (cmdType.toLowerCase().startsWith(curCmdType.cmdType)) {
                    return curCmdType;
                }
            }

            // Reached when no type name is equal to, or a prefix of, the input.
            return OTHER;
        }
    }

    private List<SMConsoleParam> paramList = new ArrayList<SMConsoleParam>();
    private String cmdName;
    private CommandType cmdType;
    private String[] cmdTokens;
    private String description;
    private boolean isHidden;

    /**
     * Construct a console command.
     * 
     * @param name
     *            name of the command
     */
    public SMConsoleCommand(String name) {
        // A null name becomes "", so the lowercase, split and hashCode calls below never see null.
        this.cmdName = name == null ? "" : name;
        // A name starting with one of these three type names always finds at least a prefix match
        // in get(). Any other name resolves to OTHER by exact match on "other".
        if (this.cmdName.toLowerCase().startsWith(CommandType.METHODS.cmdType)
                || this.cmdName.toLowerCase().startsWith(CommandType.DEFINE.cmdType)
                || this.cmdName.toLowerCase().startsWith(CommandType.STATUS.cmdType))
            this.cmdType = CommandType.get(this.cmdName);
        else
            this.cmdType = CommandType.get(CommandType.OTHER.cmdType);
        // Tokens are split on single spaces, so consecutive spaces produce empty tokens. An empty
        // name gives one empty token.
        this.cmdTokens = this.cmdName.toLowerCase().split(" ");
        this.isHidden = false;
    }

    /**
     * Construct a console command with a list of parameters.
     * 
     * @param name
     *            name of the command
     * @param paramList
     *            the command parameters
     */
    public SMConsoleCommand(String name, List<SMConsoleParam> paramList) {
        this(name);
        // The caller's list is kept as is, so later addParam calls change that same list. The
        // ordering check in addParam is not applied to these entries.
        this.paramList = paramList;
    }

    /**
     * Gets the command type.
     * 
     * @return The command type.
     */
    public CommandType getCmdType() {
        return cmdType;
    }

    /**
     * Gets the command name.
     * 
     * @return The command name.
     */
    public String getCmdName() {
        return cmdName;
    }

    /**
     * Gets the command description.
     * 
     * @return The command description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the command description.
     * 
     * @param description
     *            The command description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the number of tokens in the command name.
     * 
     * @return the number of tokens in the command name.
     */
    public int getCmdNameTokens() {
        StringTokenizer st = new StringTokenizer(this.cmdName, " ");
        return st.countTokens();
    }

    /**
     * Returns if hidden.
     * 
     * @return if hidden.
     */
    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Sets if hidden.
     * 
     * @param isHidden if hidden.
     */
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * Adds a parameter to this command.
     * 
     * @param param
     *            (input) the paramter to add
     */
    public void addParam(SMConsoleParam param) {
        if (param == null)
            return;
        // The parameter is added before the check and removed again when the exception is
        // thrown. Required parameters must all precede optional ones. For example, adding a
        // required parameter after an optional one throws.
        this.paramList.add(param);

        boolean haveOpt = false;
        for (SMConsoleParam p : this.paramList) {
            if (!p.isRequired()) {
                haveOpt = true;
            } else {
                if (haveOpt) {
                    this.paramList.remove(this.paramList.size() - 1);
                    throw new IllegalArgumentException("invalid optional argument order");
                }
            }
        }
    }

    /**
     * Clears any set parameter values.
     */
    public void clearValues() {
        for (SMConsoleParam p : this.paramList) {
            p.setValue(null);
        }
    }

    /**
     * Returns if this command has name matching a specified input.
     * 
     * @param toMatch
     *            (input) words to match
     * @return if this command has name matching a specified input
     */
    public boolean nameMatches(String toMatch) {
        // Each input word must be a prefix of the command token at the same position. Words past
        // the shorter of the two lists are ignored. For example, "st" and "status all extra" both
        // match "status all". Tokens are lowercase but the input is compared as given. Empty input
        // matches every command.
        String[] wordsToMatch = toMatch.split(" ");
        for (int i = 0; i < wordsToMatch.length && i < this.cmdTokens.length; i++) {
            if (!this.cmdTokens[i].startsWith(wordsToMatch[i]))
                return false;
        }
        return true;
    }

    /**
     * Makes this command as a duplicate command by adding appropriate
     * parameters.
     * 
     * @param otherDataMgrName
     *            (input)
     * @param curDataMgrName
     *            (input)
     */
    public void makeAsDuplicateCommand(String otherDataMgrName,
            String curDataMgrName) {
        // With no parameters, a required DataMgr choice accepting both names becomes the only
        // parameter.
        if (this.paramList.size() == 0) {
            SMConsoleParam param = new SMConsoleParam("DataMgr");
            param.addAllowedValue(otherDataMgrName);
            param.addAllowedValue(curDataMgrName);
            this.paramList.add(param);
        }

        else if (!this.paramList.get(0).isAllowedParam(otherDataMgrName)) {
            SMConsoleParam param = new SMConsoleParam("DataMgr");
            param.addAllowedValue(otherDataMgrName);
            param.addAllowedValue(curDataMgrName);
            this.paramList.add(0, param);
        }

        else { // First param has other DataMgr possibility so add cur DataMgr
            // The first parameter already accepts the other name, so only the current name is
            // added to its allowed values. The set drops duplicates.
            if (this.paramList.get(0).isAllowedParam(otherDataMgrName)) {
                SMConsoleParam param = this.paramList.get(0);
                param.addAllowedValue(curDataMgrName);
                this.paramList.set(0, param);
            }
        }
    }

    /**
     * Returns the named parameter.
     * 
     * @param name
     *            (input) the name of the parameter to match
     * @return the named parameter
     */
    public SMConsoleParam getParam(String name) {
        if (this.paramList.size() == 0)
            return null;
        // Names are compared ignoring case, and the first match wins.
        for (SMConsoleParam param : this.paramList) {
            if (param.getParamName().equalsIgnoreCase(name))
                return param;
        }
        return null;
    }

    @Override
    public int hashCode() {
        // The typed parameter hashes are summed, so parameter order does not change the result.
        int retValue = this.cmdName.hashCode();

        for (SMConsoleParam p : this.paramList)
            if (p.isTypedParam())
                retValue += p.hashCode();
        return retValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof SMConsoleCommand) {
            SMConsoleCommand cmd = (SMConsoleCommand) o;
            if (this.cmdName.equals(cmd.getCmdName())) {
                // Parameters compare by name and type string only, and values are ignored.
                if (this.paramList.equals(cmd.paramList))
                    return true;
                // Should eventually support optional params
                else {
                    // This is a second attempt that drops one command's untyped parameters,
                    // such as a DataMgr choice added by makeAsDuplicateCommand. The rest is
                    // compared with the other command's full list, in either direction.
                    List<SMConsoleParam> paramTypeList = new ArrayList<SMConsoleParam>();
                    for (SMConsoleParam p : this.paramList) {
                        if (p.isTypedParam())
                            paramTypeList.add(p);
                    }
                    if (paramTypeList.equals(cmd.paramList))
                        return true;
                    List<SMConsoleParam> otherTypeList = new ArrayList<SMConsoleParam>();
                    for (SMConsoleParam p : cmd.paramList) {
                        if (p.isTypedParam())
                            otherTypeList.add(p);
                    }
                    if (otherTypeList.equals(this.paramList))
                        return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the indexed parameter.
     * 
     * @return the indexed parameter.
     */
    public SMConsoleParam getParam(int ix) {
        // Throws IndexOutOfBoundsException outside 0..getParamCount()-1.
        return this.paramList.get(ix);
    }

    /**
     * Returns the number of parameters.
     * 
     * @return the number of parameters.
     */
    public int getParamCount() {
        return paramList.size();
    }

    /**
     * Returns the number of typed parameters.
     * 
     * @return the number of typed parameters.
     */
    public int getTypedParamCount() {
        int count = 0;
        for (SMConsoleParam p : this.paramList) {
            if (p.isTypedParam())
                count++;
        }
        return count;
    }

    /**
     * Returns the list of parameters.
     * 
     * @return the list of parameters.
     */
    public List<SMConsoleParam> getParams() {
        // This is the live list, so changes made through it bypass addParam's ordering check.
        return paramList;
    }

    /**
     * Returns the minimum number of arguments required by this command.
     * 
     * @return the minimum number of arguments required by this command.
     */
    public int minArgs() {
        // Because required parameters precede optional ones, this count is also the index of the
        // first optional parameter.
        Iterator<SMConsoleParam> iter = paramList.iterator();
        int minArgs = 0;
        while (iter.hasNext()) {
            SMConsoleParam arg = iter.next();
            if (arg.isRequired())
                minArgs++;
        }
        return minArgs;
    }

    /**
     * Returns the maximum number of arguments allowed by this command.
     * 
     * @return the maximum number of arguments allowed by this command.
     */
    public int maxArgs() {
        // Only a trailing array parameter accepts any number of arguments. An array parameter
        // elsewhere counts as one.
        int maxArgs = paramList.size();
        if (!paramList.isEmpty()
                && paramList.get(paramList.size() - 1).isArray())
            maxArgs = Integer.MAX_VALUE;
        return maxArgs;
    }

    /**
     * Returns a usage string for this command.
     * 
     * @return a usage string for this command.
     */
    public String usage() {
        String retStr = this.toString() + " - ";
        String description = this.description;
        if (description == null || description.isEmpty())
            description = "No description provided";
        retStr += description + "\n";
        return retStr;
    }

    @Override
    public String toString() {
        final StringBuilder retStr = new StringBuilder();

        boolean firstMethodParam = true;
        retStr.append(cmdName);
        // Example output: "show (Integer n, [String mode{off|on}])". An optional parameter with no
        // name prints "[params...]", and no later parameters are listed.
        for (SMConsoleParam param : paramList) {
            if (firstMethodParam)
                retStr.append(" (");
            else
                retStr.append(", ");
            firstMethodParam = false;
            if (param.isRequired()
                    || (param.getParamName() != null && (param.getParamName()
                            .length() > 0))) {
                retStr.append(param.toString());

            } else {
                retStr.append("[params...]");
                break;
            }
        }
        // Parentheses appear only when there is at least one parameter.
        if (!firstMethodParam)
            retStr.append(")");
        if (isHidden)
            retStr.append(" [HIDDEN]");

        return retStr.toString();
    }
}
