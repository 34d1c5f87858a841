/*
 * Makes one pass through several SDK factories. It obtains and checks an access token, then sends
 * one collaboration bus message with a responder and a printer registered for it. It also
 * schedules a conference an hour ahead and prints the proxy and platform states. Each step only
 * prints or logs its results, and nothing is carried from one step to the next.
 */
package com.jaltatia.examples.sdk;

import com.jaltatia.collaboration.authorization.client.AccessToken;
import com.jaltatia.collaboration.authorization.client.AuthorizationClientHelper;
import com.jaltatia.collaboration.authorization.resource.AuthorizationResourceHelper;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;
import com.jaltatia.collaboration.bus.factory.CollaborationBusFactory;
import com.jaltatia.collaboration.conference.scheduled.SchedConf;
import com.jaltatia.collaboration.conference.scheduled.SchedConfFactory;
import com.jaltatia.collaboration.http.HttpFactory;
import com.jaltatia.collaboration.platformlistener.PlatformFactory;
import com.jaltatia.collaboration.service.logger.Logger;
import com.jaltatia.collaboration.service.logger.LoggerFactory;

import java.util.Calendar;
import java.util.List;

/** A service using the SDK's factories, with the platform stand-ins of stubs/platform as its host. */
public final class LotteryService {
    public static void main(String[] args) throws Exception {
        Logger log = LoggerFactory.getServiceLogger("lottery");
        log.info("lottery {} starting", "1.0");

        AccessToken token = AuthorizationClientHelper.getAccessToken(List.of("sms"));
        System.out.println("token for " + token.getSubject() + " " + token.getScopes() + " valid at resource: "
                + AuthorizationResourceHelper.isValid(token.toString()));

        CollaborationBusMessageHandler bus = CollaborationBusFactory.getCollaborationBusMessageHandlerInstance("lottery", "1.0");
        // Replies "delivered" on the channel that the request header names as in-response-to, and
        // rethrows any failure unchecked as IllegalStateException.
        bus.registerResponseListener("smsConnector", message -> {
            try {
                bus.sendResponse(message.getHeader().getInResponseToChannel(), message.getHeader(), "delivered".getBytes());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Prints each response addressed to "lottery" with the sequence id it answers, which can
        // be matched against the id printed below.
        bus.registerResponseListener("lottery", message -> System.out.println("bus response: "
                + new String(message.getBody()) + " to " + message.getHeader().getResponseToSequenceId()));
        // Both listeners are registered before the request goes out. getBytes here and new String
        // above both use the default charset, so message bodies decode the same way on one JVM.
        System.out.println("bus request: " + bus.sendMessage("sendSms", "smsConnector", "You won".getBytes(), "alice")
                .getMessageSequenceId());
        CollaborationBusFactory.closeBus();

        Calendar start = Calendar.getInstance();
        // The start is one hour from now, in the default time zone used by Calendar.getInstance().
        start.add(Calendar.HOUR, 1);
        SchedConf draw = SchedConfFactory.createConf().setSubject("Lottery draw").setStartTime(start).setDuration(0, 30, 0);
        draw.schedule();
        // The id is read only after schedule() has run.
        log.logEventAlways("LOT_APP_00001", draw.getConfId());
        System.out.println("conference " + draw.getNumberAsString() + " " + draw.getStatus() + " at " + draw.getUrl());

        System.out.println("http proxy: " + HttpFactory.createHttpProperties().getHttpProxyHost());
        System.out.println("cluster DB " + PlatformFactory.getClusterDbState() + ", datagrid "
                + PlatformFactory.getDatagridState() + ", reliable eventing " + PlatformFactory.getReliableEventingState());
    }
}
