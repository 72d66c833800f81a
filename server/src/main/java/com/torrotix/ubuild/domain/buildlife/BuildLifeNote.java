/*
 * A text note with an author and creation time, kept as a dependent persistent object. The author
 * is stored as a handle with a transient cached user filled lazily by getAuthor, and the
 * handle-only constructor lets a note be built without loading the user.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;

import java.util.Date;

public class BuildLifeNote extends AbstractPersistentDependent
{
    private static final long serialVersionUID = -211706066992587351L;

    private transient UBuildUser user = null;
    private Handle userHandle = null;
    private String content = null;
    private Date creationTime;
    
    /**
     * Default constructor.
     */
    protected BuildLifeNote()
    {
        super();
    }
    
    /**
     * Constructor.
     */
    public BuildLifeNote(String content, UBuildUser author)
    {
        this.user = author;
        this.userHandle = Handle.valueOf(author);
        this.creationTime = new Date();
        this.content = content;
    }
    
    /**
     * Constructor without dereferencing user.
     */
    public BuildLifeNote(String content, Handle authorHandle)
    {
        this.user = null;
        this.userHandle = authorHandle;
        this.creationTime = new Date();
        this.content = content;
    }

    public String getContent()
    {
        return content;
    }
    
    public Date getCreationDate()
    {
        // Returns a copy so callers cannot change the stored time; null when no time was set, as
        // with the default constructor.
        return this.creationTime == null ? null : (Date) this.creationTime.clone();
    }

    public UBuildUser getAuthor()
    {
        // Returns null when neither a user nor a handle is set.
        if (user == null && userHandle != null)
        {
            this.user = (UBuildUser) userHandle.dereference();
        }
        return user;
    }
}
