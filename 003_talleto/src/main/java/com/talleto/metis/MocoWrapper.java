package com.talleto.metis;

import com.talleto.craft.ExternalProcessRunner;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Wrapper around the MOSES toolkit. Calls moco.dll to <br />
 * 
 * a) Launch Reaction Editor for editing reactions<br />
 * b) Launch Molecular Editor for editing molecules<br />
 * c) Render molecules and reactions as PNG images<br />
 * 
 */
public class MocoWrapper {

    /** Exit code: no errors encountered */
    public static final int SUCCESS = 0;

    /** Exit code: error in external moco.dll application */
    public static final int ERROR = 1;

    // logger for this class
    private static final Logger log = Logger.getLogger(MocoWrapper.class);

    private static final String EOL = System.getProperty("line.separator");

    /**
     * The single shared instance, so every caller shares one exitCode and reads whatever the most
     * recent call left in it.
     */
    private static final MocoWrapper INSTANCE = new MocoWrapper();

    /** Exit code for last external application invocation */
    private int exitCode = SUCCESS;

    /**
     * The constructor is private; this is the only way to obtain a wrapper.
     */
    public static MocoWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the exit code of the last operation performed with this wrapper
     */
    public int getExitCode() {
        // Only calls that reach a branch assigning exitCode change it; the value is not reset when
        // a call starts.
        return exitCode;
    }

    /**
     * Launches Reaction Editor, shows the reaction as passed in
     * <code>reaction</code> and returns the reaction after it was edited by the
     * user in the GUI. The RDF String <code>reaction</code> can be
     * <code>null</code>, in that case Reaction Editor will be launched with an
     * empty RXN.
     * 
     * @param reaction
     *            text to pass to Reaction Editor as RDF container
     * 
     * @return text possibly modified by the user in Reaction Editor,
     *         <code>null</code> if moco.dll returned nothing
     */
    public String editReaction(String reaction) {
        String ret = null;
        try {
            // A null reaction writes no input file; the fixed name "..." is passed instead, made
            // absolute against the current directory.
            File tmpIn = null == reaction ? new File("...") : dumpData(
                reaction, ".rdf");
            if (null == tmpIn) throw new IOException("dumpData failed");
            File tmpOut = File.createTempFile("metis-", ".rdf");
            // createTempFile only reserves a unique name. Deleting the file means that if it
            // exists after the run, moco.dll wrote it.
            tmpOut.delete();

            // prepare arguments for the call
            ArrayList argList = new ArrayList();
            String parent = Configuration.getConfiguration()
                                         .getToolkitPath()
                                         .getParent();
            // getParent() is null when the toolkit path has no directory part; the current
            // directory is used then.
            File wrkDir = new File(parent == null ? "." : parent);
            // Argument order: toolkit path, mode flag, input path, output path.
            argList.add(Configuration.getConfiguration()
                                     .getToolkitPath()
                                     .getAbsolutePath());
            argList.add("-r");
            argList.add(tmpIn.getAbsolutePath());
            argList.add(tmpOut.getAbsolutePath());

            // launch the external process
            ExternalProcessRunner.run(wrkDir, argList, 0);

            // get back what moco.dll returns in case of success
            if (tmpOut.exists()) {
                BufferedReader rd = new BufferedReader(new FileReader(tmpOut));
                StringBuffer rdfText = new StringBuffer();
                // Lines are rejoined with the platform line separator, whatever separator the
                // output file used.
                while (rd.ready())
                    rdfText.append(rd.readLine()).append(EOL);
                rd.close();
                // The trim means output holding only whitespace or blank lines counts as empty
                // below.
                ret = rdfText.toString()
                             .trim();
                exitCode = SUCCESS;
                // Empty output is treated as failure: null is returned and exitCode is set to
                // ERROR.
                if (ret.isEmpty()) {
                    ret = null;
                    exitCode = ERROR;
                }
                // The output file is kept until the JVM exits, not removed here.
                tmpOut.deleteOnExit();
            }
            else
                exitCode = ERROR;
        }
        catch (IOException ioe) {
            log.error("Unable to create temporary input file", ioe);
            exitCode = ERROR;
        }

        return ret;
    }

