/*
 * Prepares the designer's VstGui model for export as a uidesc template plus its resource files.
 * The constructor copies the model into exportModel and replaces slider and control bitmaps with
 * PNG copies in the temp folder, scaled to their view sizes and, for horizontal sliders, rotated.
 * exportTemplate renumbers control tags, strips private values from a further copy and returns
 * that copy's XML as a Template. addResources lists the bitmap and font files as template rows,
 * and copyResources copies them under the output folder's resource directory. The three export
 * methods read the exportModel built in the constructor, and progress advances one step at each
 * start and end.
 */
package dsp.gui.designer;

import dsp.gui.app.MainWrap;
import org.imgscalr.Scalr;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.classes.ccontrol;
import dsp.gui.designer.model.classes.cparamdisplay;
import dsp.gui.designer.model.classes.csegmentbutton;
import dsp.gui.designer.model.classes.cslider;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.controltag;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;
import dsp.script.Template;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.Util;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.Point2D;

import javax.imageio.ImageIO;

public class ExportHelper {

    /**
     * The designer's model: bitmaps are looked up in it, but scaled copies are added to
     * exportModel.
     */
    private VstGuiModel model;
    /**
     * Built once in the constructor and read by every later step.
     */
    private VstGuiModel exportModel;

    private Progress progress;

    public ExportHelper(Progress progress) throws Exception {
        this.progress = progress;
        this.model = DesignerController.getInstance().getModel();
        DesignerAccordionController.getTheme();
        // All bitmap scaling happens during construction, so a failure there throws from the
        // constructor.
        preprocessBitmaps();
    }

    public final Template exportTemplate(Template template, List<String> exportExcludes, HashMap<String, Integer> properties) throws Exception {
        // If the first container has no views, the template is returned unchanged.
        if (!hasViews())
            return template;

        progress.increment(1, "Creating VstGui UiDesc");

        List<controltag> tags = exportModel.getControlTags();
        if (tags == null)
            return template;

        // Tags named in the properties map take its number, so a map of gain to 3 sets the tag
        // gain to "3"; unmapped tags keep their numbers. Tags with excluded names are then removed
        // from the list.
        for (controltag tag : tags) {
            Integer mappedTag = properties.get(tag.getName());
            if (mappedTag != null)
                tag.setTag(mappedTag.toString());
        }

        tags.removeIf((controltag t) -> {
            return exportExcludes.contains(t.getName());
        });

        // Remove info and properties which are magic to gui
        VstGuiModel model2 = exportModel.copy();

        // The stripping below works on model2, the copy whose XML becomes the template.
        for (bitmap bm : model2.getBitmaps()) {
            File f = VstGuiModel.getBitmapFile(bm);
            if (f == null) {
                Logger.logToGui("Unable to export bitmap " + bm.getPath());
                continue;
            }
            // The path is cut to the bare file name, the same name copyResources gives the file
            // under resource/.
            bm.setPath(f.getName());

            for (property p : bm.getProperties()) {
                if (p.valueType == property.type.pprivate)
                    p.setValue(null);
            }
        }

        for (font f : model2.getFonts()) {
            // The font file reference is cleared on every font, not only on private properties.
            f.fontfile.setValue(null);

            for (property p : f.getProperties()) {
                if (p.valueType == property.type.pprivate)
                    p.setValue(null);
            }
        }

        for (color c : model2.getColors()) {
            for (property p : c.getProperties()) {
                if (p.valueType == property.type.pprivate)
                    p.setValue(null);
            }
        }

        for (controltag tag : model2.getControlTags()) {
            for (property p : tag.getProperties()) {
                if (p.valueType == property.type.pprivate)
                    p.setValue(null);
            }
        }

        model2.clearProperties();

        for (template t : model2.getTemplates()) {
            t.setAutosize(null);
            // Setting min and max to the size fixes each template at that size, with autosizing
            // cleared.
            t.setMaxSize(t.getSize());
            t.setMinSize(t.getSize());

            for (cviewcontainer c : model2.getContainers()) {
                // clean up container as well:
                for (property p : c.getProperties()) {
                    if (p.valueType == property.type.pprivate)
                        p.setValue(null);
                }

                for (view v : c.getViews()) {
                    for (property p : v.getProperties()) {
                        if (p.valueType == property.type.pprivate)
                            p.setValue(null);

                        // A colour of "transparent" becomes the view's transparent flag, and the
                        // colour value is dropped.
                        if (p.valueType == property.type.colorstring && "transparent".equals(p.getValue())) {
                            v.setTransparent("true");
                            p.setValue(null);
                        }
                    }

                    // Segment buttons get their style as a free-form string fixed to "horizontal".
                    if (v instanceof csegmentbutton) {
                        ((csegmentbutton) v).style.valueType = property.type.freeformstring;
                        ((csegmentbutton) v).style.setValue("horizontal");
                    }
                }
            }
        }

        String xml = model2.backupToString();

        progress.increment(1, "Creating VstGui UiDesc: Done");
        return new Template(xml);
    }

