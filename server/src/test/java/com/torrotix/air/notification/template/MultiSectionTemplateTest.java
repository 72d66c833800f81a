/*
 * Builds a template whose text holds two named sections, each opened by a BEGIN SECTION line and
 * closed by a bare END SECTION line, and checks that MultiSectionTemplate finds each section's
 * text by its name.
 */
package com.torrotix.air.notification.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Splits a notification template into its sections as the e-mail notifications do.
 */
public class MultiSectionTemplateTest {

    @Test
    public void sectionsClosedByPlainEndLinesAreFound() throws Exception {
        Template template = new Template();
        template.setTemplateText("## BEGIN SECTION Subject\nBuild done\n## END SECTION\n"
                + "## BEGIN SECTION Body\nAll steps passed.\n## END SECTION\n");

        MultiSectionTemplate sections = new MultiSectionTemplate(template);

        // The text is trimmed, so the check does not depend on line breaks kept around the
        // content.
        assertEquals("Build done", sections.getTemplateSectionByName("Subject").getTemplateText().trim());
        assertEquals("All steps passed.", sections.getTemplateSectionByName("Body").getTemplateText().trim());
    }
}
