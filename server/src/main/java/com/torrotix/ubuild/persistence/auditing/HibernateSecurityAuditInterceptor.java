/*
 * Turns Hibernate entity lifecycle callbacks into audit records for security objects, reports and
 * property values. Each record is added to the unit of work returned by UnitOfWork.getCurrent(),
 * which is the only state the callbacks share. Hibernate calls onSave for a new entity,
 * onFlushDirty for a changed entity during flush, and onDelete before removal. Each callback tests
 * the entity against a chain of instanceof checks and builds AuditRecord objects from the entity
 * and, on flush, from old and new property arrays located by name through getPropertyIndex.
 * Property value changes go through propertyValueChanged, which picks an owner from the property
 * sheet's definition and hands the change to a domain auditor.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.security.Action;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationAuditor;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfigurationFactory;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryAuditor;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateAuditor;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfig;
import com.torrotix.ubuild.domain.source.template.TemplatedSourceConfigAuditor;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigAuditor;
import com.torrotix.ubuild.domain.step.StepConfigFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ureport.Report;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.CallbackException;
import org.hibernate.EmptyInterceptor;
import org.hibernate.collection.PersistentSet;
import org.hibernate.type.Type;

/**
 * Extends EmptyInterceptor, so only the three overridden callbacks do anything; every other
 * interceptor hook keeps Hibernate's no-op behaviour. No callback alters entity state.
 */
public class HibernateSecurityAuditInterceptor extends EmptyInterceptor {
    
