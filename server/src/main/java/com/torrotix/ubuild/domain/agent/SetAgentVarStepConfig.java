/*
 * A step configuration that stores a variable name and value, serialized through XML annotations.
 * buildStep turns it into a SetAgentVarStep, and duplicate copies it into a new instance. Each
 * setter marks the config dirty only when the new value actually differs from the current one.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.agent.SetAgentVarStep;

/**
 * The annotations map the fields to XML elements named step-config, varname and varvalue.
 */
@XMLSerializableElement(name = "step-config")
public class SetAgentVarStepConfig
extends StepConfig {
    private static final long serialVersionUID = 6970320446428379175L;

    // Attributes ==============================================================
    @XMLBasicElement(name = "varname")
    String varname = null;
    /**
     * Both fields start null, so a new config has no variable set.
     */
    @XMLBasicElement(name = "varvalue")
    String varvalue = null;
    
    // Constructors ============================================================
    public SetAgentVarStepConfig() {
        // Passes null to the superclass constructor, whereas the protected constructor passes an
        // explicit isNew flag.
        super(null);
    }

    protected SetAgentVarStepConfig(boolean isNew) {
        super(isNew);
    }

    // Accessors ===============================================================
    public void setVarName(String varname) {
        // Null-safe comparison: null to null, or "A" to an equal "A", changes nothing, and only a
        // real change calls setDirty before storing the new value.
        if (varname == null ? this.varname != null 
                : !varname.equals(this.varname)
        ) {
            setDirty();
            this.varname = varname;
        }
    }
    
    public String getVarName() {
        return this.varname;
    }
    
    public void setVarValue(String varvalue) {
        if (varvalue == null ? this.varvalue != null 
                : !varvalue.equals(this.varvalue)
        ) {
            setDirty();
            this.varvalue = varvalue;
        }
    }
    
    public String getVarValue() {
        return this.varvalue;
    }
    
    // Public ==================================================================
    @Override
    public String getName() {
        // Falls back to "Set Agent Var" when no name has been set.
        return (super.getName() != null 
                ? super.getName() 
                : "Set Agent Var");
    }

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // The step is built from this config, then the attributes common to all steps are copied
        // onto it.
        SetAgentVarStep result = new SetAgentVarStep(this);
        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.step.StepConfig#duplicate()
     */
    @Override
    public SetAgentVarStepConfig duplicate() {
        // Uses the public constructor; the setters then mark the copy dirty for any non-null
        // value.
        SetAgentVarStepConfig result = new SetAgentVarStepConfig();
        duplicateCommonAttributes(result);
        
        result.setVarName(this.getVarName());
        result.setVarValue(this.getVarValue());

        return result;
    }
    // End public ===============================================================
}
