package com.torrotix.ubuild.web.admin.project.source;

import com.torrotix.ubuild.web.util.StepConfigSnippetBase;

/**
 * Base class for source config snippets.
 */
public abstract class SourceSnippetBase extends StepConfigSnippetBase {

}
