/*
 * Prints a list of reactions, one per page, through the Java printing API while a progress dialog
 * tracks a background worker. printReactions shows the print dialog and, if it is accepted, builds
 * the worker, whose job.print call drives print once or more per page index. print depicts the
 * reaction, draws its name, a footer and its property values below or beside the picture, and
 * stops at the end of the list or on cancel. Both paths share the dialog field pm.
 */
package com.talleto.metis;

import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;
import com.talleto.metis.db.PropertyAssignment;
import com.talleto.metis.db.Reaction;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ReactionPrinter implements Printable {

    private static final Logger log = Logger.getLogger(ReactionPrinter.class);

    /**
     * Drawing resolution. print converts the page's point sizes into these units and scales the
     * graphics by 72/unitsPerInch, so images sized in these units print at the right physical
     * size.
     */
    private int unitsPerInch = 96;

    /**
     * Index and image of the last depicted page. The printing system may call print more than once
     * for the same page, so these fields avoid depicting the reaction again and writing the
     * progress message twice.
     */
    private int lastPagePrinted = -1;
    private Image lastRxnImage = null;

    private final List<Reaction> printReactions;
    private final int totalReactions;

    /**
     * Transform used to draw images in landscape mode
     */
    private final AffineTransform rot90;

    /**
     * Assigned in printReactions. Both the worker and print dereference it, so print must not run
     * before it is set.
     */
    private CustomProgressDialog pm;

    public ReactionPrinter(List<Reaction> printReactions) {
        this.printReactions = printReactions;
        this.totalReactions = this.printReactions.size();
        rot90 = new AffineTransform();
        rot90.setToRotation(Math.PI / 2);
        rot90.setToTranslation(1, 1);
    }

    /**
     * Prints reactions
     */
    public void printReactions() {
        final PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("METIS Printout");
        final HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet(PrintQuality.HIGH);
        job.setPrintable(this);
        // printDialog returns false when the user cancels, and then no worker or dialog is
        // created.
        if (job.printDialog(attrs)) {
            final LongTaskWorker<Void, Void> worker = new LongTaskWorker<Void, Void>() {

                @Override
                public Void doInBackground() {
                    try {
                        log.debug("Start printing");
                        pm.setText("Printing...");
                        // Blocks until the printing system has stopped asking for pages; print
                        // ends the job early by returning NO_SUCH_PAGE once the dialog is
                        // canceled.
                        job.print(attrs);
                        if (pm.isCanceled()) {
                            job.cancel();
                        }
                    } catch (PrinterException e) {
                        log.error("Error printing reactions set", e);
                        JOptionPane.showMessageDialog(MainWindow.getInstance(), "Printing error:\n" + e.getMessage(),
                                MainWindow.APP_TITLE, JOptionPane.ERROR_MESSAGE);

                    } catch (Exception e) {
                        log.error("Error printing reaction", e);
                        pm.appendText("Could not print reaction...");
                    }
                    pm.setProgress(100);
                    pm.appendText("\nCompleted");
                    log.debug("Finished printing");
                    return null;
                }

                @Override
                protected void done() {
                    pm.dispose();
                }
            };

            // pm is assigned before the dialog is shown, and the worker reads it only inside
            // doInBackground.
            pm = new CustomProgressDialog(worker);
            pm.setVisible(true);
        }
    }


    /**
     * Prints a single page, one reaction per page
     * @param graphics graphics object
     * @param pageFormat page format
     * @param pageIndex page number
     * @return either {@link Printable#PAGE_EXISTS} or {@link Printable#NO_SUCH_PAGE}
     * @throws PrinterException in case something goes wrong
     */
    public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException {

        // Returning NO_SUCH_PAGE tells the printing system that there are no further pages, which
        // ends a canceled job.
        if (pm.isCanceled()) {
            return NO_SUCH_PAGE;
        }
        if (pageIndex >= totalReactions) {
            return NO_SUCH_PAGE;
        }

        log.debug("Printing page " + pageIndex);

        // Progress is the share of pages started; for example, page index 3 of 8 gives 37.
        pm.setProgress((int) (100.0 * pageIndex / totalReactions));
        if (pageIndex != lastPagePrinted) {
            pm.appendText("\nPrinting page " + (pageIndex + 1) + " of " + totalReactions + "...");
        }

        final Reaction reaction = printReactions.get(pageIndex);

        final Graphics2D g2d = (Graphics2D) graphics;

        // Moves the origin to the corner of the printable area, so all later coordinates are
        // relative to it.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        final RenderingHints rh = g2d.getRenderingHints();

        rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.addRenderingHints(rh);

        // Imageable sizes are in points, 72 per inch, so a 468-point width becomes 468 * 96 / 72 =
        // 624 units.
        final double pageHeight = pageFormat.getImageableHeight() * unitsPerInch / 72;
        final double pageWidth = pageFormat.getImageableWidth() * unitsPerInch / 72;

        /**
         * In portrait mode the image takes the full width and half the height
         */
        int rxnWidth = ((int) pageWidth) - 2, rxnHeight = ((int) (pageHeight / 2)) - 2;

        final FontMetrics fm = g2d.getFontMetrics();

        final int lineHeight = (int) (fm.getHeight() * unitsPerInch / 72f);
        boolean portrait = true;

        // Landscape gives the picture the left half of the width and the full height. In both
        // orientations, subtracting 2 leaves room for a 1-unit frame on each side.
        if (pageFormat.getOrientation() != PageFormat.PORTRAIT) {
            portrait = false;
            rxnWidth = ((int) (pageWidth / 2)) - 2;
            rxnHeight = ((int) pageHeight) - 2;
        }

        // From here on, coordinates are in unitsPerInch units.
        g2d.scale(72f / unitsPerInch, 72f / unitsPerInch);

        Image rxnImage = this.lastRxnImage;

        // The cached image is reused when print is called again for the same page. A failed
        // depiction sets rxnImage to null, so the placeholder is drawn, and leaves the cache
        // untouched, so the next call tries again.
        if (pageIndex != lastPagePrinted || null == this.lastRxnImage) {
            try {
                rxnImage = MocoWrapper.getInstance().depictReaction(
                        SelectedReactionBean.restoreReaction(reaction), rxnWidth, rxnHeight).getImage();
                this.lastPagePrinted = pageIndex;
                this.lastRxnImage = rxnImage;
            } catch (Exception e) {
                log.debug("Could not depict reaction " + reaction);
                rxnImage = null;
            }
        }

        if (null != rxnImage) {
            if (portrait) {
                // fill the whole space
                g2d.fillRect(0, 0, rxnWidth + 2, rxnHeight + 2);
                // and draw image, offset by one pixel
                g2d.drawImage(rxnImage, 1, 1, null);
            } else {
                g2d.drawImage(rxnImage, rot90, null);
            }
        } else {
            // In portrait mode, the placeholder is a frame in the current color with a white
            // interior, and the red message is centered in the picture area. The color is then
            // reset to black for the text that follows.
            final String failStr = "Unable to depict reaction";
            if (portrait) {
                g2d.fillRect(0, 0, rxnWidth + 2, rxnHeight + 2);
                g2d.setColor(Color.white);
                g2d.fillRect(1, 1, rxnWidth, rxnHeight);
            }
            g2d.setColor(Color.red);
            g2d.drawString(failStr, rxnWidth / 2 - fm.stringWidth(failStr) / 2, rxnHeight / 2);
            g2d.setColor(Color.black);
        }

        final String rxnName = trimToFit(fm, reaction.toString(), (int) pageWidth);

        /**
         * reaction name, centered horizontally on the first line
         */
        g2d.drawString(rxnName, (int) pageWidth / 2 - (int) (fm.stringWidth(rxnName) / 2f), lineHeight);

        /**
         * page number at the bottom left
         */
        g2d.drawString("Page " + (pageIndex + 1) + " of " + printReactions.size(), 1, (int) pageHeight - lineHeight / 2);

        /**
         * print properties on the remaining space
         */
        final Iterator<PropertyAssignment> pai = null == reaction.getAssignedProperties() ? Collections.<PropertyAssignment>emptyList().iterator() : reaction.getAssignedProperties().iterator();

        // portrait: properties below the image; landscape: properties right of the image
        int currentY = rxnHeight, currentX = 0, currentXValues = rxnWidth / 2;

        // In landscape, the property rows start near the top of the right half, below the title
        // line.
        if (!portrait) {
            currentY = fm.getHeight() + 6;
            currentX = rxnWidth;
            currentXValues = currentX + rxnWidth / 2;
        }

        // Advances one row (font height plus 2), so the first baseline sits below the picture or
        // the title.
        currentY += fm.getHeight() + 2;

        // Rows stop above the footer. The check runs once per property, before its name is drawn.
        final double lowestPointY = pageHeight - fm.getHeight() + 2 - lineHeight / 2;

        final int columnWidth = (int) (rxnWidth / 2f);

        while (pai.hasNext() && currentY < lowestPointY) {
            final PropertyAssignment pa = pai.next();
            final String propName = trimToFit(fm, pa.getPropertyKey().getName(), columnWidth);
            g2d.drawString(propName, currentX, currentY);

            final List<AnyValue<?>> avList = pa.getValues();

            final StringBuilder sb = new StringBuilder();
            // Values are joined with trailing spaces. Molecule values print as a placeholder
            // because their content is a structure record, not readable text.
            for (final AnyValue val : avList) {
                final String content = val.getContent().toString();
                sb.append(val instanceof MoleculeValue ? "<molecule>" : content).append(" ");
            }
            final String str = sb.toString();

            // Values wider than half the picture are wrapped. The tokenizer also returns the
            // delimiters, so separators stay in the text, and a token that would pass the right
            // page edge starts a new row at the value column.
            if (fm.stringWidth(str) > rxnWidth / 2) {
                // wrap long values at whitespace, slashes and dashes
                final java.util.StringTokenizer st = new StringTokenizer(str, " \t\n\r\f\\/-", true);
                int colX = currentXValues;
                while (st.hasMoreTokens()) {
                    final String chunk = st.nextToken();
                    if (colX + fm.stringWidth(chunk) > pageWidth) {
                        colX = currentXValues;
                        currentY += fm.getHeight() + 2;
                    }
                    g2d.drawString(chunk, colX, currentY);
                    colX += fm.stringWidth(chunk);
                }
                currentY += fm.getHeight() + 2;
            } else {
                g2d.drawString(str, currentXValues, currentY);
                currentY += fm.getHeight() + 2;
            }
        }

        return PAGE_EXISTS;
    }

    /**
     * Trims a string to fit within a given width
     * @param fm font metrics
     * @param str string
     * @param width width
     * @return the trimmed string
     */
    private String trimToFit(final FontMetrics fm, String str, final int width) {
        // Each round drops the last 10 characters and appends " ...", a net loss of 6, until the
        // text fits or is 10 characters or shorter. For example, 30 characters become 24 after one
        // round, and a short string may still be too wide.
        while (fm.stringWidth(str) > width && str.length() > 10) {
            str = str.substring(0, str.length() - 10) + " ...";
        }
        return str;
    }

}
