package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jaltatia.collaboration.email.ContentType;
import com.jaltatia.collaboration.email.EmailFactory;
import com.jaltatia.collaboration.email.EmailResponse;
import jakarta.mail.internet.MimeMessage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A service sends an e-mail through EmailFactory to a local SMTP server. */
class EmailTest {

    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP);

    @Test
    void emailIsDeliveredAndAnswered() throws Exception {
        System.setProperty("email.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        CompletableFuture<EmailResponse> answer = new CompletableFuture<EmailResponse>();
        EmailFactory.createEmailRequest().setFrom("service@example.com").addTo("bob@example.com")
                .setSubject("Missed call").setTextBody("alice called")
                .addBodyPart(ContentType.TEXT_HTML, "<b>alice</b> called").setListener(answer::complete).send();
        EmailResponse response = answer.get(10, TimeUnit.SECONDS);
        assertEquals(EmailResponse.EMAIL_OK, response.getStatus());
        assertEquals("bob@example.com", response.getValidSentAddresses().get(0));
        MimeMessage[] received = SMTP.getReceivedMessages();
        assertEquals("Missed call", received[0].getSubject());
        assertTrue(received[0].getHeader("X-Mailer")[0].startsWith("sampleservice-1.0"));
    }
}
