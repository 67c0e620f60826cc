/*
 * Supplies one print service that writes PostScript into a file, as a PrintServiceLookup. Every
 * lookup method goes through the lazily created shared service, so all callers print into the same
 * stream.
 */
package com.talleto.metis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * The print service of the tests: a PostScript stream into target/printout.ps, offered by the
 * print dialog where no printer is installed.
 */
public class PostScriptFile extends PrintServiceLookup {

    /**
     * The path is relative, so it resolves against the working directory of the run; the stream
     * opened on it when the service is first made truncates any earlier printout.
     */
    static final File FILE = new File("target/printout.ps");

    /**
     * Created once and then kept; it is guarded by the synchronized service() method.
     */
    private static PrintService service;

    private static synchronized PrintService service() {
        try {
            if (null == service) {
                // Takes the first factory that produces PostScript, with null placing no
                // restriction on the input flavour.
                service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(null, "application/postscript")[0]
                        .getPrintService(new FileOutputStream(FILE));
            }
            return service;
        } catch (IOException e) {
            // A failure to open the output file surfaces unchecked, since the lookup methods
            // cannot declare IOException.
            throw new IllegalStateException(e);
        }
    }

    public PrintService getDefaultPrintService() {
        return service();
    }

    public PrintService[] getPrintServices() {
        return new PrintService[] {service()};
    }

    /**
     * The flavour and attributes are ignored, so the one service is offered for every request.
     */
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    /**
     * No multi-document services are offered; the result is an empty array, not null.
     */
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }
}
