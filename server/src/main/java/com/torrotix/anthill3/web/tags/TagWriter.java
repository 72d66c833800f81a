package com.torrotix.anthill3.web.tags;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * A limited output writer with some XHTML tag manipulation helper methods.
 *
 * This class wraps a JspWriter. It is intended for use when constructing
 * the body of tags.
 * <p>This class is not thread-safe.</p>
 */
public class TagWriter extends Writer {

    /**
     * Create a new tag writer for the specified JspWriter
     */
    public TagWriter(JspWriter delegate) {
        this.delegate = delegate;
    }

    /**
     * Clear the output buffer.
     */
    public void clear() throws IOException {
        // Throws IOException if some output was already flushed. The tag stack and flags are not
        // reset, so tags opened earlier still expect to be closed.
        delegate.clear();
    }

    /**
     * Clear the current contents of the output buffer.
     */
    public void clearBuffer() throws IOException {
        // Unlike clear, does not throw after a flush; the tag state is kept as well.
        delegate.clearBuffer();
    }

    /**
     * Return the buffer size.
     */
    public int getBufferSize() {
        return delegate.getBufferSize();
    }

    /**
     * Returns the number of unused bytes in the buffer.
     */
    public int getRemaining() {
        return delegate.getRemaining();
    }

    /**
     * Gets the value of the autoFlush attribute.
     */
    public boolean isAutoFlush() {
        return delegate.isAutoFlush();
    }

    /**
     * Write a newline.
     */
    public void newLine() throws IOException {
        delegate.newLine();
    }

    /**
     * Close the innermost open tag, if any, and close the stream.
     */
    public void close() throws IOException {
        // Only the innermost open tag is closed and any outer tags stay unclosed, so flushTags is
        // needed first to close them all.
        if (tagStack.size() != 0) {
            // emit closing tag if there is a tag left open
            closeTag();
        }
        delegate.close();
    }

    /**
     * Flush the stream.
     */
    public void flush() throws IOException {
        delegate.flush();
    }

    /**
     * Close all tags which have not yet been closed.
     */
    public void flushTags() throws IOException {
        // Innermost first: after startTag("ul") then startTag("li"), the output ends up "<ul><li
        // /></ul>".
        while (!tagStack.isEmpty()) {
            closeTag();
        }
    }

