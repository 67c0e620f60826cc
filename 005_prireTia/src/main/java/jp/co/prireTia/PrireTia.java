/*
 * Converts a molecule file into a PNG, GIF or JPG structure image using the CDK library. main
 * takes the input and output paths from its arguments and passes them to readAndDrawing.
 * readAndDrawing reads the first record, assigns atom types, adds implicit hydrogens and lays out
 * 2D coordinates when they are missing. It then rewrites the molecule through formatV2000, renders
 * it onto a white 500×500 image and writes the image in the format chosen by getSuffix. Exit
 * status 0 means an image was written, and 1 means any failure along the way.
 */
package jp.co.prireTia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IChemModel;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.io.listener.PropertiesListener;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.ChemModelRenderer;
import org.openscience.cdk.renderer.font.AWTFontManager;
import org.openscience.cdk.renderer.generators.BasicAtomGenerator;
import org.openscience.cdk.renderer.generators.BasicBondGenerator;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.ExtendedAtomGenerator;
import org.openscience.cdk.renderer.generators.IGenerator;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomTypeManipulator;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

/**
 * CDK使用メインクラス.
 */
public class PrireTia {

    /** 画像幅<br> */
    private static short WIDTH = 500;
    /** 画像高さ<br> */
    private static short HEIGHT = 500;

    /** ログ<br> */
    private static Logger log = LogManager.getLogger();

    /** ChemObjectBuilder<br> */
    private static IChemObjectBuilder bldr = SilentChemObjectBuilder.getInstance();

    /**
     * メイン処理.
     * @param args
     */
    public static void main(String[] args){

        // 引数
        // ・"c:\test\mol\test.mol" "c:\test\png\test.png"
        // ・"c:\test\mol\test.mol" "c:\test\png\test.gif"

        String inFilePath = "";
        String outFilePath = "";
        // Stays 1 unless readAndDrawing returns 0, so an exception thrown from the main processing
        // also ends the process with status 1.
        int result = 1;

        try {
            // Both paths are required; with fewer than two arguments the index access throws and
            // the process exits with status 1 before any file is touched.
            inFilePath = args[0];
            outFilePath = args[1];
        } catch (ArrayIndexOutOfBoundsException  e) {
            log.fatal("引数が設定されていません", e);
            System.exit(result);
        }

        log.debug("－－－－－処理開始－－－－－");

        try {
            // 主処理
            result = readAndDrawing(inFilePath, outFilePath);
        } catch (Exception e) {
            log.error("－－－－－異常終了－－－－－", e);
        }

        log.debug("－－－－－処理終了－－－－－");

        // 終了
        System.exit(result);
    }

    /**
     * 主処理.
     * @param in
     * @param out
     * @throws Exception
     */
    @SuppressWarnings("resource")
    private static int readAndDrawing(String in, String out) throws Exception {

        // Every early return passes this 1 back as the failure status; only a successful image
        // write changes it to 0.
        int result = 1;

        // molファイルオブジェクト
        File inFile = null;

        // 取り込みファイル指定
        try {
            inFile = new File(in);
            log.debug("取り込みファイル名：" + inFile.getName());
        } catch (Exception e) {
            log.error("引数が設定されていません。" , e);
            return result;
        }

        // 化学インフォメーション（最初のものしか取得しない）
        IteratingSDFReader reader = null;
        try {
            log.debug("molファイル読み取り");
            // The reader wraps a FileReader on the input and builds the molecule objects with the
            // silent builder shared by the class.
            reader = new IteratingSDFReader(new FileReader(inFile), bldr);
        } catch (FileNotFoundException e) {
            log.error("ファイルが見つかりません。", e);
            return result;
        }

        while (reader.hasNext()) {

            // molファイル
            IAtomContainer mol = null;

            log.debug("mol構造取得");
            mol = reader.next();
            try {
                // The reader is closed right after the first record is taken, so only the first
                // molecule of a multi-record file is meant to be drawn.
                reader.close();
            } catch (IOException e) {
                // クローズ処理失敗
            }

            // 原子情報付与
            log.debug("原子情報付与");
            CDKAtomTypeMatcher matcher = CDKAtomTypeMatcher.getInstance(bldr);
            // Atom types must be set on every atom before the hydrogen adder runs, because the
            // adder works from each atom's configured type; one failing atom aborts the whole run.
            for (IAtom atom : mol.atoms()) {
                try {
                    IAtomType type = matcher.findMatchingAtomType(mol, atom);
                    AtomTypeManipulator.configure(atom, type);
                } catch (CDKException e) {
                    log.error("原子情報付与失敗：" + e.getMessage());
                    return result;
                }
            }

            //水素付与
            log.debug("水素付与");
            CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(bldr);
            adder.addImplicitHydrogens(mol);

            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            // Passing false makes the generator work on this molecule itself rather than a clone,
            // so generateCoordinates writes the new 2D coordinates straight into mol.
            sdg.setMolecule(mol, false);
            // 2D座標が無いmolファイルは座標を生成する
            if (!GeometryUtil.has2DCoordinates(mol)) {
                sdg.generateCoordinates();
            }

            // 初期化
            log.debug("初期化");
            // IGeneratorを実装したクラスを使って分子のパーツを生成する
            List<IGenerator<IAtomContainer>> generators = new ArrayList<IGenerator<IAtomContainer>>();
            // BasicSceneGeneratorはモデルのサイズを計算し、ChemModelRenderer.paint()の前に呼ばれる
            generators.add(new BasicSceneGenerator());
            // BasicBondGeneratorは結合を生成する
            generators.add(new BasicBondGenerator());
            // ExtendedAtomGeneratorはラベルを含む原子を生成する
            generators.add(new ExtendedAtomGenerator());
            generators.add(new BasicAtomGenerator());

            // 描画用変換
            log.debug("描画用変換");
            ChemModelRenderer crenderer = new ChemModelRenderer(generators, new AWTFontManager());

            // 背景設定
            log.debug("背景設定");
            // Leaves a 25-pixel margin on each side: with 500×500 the molecule is fitted into the
            // area from 25 to 475 on both axes, which is 450 pixels wide and high.
            Rectangle drawArea = new Rectangle(25, 25, WIDTH - 50, HEIGHT - 50);
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = (Graphics2D) image.getGraphics();
            g2d.setColor(Color.WHITE);
            // The RGB image has no alpha, which the JPEG writer refuses; it is filled white as the
            // background.
            g2d.fillRect(0, 0, WIDTH, HEIGHT);

            // 描画準備
            log.debug("描画準備");
            // The molecule is rewritten and re-read as V2000 with forced 2D coordinates before
            // rendering, and the reloaded copy is what gets drawn.
            IChemModel chem = ChemModelManipulator.newChemModel(formatV2000(mol));
            // The scale is derived from the model here, before paint lays it into drawArea.
            crenderer.setScale(chem);
            try {
                crenderer.paint(chem, new AWTDrawVisitor(g2d), drawArea, true);
            } catch (Exception e) {
                // 不正構造molファイルの場合エラーとする
                log.error("不正なmolファイル");
                return result;
            }


            // 拡張子設定
            log.debug("拡張子設定");
            // Reduces the output name to its format name, for example "c:\test\png\test.png" to
            // "PNG"; any other extension stops the run before a file is written.
            String suffix = getSuffix(out);
            if (suffix == null) {
                log.error("出力ファイルが指定された拡張子ではありません。");
                return result;
            }


            // 描画実行
            log.debug("描画");
            try {
                // 描画
                File outFile = new File(out);
                ImageIO.write(image, suffix, outFile);
                log.debug("画像出力に成功しました。");
                // Success is recorded only after ImageIO has written the file.
                result = 0;
            } catch (IOException e) {
                // 描画失敗
                log.error("画像出力に失敗しました。", e);
                return result;
            }
        }
        return result;
    }

