/*
 * Downloads a remote file to a local file by running "scp -f" on the remote host and exchanging
 * the scp protocol over the exec channel. exec sends a zero byte to request data, then for each
 * header starting with 'C' parses the size and name, acknowledges, copies exactly that many bytes
 * into the local file, and checks the status byte that follows. readFileSize and readFileName
 * consume the header fields in order, and checkAck reads status bytes.
 */
package com.torrotix.sshclient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ScpFromCommand implements Command {

    private final String remoteFilePath;
    private final File localFile;

    public ScpFromCommand(String remoteFilePath, File localFile) {
        if ((remoteFilePath == null) || (remoteFilePath.length() == 0)) {
            throw new IllegalArgumentException("File path to scp from remote host must not be empty: " + remoteFilePath);
        }
        if (localFile == null) {
            throw new IllegalArgumentException("File to download to locally must be specified.");
        }
        this.remoteFilePath = remoteFilePath;
        this.localFile = localFile;
    }

    public int exec(Session session) throws Exception {
        // Stays -1 when the first byte read is not a 'C' header, so no file data was received.
        int rval = -1;
        ChannelExec channel = null;
        channel = (ChannelExec) session.openChannel("exec");
        // Escape embedded single quotes so the path stays one shell argument
        channel.setCommand("scp -f '" + remoteFilePath.replace("'", "'\\''") + "'");

        OutputStream out = channel.getOutputStream();
        InputStream in = channel.getInputStream();

        FileOutputStream fos = null;
        try {
            channel.connect(3000);

            // The local file is created or truncated only after the channel has connected.
            fos = new FileOutputStream(localFile);
            byte[] buf = new byte[1024];
            // Send \0
            out.write(0); out.flush();

            while (true) {
                int c=in.read();
                // Any other byte, including -1 at end of stream or an error status, ends the loop.
                if (c != 'C') {
                    break;
                }
                // Read 4 bytes
                in.read(buf, 0, 4);
                // Read literal 0x20
                in.read();
                // Read size of file
                long filesize = readFileSize(in);
                // Read filename
                readFileName(in);

                // Send \0
                out.write(0); out.flush();

                int byte_read = 0;
                long remaining_file_size = filesize;
                while (remaining_file_size > 0) {
                    // Each read asks for at most one buffer; a 2500-byte file is read as 1024,
                    // 1024 and 452 bytes, and the cast is applied only when remaining is below
                    // 1024.
                    int bytes_to_read = buf.length < remaining_file_size ? buf.length : (int) remaining_file_size;
                    byte_read = in.read(buf, 0, bytes_to_read);
                    if (byte_read < 0) {
                        throw new IOException("Unable to read the full file from the remote server. Read " + (filesize - remaining_file_size) + " / " + filesize + " bytes.");
                    }
                    fos.write(buf, 0, byte_read);
                    remaining_file_size -= byte_read;
                }

                // The remote side sends a status byte after the data; the zero acknowledgement is
                // sent only when that byte is 0.
                rval = checkAck(in);
                if (rval == 0) {
                    // Send \0
                    out.write(0); out.flush();
                }
            }
        }
        finally {
            // fos is null when the connect or the file open failed, in which case only the channel
            // is disconnected.
            if (fos != null) {
                fos.close();
            }
            channel.disconnect();
        }
        return rval;
    }

    /**
     * Accumulates decimal digits until a space: "1536 " gives 1, 15, 153, 1536; a leading space
     * yields 0, and end of stream throws.
     */
    private long readFileSize(InputStream in) throws IOException {
        byte[] buf = new byte[1];
        long filesize=0L;
        while (true) {
            int bytesRead = in.read(buf, 0, buf.length);
            if (bytesRead < 0) {
                throw new IOException("Unable to read file size response.");
            }
            if (buf[0]==' ') {
                break;
            }
            filesize = filesize*10L + (buf[0]-'0');
        }
        return filesize;
    }

    /**
     * Reads one byte at a time up to the newline, doubling the buffer when it fills (1024 to
     * 2048), and decodes the name without the newline using the platform default charset.
     */
    private String readFileName(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        String file = null;
        int i=0;
        while (true) {
            if (i == buf.length) {
                buf = Arrays.copyOf(buf, buf.length * 2);
            }
            if (in.read(buf, i, 1) < 0) {
                throw new IOException("Unable to read file name response.");
            }
            if (buf[i]=='\n'){
                file=new String(buf, 0, i);
                break;
            }
            i++;
        }
        return file;
    }

    /**
     * Checks the acknowledge after receiving data.
     *
     * @param in The data input stream.
     * @return  b may be 0 for success,
     *          1 for error,
     *          2 for fatal error,
     *          -1
     */
    protected int checkAck(InputStream in) throws IOException {
        // Status 1 or 2 is followed by a message line, which is read up to a newline or end of
        // stream and printed to standard output; any other value, such as -1 at end of stream, is
        // returned without reading further.
        int b = in.read();
        switch(b) {
            case 0:
                break;
            case 1:
            case 2:
                StringBuffer sb = new StringBuffer();
                while (true) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    sb.append((char)c);
                    if (c=='\n') {
                        break;
                    }
                }

                if(b==1){ // error
                    System.out.print(sb.toString());
                }
                if(b==2){ // fatal error
                    System.out.print(sb.toString());
                }
                break;
        }
        return b;
    }
}
