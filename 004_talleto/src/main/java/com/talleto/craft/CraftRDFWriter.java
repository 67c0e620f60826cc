/*
 * Writes a set of reactions as an RDfile. The output starts with a header and a timestamp. Each
 * reaction is then written as an RXN block, produced by the CDK RXN writer into a buffer, followed
 * by its non-null properties as $DTYPE/$DATUM pairs. Callers construct the writer around a stream,
 * call write(), then close() so the buffered text reaches the file.
 */
package com.talleto.craft;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IReactionSet;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;

public class CraftRDFWriter {

    private Logger log = Logger.getLogger(CraftRDFWriter.class);

    /**
     * Wraps the caller's stream without auto-flush, so nothing is guaranteed on disk until
     * close().
     */
    private PrintWriter output;
    /**
     * The leading spaces pad the timestamp after "$DATM"; the date is two-digit month/day/year
     * with a 24-hour time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("    MM/dd/yy "
            + "HH:mm:ss");

    public CraftRDFWriter(FileOutputStream outputStream) {
        output = new PrintWriter(outputStream);
    }

    /**
     * Each call emits its own $RDFILE and $DATM header, so one file should get one call; an empty
     * set yields just those two lines.
     */
    public void write(IReactionSet rxnSet) throws IOException {
        output.println("$RDFILE 1");
        output.println("$DATM " + sdf.format(new Date()));

        Iterator<IReaction> reactionIterator = rxnSet.reactions().iterator();
        while (reactionIterator.hasNext()) {
            output.println("$RFMT");

            // first write the reaction
            StringWriter sw = new StringWriter();
            MDLRXNWriter rxnw = new MDLRXNWriter(sw);
            IReaction reaction = reactionIterator.next();
            // A reaction that fails to serialise is only logged, and whatever text the writer had
            // already produced is still printed, so later reactions are still written.
            try {
                rxnw.write(reaction);
            } catch (Exception e) {
                log.error("Reaction could not be saved", e);
            } finally {
                rxnw.close();
            }
            // the RXN text already ends with a line break
            output.print(sw);

            // then write the reaction properties if any
            if (null != reaction.getProperties()
                    && reaction.getProperties().size() > 0) {
                Map<Object, Object> props = reaction.getProperties();
                Set<Object> propsKeys = props.keySet();
                Object key;
                Object value;
                for (Iterator<Object> iterator = propsKeys.iterator(); iterator
                        .hasNext();) {
                    key = iterator.next();
                    value = props.get(key);
                    // CDK 2.9 readers and parsers leave properties such as the title set to null
                    if (null == value) {
                        continue;
                    }
                    // Each property is written with toString() of its key and value, one pair per
                    // property; a molecule value is written as a molfile.
                    output.println("$DTYPE " + key.toString());
                    // A molecule value gets "$DATUM $MFMT" and then a V2000 molfile, and a failure
                    // there is logged the same way as for reactions.
                    if (value instanceof IAtomContainer) {
                        StringWriter msw = new StringWriter();
                        MDLV2000Writer mw = new MDLV2000Writer(msw);
                        try {
                            mw.write((IAtomContainer) value);
                        } catch (Exception e) {
                            log.error("Molecule property could not be saved", e);
                        } finally {
                            mw.close();
                        }
                        output.println("$DATUM $MFMT");
                        output.print(msw);
                    } else {
                        output.println("$DATUM " + value.toString());
                    }
                }
            }
        }
    }

    /**
     * Closing the PrintWriter also closes the wrapped FileOutputStream.
     */
    public void close() throws IOException {
        output.close();
    }
}
