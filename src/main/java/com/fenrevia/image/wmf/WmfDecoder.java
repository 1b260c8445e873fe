/*
 * Decodes a Windows Metafile from a file or byte array into an ARGB BufferedImage by replaying its
 * drawing records onto a Graphics2D. parseData reads the optional placeable header and the
 * standard header, then makes two passes over the records: readDimensions reads only window and
 * viewport records to size the image and fix the scale, and readRecords, after rewinding to the
 * first record, replays the rest. Pen, brush and font records are not decoded when they are met;
 * storeGraphicObject keeps their offset and length in the object table, selectGraphicObject makes
 * one current for its type, and the draw methods decode the current ones from those offsets at
 * draw time. Coordinates go through calculateX, calculateY and calculateDim, which depend on the
 * window origin, extent and scale held in the shared Info.
 */
package com.fenrevia.image.wmf;

import com.fenrevia.image.DataByteLittle;
import com.fenrevia.image.DataFileLittle;
import com.fenrevia.image.DataReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Holds no decoding state of its own apart from the static debug flag; every parse builds a fresh
 * Info, so one decode leaves nothing behind for the next.
 */
public class WmfDecoder {


    /**
     * When true, readRecords prints the byte size and function code, in decimal and hex, of every
     * record before handling it.
     */
    private static boolean debug;

    /**
     * Wraps the file in a little-endian reader, decodes it and then closes the reader.
     */
    public BufferedImage read(final File file) throws IOException {

        final DataReader reader = new DataFileLittle(file);
        final BufferedImage image = parseData(reader);
        reader.close();

        return image;
    }

    /**
     * Same as the file variant, but reads from the given byte array.
     */
    public BufferedImage read(final byte[] data) throws IOException {

        final DataReader reader = new DataByteLittle(data);
        final BufferedImage image = parseData(reader);
        reader.close();

        return image;
    }

    /**
     * read and decode the wmf image
     */
    private static BufferedImage parseData(final DataReader reader) throws IOException {

        // Read as one little-endian 32-bit value: for a placeable file this is the key tested
        // below, and for a plain file it holds the first two header words, which the else branch
        // splits apart.
        final int key = reader.getU32();

        final Info info = new Info();

        Rectangle bRect = null;

        // The placeable header adds a bounding box and a units-per-inch value ahead of the
        // standard header; without it bRect stays null, which later leaves the scale at 1.
        if (key == 0x9AC6CDD7) {
            info.hwmf = reader.getU16();

            info.boundingBox = getRect(reader);  //bounding rectangle in logical units
            // Normalised so that the corner order in the file doesn't matter: a box from (100, 80)
            // to (20, 10) becomes x 20, y 10, width 80, height 70.
            bRect = new Rectangle(Math.min(info.boundingBox[0], info.boundingBox[2]), Math.min(info.boundingBox[1], info.boundingBox[3]),
                    Math.abs(info.boundingBox[2] - info.boundingBox[0]), Math.abs(info.boundingBox[3] - info.boundingBox[1]));

            info.unitsPerInch = reader.getU16();// (2 bytes): The number of units in an inch.
            reader.skip(4);// (4 bytes): reserved field of the placeable header
            reader.skip(2);// (2 bytes): checksum of the placeable header

            info.type = reader.getU16();// (2 bytes): Type of metafile: (1 = in-memory, 2 = on-disk)
            info.headerSize = reader.getU16();// (2 bytes): Size of the header in WORDs

        } else {
            // Little-endian order puts the first WORD in the low half, so a key of 0x00090001
            // gives type 1 and header size 9.
            info.type = key & 0xFFFF;
            info.headerSize = (key >>> 16) & 0xFFFF;
        }

        info.version = reader.getU16();//Version number of the file
        info.sizeLow = reader.getU16();  //Low-order word of the size of the metafile, in WORDs.
        info.sizeHigh = reader.getU16();  //High-order word
        info.nObjects = reader.getU16();  //Maximum number of objects that exist in the metafile at the same time.
        info.maxRecord = reader.getU32();  //Size of the largest record in the metafile, in WORDs.
        reader.skip(2); //(2 bytes): unused

        // Start of the first record; both passes begin here, which is why the reader is moved back
        // to this point after readDimensions.
        final int pos = reader.getPosition();

        // First pass: the window extent must be known before the image size below can be computed.
        readDimensions(reader, info);

        info.scale = 1;

        // Example: bounding width 1440, 1440 units per inch and wex 1440 give scale 96/1440, so
        // the image is 96 pixels wide (one inch at 96 per inch); bounding width 2880 with wex 1000
        // gives 96*2880/1440/1000 = 0.192, so the image is 192 pixels wide.
        if (bRect != null) {
            if (bRect.getWidth() == info.wex) {
                info.scale = 96.0F / info.unitsPerInch;
            } else {
                info.scale = (float) ((96 * bRect.getWidth() / info.unitsPerInch) / Math.abs(info.wex));
            }
        }

        // Taken as absolute values, because a negative extent only mirrors the axis in calculateX
        // and calculateY.
        final int iw = Math.round(Math.abs(info.wex * info.scale));
        final int ih =  Math.round(Math.abs(info.wey * info.scale));
        final BufferedImage image = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);

