package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.collaboration.sms.SmsFactory;
import com.jaltatia.collaboration.sms.SmsResponse;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** A service sends an SMS through SmsFactory. */
class SmsTest {

    @Test
    void smsAnswersDeliveredAndFailedRecipients() throws Exception {
        CompletableFuture<SmsResponse> answer = new CompletableFuture<SmsResponse>();
        SmsFactory.createSmsRequest(List.of("+4915112345678", "bob"), "alice called").setListener(answer::complete).send();
        SmsResponse response = answer.get(10, TimeUnit.SECONDS);
        assertEquals(206, response.getStatus());
        assertEquals(List.of("+4915112345678"), response.getDeliveredRecipients());
        assertEquals(List.of("bob"), response.getFailedRecipients());
    }

    @Test
    void moreThanHundredRecipientsAreRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> SmsFactory.createSmsRequest(Collections.nCopies(101, "+4915112345678"), "x"));
    }
}