    private void preprocessBitmaps() throws Exception {
        progress.increment(1, "Preprocessing VstGui UiDesc");

        // Bitmaps are looked up in model, while the views whose bitmap names change are those of
        // exportModel.
        exportModel = model.copy();

        // scale slider and control bitmaps to the size of their views
        for (cviewcontainer tpl : exportModel.getContainers()) {
            for (view v : tpl.getViews()) {
                if (v instanceof cslider) {
                    cslider s = (cslider) v;
                    String bitmap = s.getBitmap();
                    String handleBitmap = s.getHandlebitmap();
                    // A horizontal slider's size is swapped before scaling and its bitmap rotated
                    // afterwards: a 100x20 slider gets its body bitmap scaled exactly to 20x100,
                    // then turned into 100x20.
                    boolean rotated = "horizontal".equalsIgnoreCase(s.getOrientation());
                    if (bitmap != null) {
                        bitmap b = model.findBitmap(bitmap);
                        Point2D p2d = propHelper.getCoordinates2d(v.getSize());

                        if (rotated)
                            p2d = new Point2D(p2d.getY(), p2d.getX());

                        // The body bitmap is forced to the exact view size, while the handle below
                        // keeps its aspect ratio and only takes the view's width.
                        dsp.gui.designer.model.bitmap bitmapModel = scaleBitmap(b, p2d, rotated, true, true);
                        exportModel.addBitmap(bitmapModel, false);
                        v.setBitmap(bitmapModel.getName());
                    }
                    if (handleBitmap != null) {
                        bitmap b = model.findBitmap(handleBitmap);
                        Point2D p2d = propHelper.getCoordinates2d(v.getSize());

                        if (rotated)
                            p2d = new Point2D(p2d.getY(), p2d.getX());

                        dsp.gui.designer.model.bitmap bitmapModel = scaleBitmap(b, p2d, rotated, true, false);
                        exportModel.addBitmap(bitmapModel, false);
                        s.setHandlebitmap(bitmapModel.getName());
                    }
                } else if (v instanceof ccontrol && !(v instanceof cparamdisplay)) {
                    ccontrol c = (ccontrol) v;
                    for (property p : c.getProperties()) {
                        if (p.valueType == property.type.bitmapname) {
                            if (p.getValue() == null)
                                continue;
                            String bitmap = p.getValue();
                            bitmap b = model.findBitmap(bitmap);
                            Point2D size = propHelper.getCoordinates2d(c.getSize());
                            dsp.gui.designer.model.bitmap bitmapModel = scaleBitmap(b, size, false, true, false);
                            exportModel.addBitmap(bitmapModel, false);

                            p.setValue(bitmapModel.getName());
                        }
                    }
                }
            }
        }

        progress.increment(1, "Preprocessing VstGui UiDesc: Done");
    }

    /**
     * forceSize scales to exactly the given width and height; otherwise the width is fixed and the
     * aspect ratio kept. The result is named after the source name plus the width, with the height
     * added when forceSize is set and a suffix when rotated; for example, "knob" at width 40 becomes
     * "knob40.0". The same name gives the same temp file, which is overwritten.
     */
    private static bitmap scaleBitmap(bitmap bitmap, Point2D size, boolean rotated, boolean adjustAspect, boolean forceSize) throws IOException {
        Logger.logDebug("Export: modifying bitmap " + bitmap.getName() + ", " + bitmap.getPath());
        File bitmapFile = VstGuiModel.getBitmapFile(bitmap);
        Logger.logDebug("Export: modifying bitmap " + bitmap.getName() + ", found " + bitmapFile);
        double w = size.getX();

        File tempDir = dsp.System.getTemp();
        // Width and height are doubles, so names carry their decimal form, such as "20.0x100.0r".
        String scaledName = bitmap.getName() + w + (forceSize ? "x" + size.getY() : "") + (rotated ? "r" : "");
        File tempBitmap = new File(tempDir, scaledName + ".png");

        InputStream in = new FileInputStream(bitmapFile);
        BufferedImage i = MainWrap.readImage(in);

        BufferedImage scaled = null;
        
        // FIT_EXACT ignores the source aspect ratio, while FIT_TO_WIDTH derives the height from
        // it; sizes are truncated to whole pixels.
        if (forceSize) {
            scaled = Scalr.resize(i,
                    Scalr.Mode.FIT_EXACT,
                    (int) size.getX(),
                    (int) size.getY(), (java.awt.image.BufferedImageOp) null);
        } else {
            scaled = Scalr.resize(i,
                    Scalr.Method.BALANCED,
                    Scalr.Mode.FIT_TO_WIDTH,
                    (int) w,
                    (java.awt.image.BufferedImageOp) null);
        }

        BufferedImage b = scaled;

        if (rotated)
            b = rotateImage(scaled);

        Logger.logDebug("Export: modifying bitmap " + bitmap.getName() + ", writing to " + tempBitmap.getName());

        // save as PNG
        boolean result = ImageIO.write(b, "PNG", tempBitmap);

        // ImageIO.write returns false rather than throwing when no PNG writer is available.
        if (!result) {
            throw new IOException(" No appropriate writer found for PNG. Wrong Java version?");
        }

        // A new bitmap entry that points at the temp file by absolute path under the scaled name.
        bitmap b2 = new bitmap();

        b2.setName(scaledName);
        b2.setPath(tempBitmap.getAbsolutePath());

        Logger.logDebug("Export: modifying bitmap " + bitmap.getName() + ", set abs path to " + tempBitmap.getAbsolutePath());
        return b2;
    }