        Graphics2D gg = image.createGraphics();
        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Painted white so that areas no record touches come out opaque rather than as transparent
        // ARGB zero.
        gg.setColor(Color.WHITE);
        gg.fillRect(0,0,iw,ih);

        // Second pass starts again at the first record, because readDimensions has moved the
        // reader to the end of the records.
        reader.moveTo(pos);

        readRecords(reader, info, gg);
        gg.dispose();

        return image;
    }

    /**
     * Read the dimensions of the image to be created
     */
    private static void readDimensions(final DataReader reader, final Info info) throws IOException {

        boolean canRead = true;

        while (canRead) {
            final int pos = reader.getPosition();
            // Record size is stored in 16-bit WORDs, so the shift turns it into bytes; a size of 3
            // words gives 6 bytes, which covers only the size and function fields.
            final int size = reader.getU32() << 1;
            final int function = reader.getU16();

            // A zero size, or one that turned negative after the shift, cannot move the reader
            // forward, so the scan stops here instead of looping on the same record.
            if (size <= 0) {
                break;
            }

            //only the window and viewport records are needed here
            switch (function) {
                case 0: //end of records
                    canRead = false;
                    break;

                case 523: //window origin
                    setWindowOrg(reader, info);
                    break;

                case 524: //window extent
                    setWindowExt(reader, info);
                    break;

                case 525: //viewport origin
                    setViewportOrg(reader, info);
                    break;

                case 526: //viewport extent
                    setViewportExt(reader, info);
                    break;

            }

            //set to next entry
            reader.moveTo(pos + size);
        }
    }

    /**
     * Read the contents of each record within the wmf file and draw into the g2d
     */
    private static void readRecords(final DataReader reader, final Info info, final Graphics2D gg) throws IOException {

        boolean canRead = true;
        while (canRead) {
            final int pos = reader.getPosition();
            final int size = reader.getU32() << 1;
            final int function = reader.getU16();

            if(debug) {
                System.out.println(size + " --- " + function + " -- " + Integer.toHexString(function));
            }

            if (size <= 0) {
                break;
            }

            //then process the record
            switch (function) {
                case 0: //end of records
                    canRead = false;
                    break;

                //ignored records (window and viewport already read in readDimensions)
                case 30:
                // Window and viewport records were applied in the first pass, so the last such
                // record in the file governs all drawing, including drawing in records that come
                // before it.
                case 261:
                case 523:
                case 524:
                case 525:
                case 526:
                case 1574:
                    break;

                case 258:
                    info.bkMode = reader.getU16();
                    break;

                case 259:
                    info.mapmode = reader.getU16();
                    break;

                case 260:
                    info.fbro = reader.getU16();
                    break;

                case 262:
                    info.pfm = reader.getU16();
                    break;

                case 513:
                    setBgColor(reader, info);
                    break;

                case 521:
                    setTextColor(reader, info);
                    break;

                case 247:
                    // drawObjects only reads the selected objects of types 1, 2 and 4, so objects
                    // of types 3 and 5 only take up table slots; this keeps later object indices
                    // in step with the file.
                    storeGraphicObject(info, function, 3, reader.getPosition(), size);
                    break;

                case 496:
                    deleteGraphicObject(reader, info);
                    break;

                case 301:
                    selectGraphicObject(reader, info);
                    break;

                case 1791:
                    storeGraphicObject(info, function, 5, reader.getPosition(), size);
                    break;

                //draw objects but store offset for later
                case 763: //font
                    storeGraphicObject(info, function, 2, reader.getPosition(), size);
                    break;

                //draw objects but store offset for later
                case 762: //pen
                    storeGraphicObject(info, function, 4, reader.getPosition(), size);
                    break;

                //draw objects but store offset for later
                case 505:
                case 764: //brush
                    storeGraphicObject(info, function, 1, reader.getPosition(), size);
                    break;

                //draw objects
                case 531:
                case 532:
                case 804:
                case 805:
                case 1048:
                case 1051:
                case 1055:
                case 1313:
                case 1336:
                case 1564:
                case 2610:
                    drawObjects(reader, info, gg, function, size);
                    break;

                default:
                    // Unknown records are only reported here; the move below still skips past them
                    // by their size.
                    System.out.println("not found " + function + ' ' + Integer.toHexString(function));


            }

            //set to next entry
            reader.moveTo(pos + size);
        }
    }


    private static void setWindowOrg(final DataReader reader, final Info info) throws IOException {
        // Parameters are stored y first; the short cast sign-extends the unsigned word, so 0xFFFF
        // becomes -1.
        info.woy = (short) reader.getU16();
        info.wox = (short) reader.getU16();
    }

    private static void setWindowExt(final DataReader reader, final Info info) throws IOException {
        info.wey = (short) reader.getU16();
        info.wex = (short) reader.getU16();
    }

    private static void setViewportOrg(final DataReader reader, final Info info) throws IOException {
        info.voy = (short) reader.getU16();
        info.vox = (short) reader.getU16();
    }

    private static void setViewportExt(final DataReader reader, final Info info) throws IOException {
        info.vey = (short) reader.getU16();
        info.vex = (short) reader.getU16();
    }

    private static void setTextColor(final DataReader reader, final Info info) throws IOException {

        // Java evaluates arguments left to right, so the three bytes are taken as red, green and
        // blue in that order, and the skip passes the fourth byte of the colour.
        info.textColor = new Color(reader.getU8(), reader.getU8(), reader.getU8());
        reader.skip(1);

    }

    private static void setBgColor(final DataReader reader, final Info info) throws IOException {

        info.bgColor = new Color(reader.getU8(), reader.getU8(), reader.getU8());
        reader.skip(1);

    }

    /**
     * Returns four signed words in file order; each caller decides which of them are x values and
     * which are y values.
     */
    private static int[] getRect(final DataReader reader) throws IOException {

        final int x1 = (short) reader.getU16();
        final int y1 = (short) reader.getU16();
        final int x2 = (short) reader.getU16();
        final int y2 = (short) reader.getU16();

        return new int[]{x1, y1, x2, y2};

    }

    /**
     * offset is the reader position just past the function field, that is, the start of the
     * record's parameters, and len is the whole record size in bytes. The first null slot is used,
     * so a slot freed by deleteGraphicObject is filled again before any higher one; if no slot is
     * free, the object is dropped.
     */
    private static void storeGraphicObject(final Info info, final int record, final int type, final int offset, final int len) {
        // find the next available object
        int op = 0;
        while (op < info.objects.length && info.objects[op] != null) {
            ++op;
        }

        if (op >= info.objects.length) {
            return;
        }

        // create object
        info.objects[op] = new GraphicObject(record, type, offset, len);
    }

    private static void deleteGraphicObject(final DataReader reader, final Info info) throws IOException {
        // An out-of-range index is ignored; clearing a slot frees it for the next stored object,
        // but an entry already copied into selected stays current.
        final int pos = reader.getU16();
        if (pos < info.objects.length) {
            info.objects[pos] = null;
        }
    }

    private static void selectGraphicObject(final DataReader reader, final Info info) throws IOException {
        final int cp = reader.getU16();
        if (cp >= info.objects.length) {
            return;
        }
        final GraphicObject sel = info.objects[cp];
        if(sel!=null) {
            // selected is indexed by object type, so selecting a new pen replaces only the current
            // pen and leaves the current brush and font as they are.
            info.selected[sel.type] = sel;
        }
    }

    /**
     * selected objects: 4 = pen, 1 = brush, 2 = font
     */
    private static void drawObjects(final DataReader reader, final Info info, final Graphics2D gg, final int record, final int size) throws IOException {

        // Each case passes on the current pen (selected[4]), brush (selected[1]) or font
        // (selected[2]); a null entry makes the matching update method draw nothing.
        switch (record) {

            case 2610: //ext text out
                final GraphicObject[] gObjects = new GraphicObject[1];
                gObjects[0] = info.selected[2];
                drawExtText(reader, info, gObjects, gg);
                break;

            case 1564: //round rectangle
                final GraphicObject[] rObjects = new GraphicObject[2];
                rObjects[0] = info.selected[4];
                rObjects[1] = info.selected[1];
                drawRoundRectangle(reader, info, rObjects, gg);
                break;

            case 1051: //rectangle
                final GraphicObject[] sObjects = new GraphicObject[2];
                sObjects[0] = info.selected[4];
                sObjects[1] = info.selected[1];
                drawRectangle(reader, info, sObjects, gg);
                break;

            case 1055: //pixel
                drawPixel(reader, info, gg);
                break;

            // Updates only the current position, which the next line-to record uses as its start.
            case 532: //move to
                drawMoveTo(reader, info);
                break;

            case 531: //line to
                final GraphicObject[] lObjects = new GraphicObject[1];
                lObjects[0] = info.selected[4];
                drawLineTo(reader, info, lObjects, gg);
                break;

            case 804: //polygon
                final GraphicObject[] pObjects = new GraphicObject[2];
                pObjects[0] = info.selected[4];
                pObjects[1] =  info.selected[1];

                drawPolygon(reader, info, pObjects, gg);
                break;

            case 1048: //ellipse
                final GraphicObject[] eObjects = new GraphicObject[2];
                eObjects[0] = info.selected[4];
                eObjects[1] =  info.selected[1];
                drawEllipse(reader, info, eObjects, gg);
                break;

            case 805: //polyline
                final GraphicObject[] fObjects = new GraphicObject[1];
                fObjects[0] = info.selected[4];
                drawPolyline(reader, info, fObjects, gg);
                break;

            case 1336: //poly polygon
                final GraphicObject[] qObjects = new GraphicObject[2];
                qObjects[0] =info.selected[4];
                qObjects[1] = info.selected[1];
                drawPolyPolygon(reader, info, qObjects, gg);
                break;

            case 1313: //text out
                final GraphicObject[] tObjects = new GraphicObject[1];
                tObjects[0] = info.selected[2];
                drawText(reader, info, tObjects, gg);
                break;
        }

    }

    private static void updateBrush(final DataReader reader, final GraphicObject brushObj, final Graphics2D gg,
                             final Shape shape) throws IOException {

        if(brushObj!=null) {
            // The brush is decoded from its stored offset each time it is used; callers read all
            // of their own parameters first, and the record loop moves the reader to the next
            // record afterwards.
            final Brush brush = new Brush(reader, brushObj.offset);
            if (brush.fill != null) {
                gg.setPaint(brush.fill);
                gg.fill(shape);
            }

        }
    }

    private static void updatePen(final DataReader reader, final Info info, final GraphicObject penObj, final Graphics2D gg, final Shape shape) throws IOException {

        if(penObj!=null) {
            final Pen pen = new Pen(reader, penObj.offset);

            // A width of 0 scales to 0 and draws no outline; any positive width gives at least 1
            // pixel, because calculateDim rounds up.
            final int penW = calculateDim(info, pen.width);
            if(penW>0) {
                gg.setPaint(pen.color);
                gg.setStroke(new BasicStroke(penW + 0.5f));
                gg.draw(shape);
            }

        }
    }

    private static void updateFont(final DataReader reader, final Info info, final GraphicObject fontObj, final Graphics2D gg, final int x, final int y, final String str) throws IOException {

        if(fontObj!=null) {
            final WFont wfont = new WFont(reader, fontObj.offset, fontObj.len);

            // Italic takes precedence, so a font that is both italic and bold is drawn italic
            // only; bold needs a weight of exactly 700.
            final int fstyle = (wfont.italic) ? Font.ITALIC : (wfont.weight == 700) ? Font.BOLD : Font.PLAIN;
            final int fh = calculateDim(info, wfont.height);
            final Font font = new Font(wfont.family, fstyle, fh);
            gg.setFont(font);

            if(info.bgColor!=null && info.bkMode != 1) { //text fill, unless the background mode is transparent
                gg.setColor(info.bgColor);
                final FontMetrics fm = gg.getFontMetrics();
                final Rectangle2D rect = fm.getStringBounds(str, gg);
                // The box runs from fh above the baseline at y down to the baseline, and is as
                // wide as the string's bounds in the new font.
                gg.fill(new Rectangle(x,y-fh,(int)rect.getWidth(),fh));
            }
            gg.setColor(info.textColor);
            gg.drawString(str, x, y);
        }
    }


    private static void drawRoundRectangle(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {

        // The corner height and width come before the rectangle and are scaled as lengths, so the
        // window origin does not shift them.
        int height = (short) reader.getU16();
        height = calculateDim(info, height);

        int width = (short) reader.getU16();
        width = calculateDim(info, width);

        final int[] pp = getRect(reader);

        // pp[0] and pp[2] are y values and pp[1] and pp[3] are x values; min and abs then give a
        // top-left corner and a positive size whichever corner comes first, so y values of 50 and
        // 10 give y 10 and height 40.
        final int y1 = calculateY(info, pp[0]);
        final int x1 = calculateX(info, pp[1]);
        final int y2 = calculateY(info, pp[2]);
        final int x2 = calculateX(info, pp[3]);
        final int x = Math.min(x1, x2);
        final int y = Math.min(y1, y2);
        final int w = Math.abs(x2 - x1);
        final int h = Math.abs(y2 - y1);

        // Fill first, then outline, so the pen stroke is drawn on top of the brush fill.
        updateBrush(reader, tools[1], gg, new RoundRectangle2D.Float(x,y,w,h,width,height));
        updatePen(reader, info,  tools[0], gg, new RoundRectangle2D.Float(x,y,w,h,width,height));
    }

    private static void drawRectangle(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {

        final int[] pp = getRect(reader);

        final int y1 = calculateY(info, pp[0]);
        final int x1 = calculateX(info, pp[1]);
        final int y2 = calculateY(info, pp[2]);
        final int x2 = calculateX(info, pp[3]);
        final int x = Math.min(x1, x2);
        final int y = Math.min(y1, y2);
        final int w = Math.abs(x2 - x1);
        final int h = Math.abs(y2 - y1);

        updateBrush(reader, tools[1], gg, new Rectangle(x, y, w, h));
        updatePen(reader, info,  tools[0], gg, new Rectangle(x, y, w, h));

    }

    private static void drawMoveTo(final DataReader reader, final Info info) throws IOException {
        final int y = (short) reader.getU16();
        final int x = (short) reader.getU16();

        // Stored in device pixels, already converted, so drawLineTo can use it as a start point
        // without converting it again.
        info.curY = calculateY(info, y);
        info.curX = calculateX(info, x);
    }

    private static void drawLineTo(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {
        // The previous end point becomes the start of this segment, and the new point is saved, so
        // successive line-to records join into a chain.
        final int prevY = info.curY;
        final int prevX = info.curX;

        final int y = (short) reader.getU16();
        final int x = (short) reader.getU16();

        info.curY = calculateY(info, y);
        info.curX = calculateX(info, x);

        updatePen(reader, info, tools[0], gg, new Line2D.Double(prevX,prevY, info.curX, info.curY));

    }

    private static void drawPolygon(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {
        // The point count comes first, then an x word and a y word for each point; a count of 0
        // gives an empty polygon.
        final int nPoints = reader.getU16();
        final int [] x = new int[nPoints];
        final int [] y = new int[nPoints];

        for(int i=0; i!=nPoints; i++) {
            final int xx = (short) reader.getU16();
            final int yy = (short) reader.getU16();

            x[i] = calculateX(info, xx);
            y[i] = calculateY(info, yy);
        }

        // java.awt.Polygon closes the outline itself, so the last point is joined back to the
        // first.
        updateBrush(reader, tools[1], gg, new java.awt.Polygon(x,y, nPoints));
        updatePen(reader, info, tools[0], gg, new java.awt.Polygon(x,y, nPoints));

    }

    private static void drawPolyPolygon(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {
        // All per-polygon counts come first, followed by every point of every polygon in order, so
        // the counts must all be read before any point; counts of 3 and 4 mean 7 points follow.
        final int nPolygons = reader.getU16();
        final int[] nPolyPoints = new int[nPolygons];


        for(int i=0; i!=nPolygons; i++) {
            nPolyPoints[i] = reader.getU16();
        }

        final int[][] x = new int[nPolygons][];
        final int[][] y = new int[nPolygons][];

        for(int i=0; i!=nPolygons; i++) {
            final int nPoints = nPolyPoints[i];

            x[i] = new int[nPoints];

            y[i] = new int[nPoints];


            for(int j=0; j!=nPoints; j++) {
                final int xx = (short) reader.getU16();
                final int yy = (short) reader.getU16();
                x[i][j] = calculateX(info, xx);
                y[i][j] = calculateY(info, yy);
            }
        }


        // Each polygon is filled and outlined on its own, so overlapping polygons don't cut holes
        // in one another.
        for(int i=0; i!=nPolygons; i++) {
            final int nPoints = nPolyPoints[i];
            updateBrush(reader, tools[1], gg, new java.awt.Polygon(x[i],y[i],nPoints));
            updatePen(reader, info, tools[0], gg, new java.awt.Polygon(x[i],y[i],nPoints));
        }

    }

    private static void drawPolyline(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {
        final int nPoints = reader.getU16();
        final int [] x = new int[nPoints];
        final int [] y = new int[nPoints];

        for(int i=0; i!=nPoints; i++) {

            final int xx = (short) reader.getU16();
            final int yy = (short) reader.getU16();
            x[i] = calculateX(info, xx);
            y[i] = calculateY(info, yy);
        }

        // An open path: the last point is not joined to the first, and only the pen is used.
        final GeneralPath shape = new GeneralPath();
        shape.moveTo(x[0], y[0]);
        for(int i=1; i!=nPoints; i++) {
            shape.lineTo(x[i],y[i]);
        }

        updatePen(reader, info, tools[0], gg, shape);

    }

    private static void drawEllipse(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {

        // Each corner is stored y before x; min and abs below make the bounding box independent of
        // which corner comes first.
        int ly = (short) reader.getU16();
        ly = calculateY(info, ly);

        int lx = (short) reader.getU16();
        lx = calculateX(info, lx);

        int uy = (short) reader.getU16();
        uy = calculateY(info, uy);

        int ux = (short) reader.getU16();
        ux = calculateX(info, ux);

        updateBrush(reader, tools[1], gg, new java.awt.geom.Ellipse2D.Double(Math.min(lx, ux), Math.min(ly, uy), Math.abs(lx - ux), Math.abs(ly - uy)));
        updatePen(reader,info , tools[0], gg, new java.awt.geom.Ellipse2D.Double(Math.min(lx, ux), Math.min(ly, uy), Math.abs(lx - ux), Math.abs(ly - uy)));
    }

    private static void drawExtText(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {

        int y = (short) reader.getU16();
        y = calculateY(info, y);

        int x = (short) reader.getU16();
        x = calculateX(info, x);

        // The length is in bytes; the string follows the options word, after the optional
        // rectangle.
        final int strLen = reader.getU16();
        final int fwopts = reader.getU16();

        // When bit 1 or bit 2 of the options is set, a four-word rectangle comes before the
        // string; it is read here only to step past it.
        if ((fwopts & 6) > 0) {
            getRect(reader);  //skip the optional rectangle
        }

        final byte[] data = new byte[strLen];

        reader.read(data);

        // Decoded with the platform default charset.
        final String str = new String(data);

        updateFont(reader, info, tools[0], gg, x, y, str);

    }


    private static void drawText(final DataReader reader, final Info info, final GraphicObject[] tools, final Graphics2D gg) throws IOException {

        // Unlike the extended text record, the string comes before the position here.
        final int strLen = reader.getU16();

        final byte[] data = new byte[strLen];

        reader.read(data);
        // An odd length such as 5 skips 1 padding byte, so the y word is read from an even offset.
        reader.skip(strLen & 1); // the string is padded to an even length

        final String str = new String(data);

        int y = (short) reader.getU16();
        y = calculateY(info, y);

        int x = (short) reader.getU16();
        x = calculateX(info, x);

        updateFont(reader, info, tools[0], gg, x, y, str);

    }

    private static void drawPixel(final DataReader reader, final Info info, final Graphics2D gg) throws IOException {

        // Read red, green and blue in argument order, as in setTextColor.
        final Color pixColor = new Color(reader.getU8(), reader.getU8(), reader.getU8());
        reader.skip(1); // the colour is four bytes long

        int y = (short) reader.getU16();
        y = calculateY(info, y);

        int x = (short) reader.getU16();
        x = calculateX(info, x);

        gg.setColor(pixColor);
        gg.fillRect(x, y, 1, 1); // one pixel, whatever stroke the last pen left
    }

    private static int calculateX(final Info info, final int x) {
        // A window extent below 1 mirrors the axis: with wox 100 and scale 0.5, x 300 maps to 100
        // for a positive extent and to -100 otherwise.
        if (info.wex < 1) {
            return Math.round(info.scale * (info.wox - x));
        } else {
            return Math.round(info.scale * (x - info.wox));
        }
    }
    private static int calculateY(final Info info, final int y) {

        final int r;
        // Mirrors calculateX: a window extent below 1 flips the y axis about the window origin.
        if (info.wey < 1) {
            r = Math.round(info.scale * (info.woy - y));
        } else {
            r = Math.round(info.scale * (y - info.woy));
        }
        return r;
    }

    /**
     * Rounds up, so a small positive length never shrinks to 0: with scale 96/1440, a length of 1
     * gives ceil(0.067) = 1, and a length of 30 gives 2.
     */
    private static int calculateDim(final Info info, final int t) {
        return (int) Math.ceil(info.scale * t);
    }

}
