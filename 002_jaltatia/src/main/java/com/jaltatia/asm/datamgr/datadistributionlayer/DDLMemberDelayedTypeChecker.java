package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.TimerTask;

/**
 * This class exists to "validate" the member type for a given member.  While the member's
 * type is still unresolved, each run proactively asks for its type information again; once
 * the type is known, the member has left, or too many tries have been made, the task
 * cancels itself.
 */

public class DDLMemberDelayedTypeChecker extends TimerTask {

    private DataDistLayerMemberAddr member;
    private DataDistLayerMember callback;
    private boolean isResolved = false;
    private int numTries = 0;
    private static final Logger log = AsmLogger.getLogger(DDLMemberDelayedTypeChecker.class);


    /**
     * Constructor
     * @param member The <code>DataDistLayerMemberAddr<code> identifying the member
     * whose type needs to be checked
     * @param callback The reference into the DDL member that actually would contain a
     * member with an unresolved type
     */
    public DDLMemberDelayedTypeChecker(DataDistLayerMemberAddr member,
                                       DataDistLayerMember callback) {
        this.member = member;
        this.callback = callback;
    }


    /**
     * Overrides run() in TimerTask to actually implement what this class exists for:
     * Executing code to validate the member type for a given member.
     */
    @Override
    public void run() {
        // A TimerTask runs on its Timer's thread. This rename therefore stays on that thread for
        // any other tasks scheduled on the same Timer.
        Thread.currentThread().setName("DDLMemberDelayedTypeCheckerThread");

        List<DataDistLayerMemberAddr> members = callback.getMembers();

        // A member may have left since this task was scheduled -- validate that it is still in there!
        if (isResolved || !members.contains(member) ) {
            cancel();  // stop further runs of this task
        }
        else {
            try {
                // indexOf matches by equals. The list may hold a different but equal object, so
                // the stored instance is taken because it may carry a type that the saved
                // reference lacks.
                if (members.get(members.indexOf(member)) != member) {
                    log.warn("run: reference to member changed, using updated one.");
                }
                member = members.get(members.indexOf(member));

                if (member.getMemberType() == null) {
                    log.info("The member that recently joined is still unresolved.  "
                             + "We are going to assume a network hiccup and "
                             + "proactively request its type information.  "
                             + "So far we have tried " + numTries + " times"
                             + " for " + member);

                    // On the 21st unresolved run the task is cancelled. cancel() does not stop the
                    // current run, so the type is still sent one last time.
                    if (++numTries > 20) {
                        log.error("run: We tried for a very long time to get this member's "
                                  + "information.  Assuming an error case for " + member);
                        cancel();
                    }

                    callback.sendMyType(member);
                }
                else {
                    isResolved = true;  // main flag to update for exist condition

                    if (log.isFinestEnabled()) {
                        log.finest("The member that recently joined is now resolved.");
                    }
                    cancel();  // stop further runs of this task
                }
            }
            catch (Exception e) {
                // Exceptions are only logged. The task is not cancelled and tries again on its
                // next scheduled run.
                if (log.isFineEnabled()) {
                    log.fine("Exception occurred while waiting to receive new member's type.", e);
                }
            }
        }
    }
}
