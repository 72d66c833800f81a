/*
 * Stores a deployment agent as a Hibernate entity in ds_agent, with join tables to tags and pools,
 * a one-to-one test result and API key, and a versioned property sheet kept outside the row under
 * a path built from the id. Setters for descriptive, impersonation, tag and security fields run
 * inherited permission checks (assertFieldChange, assertAction) before writing, while connection
 * fields such as status, endpoint and version are written directly. A status reported as ONLINE is
 * downgraded according to the agent version string, and the online and connected tests read two
 * fixed status lists. Deletion is soft: a nonzero ghosted date marks the agent deleted. The
 * property sheet is created in the named constructor and later fetched lazily and cached in a
 * transient field.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.agent.AgentVersionHelper;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Uniqueness covers name and ghosted_date together, so agents that are not deleted (ghosted date
 * 0) need distinct names, while a deleted agent with a nonzero date does not block its name for a
 * live agent.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "ds_agent",
    uniqueConstraints={
        @UniqueConstraint(columnNames={"name", "ghosted_date"})
    })

public class Agent 
extends SecuredExecutableAbstractEntity<UUID>
implements Comparable<Agent>, Taggable, PublicKeyPin {
    private static final long serialVersionUID = 2349857943851L;
    // getDefaultName appends the endpoint id to this prefix, e.g. endpoint "abc" gives
    // "agent-abc".
    static final String DEFAULT_NAME_PREFIX = "agent-";

    private static final Logger LOGGER = Logger.getLogger(Agent.class);
    
    // An agent reporting ONLINE whose version is below this becomes UPGRADE_REQUIRED in
    // setAgentStatus.
    public static final List<Integer> MINIMUM_REQUIRED_VERSION =
            Collections.unmodifiableList(Arrays.asList(6, 1, 0, 0));
    
    // An agent reporting ONLINE that meets the required version but is below this one becomes
    // UPGRADE_RECOMMND.
    public static final List<Integer> MINIMUM_RECOMMENDED_VERSION =
            Collections.unmodifiableList(Arrays.asList(6, 2, 2, 0));
    
    public static enum AgentStatus {
        CONNECTING,
        ONLINE,
        UPGRADE_RECOMMND,
        UPGRADE_REQUIRED,
        ERROR,
        OFFLINE,
        INSTALLABLE
    }

    // isConnected is true only for these statuses; OFFLINE and INSTALLABLE count as disconnected.
    public static final List<AgentStatus> CONNECTED_STATUSES =
        Collections.unmodifiableList(Arrays.asList(
                AgentStatus.CONNECTING,
                AgentStatus.ONLINE,
                AgentStatus.UPGRADE_RECOMMND,
                AgentStatus.UPGRADE_REQUIRED,
                AgentStatus.ERROR
            ));
    
    // isOnline is true only for these two, so UPGRADE_REQUIRED, CONNECTING and ERROR count as
    // connected but not online.
    public static final List<AgentStatus> FULLY_FUNCTIONAL_STATUSES =
            Collections.unmodifiableList(Arrays.asList(
                    AgentStatus.ONLINE,
                    AgentStatus.UPGRADE_RECOMMND
            ));

    // The id is generated when the object is built, before persistence, which lets the named
    // constructor use it in the property sheet path.
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = true;
    
    // Zero means not deleted; isDeleted tests it and setGhostedDate allows only one nonzero
    // assignment.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0L;
    
    @Column(name = "description")
    @Length(max = 255)
    private String description;
    
    // Holds JSON text; getErrorData parses it again on every call.
    @Lob
    @Column(name = "error_data")
    private String errorData;
    
    @Column(name = "endpoint_id")
    @Length(max = 64)
    private String endpointId;
    
    @Column(name = "relay_id")
    @Length(max = 64)
    private String relayId;
    
    @Column(name = "agent_version")
    @Length(max = 32)
    private String agentVersion;
    
    // Stored as the enum constant name, so stored rows depend on the constant names in
    // AgentStatus.
    @Column(name = "last_status")
    @Enumerated(EnumType.STRING)
    private AgentStatus status = AgentStatus.OFFLINE;
    
    @Column(name = "working_directory")
    @Length(max = 255)
    private String workingDirectory;
    
    @Column(name = "impersonation_user")
    @Length(max = 255)
    private String impersonationUser;
    
    // Holds the CryptStringUtil-encrypted form whenever it is nonempty; getImpersonationPassword
    // decrypts it.
    @Column(name = "impersonation_password")
    @Length(max = 255)
    private String impersonationPassword;
    
    @Column(name = "impersonation_group")
    @Length(max = 255)
    private String impersonationGroup;
    
    @Column(name = "impersonation_sudo")
    @Type(type = "yes_no")
    private Boolean impersonationSudo = false;
    
    @Column(name = "impersonation_force")
    @Type(type = "yes_no")
    private Boolean impersonationForce = false;
    
    @NotNull
    @Column(name = "license_type")
    @Enumerated(EnumType.STRING)
    private UCDLicenseType licenseType = UCDLicenseType.NONE;
    
    @Column(name = "last_properties_hash")
    private Integer lastPropertiesHash = null;
    
    @Column(name = "property_cookie")
    private String propertyCookie;
    
    // Raw stored value; getLastContact substitutes the current time while the status is ONLINE.
    @Column(name = "last_contact")
    private Long lastContact;
    
    @ManyToMany
    @JoinTable(name = "ds_agent_to_tag",
        joinColumns = @JoinColumn(
            name="agent_id"),
        inverseJoinColumns = @JoinColumn(
            name="tag_id"))
    private List<Tag> tags = new ArrayList<Tag>();
    
    @ManyToMany
    @JoinTable(name = "ds_agent_to_pool",
        joinColumns = @JoinColumn(
            name="agent_id"),
        inverseJoinColumns = @JoinColumn(
            name="pool_id"))
    @OrderBy("name")
    private List<AgentPool> agentPools =  new ArrayList<AgentPool>();
    
    
    // Shares the agent's primary key and is cascaded, so it is saved and removed with the agent;
    // both constructors also create one so getTestResult never sees null.
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @PrimaryKeyJoinColumn
    private AgentTestResult testResult = new AgentTestResult(this);
    
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "apikey_id")
    private UDApiKey apikey;
    
    // Base64 text of the DER-encoded certificate; the same string is exposed raw through the
    // PublicKeyPin methods.
    @Lob
    @Column(name = "jms_cert")
    private String jmsCert = null;
    
    // Set at instantiation; a loaded row replaces it with the stored column value.
    @NotNull
    @Column(name = "date_created")
    private long dateCreated = System.currentTimeMillis();

	// A new object starts at 0, which is COMM_LEGACY_VERSION, until setComm2017Mode is called.
	@NotNull
	@Column(name = "comm_version")
	private int communicationVersion;

   public static final int COMM_LEGACY_VERSION = 0;
   public static final int COMM_2017_VERSION = 1;
   // Any stored value other than 0 or 1 makes both isComm2017Mode and isCommLegacyMode return
   // false.
   public boolean isComm2017Mode() {
	   return communicationVersion == COMM_2017_VERSION;
   }
   public boolean isCommLegacyMode() {
	   return communicationVersion == COMM_LEGACY_VERSION;
   }
   public void setCommLegacyMode() {
	   communicationVersion = COMM_LEGACY_VERSION;
   }
   public void setComm2017Mode() {
	   communicationVersion = COMM_2017_VERSION;
   }

    // cache
    private transient PropSheet propSheet = null;
    
    // Used when loading from the database; it neither validates a name nor creates a property
    // sheet.
    public Agent() {
        super();

        // ensure test result is non-null
        testResult = new AgentTestResult(this);
    }

    // Validates the name as a safe path name, then creates the versioned property sheet this agent
    // reads later.
    public Agent(String name, String endpointId, SecurityResource resource) {
        super(resource);
        Validate.validateSafePathName(name);
        this.name = name;
        this.endpointId = endpointId;

        // ensure test result is non-null
        testResult = new AgentTestResult(this);
        
        // This path must match the one getPropSheet builds, or the agent would read a different
        // sheet than the one created here.
        getPropSheetFactoryRegistry().createVersionedPropSheet(("agents/" + id + "/propSheet"), null, null);
    }
    
    // Protected and non-final, so a subclass can return a different factory for both creating and
    // reading the sheet.
    protected PropSheetFactory getPropSheetFactoryRegistry() {
        return PropSheetFactoryRegistry.getFactory();
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }
    
    public String getDefaultName() {
        return DEFAULT_NAME_PREFIX + getEndpointId();
    }
    
    // Compares with the name derived from the current endpoint id; with a null endpoint id the
    // default name is "agent-null", which a real name rarely equals.
    public boolean hasDefaultName() {
        return getDefaultName().equals(getName());
    }
    
    // Renaming an agent to its current name does nothing, not even validation; otherwise it
    // validates, rejects names already held by another agent, renames linked resources, then the
    // security resource, and only then the field.
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            Validate.validateSafePathName(name);

            Agent existingAgent = getAgentFactory().getAgentForName(name);
            if (existingAgent != null) {
                throw new TranslatableException("New name %s is already in use by another agent", name);
            }

            List<Resource> resources = getResourceFactory().getResourcesUsingAgentDirectly(this);
            for (Resource resource : resources) {
                // Only resources named exactly like the agent follow the rename: for agent "web1",
                // a resource "web1" becomes the new name while "web1-db" is left alone.
                if (StringUtils.equals(this.name, resource.getName())) {
                    try {
                    resource.setName(name);
                    }
                    catch (AirSecurityException se) {
                        // Rethrown with both names so the caller sees which resource blocked the
                        // agent rename.
                        throw new AirSecurityException(
                                "Cannot change the name of agent '%s' since the user does not have edit permissions to the associated resource '%s'", 
                                this.name, 
                                resource.getName(), 
                                se);
                    }
                }
            }

            getSecurityResource().setName(name);
            this.name = name;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        assertFieldChange(this.description, description, "Edit Basic Settings");
        this.description = description;
    }

    // Returns a new JSONObject on each call, null when nothing is stored, and a RuntimeException
    // when the stored text is not valid JSON.
    public JSONObject getErrorData() {
        JSONObject result = null;

        if (this.errorData != null) {
            try {
                result = new JSONObject(this.errorData);
            }
            catch (JSONException e) {
                throw new RuntimeException("Failed to convert agent error data to JSON", e);
            }
        }

        return result;
    }

    // A null or empty map clears the stored data instead of storing an empty object.
    public void setErrors(Map<String, String> errors) {
        if (errors != null && !errors.isEmpty()) {
            setErrorData(new JSONObject(errors));
        }
        else {
            setErrorData(null);
        }
    }
    
    // Serializes the object to text at once, so later changes to the passed object are not stored.
    public void setErrorData(JSONObject errorData) {
        if (errorData != null) {
            this.errorData = errorData.toString();
        }
        else {
            this.errorData = null;
        }
    }

    public String getAgentVersion() {
        return this.agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }
    
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getEndpointId() {
        return this.endpointId;
    }

    public AgentId getAgentId() {
        return new AgentId(getEndpointId());
    }
    
    public URI getJMSURI() {
    	String protocol = "jms";
    	String host = endpointId;
    	try {
    	    URI resourceURI = new URI(protocol, host, null, null);
            return resourceURI;
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("Agent " + this + " did not produce a valid URI", e);
        }
    }
    
    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }
    
    public String getRelayId() {
        return relayId;
    }
    
    public void setRelayId(String relayId) {
        this.relayId = relayId;
    }
    
    public AgentStatus getAgentStatus() {
        return this.status;
    }

    public boolean isConnecting() {
        return this.status == AgentStatus.CONNECTING;
    }
    
    // Checks membership in FULLY_FUNCTIONAL_STATUSES by looping over it.
    public boolean isOnline() {
        boolean result = false;
        for (AgentStatus functionalStatus : FULLY_FUNCTIONAL_STATUSES) {
            if (this.status == functionalStatus) {
                result = true;
            }
        }
        return result;
    }
    
    public boolean isConnected() {
        boolean result = false;
        for (AgentStatus connectedStatus : CONNECTED_STATUSES) {
            if (this.status == connectedStatus) {
                result = true;
            }
        }
        return result;
    }
    
    public void setAgentStatus(AgentStatus status) {
        this.status = status;
        
        if (status == AgentStatus.ONLINE) {
            if (!versionIsAtLeast(MINIMUM_REQUIRED_VERSION)) {
                this.status = AgentStatus.UPGRADE_REQUIRED;
            }
            else if (!versionIsAtLeast(MINIMUM_RECOMMENDED_VERSION)) {
                this.status = AgentStatus.UPGRADE_RECOMMND;
            }
        }
    }
    
    public boolean versionIsAtLeast(Integer ... versionParts) {
        return versionIsAtLeast(Arrays.asList(versionParts));
    }
    
    // Every part must be non-null; with no recorded agent version the answer is false regardless
    // of the parts, otherwise AgentVersionHelper compares the string with the parts.
    public boolean versionIsAtLeast(Collection<Integer> versionParts) {
        Check.allNonNull(versionParts);
        if (agentVersion == null) {
            return false;
        }
        
        Integer[] array = versionParts.toArray(new Integer[0]);
        return AgentVersionHelper.versionIsAtLeast(agentVersion, array);
    }

    public long getDateCreated() {
        return this.dateCreated;
    }

    public boolean isDeleted() {
        return this.ghostedDate!=0;
    }
    
    // Allowed once while the date is 0; passing 0 keeps the agent undeleted and leaves the setter
    // usable again.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0L) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    public String getImpersonationUser() {
        return impersonationUser;
    }

    public void setImpersonationUser(String impersonationUser) {
        assertFieldChange(this.impersonationUser, impersonationUser, "Manage Impersonation");
        this.impersonationUser = impersonationUser;
    }

    // Null or empty values are returned unchanged; anything else is decrypted, and a decryption
    // failure becomes a RuntimeException.
    public String getImpersonationPassword() {
        String result = impersonationPassword;
        if (!StringUtils.isEmpty(result)) {
            try {
                result = CryptStringUtil.decrypt(result);
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        
        return result;
    }

    // Decrypts the stored value first so assertFieldChange compares plaintext old and new values;
    // the stored value is encrypted only when nonempty.
    public void setImpersonationPassword(String impersonationPassword) {
        String decryptedImpersonationPassword = "";
        try {
            decryptedImpersonationPassword = CryptStringUtil.decrypt(this.impersonationPassword);
        } catch (GeneralSecurityException e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Failed decryption while trying to set agent (%s) impersonation password", getId()), e);
                throw new TranslatableException("Failed to set agent impersonation password.", e);
            }
        }
        
        assertFieldChange(decryptedImpersonationPassword, impersonationPassword, "Manage Impersonation");
        
        try {
            // The literal "****" leaves the stored password unchanged, though the permission check
            // above has already run with it.
            if(!StringUtils.equals(impersonationPassword, "****")) {
                if (!StringUtils.isEmpty(impersonationPassword)) {
                    impersonationPassword = CryptStringUtil.encrypt(impersonationPassword);
                }
    
                this.impersonationPassword = impersonationPassword;
            }
        } catch (GeneralSecurityException e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Failed encryption while trying to set agent (%s) impersonation password.", getId()), e);
            }
            
            throw new TranslatableException("Failed to set agent impersonation password.", e);
        }

    }
    
    public String getImpersonationGroup() {
        return impersonationGroup;
    }

    public void setImpersonationGroup(String impersonationGroup) {
        assertFieldChange(this.impersonationGroup, impersonationGroup, "Manage Impersonation");
        this.impersonationGroup = impersonationGroup;
    }
    
    public Boolean isImpersonationSudo() {
        return impersonationSudo;
    }
    
    public void setImpersonationSudo(Boolean impersonationSudo) {
        assertFieldChange(this.impersonationSudo, impersonationSudo, "Manage Impersonation");
        this.impersonationSudo = impersonationSudo;
    }
    
    public Boolean isImpersonationForce() {
        return impersonationForce;
    }
    
    public void setImpersonationForce(Boolean impersonationForce) {
        assertFieldChange(this.impersonationForce, impersonationForce, "Manage Impersonation");
        this.impersonationForce = impersonationForce;
    }
    
    // Builds the token from the decrypted password and the sudo flag, leaving out the force flag;
    // any failure, such as decryption, is rethrown with the agent id appended.
    public ImpersonationToken createImpersonationToken() {
        try {
            ImpersonationToken token = new ImpersonationToken(getImpersonationUser(), 
                                                              getImpersonationGroup(), 
                                                              getImpersonationPassword(), 
                                                              isImpersonationSudo());
            return token;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + " on agent " + getId(), e);
        }
    }
    
    // Loads the sheet at the constructor's path on first use and caches it; the cache is
    // transient, so a deserialized agent loads it again.
    public PropSheet getPropSheet() {
        if (this.propSheet == null) {
            Handle handle = new Handle(("agents/" + id + "/propSheet"), -1);
            this.propSheet = getPropSheetFactoryRegistry().getPropSheetForHandle(handle);
        }
        
        return this.propSheet;
    }
    
    // Writes without a permission check, while getProperty calls assertRead before reading.
    public void setProperty(String name, String value) {
        getPropSheet().setPropValue(name, value);
    }

    public String getProperty(String name) {
        assertRead();
        return getPropSheet().getPropValue(name);
    }
    
    // Two agents are equal exactly when their ids are equal; name and other fields are ignored.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Agent) {
            Agent other = (Agent) obj;
            result = (other.getId().equals(getId()));
        }

        return result;
    }

    // Mixes the runtime class hash with the id hash, so equal agents of the same class hash alike.
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }

    // Orders by name only; a null argument compares as 0.
    @Override
    public int compareTo(Agent other) {
        int result = 0;
        if (other != null) {
            result = this.name.compareTo(other.getName());
        }
        return result;
    }
    
    // Adds each tag not already present, with no permission check, so repeated tags are stored
    // once.
    @Override
    public void addTag(Tag... tags) {
        for (Tag tag : tags) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }

    // Requires both actions before removing anything; removing a tag that is absent has no effect.
    @Override
    public void removeTag(Tag... tags) {
        assertAction("Edit Basic Settings");
        assertAction("Manage Version Imports");

        for (Tag tag : tags) {
            this.tags.remove(tag);
        }
    }

    @Override
    public boolean hasTag(Tag tag) {
        return this.tags.contains(tag);
    }

    @Override
    public List<Tag> getTags() {
        return Collections.unmodifiableList(this.tags);
    }

    // Iterates over a copy while removing tags missing from the new collection, then adds missing
    // ones through addTag, e.g. current [A, B] and new [B, C] gives [B, C].
    @Override
    public void setTags(Collection<Tag> tags) {
        assertAction("Manage Version Imports");
        
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                this.tags.remove(existingTag);
            }
        }

        for (Tag newTag : tags) {
            addTag(newTag);
        }
    }

    // Queries the resource factory on every call; the result is not cached.
    public boolean hasResource() {
        return !this.getResourceFactory().getResourcesUsingAgentDirectly(this).isEmpty();
    }
    
    public void setLicenseType(UCDLicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public UCDLicenseType getLicenseType() {
        return licenseType;
    }

    // Any license type other than NONE counts as licensed.
    public boolean isLicensed() {
        return licenseType != UCDLicenseType.NONE;
    }

    // Both the general and the z/OS floating types count as floating.
    public boolean isFloating() {
        return licenseType == UCDLicenseType.FLOATING || licenseType == UCDLicenseType.ZOS_FLOATING;
    }

    public Integer getLastPropertiesHash() {
        return lastPropertiesHash;
    }

    public void setLastPropertiesHash(Integer lastPropertiesHash) {
        this.lastPropertiesHash = lastPropertiesHash;
    }

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }

    /**
     * @return either the current time, if the agent status is "online",
     * or the last recorded contact time otherwise
     */
    public Long getLastContact() {
        Long result = null;
        if (getAgentStatus() == AgentStatus.ONLINE) {
            result = System.currentTimeMillis();
        }
        else {
            result = lastContact;
        }

        return result;
    }
    
    public void setLastContact() {
        this.lastContact = System.currentTimeMillis();
    }

    void setLastContact(Long lastContact) {
        this.lastContact = lastContact;
    }
    
    // Depends on the "sys.os.name" property in the agent's property sheet matching exactly "z/OS".
    public boolean isZOSAgent() {
        String osName = getPropSheet().getPropValue("sys.os.name");
        return "z/OS".equals(osName);
    }

    // True only for a z/OS agent whose "sys.os.isRDT" property is exactly "true"; a missing
    // property gives false.
    public boolean isZOS_RDTAgent() {
        boolean isRDT = false;

        if (isZOSAgent()) {
            String sysRdt = getPropSheet().getPropValue("sys.os.isRDT");

            if (sysRdt != null) {
                isRDT = sysRdt.equals("true");
            }
        }

        return isRDT;
    }

    public String getTestResult() {
        return testResult.getResult();
    }

    public void setTestResult(String testResult) {
        this.testResult.setResult(testResult);
    }
    
    // Needs both the global "Manage Security" action and this agent's "Edit Basic Settings",
    // including when clearing the key with null.
    public void setApiKey(UDApiKey key) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        assertAction("Edit Basic Settings");
        apikey = key;
    }
    
    public UDApiKey getApiKey() {
        return apikey;
    }
    
    // Clearing with null skips the permission checks; storing a certificate needs both and encodes
    // its DER bytes as Base64.
    public void setJMSCert(X509Certificate cert) throws CertificateEncodingException {
        if (cert == null) {
            jmsCert = null;
        }else {
            SecuritySchemaHelper.getInstance().assertAction("Manage Security");
            assertAction("Edit Basic Settings");
            jmsCert = new Base64Codec().encodeToString(cert.getEncoded());
        }
    }
    
    // Decodes and parses the stored text as X.509 on every call; null when nothing is stored.
    public X509Certificate getJMSCert() throws CertificateException {
        if (jmsCert == null) {
            return null;
        }else {
            byte[] certBytes = new Base64Codec().decodeFromString(jmsCert);
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
        }
    }
    
    // Valid when the API key and certificate are both present or both absent; a certificate that
    // cannot be parsed also makes it invalid, e.g. a key with no certificate gives false.
    public boolean hasValidApiKey() {
        try {
            if ((getApiKey() == null && getJMSCert() != null)
                || (getApiKey() != null && getJMSCert() == null)) {
                return false;
            } 
        }catch (CertificateException e) {
            return false;
        }
        return true;
        
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    // Copies the API key and raw certificate string to the other agent, then clears both here;
    // setApiKey checks permissions on both agents, while the certificate moves through the
    // unchecked PublicKeyPin setters.
    public void moveNetworkSecurityConfigTo(Agent agentToGain) {
        agentToGain.setApiKey(this.getApiKey());
        agentToGain.setPinnedPublicKeyCertificate(this.getPinnedPublicKeyCertificate());
        this.setApiKey(null);
        this.setPinnedPublicKeyCertificate(null);
    }
    
    // Returns the stored Base64 string as is, the same field getJMSCert parses.
    @Override
    public String getPinnedPublicKeyCertificate() {
        return this.jmsCert;
    }
    
    @Override
    public void setPinnedPublicKeyCertificate(String certificate) {
        this.jmsCert = certificate;
    }
    
    // No modification dates are stored, so the date getters return 0 and the date setters discard
    // their argument.
    @Override
    public long getPinnedPublicKeyCertificateModifiedDate() {
        // not used
        return 0;
    }
    
    @Override
    public void setPinnedPublicKeyCertificateModifiedDate(long certificateLastModified) {
        // not used
    }
    
    @Override
    public long getPinnedPublicKeyModifiedDate() {
        // not used
        return 0;
    }
    
    @Override
    public void setPinnedPublicKeyModifiedDate(long publicKeyLastModified) {
        // not used
    }
    
}
