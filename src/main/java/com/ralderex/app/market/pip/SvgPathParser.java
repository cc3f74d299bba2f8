/*
 * Walks the SVG with a pull parser, keeping a stack of accumulated transforms so each shape
 * combines its own transform with its ancestors'. Each start tag goes to parseShape, which sends
 * path data to a small command interpreter and builds the basic shapes with Path's own primitives.
 * One tokenizer, readNumber, serves attributes, point lists, transforms and path data alike.
 * Elliptical arcs are converted to centre form and drawn as cubic segments of at most a quarter
 * turn each. Malformed input ends the parse with a ParseException.
 */
package com.ralderex.app.market.pip;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the shapes of a PIP frame's layout SVG (the photo window) into Paths, in document order,
 * in the SVG's own user units. Handles path, rect, circle, ellipse, polygon and polyline, and
 * the transform attribute on them and on enclosing groups.
 */
public class SvgPathParser {

    public static List<Path> parseXMLWithPull(String xml) throws IOException, ParseException, XmlPullParserException {
        List<Path> paths = new ArrayList<>();
        // A null document gives an empty list rather than an error.
        if (xml == null) {
            return paths;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // One matrix per open element, so a group's transform applies to everything inside it.
        List<Matrix> stack = new ArrayList<>();
        // The root identity matrix sits below every element's entry and is never popped, since end
        // tags only remove what start tags pushed.
        stack.add(new Matrix());
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // A copy, so the parent's matrix stays intact for its later children.
                Matrix matrix = new Matrix(stack.get(stack.size() - 1));
                String transform = parser.getAttributeValue(null, "transform");
                if (transform != null) {
                    // preConcat applies the element's own transform first and the ancestors' after
                    // it, matching SVG nesting.
                    matrix.preConcat(parseTransform(transform));
                }
                // Pushed for every element, shape or not, so the matching end tag pops exactly
                // this entry; the pull parser reports an empty tag such as <rect/> as a start
                // event followed by an end event.
                stack.add(matrix);
                // Containers such as svg or g give null and contribute only their transform.
                Path path = parseShape(parser);
                if (path != null) {
                    // Transformed in place into the coordinates of the document root.
                    path.transform(matrix);
                    paths.add(path);
                }
            } else if (event == XmlPullParser.END_TAG) {
                stack.remove(stack.size() - 1);
            }
            event = parser.next();
        }
        return paths;
    }

    private static Path parseShape(XmlPullParser parser) throws ParseException {
        String name = parser.getName();
        if ("path".equals(name)) {
            // A path without "d" is an error, while the other shapes accept missing attributes
            // through num().
            return parsePathData(attr(parser, "d"));
        }
        Path path = new Path();
        if ("rect".equals(name)) {
            float x = num(parser, "x"), y = num(parser, "y");
            float w = num(parser, "width"), h = num(parser, "height");
            String rxAttr = parser.getAttributeValue(null, "rx");
            String ryAttr = parser.getAttributeValue(null, "ry");
            // One given radius serves for both corners' axes, so ry="4" alone gives rx = ry = 4;
            // with neither, a plain rectangle is drawn.
            float rx = rxAttr != null ? num(parser, "rx") : (ryAttr != null ? num(parser, "ry") : 0);
            float ry = ryAttr != null ? num(parser, "ry") : rx;
            RectF rect = new RectF(x, y, x + w, y + h);
            if (rx > 0 || ry > 0) {
                // Radii are clamped to half the side, so rx 30 on a rect 40 wide becomes 20.
                path.addRoundRect(rect, Math.min(rx, w / 2), Math.min(ry, h / 2), Path.Direction.CW);
            } else {
                path.addRect(rect, Path.Direction.CW);
            }
        } else if ("circle".equals(name)) {
            // Missing attributes read as 0, so a circle without r adds a zero-size circle.
            path.addCircle(num(parser, "cx"), num(parser, "cy"), num(parser, "r"), Path.Direction.CW);
        } else if ("ellipse".equals(name)) {
            float cx = num(parser, "cx"), cy = num(parser, "cy");
            float rx = num(parser, "rx"), ry = num(parser, "ry");
            path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
        } else if ("polygon".equals(name) || "polyline".equals(name)) {
            float[] points = parseNumbers(attr(parser, "points"));
            // Points are taken in pairs, and a trailing odd value is ignored. An empty list leaves
            // an empty path, which is still returned.
            for (int i = 0; i + 1 < points.length; i += 2) {
                if (i == 0) {
                    path.moveTo(points[i], points[i + 1]);
                } else {
                    path.lineTo(points[i], points[i + 1]);
                }
            }
            // Only a polygon is closed back to its first point; a polyline stays open.
            if ("polygon".equals(name)) {
                path.close();
            }
        } else {
            // Unknown element: no shape, though its transform still applies to its children.
            return null;
        }
        return path;
    }

    private static String attr(XmlPullParser parser, String name) throws ParseException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            // The parser's line number locates the offending element.
            throw new ParseException("<" + parser.getName() + "> has no " + name, parser.getLineNumber());
        }
        return value;
    }

    /** A length attribute; missing means 0, a unit suffix such as "px" is ignored. */
    private static float num(XmlPullParser parser, String name) throws ParseException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return 0;
        }
        // Only the first number counts: "10px" reads 10, because number reading stops at the first
        // letter.
        float[] numbers = parseNumbers(value);
        if (numbers.length == 0) {
            // An attribute that is present but starts with no number, such as "px" alone, is an
            // error rather than 0.
            throw new ParseException("Bad " + name + " value: " + value, 0);
        }
        return numbers[0];
    }

    private static Matrix parseTransform(String transform) throws ParseException {
        Matrix result = new Matrix();
        // pos marks the start of the next operation name, just past the previous closing
        // parenthesis.
        int pos = 0;
        while (true) {
            int open = transform.indexOf('(', pos);
            if (open < 0) {
                break;
            }
            int close = transform.indexOf(')', open);
            if (close < 0) {
                throw new ParseException("Unclosed transform: " + transform, open);
            }
            // The text before '(' is the operation name; commas allowed between operations are
            // dropped, and case is ignored.
            String op = transform.substring(pos, open).replace(",", " ").trim().toLowerCase(Locale.US);
            float[] a = parseNumbers(transform.substring(open + 1, close));
            Matrix m = new Matrix();
            if ("matrix".equals(op) && a.length == 6) {
                // SVG matrix(a b c d e f) maps x to a*x + c*y + e and y to b*x + d*y + f, and
                // Android's value array is row-major, hence the reordering.
                m.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
            } else if ("translate".equals(op) && a.length >= 1) {
                // A missing y translation is 0, and a missing y scale equals the x scale.
                m.setTranslate(a[0], a.length > 1 ? a[1] : 0);
            } else if ("scale".equals(op) && a.length >= 1) {
                m.setScale(a[0], a.length > 1 ? a[1] : a[0]);
            } else if ("rotate".equals(op) && a.length >= 1) {
                if (a.length >= 3) {
                    // With three numbers the rotation turns about (cx, cy); with one or two, only
                    // the angle is used.
                    m.setRotate(a[0], a[1], a[2]);
                } else {
                    m.setRotate(a[0]);
                }
            } else if ("skewx".equals(op) && a.length == 1) {
                m.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
            } else if ("skewy".equals(op) && a.length == 1) {
                m.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
            } else {
                // An unknown name or a wrong count of numbers rejects the whole attribute.
                throw new ParseException("Bad transform: " + transform, pos);
            }
            // Later operations apply to the point first: "translate(10) scale(2)" takes (1,0) to
            // (2,0), then to (12,0).
            result.preConcat(m);
            pos = close + 1;
        }
        return result;
    }

    /** Numbers separated by spaces or commas, or run together as in "1.5.5" or "1-2". */
    private static float[] parseNumbers(String s) throws ParseException {
        List<Float> list = new ArrayList<>();
        // The position is kept in a one-element array so readNumber can advance it for the caller.
        int[] pos = {0};
        while (true) {
            skipSeparators(s, pos);
            // Stops without error at the first text that cannot start a number, which is how unit
            // suffixes are dropped.
            if (pos[0] >= s.length() || !isNumberStart(s.charAt(pos[0]))) {
                break;
            }
            // Separators between numbers are optional: "1.5.5" reads 1.5 then .5, because a second
            // dot ends a number, and "1-2" reads 1 then -2.
            list.add(readNumber(s, pos));
        }
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * SVG path data: M L H V C S Q T A Z in absolute and relative forms.
     */
    private static Path parsePathData(String d) throws ParseException {
        Path path = new Path();
        int[] pos = {0};
        float x = 0, y = 0;           // current point
        float startX = 0, startY = 0; // start of the current subpath
        float ctrlX = 0, ctrlY = 0;   // last control point, for S and T
        // cmd repeats while coordinates follow without a new letter; last holds the upper-case
        // form of the previous segment's command, for S and T.
        char cmd = 0;
        char last = 0;
        while (true) {
            skipSeparators(d, pos);
            if (pos[0] >= d.length()) {
                break;
            }
            char c = d.charAt(pos[0]);
            // 'e' and 'E' are never taken as commands, so such a character goes on to number
            // reading and is rejected there.
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                cmd = c;
                pos[0]++;
            } else if (cmd == 0 || cmd == 'Z' || cmd == 'z') {
                throw new ParseException("Command expected in \"" + d + "\"", pos[0]);
            } else if (cmd == 'M') {
                // For example, "M0 0 10 0" moves to (0,0) and then draws a line to (10,0).
                cmd = 'L'; // extra pairs after a moveto are linetos
            } else if (cmd == 'm') {
                cmd = 'l';
            }
            boolean rel = Character.isLowerCase(cmd);
            // Relative commands are offset from the current point, absolute ones from the origin.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            char upper = Character.toUpperCase(cmd);
            switch (upper) {
                case 'M':
                    x = ox + readNumber(d, pos);
                    y = oy + readNumber(d, pos);
                    path.moveTo(x, y);
                    // The subpath start is where Z returns the current point.
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + readNumber(d, pos);
                    y = oy + readNumber(d, pos);
                    path.lineTo(x, y);
                    break;
                case 'H':
                    // H and V change one coordinate and keep the other, so "V5" from (3,1) draws
                    // to (3,5).
                    x = ox + readNumber(d, pos);
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + readNumber(d, pos);
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + readNumber(d, pos), y1 = oy + readNumber(d, pos);
                    // The second control point is kept so that a following S can mirror it.
                    ctrlX = ox + readNumber(d, pos);
                    ctrlY = oy + readNumber(d, pos);
                    x = ox + readNumber(d, pos);
                    y = oy + readNumber(d, pos);
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    // After C or S, the previous second control point is mirrored through the
                    // current point: current (10,0) with control (8,2) gives a first control of
                    // (12,-2). Otherwise the current point itself is used.
                    boolean follows = last == 'C' || last == 'S';
                    float x1 = follows ? 2 * x - ctrlX : x, y1 = follows ? 2 * y - ctrlY : y;
                    ctrlX = ox + readNumber(d, pos);
                    ctrlY = oy + readNumber(d, pos);
                    x = ox + readNumber(d, pos);
                    y = oy + readNumber(d, pos);
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = ox + readNumber(d, pos);
                    ctrlY = oy + readNumber(d, pos);
                    x = ox + readNumber(d, pos);
                    y = oy + readNumber(d, pos);
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean follows = last == 'Q' || last == 'T';
                    // T mirrors the previous quadratic control point in the same way after Q or T,
                    // and stores the result for the next T.
                    ctrlX = follows ? 2 * x - ctrlX : x;
                    ctrlY = follows ? 2 * y - ctrlY : y;
                    x = ox + readNumber(d, pos);
                    y = oy + readNumber(d, pos);
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    // Radii and rotation are never offset by the relative origin; only the end
                    // point is.
                    float rx = readNumber(d, pos), ry = readNumber(d, pos);
                    float angle = readNumber(d, pos);
                    boolean largeArc = readFlag(d, pos), sweep = readFlag(d, pos);
                    float ex = ox + readNumber(d, pos), ey = oy + readNumber(d, pos);
                    arcTo(path, x, y, rx, ry, angle, largeArc, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Z':
                    path.close();
                    // The current point returns to the subpath start, so a following relative
                    // command measures from there.
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new ParseException("Unknown path command '" + cmd + "'", pos[0] - 1);
            }
            // Recorded after the segment, so S and T see the command that ended at the current
            // point.
            last = upper;
        }
        return path;
    }

    private static void skipSeparators(String s, int[] pos) {
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (c == ',' || Character.isWhitespace(c)) {
                pos[0]++;
            } else {
                break;
            }
        }
    }

    private static boolean isNumberStart(char c) {
        // A letter cannot start a number, so an exponent is read only after digits.
        return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
    }

    private static float readNumber(String s, int[] pos) throws ParseException {
        skipSeparators(s, pos);
        int start = pos[0];
        int i = start;
        int n = s.length();
        // An optional sign, then digits with at most one dot; a second dot or a sign ends the
        // number.
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
        boolean dot = false;
        boolean digits = false;
        while (i < n) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                break;
            }
            i++;
        }
        // An exponent is taken only when digits follow it, so "2e" keeps just "2" and leaves 'e'
        // in the text.
        if (digits && i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '-' || s.charAt(j) == '+')) j++;
            if (j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && Character.isDigit(s.charAt(j))) j++;
                i = j;
            }
        }
        // A lone sign or dot is rejected, reported at the position where the number began.
        if (!digits) {
            throw new ParseException("Number expected in \"" + s + "\"", start);
        }
        pos[0] = i;
        return Float.parseFloat(s.substring(start, i));
    }

    /** Arc flags are one digit each and may be written without separators ("a5 5 0 011 1"). */
    private static boolean readFlag(String s, int[] pos) throws ParseException {
        skipSeparators(s, pos);
        if (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            // Exactly one character is consumed, so "011" reads flags 0 and 1 and leaves "1" as
            // the next number.
            if (c == '0' || c == '1') {
                pos[0]++;
                return c == '1';
            }
        }
        throw new ParseException("Arc flag expected in \"" + s + "\"", pos[0]);
    }

    /**
     * An elliptical arc from (x0,y0) to (x,y) as cubic curves, following the endpoint to centre
     * conversion of the SVG specification (appendix F.6).
     */
    private static void arcTo(Path path, float x0, float y0, float rx, float ry, float angle,
                              boolean largeArc, boolean sweep, float x, float y) {
        // Identical end points draw nothing.
        if (x0 == x && y0 == y) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius turns the arc into a straight line.
        if (rx == 0 || ry == 0) {
            path.lineTo(x, y);
            return;
        }
        double phi = Math.toRadians(angle % 360);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        // Half the chord, rotated by -angle into the ellipse's own axes.
        double dx2 = (x0 - x) / 2.0, dy2 = (y0 - y) / 2.0;
        double x1p = cos * dx2 + sin * dy2;
        double y1p = -sin * dx2 + cos * dy2;
        double rxs = (double) rx * rx, rys = (double) ry * ry;
        // Lambda above 1 means the ellipse cannot reach both points. With rx = ry = 1, angle 0 and
        // a chord of 4 along x, x1p is 2 and lambda is 4, so both radii double to 2.
        double lambda = x1p * x1p / rxs + y1p * y1p / rys;
        if (lambda > 1) { // radii too small: scale them up just enough
            double k = Math.sqrt(lambda);
            rx *= k;
            ry *= k;
            rxs = (double) rx * rx;
            rys = (double) ry * ry;
        }
        double num = rxs * rys - rxs * y1p * y1p - rys * x1p * x1p;
        double den = rxs * y1p * y1p + rys * x1p * x1p;
        // Clamped at 0, so rounding after the radius scaling cannot feed a small negative to the
        // square root. The sign chooses between the two possible centres, from the large-arc and
        // sweep flags.
        double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0;
        double cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
        // Start and end angles on the unit circle, measured after dividing out the radii.
        double theta1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double theta2 = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx);
        double delta = theta2 - theta1;
        // The turn is forced to the sign the sweep flag asks for, so -pi/2 with sweep set becomes
        // 3pi/2.
        if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // At most a quarter turn per cubic. The small margin keeps an exact quarter turn at one
        // segment despite rounding, while a half turn gives two.
        int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-7);
        double step = delta / segments;
        // Control arm length for a cubic that follows a circular arc of angle step; a quarter turn
        // gives about 0.552.
        double t = 4.0 / 3.0 * Math.tan(step / 4);
        double a = theta1;
        for (int i = 0; i < segments; i++) {
            double b = a + step;
            double cosA = Math.cos(a), sinA = Math.sin(a), cosB = Math.cos(b), sinB = Math.sin(b);
            // Points on the unit circle, stretched by the radii, then rotated and moved to centre.
            double[] p1 = {cosA - t * sinA, sinA + t * cosA};
            double[] p2 = {cosB + t * sinB, sinB - t * cosB};
            double[] p3 = {cosB, sinB};
            float[] out = new float[6];
            double[][] pts = {p1, p2, p3};
            for (int k = 0; k < 3; k++) {
                double ex = pts[k][0] * rx, ey = pts[k][1] * ry;
                out[k * 2] = (float) (cos * ex - sin * ey + cx);
                out[k * 2 + 1] = (float) (sin * ex + cos * ey + cy);
            }
            if (i == segments - 1) { // end exactly on the given point
                out[4] = x;
                out[5] = y;
            }
            path.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5]);
            // The next segment starts at the angle where this one ended.
            a = b;
        }
    }
}
