/*
 * Reads and writes a bill of materials file, which lists the files of one artifact set together
 * with its project name, build life id and set name. The current format starts with a "BOM
 * version:1" line, then one line each for project, id and set name. The legacy format puts
 * "project id" on its first line and has no set name, so read fills in UNKNOWN_SET. After the
 * header comes one path per line, written relative to the BOM's own directory when the file lies
 * under it. read resolves each path back against that directory and canonicalizes it.
 */
package com.torrotix.codestation2.client.base;

import com.torrotix.codestation2.client.util.Util;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the files of an artifact set of a project build life, readable from and writable to a file.
 *
 */
public class BillOfMaterials implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Legacy header pattern: any text, then whitespace, then trailing digits. For example, "core
     * 42" gives project "core" and id 42.
     */
    private static final Pattern V0_HEADER_PATTERN = Pattern.compile("^(.*)\\s+(\\d+)$");
    private static final Pattern V1_HEADER_PATTERN = Pattern.compile("^BOM version:(\\d+)$");

    private static final int VERSION_1 = 1;

    private static final int LATEST_VERSION = VERSION_1;

    /**
     * Set name given to BOMs read from the legacy format, which stores none.
     */
    public static final String UNKNOWN_SET = "UNKNOWN SET";

    private final String project;
    private final Long buildLifeId;
    private final String setName;
    /**
     * Held through Util.immutableList, so getFiles hands out this same list.
     */
    private final List<File> files;

    /**
     * Method read.
     * @param src File
     * @throws IOException
     * @return BillOfMaterials
     */
    public static BillOfMaterials read(File src) throws IOException {
        try {
            BufferedReader in = IO.buffer(IO.reader(new FileInputStream(src), CHARSET));
            try {
                String header = in.readLine();
    
                // An empty file returns null, the same as a missing file.
                if (header == null) {
                    return null;
                }
                
                Matcher matcher = V1_HEADER_PATTERN.matcher(header);
                
                String project;
                Long id;
                String setName;
                
                if (matcher.matches()) {
                    // The regex guarantees digits, but a value too large for an int still fails in
                    // parseVersion with an IOException.
                    int version = parseVersion(matcher.group(1));
                    if (version != VERSION_1) {
                        throw new IOException("Invalid file format: version " + version + " not supported");
                    }
                    
                    // If the file ends early, readLine returns null. A missing id line then fails
                    // in parseProjectId as an IOException, and a missing project or set-name line
                    // fails in the constructor with a NullPointerException.
                    project = in.readLine();
                    id = parseProjectId(in.readLine());
                    setName = in.readLine();
                }
                else {
                    matcher = V0_HEADER_PATTERN.matcher(header);
        
                    if (!matcher.matches()) {
                        throw new IOException("Invalid file format: unable to parse metadata");
                    }
                    
                    project = matcher.group(1);
                    id = parseProjectId(matcher.group(2));
                    setName = UNKNOWN_SET;
                }
    
                List<File> files = new ArrayList<File>();
    
                String line;
                while ((line = in.readLine()) != null) {
                    File file = new File(line);
    
                    // A relative entry is resolved against the BOM's canonical directory. For
                    // example, "lib/c.jar" in /a/b/x.bom becomes /a/b/lib/c.jar.
                    if (!file.isAbsolute()) {
                        File parent = src.getCanonicalFile().getParentFile();
                        file = new File(parent, line);
                    }
                    
                    // Entries are canonicalized so they match the canonical paths that writeV1 and
                    // writeV0 strip the base from.
                    file = file.getCanonicalFile();
                    files.add(file);
                }
    
                return new BillOfMaterials(project, id, setName, files);
            }
            finally {
                // Closing in finally releases the reader even when a header parse throws an
                // IOException.
                IO.close(in);
            }
        }
        catch (FileNotFoundException e) {
            // A missing source file yields null rather than an exception, so callers must check
            // for null.
            return null;
        }
    }

    
    /**
     * Method parseVersion.
     * @param str String
     * @throws IOException
     * @return int
     */
    private static int parseVersion(String str) throws IOException {
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            IOException ioe = new IOException("Invalid file format: unable to parse version");
            ioe.initCause(e);
            throw ioe;
        }
    }

    
    /**
     * Method parseProjectId.
     * @param str String
     * @throws IOException
     * @return Long
     */
    private static Long parseProjectId(String str) throws IOException {
        try {
            // A null or non-numeric string throws NumberFormatException, which becomes an
            // IOException below.
            return new Long(str);
        }
        catch (NumberFormatException e) {
            IOException ioe = new IOException("Invalid file format: unable to parse project id");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Constructor for BillOfMaterials.
     * @param project String
     * @param buildLifeId Long
     * @param setName String
     * @param files List<File>
     */
    public BillOfMaterials(String project, Long buildLifeId, String setName, List<File> files) {
        // Each null check names the offending argument in its NullPointerException message.
        if (project == null) {
            throw new NullPointerException("project");
        }
        if (buildLifeId == null) {
            throw new NullPointerException("id");
        }
        if (setName == null) {
            throw new NullPointerException("setName");
        }
        if (files == null) {
            throw new NullPointerException("files");
        }

        this.project = project;
        this.buildLifeId = buildLifeId;
        this.setName = setName;
        this.files = Util.immutableList(files);
    }

    /**
     * Method getProject.
     * @return String
     */
    public String getProject() {
        return project;
    }

    /**
     * Method getBuildLifeId.
     * @return Long
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    /**
     * Method getSetName.
     * @return String
     */
    public String getSetName() {
        return setName;
    }

    /**
     * Method getFiles.
     * @return List<File>
     */
    public List<File> getFiles() {
        return files;
    }

    /**
     * Method write.
     * @param dst File
     * @throws IOException
     */
    public void write(File dst) throws IOException {
        // This switches on a constant, so the default branch is reached only if LATEST_VERSION
        // gets a value with no matching case.
        switch (LATEST_VERSION) {
        case VERSION_1:
            writeV1(dst);
            break;
        default:
            throw new IllegalStateException(String.valueOf(LATEST_VERSION));
        }
    }

    /**
     * Method writeV1.
     * @param dst File
     * @throws IOException
     */
    public void writeV1(File dst) throws IOException {
        // The parent directory is created first so that opening the FileOutputStream does not fail
        // when it is absent.
        File parent = dst.getCanonicalFile().getParentFile();

        IO.mkdirs(parent);
        
        // A trailing separator limits the prefix match to whole directory names. For example, base
        // "/a/b/" does not match "/a/bc/x", but "/a/b" would.
        String base = parent.getPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }

        PrintWriter out = IO.printer(IO.writer(IO.buffer(new FileOutputStream(dst)), CHARSET));
        try {
            // The literal 1 must match VERSION_1, because read rejects any other version.
            out.println("BOM version:" + 1);
            out.println(project);
            out.println(buildLifeId);
            out.println(setName);
            // Files outside the base directory are written as absolute paths, which read keeps
            // unchanged.
            for (Object element : files) {
                File file = (File) element;
                String pathname = file.getCanonicalPath();
                
                if (pathname.startsWith(base)) {
                    pathname = pathname.substring(base.length());
                }
                
                out.println(pathname);
            }
        }
        finally {
            IO.close(out);
        }
    }
    
    /**
     * Writes the Bill Of Materials to the given file in the old format without a version header
     * @param dst
     * @throws IOException
     */
    public void writeV0(File dst) throws IOException {
        // Uses the same relativization as writeV1 but writes only the single "project id" header
        // line, so reading the result back gives UNKNOWN_SET as the set name.
        File parent = dst.getCanonicalFile().getParentFile();

        IO.mkdirs(parent);
        
        String base = parent.getPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }

        PrintWriter out = IO.printer(IO.writer(IO.buffer(new FileOutputStream(dst)), CHARSET));
        try {
            out.print(project);
            out.print(" ");
            out.println(buildLifeId.toString());
            for (Object element : files) {
                File file = (File) element;
                String pathname = file.getCanonicalPath();
                
                if (pathname.startsWith(base)) {
                    pathname = pathname.substring(base.length());
                }
                
                out.println(pathname);
            }
        }
        finally {
            IO.close(out);
        }
    }
}
