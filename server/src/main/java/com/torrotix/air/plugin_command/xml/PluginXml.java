package com.torrotix.air.plugin_command.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The part of a plug-in's plugin.xml that the agent runs: the command of each step type,
 * <code>&lt;step-type name="..."&gt;&lt;command program="..."&gt;&lt;arg value="..."/&gt;...</code>.
 */
@XmlRootElement(name = "plugin")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginXml {

    @XmlElement(name = "step-type")
    private List<StepType> stepTypes = new ArrayList<StepType>();

    /**
     * @return the command of the step type of that name, or null if there is none
     */
    public Command getCommand(String stepTypeName) {
        for (StepType stepType : stepTypes) {
            if (stepTypeName.equals(stepType.name)) {
                return stepType.command;
            }
        }
        return null;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class StepType {
        @XmlAttribute
        private String name;

        @XmlElement
        private Command command;
    }

    /**
     * A program and its arguments, as written (before any ${name} is replaced).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Command {
        @XmlAttribute
        private String program;

        @XmlElement(name = "arg")
        private List<Arg> args = new ArrayList<Arg>();

        public String getProgram() {
            return program;
        }

        public List<String> getArgs() {
            List<String> result = new ArrayList<String>();
            for (Arg arg : args) {
                result.add(arg.value);
            }
            return result;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Arg {
        @XmlAttribute
        private String value;
    }
}
