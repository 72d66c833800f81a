package com.torrotix.ubuild.domain.persistent;

/**
 * A Handle that also has the name of the targeted Persistent.
 * This allows one to display the name of an object without having
 * to dereference the Handle.
 */
public class NamedHandle extends Handle {
    private static final long serialVersionUID = 1L;
    
    private String name;
    
    public NamedHandle() {
        super();
        this.name = null;
    }
    
    public NamedHandle(Class targetClass, Long id, String name) {
        super(targetClass, id);
        this.name = name;
    }
    
    public NamedHandle(String className, Long id, String name) throws ClassNotFoundException {
        super(className, id);
        this.name = name;
    }

    /**
     * The super constructor rejects null before getName is called.
     */
    public NamedHandle(Persistent persistent) {
        super(persistent);
        this.name = persistent.getName();
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * @return a typical Handle, dropping the name.
     */
    public Handle toHandle() {
        // Drops the name, so the result equals a plain Handle to the same target.
        return new Handle(getTargetClass(), getId());
    }
    
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 79 * hash + (name != null ? name.hashCode() : 0);

        return hash;
    }
    
    /**
     * Requires the same class as well as the same target, and names must match. Two null names
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean superEquality = super.equals(o);
        
        if (superEquality && (o instanceof NamedHandle)) {
            NamedHandle that = (NamedHandle)o;
            if (getName() != null) {
                return getName().equals(that.getName());
            }
            else if (that.getName() == null) {
                return true;
            }
        }
        
        return false;
    }
}
