/*
 * Runs the same check on two WrappedFileDataSource classes from different packages. Each wraps a
 * US-ASCII file as a text/plain source and becomes the data handler of an empty MIME message. The
 * written message must contain the file's full text.
 */
package com.torrotix.air.notification.email;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a mail whose body is a rendered file, as the e-mail senders build it.
 */
public class WrappedFileDataSourceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aBodyReadToPickItsEncodingIsWrittenWhole() throws Exception {
        File body = temp.newFile("body");
        Files.write(body.toPath(), "All steps passed.".getBytes(StandardCharsets.US_ASCII));

        for (DataSource source : new DataSource[] {
                new WrappedFileDataSource(body, "text/plain", "US-ASCII"),
                new com.torrotix.ubuild.services.email.WrappedFileDataSource(body, "text/plain", "US-ASCII")}) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            // With no transfer encoding set, writeTo first reads the source to pick an encoding
            // and then reads it again for the body. A source that could be read only once would
            // therefore lose its text.
            message.setDataHandler(new DataHandler(source));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);
            assertTrue(out.toString("US-ASCII").contains("All steps passed."));
        }
    }
}