    /**
     * Used for trace output of some descriptions and for the errors caught in onSave and
     * propertyValueChanged.
     */
    private static final Logger log = Logger.getLogger(HibernateSecurityAuditInterceptor.class);
    /**
     * Needed because EmptyInterceptor is Serializable, so this subclass is too.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Adds audit records for changed entities to the current unit of work.
     * It is called when a dirty entity is detected and must
     * be updated in the database.
     * 
     * @param entity the entity being processed (the class of the hibernate object)
     * @param id the id of the hibernate object
     * @param currentState the current state of the object
     * @param previousState the previously persisted state of the object
     * @param propertyNames the names of the properties of the object
     * @param types the types of the properties
     * @return true if the currentState was modified otherwise false
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
            Object[] previousState, String[] propertyNames, Type[] types)
        throws CallbackException {
        // Each branch reads old and new values by property name, compares them, and adds one
        // record per changed aspect, so a single flush can yield several records for one entity.
        // No try block surrounds this method, unlike onSave, so any exception here propagates out
        // of the flush.
        if (entity instanceof SecurityUser) {
            SecurityUser user = (SecurityUser) entity;
            // The realm name goes into both user descriptions below, so a user whose enabled flag
            // or ghostedDate changes must have a non-null realm.
            AuthenticationRealm realm = user.getAuthenticationRealm();
            // Check to see if enabled/disabled
            int enabledIndex = getPropertyIndex(propertyNames, "enabled");
            // Unboxing requires both states to hold a non-null Boolean at the index of the
            // 'enabled' property; if no property has that name, getPropertyIndex gives -1 and the
            // array access throws.
            boolean currentEnabled = (Boolean) currentState[enabledIndex];
            boolean previousEnabled = (Boolean) previousState[enabledIndex];
            if (currentEnabled != previousEnabled) {
                // Only a flip reaches here, so the old text is the opposite of the new one.
                // Enabling gives currentEnabled true, oldValue 'inactive' and newValue 'active';
                // disabling gives the reverse.
                String oldValue = currentEnabled ? "inactive" : "active";
                String newValue = currentEnabled ? "active" : "inactive";
                
                String desc = null;
                if (currentEnabled) {
                    // The user and realm names are joined with '|' into one argument for the
                    // message key; every multi-name description in this class passes its names
                    // this way.
                    desc = TranslateMessage.translate("SecurityUserFlushDirtyActiveDesc", user.getName() + "|" + realm.getName());
                }
                else {
                    desc = TranslateMessage.translate("SecurityUserFlushDirtyDeactiveDesc", user.getName() + "|" + realm.getName());
                }
                
                // The user's id and current name identify the audited object; the old and new
                // texts record the state flip.
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.User, 
                        user.getId(), 
                        user.getName(), 
                        desc, 
                        oldValue, 
                        newValue);
                
                // Records are handed to the current unit of work rather than written here; this
                // call is the method's only side effect besides logging.
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            // Read as a nullable Long, so an absent date is null rather than zero.
            int ghostedDateIndex = getPropertyIndex(propertyNames, "ghostedDate");
            Long currGhostedDate = (Long) currentState[ghostedDateIndex];
            Long prevGhostedDate = (Long) previousState[ghostedDateIndex];
            // Ghosting is recorded only on the transition from no date to a date. Clearing a date,
            // or changing one date to another, adds nothing.
            if (prevGhostedDate == null && currGhostedDate != null) {
                String desc = TranslateMessage.translate("SecurityUserFlushDirtyGhostDesc", user.getName() + "|" + realm.getName());
                log.trace(desc);
                
                // A ghosted user is audited as a Delete, not an Edit, even though the entity is
                // only being updated; no old or new value is attached.
                AuditRecord record = new AuditRecord(AuditAction.Delete, 
                        AuditObjectType.User, 
                        user.getId(), 
                        user.getName(), 
                        desc, 
                        null, 
                        null);
                        
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
        }
        else if (entity instanceof Role) {
            Role role = (Role) entity;
            int nameIndex = getPropertyIndex(propertyNames, "name");
            String currentName = (String) currentState[nameIndex];
            // The names are compared with ObjectUtils.equals, which counts two nulls as equal and
            // a single null as a change, so setting or clearing a name is audited too.
            String previousName = (String) previousState[nameIndex];
            // If the name has changed we write out an audit entry.
            if (!ObjectUtils.equals(currentName, previousName)) {
                // The entity already carries the new state, so role.getName() gives the current
                // name; the old one survives only in previousName, which becomes the record's old
                // value.
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Role, 
                        role.getId(), 
                        role.getName(), 
                        TranslateMessage.translate("RoleEditDesc"), 
                        previousName, 
                        currentName);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            // Same enabled-flip rule as for users, but the description takes only the role name
            // and uses the shared ActiveDesc and DeactiveDesc keys.
            int enabledIndex = getPropertyIndex(propertyNames, "enabled");
            boolean currentEnabled = (Boolean) currentState[enabledIndex];
            boolean previousEnabled = (Boolean) previousState[enabledIndex];
            if (currentEnabled != previousEnabled) {
                String oldValue = currentEnabled ? "inactive" : "active";
                String newValue = currentEnabled ? "active" : "inactive";
                
                String desc = null;
                if (currentEnabled) {
                    desc = TranslateMessage.translate("ActiveDesc", role.getName());
                }
                else {
                    desc = TranslateMessage.translate("DeactiveDesc", role.getName());
                }
                
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Role, 
                        role.getId(), 
                        role.getName(), 
                        desc, 
                        oldValue, 
                        newValue);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
        } else if (entity instanceof TeamSpace) {
            TeamSpace team = (TeamSpace) entity;
            int nameIndex = getPropertyIndex(propertyNames, "name");
            String currentName = (String) currentState[nameIndex];
            String previousName = (String) previousState[nameIndex];
            // If the name has changed we write out an audit entry.
            if (!ObjectUtils.equals(currentName, previousName)) {
                // Team name changes follow the Role pattern, with the Team object type and the
                // TeamEditDesc key.
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Team, 
                        team.getId(), 
                        team.getName(), 
                        TranslateMessage.translate("TeamEditDesc"), 
                        previousName, 
                        currentName);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            // Team enable and disable use the same shared keys and active/inactive texts as Role.
            int enabledIndex = getPropertyIndex(propertyNames, "enabled");
            boolean currentEnabled = (Boolean) currentState[enabledIndex];
            boolean previousEnabled = (Boolean) previousState[enabledIndex];
            if (currentEnabled != previousEnabled) {
                String oldValue = currentEnabled ? "inactive" : "active";
                String newValue = currentEnabled ? "active" : "inactive";
                
                String desc = null;
                if (currentEnabled) {
                    desc = TranslateMessage.translate("ActiveDesc", team.getName());
                }
                else {
                    desc = TranslateMessage.translate("DeactiveDesc", team.getName());
                }
                
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Team, 
                        team.getId(), 
                        team.getName(), 
                        desc, 
                        oldValue, 
                        newValue);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
        } else if (entity instanceof PropValue) {
            // Only the 'value' property is compared; a PropValue whose other properties change
            // produces no record.
            PropValue propValue = (PropValue) entity;
            int valueIndex = getPropertyIndex(propertyNames, "value");
            // Raw strings from the state arrays, either of which may be null. The repo branch of
            // propertyValueChanged treats null and the text 'null' alike.
            String oldValue = (String) previousState[valueIndex];
            String newValue = (String) currentState[valueIndex];
            // if the property value changed we need to audit that change
            if (!ObjectUtils.equals(oldValue, newValue)) {
                propertyValueChanged(propValue, oldValue, newValue);
            }
        } else if (entity instanceof Report) {            
            // Up to four independent records can come from one flush: name, description, query
            // JSON and output config JSON each get their own.
            Report report = (Report) entity;
            
            int index = getPropertyIndex(propertyNames, "name");
            String currentName = (String) currentState[index];
            String previousName = (String) previousState[index];
            // If the name has changed we write out an audit entry.            
            if (!ObjectUtils.equals(currentName, previousName)) {
                // Report ids are converted with toString, whereas the other types pass their getId
                // results directly.
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Report, 
                        report.getId().toString(), 
                        report.getName(), 
                        TranslateMessage.translate("ReportNameEditDesc"), 
                        previousName, 
                        currentName);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            // index is reused for each property lookup; every reassignment precedes the reads that
            // use it.
            index = getPropertyIndex(propertyNames, "description");
            String currentDescription = (String) currentState[index];
            String previousDescription = (String) previousState[index];
            
            // If the description has changed we write out an audit entry.            
            if (!ObjectUtils.equals(currentDescription, previousDescription)) {
                 // The description record keeps the current name as the object name and carries
                 // the description text as old and new values.
                 AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Report,
                        report.getId().toString(), 
                        report.getName(), 
                        TranslateMessage.translate("ReportDescEditDesc"), 
                        previousDescription, 
                        currentDescription);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            // oldValue and newValue are declared here and reused for the output config check
            // below.
            index = getPropertyIndex(propertyNames, "queryJson");
            String oldValue = (String) previousState[index];
            String newValue = (String) currentState[index];
            // If the query json text has changed we write out an audit entry.
            if (!ObjectUtils.equals(oldValue, newValue)) {
               
                // For the JSON fields only the fact of a change is recorded; old and new are left
                // null rather than copying the JSON text into the record.
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Report, 
                        report.getId().toString(), 
                        report.getName(), 
                        TranslateMessage.translate("ReportQueryEditDesc"), 
                        null, 
                        null);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            index = getPropertyIndex(propertyNames, "outputConfigJson");
            oldValue = (String) previousState[index];
            newValue = (String) currentState[index];
            // If the output config json text has changed we write out an audit entry.
            if (!ObjectUtils.equals(oldValue, newValue)) {
               
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Report, 
                        report.getId().toString(), 
                        report.getName(), 
                        TranslateMessage.translate("ReportOutputConfigEditDesc"), 
                        null, 
                        null);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
        } else if (entity instanceof Group) {
            // A Group handles name and enabled changes like Role and Team, then audits membership
            // changes.
            Group group = (Group) entity;
            int nameIndex = getPropertyIndex(propertyNames, "name");
            String currentName = (String) currentState[nameIndex];
            String previousName = (String) previousState[nameIndex];
            // If the name has changed we write out an audit entry.
            if (!ObjectUtils.equals(currentName, previousName)) {
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Group, 
                        group.getId(), 
                        group.getName(), 
                        TranslateMessage.translate("GroupNameEditDesc"), 
                        previousName, 
                        currentName);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            // Shared ActiveDesc and DeactiveDesc keys, with the group's name as the only argument.
            int enabledIndex = getPropertyIndex(propertyNames, "enabled");
            boolean currentEnabled = (Boolean) currentState[enabledIndex];
            boolean previousEnabled = (Boolean) previousState[enabledIndex];
            if (currentEnabled != previousEnabled) {
                String oldValue = currentEnabled ? "inactive" : "active";
                String newValue = currentEnabled ? "active" : "inactive";
                
                String desc = null;
                if (currentEnabled) {
                    desc = TranslateMessage.translate("ActiveDesc", group.getName());
                }
                else {
                    desc = TranslateMessage.translate("DeactiveDesc", group.getName());
                }
                
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Group, 
                        group.getId(), 
                        group.getName(), 
                        desc, 
                        oldValue, 
                        newValue);
                
                UnitOfWork.getCurrent().addAuditRecord(record);
            }
            
            
            // The users collection is taken from the previous state. When it is a Hibernate
            // PersistentSet, its stored snapshot holds the members as they were before this
            // change.
            int userIndex = getPropertyIndex(propertyNames, "users");
            Set<SecurityUser> users = (Set<SecurityUser>) previousState[userIndex];
            
            // compare the group's users against the snapshot stored with the persistent set
            if (users instanceof PersistentSet) {
                PersistentSet snapshot = (PersistentSet) users;
                // The snapshot is cast to a HashMap whose values are the earlier users. When it is
                // null, no membership record is written at all.
                HashMap<?, SecurityUser> previous = (HashMap<?, SecurityUser>) snapshot.getStoredSnapshot();
                if (previous != null) {
                    // updated is the group's live member collection; current, despite its name, is
                    // the earlier membership taken from the snapshot.
                    Collection<SecurityUser> updated = group.getUsers();
                    Collection<SecurityUser> current = previous.values();
                    // Diff by contains in both directions, skipping null entries. With snapshot
                    // {a, b} and members {b, c}, this loop records c as added, the next loop
                    // records a as removed, and b yields nothing. Matching relies on SecurityUser
                    // equality.
                    for (SecurityUser user : updated) {
                        if ((user != null) && !current.contains(user)) {
                            AuditRecord record = new AuditRecord(AuditAction.Edit, 
                                    AuditObjectType.Group, 
                                    group.getId(), 
                                    group.getName(), 
                                    TranslateMessage.translate("AddUserToGroupDesc"), 
                                    null, 
                                    user.getName());
                            
                            UnitOfWork.getCurrent().addAuditRecord(record);
                        }
                    }
                    
                    // Removed users carry their name as the old value and null as the new one, the
                    // reverse of the added records.
                    for (SecurityUser user : current) {
                        if ((user != null) && !updated.contains(user)) {
                            AuditRecord record = new AuditRecord(AuditAction.Edit, 
                                    AuditObjectType.Group, 
                                    group.getId(), 
                                    group.getName(), 
                                    TranslateMessage.translate("RemoveUserFromGroupDesc"), 
                                    user.getName(), 
                                    null);
                            
                            UnitOfWork.getCurrent().addAuditRecord(record);
                        }
                    }
                }
            }
            // otherwise every user in the set is recorded as added
            else {
                // Every user in the previous-state set is recorded as added, with the text 'null'
                // as the old value rather than a null reference.
                for (SecurityUser user : users) {
                    if (user != null) {
                        AuditRecord record = new AuditRecord(AuditAction.Edit, 
                                AuditObjectType.Group, 
                                group.getId(), 
                                group.getName(), 
                                TranslateMessage.translate("AddUserToGroupDesc"), 
                                "null", 
                                user.getName());
                        
                        UnitOfWork.getCurrent().addAuditRecord(record);
                    }
                }   
            }
        } // end else if for group
        
        // false tells Hibernate that currentState was not modified.
        return false;
    } // end onFlushDirty()
    
    /**
     * Adds audit records for new entities to the current unit of work.
     * It is called when a new entity is detected before it is 
     * saved into the database.
     * 
     * @param entity the entity being processed (the class of the hibernate entity)
     * @param id the id of the hibernate entity
     * @param state the state of the object ready to be saved into the database.
     * @param propertyNames the names of the properties of the object
     * @param types the types of the properties
     * @return true if the field values were modified otherwise false
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state,
            String[] propertyNames, Type[] types) throws CallbackException {
        // Everything in onSave is wrapped, so a failure while building a record, such as a null
        // related object, is logged and the save continues without that record.
        try {
            // The link entities are tested first. They are audited as an Edit on the owning team,
            // not as a Create, and need their user, role and team to be non-null to build the
            // description.
            if (entity instanceof UserRoleForTeam) {
                UserRoleForTeam userRole = (UserRoleForTeam) entity;
                SecurityUser user = userRole.getUser();
                Role role = userRole.getRole();
                TeamSpace team = userRole.getTeamSpace();
                
                String desc = TranslateMessage.translate("UserRoleForTeamSaveDesc", user.getName() + "|" + role.getName() + "|" + team.getName());
                log.trace(desc);
                
                // The record is filed under the team, so assignments show up in the team's history
                // rather than in the user's or the role's.
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Team, 
                        team.getId(), 
                        team.getName(), 
                        desc, 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);    
                
            } else if (entity instanceof GroupRoleForTeam) {
                // Same shape as the user assignment, with the group name in place of the user
                // name.
                GroupRoleForTeam groupRole = (GroupRoleForTeam) entity;
                Group group = groupRole.getGroup();
                Role role = groupRole.getRole();
                TeamSpace team = groupRole.getTeamSpace();
                
                String desc = TranslateMessage.translate("GroupRoleForTeamSaveDesc", group.getName() + "|" + role.getName() + "|" + team.getName());
                
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Team, 
                        team.getId(), 
                        team.getName(), 
                        desc, 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
                
            } else if (entity instanceof ResourceForTeam) {
                // The base description joins the resource type and resource name with a space,
                // followed by the team. When a resource role is set, that description is replaced
                // by the WithRole variant, which appends the role name.
                ResourceForTeam teamResource = (ResourceForTeam) entity;
                SecurityResource resource = teamResource.getResource();
                SecurityResourceType type = resource.getResourceType();
                SecurityResourceRole role = teamResource.getResourceRole();
                TeamSpace team = teamResource.getTeamSpace();
                
                String desc = TranslateMessage.translate("ResourceForTeamSaveDesc", type.getName() + " " + resource.getName() + "|" + team.getName());
                if (role != null) {
                    desc = TranslateMessage.translate("ResourceForTeamSaveDescWithRole", type.getName() + " " + resource.getName() + "|" + team.getName() + "|" + role.getName());
                }
                
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Team, 
                        team.getId(), 
                        team.getName(), 
                        desc, 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
            } else if (entity instanceof SecurityUser) {
                // A new user is a Create; the realm name is part of the description, so the realm
                // must be set before save.
                SecurityUser user = (SecurityUser) entity;
                AuthenticationRealm realm = user.getAuthenticationRealm();
                String desc = TranslateMessage.translate("SecurityUserSaveDesc", user.getName() + "|" + realm.getName());
                log.trace(desc);
                        
                AuditRecord record = new AuditRecord(AuditAction.Create, 
                        AuditObjectType.User, 
                        user.getId(), 
                        user.getName(), 
                        desc, 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
            } else if (entity instanceof Role) {
                // Roles, teams, groups and reports get a Create record with no old or new value
                // and a fixed message key.
                Role role = (Role) entity;
                AuditRecord record = new AuditRecord(AuditAction.Create, 
                        AuditObjectType.Role, 
                        role.getId(), 
                        role.getName(), 
                        TranslateMessage.translate("RoleCreatedDesc"), 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
            } else if (entity instanceof RoleAction) {
                // Adding an action to a role is audited as an Edit of that role, with the action
                // name as the message argument.
                RoleAction roleAction = (RoleAction) entity;
                Role role = roleAction.getRole();
                Action action = roleAction.getAction();
                AuditRecord record = new AuditRecord(AuditAction.Edit, 
                        AuditObjectType.Role, 
                        role.getId(), 
                        role.getName(), 
                        TranslateMessage.translate("RoleActionSaveDesc", action.getName()), 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
            } else if (entity instanceof TeamSpace) {
                TeamSpace team = (TeamSpace) entity;
                AuditRecord record = new AuditRecord(AuditAction.Create, 
                        AuditObjectType.Team, 
                        team.getId(), 
                        team.getName(), 
                        TranslateMessage.translate("TeamCreatedDesc"), 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
            } else if (entity instanceof Group) {
                Group group = (Group) entity;
                AuditRecord record = new AuditRecord(AuditAction.Create, 
                        AuditObjectType.Group, 
                        group.getId(), 
                        group.getName(), 
                        TranslateMessage.translate("GroupCreatedDesc"), 
                        null, 
                        null);
                UnitOfWork.getCurrent().addAuditRecord(record);
            } else if (entity instanceof PropValue) {
                PropValue propVal = (PropValue) entity;
                // A new value has no predecessor, so the old side is the text 'null', which the
                // repo branch of propertyValueChanged reads as no repository. getSafeValue
                // supplies the new side.
                propertyValueChanged(propVal, "null", propVal.getSafeValue());
            } else if (entity instanceof Report) {
            	// As in onFlushDirty, the report id is passed as text.
            	Report report = (Report) entity;
            	AuditRecord record = new AuditRecord(AuditAction.Create, 
            	        AuditObjectType.Report, 
                        report.getId().toString(), 
                        report.getName(), 
                        TranslateMessage.translate("ReportCreatedDesc"), 
                        null, 
                        null);
            	UnitOfWork.getCurrent().addAuditRecord(record);
            }
        }
        catch (Exception e) {
            // Exceptions are logged, not rethrown, so an exception while auditing does not stop
            // the save.
            log.error(TranslateMessage.translate("HibernateInterceptorFlushDirtyException"), e);
        }
        // false: the state array is left unchanged.
        return false;
    } // end onSave()
    
    /**
     * Adds audit records for deleted entities to the current unit of work.
     * It is called before an entity is deleted from the database.
     * 
     * @param entity the entity being processed (the class of the hibernate object)
     * @param id the id of the hibernate object
     * @param state the state of the object being deleted.
     * @param propertyNames the names of the properties of the object
     * @param types the types of the properties
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state,
            String[] propertyNames, Type[] types) throws CallbackException {
        // Mirrors onSave with delete message keys. There is no try block, so an exception here
        // propagates out of the delete. SecurityUser has no branch here, so deleting a user entity
        // adds no record; onFlushDirty records ghosting instead.
        if (entity instanceof UserRoleForTeam) {
            UserRoleForTeam userRole = (UserRoleForTeam) entity;
            SecurityUser user = userRole.getUser();
            Role role = userRole.getRole();
            TeamSpace team = userRole.getTeamSpace();
            
            // Removing a user's role on a team is still an Edit of the team, not a Delete.
            String desc = TranslateMessage.translate("UserRoleForTeamDeleteDesc", user.getName() + "|" + role.getName() + "|" + team.getName());
            
            AuditRecord record = new AuditRecord(AuditAction.Edit, 
                    AuditObjectType.Team, 
                    team.getId(), 
                    team.getName(), 
                    desc, 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof GroupRoleForTeam) {
            GroupRoleForTeam groupRole = (GroupRoleForTeam) entity;
            Group group = groupRole.getGroup();
            Role role = groupRole.getRole();
            TeamSpace team = groupRole.getTeamSpace();
            
            String desc = TranslateMessage.translate("GroupRoleForTeamDeleteDesc", group.getName() + "|" + role.getName() + "|" + team.getName());
            
            AuditRecord record = new AuditRecord(AuditAction.Edit, 
                    AuditObjectType.Team, 
                    team.getId(), 
                    team.getName(), 
                    desc, 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof ResourceForTeam) {
            ResourceForTeam teamResource = (ResourceForTeam) entity;
            SecurityResource resource = teamResource.getResource();
            SecurityResourceType type = resource.getResourceType();
            SecurityResourceRole role = teamResource.getResourceRole();
            TeamSpace team = teamResource.getTeamSpace();
            
            // Same description choice as in onSave: the WithRole key replaces the base one only
            // when a resource role is present.
            String desc = TranslateMessage.translate("ResourceForTeamDeleteDesc", type.getName() + " " + resource.getName() + "|" + team.getName());
            
            if (role != null) {
                desc = TranslateMessage.translate("ResourceForTeamDeleteDescWithRole", type.getName() + " " + resource.getName() + "|" + team.getName() + "|" + role.getName());
            }
            
            AuditRecord record = new AuditRecord(AuditAction.Edit, 
                    AuditObjectType.Team, 
                    team.getId(), 
                    team.getName(), 
                    desc, 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof Role) {
            Role role = (Role) entity;
            // Role, team, group and report deletions are Delete records with no old or new value.
            AuditRecord record = new AuditRecord(AuditAction.Delete, 
                    AuditObjectType.Role, 
                    role.getId(), 
                    role.getName(), 
                    TranslateMessage.translate("RoleDeleteDesc"), 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof RoleAction) {
            RoleAction roleAction = (RoleAction) entity;
            Role role = roleAction.getRole();
            Action action = roleAction.getAction();
            // Removing an action from a role is an Edit of the role, mirroring RoleActionSaveDesc.
            AuditRecord record = new AuditRecord(AuditAction.Edit, 
                    AuditObjectType.Role, 
                    role.getId(), 
                    role.getName(), 
                    TranslateMessage.translate("RoleActionDeleteDesc", action.getName()), 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof TeamSpace) {
            TeamSpace team = (TeamSpace) entity;
            AuditRecord record = new AuditRecord(AuditAction.Delete, 
                    AuditObjectType.Team, 
                    team.getId(), 
                    team.getName(), 
                    TranslateMessage.translate("TeamDeleteDesc"), 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof Group) {
            Group group = (Group) entity;
            AuditRecord record = new AuditRecord(AuditAction.Delete, 
                    AuditObjectType.Group, 
                    group.getId(), 
                    group.getName(), 
                    TranslateMessage.translate("GroupDeleteDesc"), 
                    null, 
                    null);
            UnitOfWork.getCurrent().addAuditRecord(record);
        } else if (entity instanceof PropValue) {
            PropValue propVal = (PropValue) entity;
            // Mirror of onSave: the current safe value becomes the old side and the text 'null'
            // the new side.
            propertyValueChanged(propVal, propVal.getSafeValue(), "null");
        } else if (entity instanceof Report) {
        	Report report = (Report) entity;
        	// Report id again passed as text.
        	AuditRecord record = new AuditRecord(AuditAction.Delete, 
        	        AuditObjectType.Report, 
                    report.getId().toString(), 
                    report.getName(), 
                    TranslateMessage.translate("ReportDeleteDesc"), 
                    null, 
                    null);
        	UnitOfWork.getCurrent().addAuditRecord(record);
        }
    }

    /**
     * Linear search of Hibernate's property names that returns the first exact, case-sensitive
     * match, or -1 when absent. Callers index the state arrays with the result without checking,
     * so -1 leads to ArrayIndexOutOfBoundsException.
     */
    private int getPropertyIndex(String[] propertyNames, String name) {
        for (int index = 0; index < propertyNames.length; index++) {
            if (name.equals(propertyNames[index])) {
                return index;
            }
        }
        return -1;
    }
    
