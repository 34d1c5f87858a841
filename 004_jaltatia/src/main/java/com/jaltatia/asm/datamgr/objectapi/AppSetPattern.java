/*
 * Holds one application-set selection rule: a digit pattern with minimum and maximum digit counts,
 * a domain id, and originating, terminating and emergency application-set ids, all set once by the
 * constructor and read back through accessors. The boxed Long fields may hold null, and toString
 * prints such values as "null". The main method does not touch this class: it builds two
 * AsmCommProfile objects and prints their hash codes, class and equality.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Class to define the application sequence selection pattern.
 */
public class AppSetPattern implements Serializable {

    private static final long serialVersionUID = 1844406774538344772L;
    private Long id;
    private String digitpattern;
    private int mindigits;
    private int maxdigits;
    private Long csdomain_id;
    private Long origappset_id;
    private Long termappset_id;
    /**
     * Unlike the private fields, templateId is public, so code outside the class can reassign it
     * after construction; the null initializer is always replaced by the constructor's template_id
     * argument.
     */
    public Long templateId = null;
    private Long emer_origappset_id;
    private Long emer_termappset_id;

    /**
     * Constructor.
     * 
     * @param id
     * @param digitpattern
     * @param mindigits
     * @param maxdigits
     * @param csdomain_id
     * @param origappset_id
     * @param termappset_id
     */
    public AppSetPattern(Long id, String digitpattern, int mindigits,
            int maxdigits, Long csdomain_id, Long origappset_id,
            Long termappset_id, Long template_id, Long emer_origappset_id,
            Long emer_termappset_id) {
        // Values are stored exactly as passed, without checks, so mindigits greater than maxdigits
        // or null ids are kept as given.
        this.id = id;
        this.digitpattern = digitpattern;
        this.mindigits = mindigits;
        this.maxdigits = maxdigits;
        this.csdomain_id = csdomain_id;
        this.origappset_id = origappset_id;
        this.termappset_id = termappset_id;
        this.templateId = template_id;
        this.emer_origappset_id = emer_origappset_id;
        this.emer_termappset_id = emer_termappset_id;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public Long getId() {
        return id;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public String getDigitpattern() {
        return digitpattern;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public int getMindigits() {
        return mindigits;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public int getMaxdigits() {
        return maxdigits;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public Long getCsdomain_id() {
        return csdomain_id;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public Long getOrigappset_id() {
        return origappset_id;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public Long getTermappset_id() {
        return termappset_id;
    }

    /**
     * Basic accessor
     * 
     * @return
     */
    public Long getTemplateId() {
        return templateId;
    }
    
    /**
     * Basic emergency orig accessor
     * 
     * @return
     */
    public Long getEmer_Origappset_id() {
        return emer_origappset_id;
    }
    
    /**
     * Basic emergency term accessor
     * 
     * @return
     */
    public Long getEmer_Termappset_id() {
        return emer_termappset_id;
    }

    /**
     * String. Debug only.
     */
    @Override
    public String toString() {
        return "AppSetPattern[id=" + id + ", pattern=" + digitpattern
                + ", min=" + mindigits + ", max=" + maxdigits + ", domain="
                + csdomain_id + ", orig=" + origappset_id + ", term="
                + termappset_id + ", templateId=" + templateId
                + ", emer_orig=" + emer_origappset_id 
                + ", emer_term=" + emer_termappset_id + "]";
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // The two profiles share every argument except the second (1L versus 2L), so the printed
        // output shows whether that one argument changes AsmCommProfile's hashCode and equals.
        AsmCommProfile a = new AsmCommProfile(1L, 1L, 2L, null, 1,
                1L, 1L, 23L, 234L, 1234L, 0L, 0L, false, 2L, 2L);
        AsmCommProfile b = new AsmCommProfile(1L, 2L, 2L, null, 1,
                1L, 1L, 23L, 234L, 1234L, 0L, 0L, false, 2L, 2L);

        Object a1 = a;
        Object b1 = b;
        System.out.println(a1.hashCode());
        System.out.println(a1.getClass());
        System.out.println(b1.hashCode());
        // Both objects are declared as Object, yet Java's virtual dispatch still runs
        // AsmCommProfile's own equals and hashCode when that class overrides them.
        System.out.println(a1.equals(b1));
    }
}
