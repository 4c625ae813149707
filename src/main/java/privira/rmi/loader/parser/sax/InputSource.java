/*
 * Wraps one input, either a byte stream or a character reader, chosen by constructor; the other
 * field stays null.
 */
package privira.rmi.loader.parser.sax;

import java.io.InputStream;
import java.io.Reader;

    public class InputSource {
        private InputStream byteStream;
        private Reader characterStream;

        public InputSource(InputStream stream) {
            byteStream = stream;
        }

        public InputSource(Reader reader) {
            characterStream = reader;
        }
    }