    /**
     * 文字列から拡張子を取得します.
     * @param fileName String ファイル名
     * @return String 拡張子
     * @throws Exception
     */
    private static String getSuffix(String fileName) throws Exception {

        String suffix = null;

        // ファイル名が存在しない場合、nullを返す
        if (fileName == null) {
            return null;
        }

        // 最後の"."の場所を取得
        int point = fileName.lastIndexOf(".");
        // A name with no dot has no extension and is rejected.
        if (point == -1) {
            return null;
        }

        // 拡張子を取得
        suffix = fileName.substring(point + 1);
        // 拡張子が指定されたもの以外は、nullを返す
        if (!"png".equals(suffix) && !"gif".equals(suffix) && !"jpg".equals(suffix)) {
            return null;
        }

        // The upper-case name is passed to ImageIO.write as the format name.
        return suffix.toUpperCase();
    }

    /**
     * V2000形式化.
     * @param mol IAtomContainer molデータ
     * @return IAtomContainer V2000形式データ
     */
    private static IAtomContainer formatV2000(IAtomContainer mol) {

        MDLV2000Writer mdw = null;
        MDLV2000Reader mdr = null;
        IAtomContainer atomc = null;

        try {
            StringWriter writer = new StringWriter();
            mdw = new MDLV2000Writer(writer);
            Properties prop = new Properties();
            // Makes the writer emit 2D coordinates, so the reloaded copy carries the coordinates
            // used for drawing.
            prop.setProperty("ForceWriteAs2DCoordinates", "true");
            PropertiesListener listener = new PropertiesListener(prop);
            mdw.addChemObjectIOListener(listener);
            mdw.write(mol);
            writer.flush();
            String v2000 = writer.toString();
            // Reads back the text just written; the result becomes the container returned to
            // readAndDrawing.
            mdr = new MDLV2000Reader(new ByteArrayInputStream(v2000.getBytes()));
            atomc = mdr.read(bldr.newAtomContainer());

        } catch (CDKException e) {
             // 処理なし
        } finally {

            try {
                mdw.close();
                mdr.close();
            } catch (Exception e) {

            }
        }

        // Stays null when writing or reading throws a CDKException, because that exception is
        // swallowed above.
        return atomc;
    }

    @SuppressWarnings("unused")
    private static void testDrawing(String folderPath) {

        try {

            File folder = new File(folderPath);

            // Runs the main processing on every entry of the folder, and each call keeps its own
            // early returns.
            for (File file : folder.listFiles()) {

                String inFilePath = "";
                String outFilePath = "";
                inFilePath = file.getPath();

                String fileName = "";
                fileName = file.getName();
                // Output goes to a PNG subfolder with ".mol" replaced by ".png", for example
                // "a.mol" becomes folder\PNG\a.png, and the separator is a hard-coded backslash.
                outFilePath = folder.getPath() + "\\PNG\\" + fileName.replace(".mol", ".png");

                // 主処理
                readAndDrawing(inFilePath, outFilePath);

            }

        } catch (Exception e) {
            // Any exception ends the whole batch and is only printed to standard output.
            System.out.println(e);
        }

    }

}
