/*
 * Abstract contract for indexing and searching Codestation data. Implementations add and delete
 * index entries for workflows, build lives and Codestation projects, and find build lives by hash
 * and projects by keyword or id. The implementation in use is looked up in ServiceRegistry, and
 * isEnabled reports whether one is registered. The string constants name the stored keys for
 * project entries and archive file entries.
 */
package com.torrotix.ubuild.services.csindex;

import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class CodestationIndexService {

    protected static final Logger log = Logger.getLogger(CodestationIndexService.class);
    
    /* Code Station teams & projects keys */
    public static final String FIELD_PROJECT_TYPE = "type";
    /**
     * Some project keys share their string with the matching file keys ("type" and "projectId"). A
     * search on either name can therefore match both kinds of entry, unless the type code is also
     * checked.
     */
    public static final String FIELD_PROJECT_ID = "projectId";
    public static final String FIELD_PROJECT_KEYWORDS = "keywords";
    public static final String FIELD_PROJECT_NAME = "projectName";
    public static final String FIELD_PROJECT_FOLDER = "projectFolder";
    public static final String FIELD_PROJECT_STAMPS = "stamps";
    public static final String FIELD_TEMPLATE_ID = "templateId";
    /**
     * These project type codes have the same values as FILE_TYPE_AH and FILE_TYPE_CS below.
     */
    public static final String PROJECT_TYPE_AH = "A";
    public static final String PROJECT_TYPE_CS = "C";

    /* Code Station archive keys */
    public static final String FIELD_FILE_TYPE = "type";
    /**
     * Each of these file keys matches, one to one, a field name in BuildLifeResult.
     */
    public static final String FIELD_FILE_PATH = "path";
    public static final String FIELD_FILE_HASH = "hashcode";
    public static final String FIELD_FILE_PROJECT_ID = "projectId";
    public static final String FIELD_FILE_PROJECT_NAME = "projectName";
    public static final String FIELD_FILE_PROJECT_FOLDER = "projectFolder";
    public static final String FIELD_FILE_BUILD_LIFE = "buildLifeId";
    public static final String FIELD_FILE_SET = "set";
    public static final String FIELD_FILE_STAMP = "stamp";

    public static final String FILE_TYPE_AH = "A";
    public static final String FILE_TYPE_CS = "C";

    /**
     * Does a fresh registry lookup on every call and treats a null result as disabled. Callers can
     * check this first rather than dereference getInstance() directly.
     */
    public static boolean isEnabled() {
        return getInstance() != null;
    }

    public static CodestationIndexService getInstance() {
        return ServiceRegistry.getInstance()
                .getInstance(CodestationIndexService.class);
    }

    abstract public void indexWorkflow(Workflow workflow) throws IndexException;

    abstract public void deleteWorkflow(Workflow workflow) throws IndexException;

    abstract public void indexBuildLife(CodestationCompatibleBuildLife buildLife, String archiveHref) throws IndexException;

    abstract public void deleteBuildLife(CodestationCompatibleBuildLife buildLife) throws IndexException;

    abstract public void indexCodestationProject(CodestationProject project) throws IndexException;

    abstract public void deleteCodestationProject(CodestationProject project) throws IndexException;

    /**
     * The search methods declare a broad Exception, while the index and delete methods declare
     * IndexException. Callers must therefore catch each group differently.
     */
    abstract public List<BuildLifeResult> searchBuildLivesByHash(String hash) throws Exception;

    abstract public List<ProjectResult> searchProjectsByKeyword(String keyword) throws Exception;
    
    abstract public ProjectResult searchProjectsById(String projectId) throws Exception;
}
