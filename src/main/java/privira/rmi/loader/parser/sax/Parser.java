/*
 * Scans XML text as a char array in one pass and reports to a HandlerBase: text runs, start tags
 * with attributes, end tags, and both events for self-closing tags. Every parse overload ends in
 * parse(char[]), whose loop hands off to gotLT on tags and gotAmpersand on entities. The helpers
 * share cursor, length, elemName, endElem and attributes as fields, and each leaves cursor where
 * the main loop must resume. setDocumentHandler must be called before parse.
 */
package privira.rmi.loader.parser.sax;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class Parser {
    private HandlerBase handler = null;
    private char[] input;
    private int cursor = 0;
    private int length = 0;
    private String elemName;
    private boolean endElem = false;
    private AttributeList attributes;

    public void setDocumentHandler(HandlerBase handler) {
        this.handler = handler;
    }

    public void parse(String str) {
        parse(str.toCharArray());
    }

    /**
     * Each line is trimmed and joined with no separator, so indentation and newlines vanish before
     * scanning.
     */
    public void parse(Reader reader) throws IOException {
        BufferedReader buffered = new BufferedReader(reader);
        String line, str = new String();

        while ((line = buffered.readLine()) != null) {
            line = line.trim();
            str = str + line;

        }

        char ch[] = str.toCharArray();
        parse(ch);
    }

    /**
     * Works on the given array itself: entity decoding rewrites it and shrinks length.
     */
    public void parse(char[] data) {
        this.input = data;
        int prevCursor = 0;
        length = input.length;
        handler.startDocument();
        for (cursor = 0; cursor < length; cursor++) {
            switch (input[cursor]) {
                case '<':
                    if (cursor > prevCursor) {
                        handler.characters(input, prevCursor, cursor - prevCursor);
                    }

                    // Skip processing instructions, comments and declarations
                    if (input[cursor + 1] == '?' || input[cursor + 1] == '!') {
                        ignore();
                        // ignore leaves cursor on the closing '>', so the next text run starts
                        // right after it.
                        prevCursor = cursor + 1;
                        continue;
                    }

                    // gotLT stops one place before the tag's '>', so the next loop step lands on
                    // that '>' and the case below reports the tag.
                    gotLT();
                    break;

                case '>':
                    prevCursor = cursor + 1;
                    gotGT();

                    // A self-closing tag such as <File/> gets startElement and then endElement
                    // with the same name.
                    if (input[cursor - 1] == '/') {
                        handler.endElement(elemName);
                    }
                    break;

                case '&':
                    // A decoded '<' or '>' is not taken as markup, since the loop has already
                    // passed that position.
                    gotAmpersand();
                    break;

                case '\n':
                    // Text before a newline is dropped rather than reported.
                    prevCursor = cursor + 1;
                    break;
            }
        }
        handler.endDocument();
    }

    private void gotLT() {
        attributes = null;
        boolean done = false;
        boolean gotName = false;
        int prevCursor = cursor + 1;
        endElem = false;

        for (cursor++; cursor < length; cursor++) {
            switch (input[cursor]) {
                case '/':
                    // Only a '/' not followed by '>' marks a closing tag like </File>, whose name
                    // then starts after it; a '/' right before '>' is a self-closing mark, handled
                    // below.
                    if (input[cursor + 1] != '>') {
                        prevCursor++;
                        endElem = true;
                    }

                    break;
                case ' ':
                    // The name ends at the first space; each space then hands one pair to
                    // gotAttribute, which stops before the next space or '>' so this loop sees it.
                    if (!gotName) {
                        elemName = new String(input, prevCursor, cursor - prevCursor);
                        gotName = true;
                    }
                    gotAttribute();
                    break;
                case '&':
                    gotAmpersand();
                    break;
                case '>':
                    done = true;
                    if (!gotName) {
                        if (input[cursor - 1] != '/') {
                            elemName = new String(input, prevCursor, cursor - prevCursor);
                        } else {
                            // Drops the trailing '/': for <File/> the name starts at 1 and '>' is
                            // at 6, giving 6 - 1 - 1 = 4 characters, File.
                            elemName = new String(input, prevCursor, cursor - prevCursor - 1);
                        }
                        gotName = true;
                    }
                    cursor--;
                    break;
            }
            if (done) {
                break;
            }
        }
    }

    /**
     * A space ends the pair, so a value cannot itself contain a space.
     */
    private void gotAttribute() {
        int prevCursor = cursor + 1;
        int eqPos = 0;
        boolean done = false;
        for (cursor++; cursor < length; cursor++) {
            switch (input[cursor]) {
                case '=':
                    eqPos = cursor;
                    break;
                case ' ':
                    done = true;
                    cursor--;
                    break;
                case '&':
                    gotAmpersand();
                    break;
                case '>':
                    done = true;
                    // Also steps back before the '/' of '/>', so gotLT reads that '/' next and
                    // treats the tag as self-closing.
                    cursor--;
                    if (input[cursor] == '/')
                        cursor--;
                    break;
            }
            if (done) {
                break;
            }
        }

        // A space before '>' or '/>', or a second space, holds no name="value" pair.
        if (eqPos == 0) {
            return;
        }
        if (attributes == null) {
            attributes = new AttributeList();
        }
        String name = new String(input, prevCursor, eqPos - prevCursor);
        String value;
        // Value is taken without its surrounding quotes
        if ((cursor - eqPos) > 2) {
            // For Version="1.0" with '=' at e, cursor ends on the closing quote at e + 5, giving
            // the 3 characters 1.0 read from e + 2.
            value = new String(input, eqPos + 2, cursor - eqPos - 2);
        } else {
            value = "";
        }
        attributes.addAttribute(name, value);
    }

    /**
     * attributes is null for a tag with no pairs, so handlers must allow for that.
     */
    private void gotGT() {
        if (!endElem) {
            handler.startElement(elemName, attributes);
        } else {
            handler.endElement(elemName);
        }
    }

    private void ignore() {
        cursor++;
        while (cursor < length && input[cursor] != '>') {
            cursor++;
        }
    }

    // Replaces an entity reference by its character and shifts the rest of the input left
    private void gotAmpersand() {
        // Reads the entity name up to ';'. "&lt;" becomes a single '<', and length drops by the
        // name length plus one, here 3.
        int i = 0;
        char[] ch = new char[5];

        while (input[i + cursor + 1] != ';') {
            ch[i] = input[i + cursor + 1];
            i++;
        }

        String str = new String(ch, 0, i);
        if (str.equals("amp"))
            input[cursor] = '&';
        if (str.equals("quot"))
            input[cursor] = '\"';
        if (str.equals("lt"))
            input[cursor] = '<';
        if (str.equals("gt"))
            input[cursor] = '>';
        if (str.equals("apos"))
            input[cursor] = '\'';
        // Any other entity, a numeric one too, is left as written.
        if (input[cursor] == '&' && !str.equals("amp"))
            return;

        // Moves everything after ';' to just past the decoded character; the stale tail beyond the
        // new length is never read.
        System.arraycopy(input, i + cursor + 2, input, cursor + 1, length - i - cursor - 2);
        length = length - i - 1;
    }

}