    /**
     * Launches Molecular Editor, shows the molecule as passed in
     * <code>molfile</code> and returns the molecule after it was edited by the
     * user in the GUI. The MDL String <code>molfile</code> can be
     * <code>null</code>, in that case Molecular Editor will be launched
     * with an empty molfile.
     * 
     * @param molfile
     *            text to pass to Molecular Editor as MDL molfile
     * 
     * @return text possibly modified by the user in Molecular Editor,
     *         <code>null</code> if moco.dll returned nothing
     */
    public String editMolecule(String molfile) {
        String ret = null;
        try {
            // A null molfile passes the fixed name "..." instead of a dumped file, as in
            // editReaction.
            File tmpIn = null == molfile ? new File("...") : dumpData(molfile,
                ".mol");
            if (null == tmpIn) throw new IOException("dumpData failed");
            File tmpOut = File.createTempFile("metis-", ".mol");
            tmpOut.delete();

            // prepare arguments for the call
            ArrayList argList = new ArrayList();
            String parent = Configuration.getConfiguration()
                                         .getToolkitPath()
                                         .getParent();
            File wrkDir = new File(parent == null ? "." : parent);
            argList.add(Configuration.getConfiguration()
                                     .getToolkitPath()
                                     .getAbsolutePath());
            argList.add("-m");
            argList.add(tmpIn.getAbsolutePath());
            argList.add(tmpOut.getAbsolutePath());

            // launch the external process
            ExternalProcessRunner.run(wrkDir, argList, 0);

            // get back what moco.dll returns in case of success
            if (tmpOut.exists()) {
                BufferedReader rd = new BufferedReader(new FileReader(tmpOut));
                StringBuffer molText = new StringBuffer();
                while (rd.ready())
                    molText.append(rd.readLine()).append(EOL);
                rd.close();
                // Unlike editReaction, the text is not trimmed, so blank molfile header lines and
                // the trailing separator are kept.
                ret = molText.toString();
                exitCode = SUCCESS;
                // Only true when the file had no lines at all, because every line read adds at
                // least a separator.
                if (ret.isEmpty()) {
                    ret = null;
                    exitCode = ERROR;
                }
                tmpOut.deleteOnExit();
            }
            else
                exitCode = ERROR;
        }
        catch (IOException ioe) {
            log.error("Unable to create temporary input file", ioe);
            exitCode = ERROR;
        }

        return ret;
    }

    /**
     * Visualises a molecule represented as MDL String molefile
     * <code>molefile</code>. Uses default size value as returned by
     * <code>Configuration.getConfiguration().getMolImageWidth/Height()</code>
     * methods.
     * 
     * @param molefile
     *            String represenatation of the molecule in MDL format
     * @return ImageIcon instance which contains molecule image, <code>null</code>
     *         if nothing is returned from the moco.dll
     */
    public ImageIcon depictMolecule(String molefile) {
        // The default size comes from the molecule settings, not the reaction image settings.
        return depictMolecule(molefile, Configuration.getConfiguration()
                .getMolImageWidth(), Configuration.getConfiguration()
                .getMolImageHeight());
    }

    /**
     * Visualises a molecule represented as MDL String molefile
     * <code>molefile</code>.
     * 
     * @param molefile
     *            String representation of the molecule in MDL format
     * @param width
     *            image size (in pixels)
     * @param height
     *            image size (in pixels)
     * 
     * @return ImageIcon instance which contains molecule image, <code>null</code>
     *         if nothing is returned from the moco.dll
     */
    public ImageIcon depictMolecule(String molefile, int width, int height) {
        ImageIcon ret = null;
        File tmpIn = null, tmpOut = null;

        // Null or empty input skips the run entirely; null is returned and exitCode keeps its
        // previous value.
        if (null != molefile && molefile.length() > 0) {
            tmpIn = dumpData(molefile, ".mol");
            try {
                tmpOut = File.createTempFile("metis-", ".png");
                // deleteOnExit registers the path even though the file is deleted next, so a PNG
                // the tool later writes there is removed at exit.
                tmpOut.deleteOnExit();
                // The name must be free: an existing file afterwards is taken as proof the tool
                // rendered the image.
                tmpOut.delete();

                // prepare arguments for the call
                File lib = Configuration.getConfiguration()
                                        .getToolkitPath();
                ArrayList args = new ArrayList();
                args.add(lib.getAbsolutePath());
                // Same mode flag as editMolecule, plus "-p" and the size options; the input and
                // output paths stay last.
                args.add("-m");
                args.add("-p");
                args.add("--width");
                // Passed as decimal text, e.g. a width of 400 becomes the argument "400".
                args.add("" + width);
                args.add("--height");
                args.add("" + height);
                args.add(tmpIn.getAbsolutePath());
                args.add(tmpOut.getAbsolutePath());
                String parent = Configuration.getConfiguration()
                                             .getToolkitPath()
                                             .getParent();
                ExternalProcessRunner.run(new File(parent == null ? "." : parent), args,
                    0);

                // construct image from the generated PNG file
                if (tmpOut.exists()) {
                    Image img;
                    // Toolkit.createImage reads the file anew on each call instead of caching by
                    // name. ImageIcon then waits until the pixels are loaded.
                    img = Toolkit.getDefaultToolkit()
                                 .createImage(tmpOut.getAbsolutePath());
                    ret = new ImageIcon(img);
                    exitCode = SUCCESS;
                }
                else
                    exitCode = ERROR;
            }
            catch (Exception e) {
                // Any exception from launching or loading ends in null and ERROR.
                log.error("Could not depict molecule", e);
                ret = null;
                exitCode = ERROR;
            }
        }

        return ret;
    }

