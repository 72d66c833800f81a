/*
 * Gives both the server's TemplateApplication and the notification library's one a plain-text
 * template and a charset name that does not exist. Obtaining each stream must not throw; reading
 * it must fail with an IOException.
 */
package com.torrotix.ubuild.services.template;

import static org.junit.Assert.assertThrows;

import com.torrotix.ubuild.domain.template.Template;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * Renders notification templates through the stream a mail body is read from.
 */
public class TemplateApplicationTest {

    @Test
    public void aFailedRenderingIsThrownToTheReaderOfTheStream() throws Exception {
        Template template = new Template();
        template.setContentType("text/plain");
        template.setTemplateText("All steps passed.");
        com.torrotix.air.notification.template.Template airTemplate =
                new com.torrotix.air.notification.template.Template();
        airTemplate.setContentType("text/plain");
        airTemplate.setTemplateText("All steps passed.");

        // Both streams are obtained while the array is built, so an exception from getStream
        // itself would end the test before any assertion.
        for (final InputStream in : new InputStream[] {
                new TemplateApplication(template, "no-such-charset").getStream(),
                new com.torrotix.air.notification.template.TemplateApplication(airTemplate, "no-such-charset")
                        .getStream()}) {
            // readAllBytes pulls the whole rendering, so an error raised while rendering reaches
            // the reader here.
            assertThrows(IOException.class, in::readAllBytes);
        }
    }
}
