/*
 * Holds one CodestationProject as a node of the mass dependency tree; the constructor rejects null
 * with a translated message, and the project can't be replaced afterwards.
 */
package com.torrotix.ubuild.web.admin.project.workflow.massdependencytree;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.CodestationProject;

import org.apache.commons.lang3.Validate;

public class CsProjectTreeNode {

	private final CodestationProject project;

	public CsProjectTreeNode(CodestationProject project) {
	    Validate.notNull(project, TranslateMessage.translate("CodestationProjectNullError"));
		this.project = project;
	}

	public CodestationProject getProject()
	{
		return this.project;
	}
}