    /**
     * Looks up the owner of the property sheet the value belongs to and
     * records an audit entry for the change if an owner is found.
     * @param propValue the PropValue that changed 
     * @param oldValue the previous value of the property
     * @param newValue the new value of the property
     */
    private void propertyValueChanged(PropValue propValue, String oldValue, String newValue) {
        
        // The sheet must be non-null. Its definition decides the owner: none means a source config
        // or build configuration, 'Repo' a repository, 'Source' a source template, and a blank
        // name a step config. Any other name records nothing.
        PropSheet sheet = propValue.getPropSheet();
        PropSheetDef sheetDef = sheet.getPropSheetDef();
        
        // Source configs are tried first; only when none owns the sheet is a build configuration
        // looked up.
        if (sheetDef == null) {
            try {
                String sheetId = sheet.getId().toString();
                // The sheet id is passed as text to this factory; the 'Repo' branch below passes
                // sheet.getId() directly.
                SourceConfig sourceConfig = SourceConfigFactory.getInstance().restoreForPropSheetId(sheetId);
                if (sourceConfig != null) {
                    // A source config that is not templated, or a change to any property other
                    // than 'repo', is looked up but adds no record.
                    if (sourceConfig instanceof TemplatedSourceConfig) {
                        TemplatedSourceConfig tsc = (TemplatedSourceConfig) sourceConfig;
                        
                        // The property name picks the case; only the exact lowercase 'repo' is
                        // audited here.
                        String newValueName = propValue.getName();
                        if ("repo".equals(newValueName)) {
                            // Both values must be UUID text, null or the text "null". Anything else
                            // makes fromString throw IllegalArgumentException, which the catch below
                            // logs, and then no record is added.
                            UUID oldId = oldValue == null || "null".equals(oldValue) ? null : UUID.fromString(oldValue);
                            UUID newId = newValue == null || "null".equals(newValue) ? null : UUID.fromString(newValue);
        
                            // Each side is resolved independently, so setting a repo for the first
                            // time passes a null oldRepo to the auditor, and clearing one passes a
                            // null newRepo.
                            Repository oldRepo = oldId == null ? null
                                : RepositoryFactory.getInstance().restoreForPropSheetId(oldId);
                            Repository newRepo = newId == null ? null 
                                : RepositoryFactory.getInstance().restoreForPropSheetId(newId);
                            
                            TemplatedSourceConfigAuditor auditor = new TemplatedSourceConfigAuditor();
                            // The auditor builds the record from the templated config and both
                            // repositories; it is added exactly as returned.
                            AuditRecord record = auditor.auditOnRepositoryChange(tsc, oldRepo, newRepo);
                            
                            UnitOfWork.getCurrent().addAuditRecord(record);
                        }
                    }
                }
                else {
                    BuildConfiguration buildConfig = BuildConfigurationFactory.getInstance()
                    	.restoreForPropSheetId(sheetId);
                    
                    // A sheet owned by neither a source config nor a build configuration is
                    // silently ignored.
                    if (buildConfig != null) {
                        BuildConfigurationAuditor auditor = new BuildConfigurationAuditor();
                        // The build configuration auditor gets the PropValue itself plus both raw
                        // strings, which may be the text 'null' when coming from onSave or
                        // onDelete.
                        AuditRecord record = auditor.auditOnPropertyChange(buildConfig, propValue, oldValue, newValue);
                        UnitOfWork.getCurrent().addAuditRecord(record);
                    }
                }
            }
            catch (Exception e) {
                // One catch covers the whole lookup, so a failed restore, a bad UUID or an auditor
                // error is logged and the change goes unaudited without disturbing the callback.
                log.error(TranslateMessage.translate("AuditProjectSourceConfigRepoPropException"), e);
            }
        }
        else if ("Repo".equals(sheetDef.getName())) {
            try {
                // Here restoreForPropSheetId is given sheet.getId() directly rather than its text
                // form.
                Repository repo = RepositoryFactory.getInstance()
                    .restoreForPropSheetId(sheet.getId());
                if (repo != null) {
                    RepositoryAuditor auditor = new RepositoryAuditor();
                    // Repository property changes carry the same four arguments as the other
                    // domain auditors.
                    AuditRecord record = auditor.auditOnPropertyChange(repo, propValue, oldValue, newValue);
                    UnitOfWork.getCurrent().addAuditRecord(record);
                }
            }
            catch (Exception e) {
                log.error(TranslateMessage.translate("AuditRepoPropException"), e);
            }
        }
        else if ("Source".equals(sheetDef.getName())) {
            try {        
                // The owning source config is found by the sheet's id in text form.
                SourceConfig sourceConfig = SourceConfigFactory.getInstance()
                    .restoreForPropSheetId(sheet.getId().toString());
                
                if (sourceConfig != null) {
                    // A templated config carries its own template, while a plain one has its
                    // template looked up through the factory. Either way the change is audited
                    // against the template.
                    SourceConfigTemplate template = null;
                    if (sourceConfig instanceof TemplatedSourceConfig) {
                        TemplatedSourceConfig tsc = (TemplatedSourceConfig) sourceConfig;
                        template = tsc.getTemplate();
                    }
                    else {
                        template = SourceConfigTemplateFactory.getInstance()
                            .restoreForSourceConfig(sourceConfig);
                    }
                    // Nothing is written when no template is found.
                    if (template != null) {
                        SourceConfigTemplateAuditor auditor = new SourceConfigTemplateAuditor();
                        AuditRecord record = auditor.auditOnPropertyChange(template, propValue, oldValue, newValue);
                        UnitOfWork.getCurrent().addAuditRecord(record);
                    }
                }
            }
            catch (Exception e) {
                log.error(TranslateMessage.translate("AuditRepoPropException"), e);
            }
        }
        else if (StringUtils.isBlank(sheetDef.getName())) {
            // Reached for a null, empty or whitespace-only definition name, because 'Repo' and
            // 'Source' are tested first.
            try {        
                StepConfig stepConfig = StepConfigFactory.getInstance()
                    .restoreForPropSheetId(sheet.getId().toString());
                // A sheet that no step config owns adds no record.
                if (stepConfig != null) {
                    StepConfigAuditor auditor = new StepConfigAuditor();
                    AuditRecord record = auditor.auditOnPropertyChange(stepConfig, propValue, oldValue, newValue);
                    UnitOfWork.getCurrent().addAuditRecord(record);
                }
            }
            catch (Exception e) {
                // The step branch logs with the same message key as the 'Repo' and 'Source'
                // branches.
                log.error(TranslateMessage.translate("AuditRepoPropException"), e);
            }
        }
    }
}
