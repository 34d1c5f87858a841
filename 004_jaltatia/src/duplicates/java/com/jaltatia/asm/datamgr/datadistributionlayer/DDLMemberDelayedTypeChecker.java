package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.TimerTask;

/**
 * This task gives a light-weight way for us to periodically update an
 * unresolved member's information.
 *
 */
public class DDLMemberDelayedTypeChecker extends TimerTask {
  private DataDistLayerMemberAddr member = null;
  private DataDistLayerMember callback = null;
  private boolean isResolved = false;
  private int numTries = 0;

  private static final Logger log = AsmLogger.getLogger(DDLMemberDelayedTypeChecker.class);


  /**
   * Constructs a new {@code DDLMemberDelayedTypeChecker} instance.
   * @param member The member that should be kept an eye on.
   * @param callback The {@code DataDistLayerMember} that provides the group membership.
   */
  public DDLMemberDelayedTypeChecker(DataDistLayerMemberAddr member, DataDistLayerMember callback) {
    super();
    this.member = member;
    this.callback = callback;
  }

  /**
   * While we keep attempting to probe the member for its type, we confirm the
   * member's existence in the group menbership by checking the provided callback.
   * If the member exists in the group membership we attempt to send a request for
   * its type information.
     *
     * The member will be an unresolved DataDistLayerMemberAddr where memberType == null.
   */
  public void run() {
    // Renames the Timer thread that runs this task.
    Thread.currentThread().setName("DDLMemberDelayedTypeCheckerThread");

    List<DataDistLayerMemberAddr> members = callback.getMembers();

    // Stops for good once the member is resolved or has left the group membership.
    if (isResolved || !members.contains(member)) {
      cancel();
    } else {
      try {
        // time to send a message to determine type
        if (members.get(members.indexOf(member)) != member) {
          // a reference to the member changed.  update the member we have in our field
          log.warn("run: reference to member changed, using updated one.");
        }

        // indexOf matches by equals, so the list may hold a different object for the same member.
        // Switching to the list's instance lets the type check below see the membership's current
        // state.
        member = members.get(members.indexOf(member));

        if (member.getMemberType() == null) {
          // the DataDistLayerMemberAddr is still unresolved so lets attempt to send a messsage
          // so we can get its member type.
          log.info("The member that recently joined is still unresolved.  We are going to assume a network hiccup " +
            "and proactively request its type information.  So far we have tried " + numTries +
            " times for " + member);

          // give up after too many tries and assume an error case
          ++numTries;

          // Gives up on the 21st unresolved run. cancel() only stops later runs, so this run still
          // sends the type request below.
          if (numTries > 20) {
            log.error("run: We tried for a very long time to get this member's information.  " +
                    "Assuming an error case for " + member);
            cancel();
          }

          callback.sendMyType(member);
        } else {
          // the member is resolved, stop this task
          isResolved = true;

          if (log.isFinestEnabled()) {
            log.finest("The member that recently joined is now resolved.");
          }

          cancel();
        }
      } catch (Exception e) {
        // Catching here keeps an exception from ending the Timer thread, and the task stays
        // scheduled for its next run.
        log.fine("Exception occurred while waiting to receive new member's type.", e);
      }

    }
  }
}