    /**
     * Turns the image a quarter turn counter-clockwise into one with width and height swapped:
     * source pixel (j, i) goes to (i, width - 1 - j), so the top row becomes the left column and a
     * 20x100 image becomes 100x20.
     */
    private static BufferedImage rotateImage(BufferedImage b) {
        int width2 = b.getWidth();
        int height2 = b.getHeight();
        BufferedImage bi = new BufferedImage(height2, width2, b.getType());

        for (int i = 0; i < height2; i++) {
            for (int j = 0; j < width2; j++)
                bi.setRGB(i, width2 - j - 1, b.getRGB(j, i));
        }

        return bi;
    }

    public final void addResources(Template template) {
        if (!hasViews())
            return;
        // exportModel is set by the constructor; if it is null the calls were made out of order,
        // and the export stops.
        if (exportModel == null)
            throw new RuntimeException("Out of order use of ExportHelper");

        progress.increment(1, "Adding VstGui UiDesc resources");

        // Adds one "resources" row per bitmap file that exists, by file name; missing files are
        // logged and left out.
        for (bitmap bm : exportModel.getBitmaps()) {
            File f = VstGuiModel.getBitmapFile(bm);
            if (f == null || !f.exists())
            {
                Logger.log("Required resource not found " + bm.getPath());
                continue;
            }
            template.putRowVariable("resources", "resource", f.getName());
        }

        for (font f : exportModel.getFonts()) {
            String fn = f.getFontfile();
            // A font file name shorter than three characters is treated as no file.
            if (fn == null || fn.length() < 3)
                continue;

            File ff = VstGuiModel.getFontFile(f);
            if (ff == null || !ff.exists())
            {
                Logger.log("Required resource not found " + f.getFontfile());
                continue;
            }
            // Font rows carry the font/ prefix, matching the resource/font folder that
            // copyResources writes to.
            template.putRowVariable("fonts", "resource", "font/" + ff.getName());
        }

        progress.increment(1, "Adding VstGui UiDesc resources: Done");
    }

    /**
     * Copies each resolved bitmap into rootPath/resource and each font file into
     * rootPath/resource/font; unlike the other export methods it does not check hasViews.
     */
    public final void copyResources(File rootPath) throws Exception {
        if (exportModel == null)
            throw new RuntimeException("Out of order use of ExportHelper");

        progress.increment(1, "Copying VstGui UiDesc resources");

        if (exportModel.getBitmaps() != null) {
            for (bitmap bm : exportModel.getBitmaps()) {
                // copy
                File src = VstGuiModel.getBitmapFile(bm);
                if (src == null) {
                    Logger.log("Missing file " + bm.getPath() + " for bitmap " + bm.getName());
                    continue;
                }
                File dest = new File(rootPath.getAbsolutePath() + "/resource/" + src.getName());
                Util.copyFile(src, dest);
            }
        }

        if (exportModel.getFonts() != null) {
            for (font f : exportModel.getFonts()) {
                String fn = f.getFontfile();
                if (fn == null || fn.length() < 3)
                    continue;

                File ff = VstGuiModel.getFontFile(f);
                if (ff == null) {
                    Logger.log("Missing file " + f.getFontfile() + " for font " + f.getFontname());
                    continue;
                }
                File dest = new File(rootPath.getAbsolutePath() + "/resource/font/" + ff.getName());
                // The font folder is created before the copy.
                dest.getParentFile().mkdirs();
                Util.copyFile(ff, dest);
            }
        }

        progress.increment(1, "Copying VstGui UiDesc resources: Done");
    }

    /**
     * True only when there is a container and the first one holds at least one view; later
     * containers are not looked at.
     */
    private boolean hasViews() {
        if (model.getContainers().size() > 0 && !model.getContainers().iterator().next().getViews().isEmpty())
            return true;
        return false;
    }


}