    /**
     * Visualises a reaction represented as RDF String reaction
     * <code>reaction</code>. Uses default size value as returned by
     * <code>Configuration.getConfiguration().getRxnImageWidth/Height()</code>
     * methods.
     * 
     * @param reaction
     *            String representation of the reaction in RDF format
     * @return ImageIcon instance which contains reaction image, <code>null</code>
     *         if nothing is returned from the moco.dll
     */
    public ImageIcon depictReaction(String reaction) {
        // The default size comes from the reaction settings, which the options dialog edits.
        return depictReaction(reaction, Configuration.getConfiguration()
                .getRxnImageWidth(), Configuration.getConfiguration()
                .getRxnImageHeight());
    }

    /**
     * Visualises a reaction represented as RDF String reaction
     * <code>reaction</code>.
     * 
     * @param reaction
     *            String representation of the reaction in RDF format
     * @param width
     *            image size (in pixels)
     * @param height
     *            image size (in pixels)
     * @return ImageIcon instance which contains reaction image, <code>null</code>
     *         if nothing is returned from the moco.dll
     */
    public ImageIcon depictReaction(String reaction, int width, int height) {
        ImageIcon ret = null;
        File tmpIn = null, tmpOut = null;

        // Null or empty input returns null without running the tool and leaves exitCode unchanged.
        if (null != reaction && reaction.length() > 0) {
            tmpIn = dumpData(reaction, ".rdf");
            try {
                tmpOut = File.createTempFile("metis-", ".png");
                tmpOut.deleteOnExit();
                tmpOut.delete();

                // prepare arguments for the call
                File lib = Configuration.getConfiguration()
                                        .getToolkitPath();
                ArrayList args = new ArrayList();
                args.add(lib.getAbsolutePath());
                // Reaction mode flag, as in editReaction; the rest of the argument list matches
                // depictMolecule.
                args.add("-r");
                args.add("-p");
                args.add("--width");
                args.add("" + width);
                args.add("--height");
                args.add("" + height);
                args.add(tmpIn.getAbsolutePath());
                args.add(tmpOut.getAbsolutePath());
                String parent = Configuration.getConfiguration()
                                             .getToolkitPath()
                                             .getParent();
                ExternalProcessRunner.run(new File(parent == null ? "." : parent), args,
                    0);

                // construct image from the generated PNG file
                if (tmpOut.exists()) {
                    Image img;
                    img = Toolkit.getDefaultToolkit()
                                 .createImage(tmpOut.getAbsolutePath());
                    ret = new ImageIcon(img);
                    exitCode = SUCCESS;
                }
                else
                    exitCode = ERROR;
            }
            catch (Exception e) {
                log.error("Could not depict reaction", e);
                ret = null;
                exitCode = ERROR;
            }
        }

        return ret;
    }

    // PRIVATE METHODS

    /**
     * Constructor for the <code>MocoWrapper</code> class.
     */
    private MocoWrapper() {
        // does nothing!
    }

    /**
     * Writes <code>data</code> string into a temporary file with a given
     * extension and returns <code>File</code> instance representing the
     * temporary file.
     */
    private File dumpData(String data, String extension) {
        File ret = null;

        try {
            // The "metis-" prefix and the given extension mark the file as molfile or RDF input
            // for the tool.
            ret = File.createTempFile("metis-", extension);
            // The input file lives until the JVM exits, so repeated calls accumulate files until
            // then.
            ret.deleteOnExit();
            // FileWriter encodes with the platform default charset.
            PrintWriter out = new PrintWriter(new FileWriter(ret));
            // The data is written verbatim; print adds no trailing line separator.
            out.print(data);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            // Failure is only logged; the caller receives null.
            log.error("Unable to create temporary file", e);
            ret = null;
        }

        return ret;
    }

}
