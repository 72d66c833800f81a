/*
 * Base for step configs that are never saved: the constructor passes false as the new-state flag
 * to StepConfig, and store and every dirty, new and deleted state setter do nothing, so inherited
 * setters still change fields but flag no changes.
 */
package com.torrotix.ubuild.domain.step;

public abstract class GeneratedStepConfig
extends StepConfig {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    protected GeneratedStepConfig() {
        super(false);
    }

    @Override
    public void store() {
        // noop
    }

    @Override
    public void setDirty() {
        // noop
    }

    @Override
    public void setDirty(boolean isDirty) {
        // noop
    }

    @Override
    public void setNew() {
        // noop
    }

    @Override
    public void setNew(boolean isNew) {
        // noop
    }

    @Override
    public void setDeleted() {
        // noop
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        // noop
    }
}
