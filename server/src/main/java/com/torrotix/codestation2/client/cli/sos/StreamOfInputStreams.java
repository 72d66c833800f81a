/*
 * Splits one input stream into a sequence of part streams separated by a boundary line, in a
 * multipart-like layout. The source starts with "--", the boundary and CRLF. Each later delimiter
 * is CRLF "--" boundary, followed by CRLF to begin the next part or by "--" and end of input to
 * finish. The constructor reads the opening boundary and creates the first part stream, and each
 * part pulls bytes through readForSubStream, which runs a byte-level state machine over the shared
 * source. Bytes that might begin a delimiter are held in a read-ahead buffer and handed back as
 * data if the match fails.
 */
package com.torrotix.codestation2.client.cli.sos;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class StreamOfInputStreams {
    
    private static final Logger log = Logger.getLogger(StreamOfInputStreams.class);
    
    private static final int CR = '\r';
    private static final int LF = '\n';
    private static final int DASH = '-';
    private static final int EOF = -1;
    
    /**
     * The CR, LF and two dashes that come before the boundary text in every delimiter after the
     * opening one.
     */
    private static final int DELIMITER_PREFIX_LENGTH = 2 + 2;
    
    
    private final ByteStream source;
    private final ByteString boundary;
    
    /**
     * Holds the CR, LF, dashes and matched boundary bytes of a possible delimiter until the
     * delimiter either completes and is discarded, or fails and is replayed as data.
     */
    private final ReadAheadBuffer buffer;
    
    /**
     * The part stream being read; replaced when a delimiter ends in CRLF, and set to null once the
     * closing delimiter or close is reached.
     */
    private InputSubStream currentStream;
    
    
    /**
     * Each state names how much of a delimiter has been seen so far; START is used only before the
     * opening boundary, and END and ERROR are terminal as enforced by transition.
     */
    private enum State {
        
        START,
        DATA,
        DATA_CR,
        DATA_CRLF,
        DATA_CRLF_DASH,
        DATA_CRLF_DASH_DASH,
        BOUNDARY,
        BOUNDARY_CR,
        BOUNDARY_DASH,
        END,
        ERROR
        
    }
    
    private State state = State.START;
    /**
     * Number of boundary bytes matched so far in DATA_CRLF_DASH_DASH; reset to 0 on a full match
     * or on a mismatch.
     */
    private int boundaryIndex;
    
    
    /**
     * Fails with StreamCorruptedException if the input does not begin with a valid opening
     * boundary line; no part stream exists until this succeeds.
     */
    public StreamOfInputStreams(InputStream source) throws IOException {
        this.source = new ByteStream(source);
        
        this.boundary = readOpenBoundary();
        
        // At most CR, LF, two dashes and all but the last boundary byte are ever buffered, because
        // the final matching byte discards the buffer instead of adding to it; for boundary "abc"
        // that is 3 + 4 - 1 = 6 bytes.
        this.buffer = new ReadAheadBuffer(boundary.length() + DELIMITER_PREFIX_LENGTH - 1);
        
        startFirstStream();
    }
    
    /**
     * Returns null after the closing delimiter has been read or after close.
     */
    public InputStream current() {
        return currentStream;
    }
    
    /**
     * If the parser has already failed it stays in ERROR instead of moving to END; the source is
     * closed in every case.
     */
    public void close() throws IOException {
        try {
            if (state() != State.ERROR) {
                transition(State.END);
            }
            
            closeCurrentStream();
            endAllStreams();
        }
        finally {
            source.close();
        }
    }
    
    /**
     * Returns the next data byte of the current part, or EOF (-1) when a delimiter ends that part;
     * the parts created here are given this instance. Any exception, including corruption, runs
     * sourceBroken before it propagates, so the parser is left in ERROR with the source closed.
     */
    int readForSubStream() throws IOException {
        boolean successful = false;
        
        int b;
        
        try {
            b = readViaStateMachine();
            
            successful = true;
        }
        finally {
            if (! successful) {
                sourceBroken();
            }
        }
        
        return b;
    }
    
    /**
     * Replayed bytes come first: while the buffer is non-empty, each call returns one of them
     * without reading the source, so a failed delimiter match reaches the caller byte by byte and
     * in order.
     */
    private int readViaStateMachine() throws IOException {
        if (flushingBuffer()) {
            return unbuffer();
        }
        
        int b;
        
        for (;;) {
            b = read();
            
            switch (state()) {
            case DATA: {
                switch (b) {
                case EOF: {
                    // End of input inside a part is corruption, because every part must be ended
                    // by a delimiter.
                    streamCorrupted(EOF, CR, Integer.MAX_VALUE);
                    continue;
                }
                // A CR may start a delimiter, so it is held back instead of being returned.
                case CR: {
                    buffer(b);
                    transition(State.DATA_CR);
                    continue;
                }
                default: {
                    transition(State.DATA);
                    return b;
                }
                }
                }
            case DATA_CR: {
                switch (b) {
                case LF: {
                    buffer(b);
                    transition(State.DATA_CRLF);
                    continue;
                }
                default: {
                    // The byte that broke the match is pushed back so it is examined again in
                    // DATA, which matters when it is itself the CR of a real delimiter; this call
                    // returns the first buffered byte.
                    unread(b);
                    transition(State.DATA);
                    return flushBuffer();
                }
                }
                }
            case DATA_CRLF: {
                switch (b) {
                case DASH: {
                    buffer(b);
                    transition(State.DATA_CRLF_DASH);
                    continue;
                }
                default: {
                    unread(b);
                    transition(State.DATA);
                    return flushBuffer();
                }
                }
                }
            case DATA_CRLF_DASH: {
                switch (b) {
                case DASH: {
                    buffer(b);
                    transition(State.DATA_CRLF_DASH_DASH);
                    continue;
                }
                default: {
                    unread(b);
                    transition(State.DATA);
                    return flushBuffer();
                }
                }
                }
            case DATA_CRLF_DASH_DASH: {
                // match the boundary byte by byte; on a mismatch the buffered bytes were data
                if (b == boundary.byteAt(boundaryIndex)) {
                    ++ boundaryIndex;
                    
                    if (boundaryIndex == boundary.length()) {
                        boundaryIndex = 0;
                        
                        // The whole delimiter has matched, so the buffered CR, LF, dashes and
                        // boundary bytes are dropped and never reach the part.
                        discardBuffer();
                        transition(State.BOUNDARY);
                        continue;
                    }
                    
                    buffer(b);
                    transition(State.DATA_CRLF_DASH_DASH);
                    continue;
                }
                
                // Example with boundary "abc" and input "\r\n--abd": CR, LF, both dashes, a and b
                // are buffered, then d mismatches and is unread. This call returns CR, the next
                // five calls return LF, "-", "-", a and b from the buffer, and only then is d read
                // again.
                boundaryIndex = 0;
                
                unread(b);
                transition(State.DATA);
                return flushBuffer();
            }
            // After the boundary text only CR, meaning another part follows, or a dash, starting
            // the closing "--", may come.
            case BOUNDARY: {
                switch (b) {
                case CR: {
                    transition(State.BOUNDARY_CR);
                    continue;
                }
                case DASH: {
                    transition(State.BOUNDARY_DASH);
                    continue;
                }
                default: {
                    streamCorrupted(b, CR, DASH);
                    continue;
                }
                }
                }
            case BOUNDARY_CR: {
                switch (b) {
                case LF: {
                    // The old part receives EOF from this call while current() already returns the
                    // new part.
                    startNextStream();
                    transition(State.DATA);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("End of stream, starting new stream");
                    }
                    
                    return EOF;
                }
                default: {
                    streamCorrupted(b, LF);
                    continue;
                }
                }
                }
            case BOUNDARY_DASH: {
                switch (b) {
                case DASH: {
                    // Closing delimiter: no further parts exist, and the source must end right
                    // after it or the stream is reported as corrupt.
                    endAllStreams();
                    
                    readEof();
                    
                    transition(State.END);
                    // The state is already END, so close only closes the source.
                    close();
                    
                    if (log.isDebugEnabled()) {
                        log.debug("End of stream, end of stream of streams");
                    }
                    
                    return EOF;
                }
                default: {
                    streamCorrupted(b, DASH);
                    continue;
                }
                }
                }
            default: {
                throw new IllegalStateException("Invalid stream state: " + state());
            }
            }
        }
    }
    
    private void endAllStreams() {
        currentStream = null;
    }
    
    private void closeCurrentStream() {
        InputSubStream stream = currentStream;
        
        if (stream != null) {
            stream.setClosed();
        }
    }
    
    private void startFirstStream() {
        startNextStream();
    }
    
    private void startNextStream() {
        currentStream = new InputSubStream(this);
    }
    
    private int flushBuffer() {
        if (log.isTraceEnabled()) {
            log.trace("Flushing read ahead buffer");
        }
        
        return unbuffer();
    }
    
    private boolean flushingBuffer() {
        return ! buffer.isEmpty();
    }
    
    private void discardBuffer() {
        buffer.discard();
    }
    
    private void buffer(int b) {
        buffer.buffer(b);
    }
    
    private int unbuffer() {
        return buffer.unbuffer();
    }
    
    private void sourceBroken() {
        // In ERROR, which is terminal, close() skips the END transition. A failing close is
        // ignored so the caller sees the original parse exception. END is terminal too and is kept.
        if (state() != State.END) {
            transition(State.ERROR);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Stream is broken");
        }
        
        try {
            close();
        }
        catch (IOException e) {
        }
    }
    
    private void streamCorrupted(String message) throws StreamCorruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Stream corruption detected");
        }
        
        throw new StreamCorruptedException(message);
    }
    
    private void streamCorrupted(int actual, int... expected) throws StreamCorruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Stream corruption detected");
        }
        
        throw new StreamCorruptedException(source.offset(), actual, expected);
    }
    
    private int read() throws IOException {
        return source.read();
    }
    
    private void unread(int b) {
        source.unread(b);
    }
    
    /**
     * Consumes "--", the boundary text and CRLF at the very start of the input, then moves from
     * START to DATA; a call in any other state throws.
     */
    private ByteString readOpenBoundary() throws IOException {
        if (state() != State.START) {
            throw new IllegalStateException("Can't read initial boundary outside START state");
        }
        
        readByte(DASH);
        readByte(DASH);
        
        ByteString boundary = readBoundary();
        
        readByte(CR);
        readByte(LF);
        
        if (log.isDebugEnabled()) {
            log.debug("Read initial boundary");
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Boundary: " + boundary);
        }
        
        transition(State.DATA);
        
        if (log.isDebugEnabled()) {
            log.debug("Started first stream");
        }
        
        return boundary;
    }
    
    /**
     * Collects bytes up to, but not including, the first CR, so a boundary can never contain CR.
     * The boundary must be 1 to 70 bytes long, and any other length is reported as corruption.
     */
    private ByteString readBoundary() throws IOException {
        ByteStringBuilder builder = new ByteStringBuilder();
        int count = 0;
        
        for (int b; (b = read()) != CR; ) {
            if (++count > 70) {
                streamCorrupted("Boundary too long");
            }
            
            builder.append((byte) b);
        }
        
        // The CR is pushed back so readOpenBoundary can check the full CRLF that ends the line.
        unread(CR);
        
        if (count < 1) {
            streamCorrupted("Boundary too short");
        }
        
        return builder.toByteString();
    }
    
    /**
     * Consumes one byte and requires it to be end of input.
     */
    private void readEof() throws IOException {
        int actual = read();
        
        if (actual != EOF) {
            streamCorrupted(actual, EOF);
        }
    }
    
    /**
     * Only byte values 0 to 255 can be expected, so EOF (-1) is rejected as an argument.
     */
    private void readByte(int expected) throws IOException {
        if (expected < 0 || expected > 255) {
            throw new IllegalArgumentException("Invalid byte: " + expected);
        }
        
        int actual = read();
        
        if (actual != expected) {
            streamCorrupted(actual, expected);
        }
    }
    
    /**
     * Moving to the current state is a no-op and is allowed even in END or ERROR. Otherwise END
     * and ERROR can never be left and START can never be re-entered, and each such attempt throws
     * IllegalStateException.
     */
    private void transition(State newState) {
        if (newState == state()) {
            return;
        }
        
        if (state() == State.ERROR) {
            throw new IllegalStateException("Can't transition out of ERROR state");
        }
        
        if (state() == State.END) {
            throw new IllegalStateException("Can't transition out of END state");
        }
        
        if (newState == State.START) {
            throw new IllegalStateException("Can't transition to START state");
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Transition " + state() + " -> " + newState);
        }
        
        state = newState;
    }
    
    private State state() {
        return state;
    }
    
}
