package com.jaltatia.asm.datamgr.objectapi.mgmt;

import java.io.Serializable;

/**
 * Stores a registration summary in the DataMgr 
 */

public class MgmtRegistrationSummary  implements Serializable {

    /**
     * Changing this value makes previously serialized summaries fail to deserialize.
     */
    private static final long serialVersionUID = 4833496562069232943L;

    /**
     * Number of registrations in this DataMgr
     */
    private int numPrimaryRegistrations;
    /**
     * The secondary, third and fourth counts follow the same meaning as the primary count, for the
     * other peer ids.
     */
    private int numSecondaryRegistrations;
    private int numThirdRegistrations;
    private int numFourthRegistrations;

    /**
     * Number of subscribers in this DataMgr
     */
    private int numPrimarySubscriptions;
    /**
     * The secondary, third and fourth counts follow the same meaning as the primary count, for the
     * other peer ids.
     */
    private int numSecondarySubscriptions;
    private int numThirdSubscriptions;
    private int numFourthSubscriptions;

    /**
     * Number of registrations that have migrated into the secondary peer id but
     * have not reregistered yet
     */
    private int numSecondaryVisitingRegistrations;

    
    /**
     * Every count stays zero until set through one of the other constructors.
     */
    public MgmtRegistrationSummary(){
    }

    /**
     * Construct a summary.
     * 
     * @param numPrimaryRegistrations       (input) number of registrations associated
     *                                      with primary peer id
     * @param numSecondaryRegistrations     (input) number of registrations associated
     *                                      with secondary peer id
     * @param numPrimarySubscriptions       (input) number of subscriptions
     *                                      associated with primary peer id
     * @param numSecondarySubscriptions     (input) number of subscriptions
     *                                      associated with secondary peer id
     * @param numSecondaryVisitingRegistrations (input) number of registrations
     *                                      that have migrated from primary peer id
     *                                      to secondary peer id and have not
     *                                      reregistered yet
     */
    @Deprecated
    public MgmtRegistrationSummary(int numPrimaryRegistrations, 
                               int numSecondaryRegistrations,
                               int numPrimarySubscriptions,
                               int numSecondarySubscriptions,
                               int numSecondaryVisitingRegistrations) {      
        // The third and fourth registration and subscription counts are not parameters here, so
        // they stay zero.
        super();
        this.numPrimaryRegistrations = numPrimaryRegistrations;
        this.numSecondaryRegistrations = numSecondaryRegistrations;
        this.numPrimarySubscriptions = numPrimarySubscriptions;
        this.numSecondarySubscriptions = numSecondarySubscriptions;
        this.numSecondaryVisitingRegistrations = numSecondaryVisitingRegistrations;
    }

    /**
     * Construct a summary including third and fourth peer id counts.
     * @param numPrimaryRegistrations
     * @param numSecondaryRegistrations
     * @param numThirdRegistrations
     * @param numFourthRegistrations
     * @param numPrimarySubscriptions
     * @param numSecondarySubscriptions
     * @param numThirdSubscriptions
     * @param numFourthSubscriptions
     * @param numSecondaryVisitingRegistrations
     */
    public MgmtRegistrationSummary(int numPrimaryRegistrations, 
                                   int numSecondaryRegistrations,
                                   int numThirdRegistrations,
                                   int numFourthRegistrations,
                                   int numPrimarySubscriptions,
                                   int numSecondarySubscriptions,
                                   int numThirdSubscriptions,
                                   int numFourthSubscriptions,
                                   int numSecondaryVisitingRegistrations) {
        // Argument order alternates by kind: four registration counts, four subscription counts,
        // then the visiting count. Swapping two ints still compiles.
        super();
        this.numPrimaryRegistrations = numPrimaryRegistrations;
        this.numSecondaryRegistrations = numSecondaryRegistrations;
        this.numThirdRegistrations = numThirdRegistrations;
        this.numFourthRegistrations = numFourthRegistrations;
        this.numPrimarySubscriptions = numPrimarySubscriptions;
        this.numSecondarySubscriptions = numSecondarySubscriptions;
        this.numThirdSubscriptions = numThirdSubscriptions;
        this.numFourthSubscriptions = numFourthSubscriptions;
        this.numSecondaryVisitingRegistrations = numSecondaryVisitingRegistrations;
    }

    public int getNumPrimaryRegistrations() {
        return numPrimaryRegistrations;
    }

    public int getNumSecondaryRegistrations() {
        return numSecondaryRegistrations;
    }

    public int getNumPrimarySubscriptions() {
        return numPrimarySubscriptions;
    }

    public int getNumSecondarySubscriptions() {
        return numSecondarySubscriptions;
    }
    
    public int getNumSecondaryVisitingRegistrations() {
        return numSecondaryVisitingRegistrations;
    }

    @Override
    public String toString() {
        // The doubled plus at each line break applies unary plus to the int count, so the number
        // is still concatenated unchanged. Example: "MgmtRegistrationSummary[Primary: 3
        // registered, 1 subscribed; ...]".
        return this.getClass().getSimpleName() +
               "[Primary: " + this.numPrimaryRegistrations + " registered, " + 
                         + this.numPrimarySubscriptions + " subscribed; " + 
               " Secondary: " + this.numSecondaryRegistrations + " registered, " +
                         + this.numSecondarySubscriptions + " subscribed; " + 
               " Third: " + this.numThirdRegistrations + " registered, " + 
                         + this.numThirdSubscriptions + " subscribed; " + 
               " Fourth: " + this.numFourthRegistrations + " registered, " +
                         + this.numFourthSubscriptions + " subscribed; " + 
               " Visiting: " + this.numSecondaryVisitingRegistrations + "]";
    }

    public int getNumThirdRegistrations() {
        return numThirdRegistrations;
    }

    public int getNumFourthRegistrations() {
        return numFourthRegistrations;
    }

    public int getNumThirdSubscriptions() {
        return numThirdSubscriptions;
    }
    
    public int getNumFourthSubscriptions() {
        return numFourthSubscriptions;
    }

}