    /**
     * Print a boolean value.
     */
    public void print(boolean val) throws IOException {
        // Every print, println and write follows this rule. Text after a finished attribute but
        // before '>' first ends the tag start, so it becomes body content and closeTag writes a
        // full end tag. While an attribute is open, the text passes through as its value.
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print a character.
     */
    public void print(char val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print an array of characters.
     */
    public void print(char[] val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print a double-precision floating-point number.
     */
    public void print(double val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print a floating-point number.
     */
    public void print(float val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print an integer.
     */
    public void print(int val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print a long integer.
     */
    public void print(long val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print an Object.
     */
    public void print(Object val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Print a String.
     */
    public void print(String val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.print(val);
    }

    /**
     * Terminate the current line by writing the line separator string.
     */
    public void println() throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println();
    }

    /**
     * Print a boolean value and then terminate the line.
     */
    public void println(boolean val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print a character and then terminate the line.
     */
    public void println(char val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print an array of characters and then terminate the line.
     */
    public void println(char[] val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print a double-precision floating-point number and then terminate
     * the line.
     */
    public void println(double val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print a floating-point number and then terminate the line.
     */
    public void println(float val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print an integer and then terminate the line.
     */
    public void println(int val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print a long integer and then terminate the line.
     */
    public void println(long val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print an Object and then terminate the line.
     */
    public void println(Object val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Print a String and then terminate the line.
     */
    public void println(String val) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.println(val);
    }

    /**
     * Write a portion of an array of characters.
     */
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.write(cbuf, off, len);
    }

    /**
     * Write an array of characters.
     */
    public void write(char[] cbuf) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.write(cbuf);
    }

    /**
     * Write a single character.
     */
    public void write(int c) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.write(c);
    }

    /**
     * Write a portion of a String.
     */
    public void write(String str, int off, int len) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.write(str, off, len);
    }

    /**
     * Write a String.
     */
    public void write(String str) throws IOException {
        if (attributeEnded && !tagEnded) {
            endTag();
        }
        delegate.write(str);
    }

    /**
     * Write a typical empty tag. Specify the tag name.
     */
    public void writeTag(String tag) throws IOException {
        // An open tag start is ended first, so after "<p" this gives "<p><br />". The tag is not
        // pushed, so it needs no closeTag.
        if (!tagEnded) {
            endTag();
        }
        delegate.write("<");
        delegate.write(tag);
        delegate.write(" />");
    }

    /**
     * Write the beginning of a tag. Specify the tag name.
     * This method should typically be followed by tag attribute values
     * and then by the endTag method.
     */
    public void startTag(String tag) throws IOException {
        // A pending parent start is ended with '>', making the new tag part of its body.
        if (!tagEnded) {
            endTag();
        }
        pushTag(tag);
        delegate.write("<");
        delegate.write(tag);
        // Stays false until endTag runs, through text, writeTag or a nested startTag, or until
        // closeTag self-closes the tag. This is what lets closeTag write " />".
        tagEnded = false;
    }

    /**
     * End the current tag.
     */
    public void endTag() throws IOException {
        // Valid once per startTag, before any body output; a second call throws
        // IllegalStateException. An open attribute gets its closing quote first.
        if (tagEnded) {
            throw new IllegalStateException();
        }
        if (!attributeEnded) {
            endAttribute();
        }
        delegate.write(">");
        tagEnded = true;
    }

    /**
     * Close the most recent tag, which must be expectedTag.
     * A tag which had no body content since startTag is written as an
     * empty tag.
     */
    public void closeTag(String expectedTag) throws IOException {
        // The tag is popped before the check, so a mismatch throws IllegalStateException with the
        // tag already gone from the stack.
        String tag = popTag();
        if (!expectedTag.equals(tag)) {
            throw new IllegalStateException();
        }
        // Nothing was written since startTag, so "<br" becomes "<br />". tagEnded is then true,
        // which makes an enclosing tag close with a full end tag.
        if (!tagEnded) {
            if (!attributeEnded) {
                endAttribute();
            }
            delegate.write(" />");
            tagEnded = true;
        } else {
            // The start was already ended with '>', so write e.g. "</p>".
            delegate.write("</");
            delegate.write(tag);
            delegate.write(">");
        }
    }

    /**
     * Close the tag as per closeTag(String) except with the most recent
     * tag from the stack.
     */
    public void closeTag() throws IOException {
        // Throws IllegalStateException when no tag is open.
        closeTag(peekTag());
    }

    /**
     * Write an attribute on the current tag. Specifiy the name and value.
     */
    public void writeAttribute(String name, String value) throws IOException {
        // The value is written exactly as given; any escaping is left to the caller.
        startAttribute(name);
        delegate.write(value);
        endAttribute();
    }

    /**
     * Write a boolean attribute. If and only if present is true, the
     * attribute is written. Specify the attribute name.
     *
     * @param name an attribute name which conforms to the boolean attribute
     * convention. That is, the attribute may appear only by itself, without
     * an equals sign, and the value may be inferred from the presence or
     * absence of the attribute.
     */
    public void writeBooleanAttribute(
        String name,
        boolean present
    )
        throws IOException
    {
        // Attributes belong to the tag start; after its '>' this throws IllegalStateException.
        if (tagEnded) {
            throw new IllegalStateException();
        }
        if (!attributeEnded) {
            endAttribute();
        }
        // With false nothing is written; ("checked", true) adds " checked".
        if (present) {
            delegate.write(" ");
            delegate.write(name);
        }
    }

    /**
     * Write the beginning of a standard tag attribute.
     * Specify the attribute name.
     * This method should be followed by output to write the attribute value,
     * and then by the endAttribute method.
     */
    public void startAttribute(String name) throws IOException {
        if (tagEnded) {
            throw new IllegalStateException();
        }
        // An attribute still open gets its closing quote before the next one starts.
        if (!attributeEnded) {
            endAttribute();
        }
        // ("href") writes ` href="`; output up to endAttribute becomes the value.
        delegate.write(" ");
        delegate.write(name);
        delegate.write("=\"");
        attributeEnded = false;
    }

    /**
     * End an attribute.
     */
    public void endAttribute() throws IOException {
        // Throws IllegalStateException when no attribute is open, so the quote is never written
        // twice.
        if (attributeEnded) {
            throw new IllegalStateException();
        }
        delegate.write("\"");
        attributeEnded = true;
    }

    /**
     * Adds a tag to the tag stack. This method is called by startTag and does
     * not usually need to be called.
     */
    private void pushTag(String tag) {
        // Last pushed is first closed, matching nesting order.
        tagStack.add(tag);
    }

    /**
     * Returns the most recent tag from the tag stack.
     */
    private String peekTag() {
        final int size = tagStack.size();
        // An empty stack means no tag is open; this throws rather than returning null.
        if (size == 0) {
            throw new IllegalStateException();
        } else {
            return (String) tagStack.get(size-1);
        }
    }

    /**
     * Returns and erases the most recent tag from the tag stack.
     */
    private String popTag() {
        final int size = tagStack.size();
        if (size == 0) {
            throw new IllegalStateException();
        } else {
            return (String) tagStack.remove(size-1);
        }
    }


    /** The writer to which we're actually writing. */
    private final JspWriter delegate;

    /** A stack of open, unbalanced tags. Outermost at zeroth position. */
    private final List tagStack = new ArrayList();

    /** False while the start of the current tag is not yet ended with '>'. */
    private boolean tagEnded = true;

    /** False while the current tag attribute is not yet closed. */
    private boolean attributeEnded = true;
}
