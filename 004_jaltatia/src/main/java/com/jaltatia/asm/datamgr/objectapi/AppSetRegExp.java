package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class to define the application sequence regular expression selection
 * pattern.
 * 
 */
public class AppSetRegExp implements Comparable<AppSetRegExp>, Serializable {

    private static final long serialVersionUID = 5800138034105065253L;
    protected long id;
    protected String pattern;
    protected long origappset_id;
    protected long termappset_id;
    protected long emer_origappset_id;
    protected long emer_termappset_id;

    /**
     * Compiled once in the constructor and reused by every match. Pattern is itself serializable.
     */
    protected Pattern compiledPattern;

    /**
     * Constructor.
     * 
     * @param id
     * @param pattern
     * @param origappset_id
     * @param termappset_id
     * @param emer_origappset_id
     * @param emer_termappset_id
     * @throws PatternSyntaxException
     *             when the pattern is not a valid pattern.
     */
    public AppSetRegExp(long id, String pattern, long origappset_id,
            long termappset_id, long emer_origappset_id, long emer_termappset_id) 
            throws PatternSyntaxException {
        this.id = id;
        this.pattern = pattern;
        this.origappset_id = origappset_id;
        this.termappset_id = termappset_id;
        this.emer_origappset_id = emer_origappset_id;
        this.emer_termappset_id = emer_termappset_id;

        // An invalid expression throws PatternSyntaxException here, so a constructed object always
        // holds a compiled pattern.
        compiledPattern = Pattern.compile(pattern);
    }

    /**
     * 
     * @return the Id.
     */
    public long getId() {
        return id;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getOrigappset_id() {
        return origappset_id;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getTermappset_id() {
        return termappset_id;
    }
    
    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getEmer_Origappset_id() {
        return emer_origappset_id;
    }
    
    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getEmer_Termappset_id() {
        return emer_termappset_id;
    }

    /**
     * Checks the regular expression against the given string.
     * 
     * @param s
     *            the string to check the regular expression against.
     * @return true of perfect match was found and false otherwise.
     */
    public boolean matches(String s) {
        // matches() requires the whole string to match. Pattern "12" does not match "123".
        Matcher matcher = compiledPattern.matcher(s);
        return matcher.matches();
    }

    // Comparing by Id here. It's just to satisfy the requirement
    // to be comparable in order to sort it.
    public int compareTo(AppSetRegExp reg) {
        // Only id takes part in ordering. The pattern and app set ids are ignored.
        return (int) id - (int) reg.id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppSetRegExp) {
            AppSetRegExp appset = (AppSetRegExp) obj;
            // Identity is the id alone. Two rules with the same id but different patterns are
            // equal.
            return id == appset.id;
        }
        return false;
    }

    // make sure it overrides hashCode
    public int hashCode() {
        int hashCode = 1;
        // Folds the high and low halves of id into the hash. Example: id=5 gives 37+5=42.
        hashCode = hashCode * 37 + (int) (id ^ (id >>> 32));
        return hashCode;
    }


    /**
     * String. Debug only.
     */
    @Override
    public String toString() {
        return "AppSetRegExp["
                + "id=" + id
                + " pattern=\"" + pattern
                + "\" origappset_id=" + origappset_id
                + " termappset_id=" + termappset_id 
                + " emer_origappset_id=" + emer_origappset_id 
                + " emer_termappset_id=" + emer_termappset_id + "]";
    }
}
