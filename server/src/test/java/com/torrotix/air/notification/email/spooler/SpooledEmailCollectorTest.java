/*
 * Builds one spooled mail folder holding a message file and a ready marker. The EmailService
 * stub's send blocks on a latch until released and turns an interrupt into an
 * InterruptedIOException. The test starts the collector, waits until send is entered, stops the
 * collector, and only then releases the send. It finally polls for up to 20 seconds for the
 * collector thread to end.
 */
package com.torrotix.air.notification.email.spooler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.notification.email.EmailService;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sends the spooled e-mails of a spool folder with the collector, as the notification service
 * does.
 */
public class SpooledEmailCollectorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void stoppingTheCollectorWhileItSendsEndsItsThread() throws Exception {
        final CountDownLatch sending = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Only sendEmail is overridden, and it never uses the connection settings passed here.
        EmailService service = new EmailService("localhost", 25, "builds@example.com", null, null, false) {
            @Override
            public synchronized boolean sendEmail(File mimeMessageFile) throws IOException {
                sending.countDown();
                try {
                    release.await();
                }
                catch (InterruptedException e) {
                    // If the collector thread is interrupted while blocked, the send ends with
                    // this exception instead of returning true.
                    throw new InterruptedIOException();
                }
                return true;
            }
        };
        File spool = temp.newFolder("spool");
        File mail = new File(spool, "mail-1");
        mail.mkdir();
        Files.write(new File(mail, EmailSpoolManager.MESSAGE_FILE_NAME).toPath(),
                "From: builds@example.com\r\nTo: dev@example.com\r\nSubject: Build done\r\n\r\nAll steps passed.\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
        new File(mail, EmailSpoolManager.READY_FILE_NAME).createNewFile();
        EmailSpoolManager manager = new EmailSpoolManager(service, spool, temp.newFolder("failed"), 1);

        manager.startCollector();
        assertTrue(sending.await(30, TimeUnit.SECONDS));
        manager.stopCollector();
        // Releasing after stop means that a collector which was not interrupted finishes this send
        // normally and must still notice the stop afterwards.
        release.countDown();

        long end = System.currentTimeMillis() + 20000;
        // Bounded polling lets the assertion report a thread that stays alive instead of leaving
        // the test to hang.
        while (manager.isCollectorAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(manager.isCollectorAlive());
    }
}
