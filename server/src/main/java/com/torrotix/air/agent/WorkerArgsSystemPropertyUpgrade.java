/*
 * Rewrites AGENT_HOME/bin/worker-args.conf so that a given -D system property appears among the
 * lines before the -jar line, copying everything else as is. It streams the file into
 * worker-args.conf.new. A matching -Dname line is replaced when createOnly is false and the value
 * differs; if no match was seen, -Dname=value is inserted just above -jar. The new file replaces
 * the old one only if something changed; otherwise it is deleted and upgrade returns false.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Modify or insert a particular system property into worker-args.conf.
 */
public class WorkerArgsSystemPropertyUpgrade implements AgentUpgrade {
    private String name;
    private String value;
    private boolean createOnly;
    
    public WorkerArgsSystemPropertyUpgrade(String name, String value, boolean createOnly) {
        this.name = name;
        this.value = value;
        this.createOnly = createOnly;
    }
    
    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {

        boolean result = false;
        boolean found = false;
        boolean jarFound = false;
        
        String agentHome = System.getenv("AGENT_HOME");
        File agHomeFile = new File(agentHome);
        File workerArgs = new File(agHomeFile, "bin/worker-args.conf");
        File outFile = new File(agHomeFile, "bin/worker-args.conf.new");
        PrintWriter writer = new PrintWriter(new FileWriter(outFile));
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(workerArgs));
        }
        catch (Exception e) {
            IO.close(writer);
            IO.delete(outFile);
            // Removes the half-opened output file before rethrowing, so a missing worker-args.conf
            // leaves no .new file behind.
            throw e;
        }
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                boolean writeLine = true;
                
                if (!jarFound) {
                    if (line.startsWith("-D")) {
                        // Splitting at the first "=" only keeps any later ones in the value:
                        // "-Dopts=a=b" gives name opts and value a=b.
                        final String[] pieces = line.substring(2).split("=", 2);
                        final String curPropName = pieces[0];
                        // a property given without "=" has an empty value
                        final String curPropValue = pieces.length > 1 ? pieces[1] : "";
                        
                        if (curPropName.equals(name)) {
                            found = true;
                            
                            // With createOnly an existing entry is never touched. Otherwise
                            // "-Dfoo=1", for name foo and value 2, becomes "-Dfoo=2", and an equal
                            // value is copied unchanged.
                            if (!createOnly
                                    && !value.equals(curPropValue)) {
                                writer.println("-D" + name + "=" + value);
                                result = true;
                                writeLine = false;
                            }
                        }
                    }
                    else if (line.trim().equals("-jar")) {
                        jarFound = true;
                        
                        if (!found) {
                            // Written before the -jar line itself, which is still copied below; if
                            // the file has no -jar line, nothing is inserted.
                            writer.println("-D" + name + "=" + value);
                            result = true;
                        }
                    }
                }
                
                if (writeLine) {
                    writer.println(line);
                }
            }
        }
        finally {
            IO.close(writer);
            IO.close(reader);
        }
        
        if (result) {
            IO.move(outFile, workerArgs);
        }
        else {
            IO.delete(outFile);
        }
        
        return result;
    }
}
