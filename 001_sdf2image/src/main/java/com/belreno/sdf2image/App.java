/*
 * Converts every record of an SD file, named as the first non-option argument, into a PNG image.
 * main reads flags and sizes with Commons CLI, makes sure the output directory exists, then
 * streams molecules through IteratingSDFReader and hands each one to a single shared
 * MoleculeRenderer along with a file path it chose. A record's title becomes the file name when it
 * resolves inside the output directory; otherwise a numbered name is used. Any exception, such as
 * a non-numeric size or a missing input argument, stops the run and is only logged.
 */
package com.belreno.sdf2image;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Application class.
 *
 */
public class App {
    private static final XLogger logger = XLoggerFactory.getXLogger("Main");

    public static void main(String[] args) {
        Options options = new Options();
        options.addOption("f", false, "fit to draw area");
        options.addOption("c", false, "generate 2D coordinates");
        options.addOption("v", false, "variable image size.");

        // OptionBuilder is configured through static calls, so each withArgName, hasArg and
        // withDescription group applies only to the create call that ends it; width, height and
        // dir each take one value.
        OptionBuilder.withArgName("pixels");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("width of the output image");
        Option optionWidth = OptionBuilder.create("width");

        OptionBuilder.withArgName("pixels");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("height of the output image");
        Option optionHeight = OptionBuilder.create("height");

        OptionBuilder.withArgName("directory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("output directory for generated images");
        Option optionOutput = OptionBuilder.create("dir");

        options.addOption(optionWidth);
        options.addOption(optionHeight);
        options.addOption(optionOutput);

        CommandLineParser parser = new GnuParser();

        boolean fitToImage = false;
        boolean generate2D = false;
        boolean variableImageSize = false;
        // These defaults apply when the matching option is absent: a 300 by 300 image written
        // under output, relative to the working directory.
        int width = 300;
        int height = 300;
        String outputDir = "output";
        try {
            CommandLine line = parser.parse(options, args);
            if (line.hasOption("f")) {
                fitToImage = true;
            }
            if (line.hasOption("c")) {
                generate2D = true;
            }
            if (line.hasOption("v")) {
                variableImageSize = true;
            }
            if (line.hasOption("width")) {
                width = Integer.parseInt(line.getOptionValue("width"));
            }
            if (line.hasOption("height")) {
                height = Integer.parseInt(line.getOptionValue("height"));
            }

            if (line.hasOption("dir")) {
                outputDir = line.getOptionValue("dir", "output");
            }

            File dir = new File(outputDir);
            if (!dir.isDirectory()) {
                // Only the last path element is created, because mkdir does not create missing
                // parent directories.
                dir.mkdir();
            }
            // With no positional argument this index throws, and the catch below logs it before
            // any image is written.
            String inputFile = line.getArgs()[0];

            FileInputStream ins = new FileInputStream(inputFile);

            MoleculeRenderer renderer = new MoleculeRenderer(width, height, fitToImage, generate2D, variableImageSize);
            IteratingSDFReader reader = new IteratingSDFReader(ins, DefaultChemObjectBuilder.getInstance());

            // Numbers only the fallback names, so it counts untitled or rejected records; for
            // example, the second such record becomes molecule-2.png however many titled ones came
            // before.
            int counter = 1;

            while (reader.hasNext()) {
                IAtomContainer mol = reader.next();
                String molName = mol.getProperty("cdk:Title");

                String imagePath = null;

                // The literal text null is treated like a missing title.
                if (molName != null && !molName.equals("null")) {
                    String namedPath = outputDir + "/" + molName + ".png";
                    // A title such as ../x would place the file outside the output directory, so
                    // such records fall back to a numbered name.
                    if (isInsideDirectory(dir, namedPath)) {
                        imagePath = namedPath;
                    }
                }
                if (imagePath == null) {
                    imagePath = outputDir + "/molecule-" + counter + ".png";
                    counter++;
                }

                renderer.createImage(mol, imagePath);
            }
            // closes the input stream too
            reader.close();

        } catch (Exception ex) {
            logger.catching(ex);
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and appends a
     * separator to the base so a sibling such as output2 does not pass as inside output. An
     * IOException from canonicalisation propagates to main and ends the run.
     */
    private static boolean isInsideDirectory(File baseDir, String path) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return new File(path).getCanonicalPath().startsWith(prefix);
    }
}
