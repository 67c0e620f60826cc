package moco;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Stand-in for the external moco toolkit (a Windows reaction and molecule editor that cannot be
 * had here), run by METIS's MocoWrapper through stubs/moco-toolkit.sh as
 * <code>-r|-m [-p --width W --height H] in out</code>.
 * With -p it draws the reaction (RD/RXN text, read from its $RXN line) or the molecule (molfile)
 * in <code>in</code> into the PNG file <code>out</code> with CDK. Without -p it shows the text of
 * <code>in</code> in a window: OK writes the possibly edited text to <code>out</code>, a reaction
 * as an RD file, Cancel writes nothing.
 */
public class Toolkit {

    public static void main(String[] args) throws Exception {
        boolean reaction = false, picture = false;
        int width = 500, height = 300;
        for (int i = 0; i < args.length - 2; i++) {
            if ("-r".equals(args[i])) reaction = true;
            else if ("-p".equals(args[i])) picture = true;
            else if ("--width".equals(args[i])) width = Integer.parseInt(args[++i]);
            else if ("--height".equals(args[i])) height = Integer.parseInt(args[++i]);
        }
        if (args.length < 3) {
            System.err.println("usage: -r|-m [-p --width W --height H] in out");
            System.exit(1);
        }
        File in = new File(args[args.length - 2]);
        File out = new File(args[args.length - 1]);
        String text = in.isFile() ? new String(Files.readAllBytes(in.toPath()), Charset.defaultCharset()) : "";
        if (picture) {
            System.setProperty("java.awt.headless", "true");
            draw(text, reaction, width, height, out);
        } else {
            edit(text, reaction ? "Reaction" : "Molecule", out);
        }
    }

    /** Draws the reaction or molecule into a PNG of the given size, on white. */
    static void draw(String text, boolean reaction, int width, int height, File out) throws Exception {
        DepictionGenerator generator = new DepictionGenerator().withSize(width, height);
        Depiction depiction;
        if (reaction) {
            // the RXN block of the first record: from $RXN to the data fields or the next record
            text = text.substring(Math.max(0, text.indexOf("$RXN")));
            for (String end : new String[] {"$DTYPE", "$RFMT"}) {
                if (text.indexOf(end) > 0) text = text.substring(0, text.indexOf(end));
            }
            MDLRXNV2000Reader reader = new MDLRXNV2000Reader(new StringReader(text));
            IReaction rxn = reader.read(SilentChemObjectBuilder.getInstance().newReaction());
            reader.close();
            depiction = generator.depict(rxn);
        } else {
            MDLV2000Reader reader = new MDLV2000Reader(new StringReader(text));
            IAtomContainer mol = reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
            reader.close();
            depiction = generator.depict(mol);
        }
        // a reaction depiction leaves part of its image transparent, which prints black
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(depiction.toImg(), 0, 0, null);
        g.dispose();
        ImageIO.write(image, "png", out);
    }

    /** Shows the text; OK writes it to out, Cancel or closing the window writes nothing. */
    static void edit(final String text, final String kind, final File out) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JFrame frame = new JFrame(kind + " editor (stand-in)");
                final JTextArea area = new JTextArea(text, 30, 80);
                JButton ok = new JButton("OK");
                JButton cancel = new JButton("Cancel");
                ok.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            String edited = area.getText();
                            // the reaction editor answers an RD file: a plain RXN gets the RD
                            // header that METIS's import gives an .rxn file
                            if ("Reaction".equals(kind) && !edited.trim().isEmpty() && !edited.startsWith("$RDFILE")) {
                                edited = "$RDFILE 1\n$DATM " + new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date()) + "\n$RFMT\n" + edited;
                            }
                            Files.write(out.toPath(), edited.getBytes(Charset.defaultCharset()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            System.exit(1);
                        }
                        System.exit(0);
                    }
                });
                cancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        System.exit(0);
                    }
                });
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                buttons.add(ok);
                buttons.add(cancel);
                frame.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
                frame.getContentPane().add(buttons, BorderLayout.SOUTH);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
