import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text in HanDynastyCanvas.titleFont. Marked-up text: '$' starts a new line, '&' ends one, and
 * the colour marks '^' (headings), '#' (labels) and '*' (back to the line's base colour) stay in
 * a wrapped line's bytes and take no width.
 */
public final class GraphicsHelper
{
    /** Mark colours at full brightness: '^' is colour 1, '#' colour 2; 0 is the base colour. */
    private static final int[] markColors = { 0, 0xFFCC33, 0x99DDFF };
    private static final String marks = "*^#";

    /**
     * Breaks text into lines no wider than width, between words. The style is not used for
     * wrapping: every line is measured in titleFont.
     */
    public static byte[][] wrapText(int style, String text, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        // The loop runs one step past the end and reads a space there, so the last word is added
        // like any other.
        for (int i = 0; i <= text.length(); i++)
        {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c != ' ' && c != '$' && c != '&')
            {
                word.append(c);
                continue;
            }
            // A word is never split: one wider than width still gets a line of its own, since the
            // break needs text already on the line.
            if (word.length() > 0)
            {
                // A word that does not fit after the line's text starts the next line.
                if (line.length() > 0 && textWidth(new StringBuffer().append(line).append(' ').append(word).toString()) > width)
                {
                    lines.addElement(line.toString().getBytes());
                    line.setLength(0);
                }
                if (line.length() > 0)
                {
                    line.append(' ');
                }
                line.append(word);
                word.setLength(0);
            }
            // '&' always closes a line, even an empty one, so "a&&b" gives "a", "" and "b". '$'
            // closes only a non-empty line, so a leading '$' or "$$" adds no blank line.
            if (c == '&' || (c == '$' && line.length() > 0))
            {
                lines.addElement(line.toString().getBytes());
                line.setLength(0);
            }
        }
        if (line.length() > 0)
        {
            lines.addElement(line.toString().getBytes());
        }
        // Empty text, or text of only spaces and '$', gives an array of no lines.
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Marks add nothing, so they cost no width when wrapping or aligning.
     */
    private static int textWidth(String text)
    {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (marks.indexOf(text.charAt(i)) < 0)
            {
                width += HanDynastyCanvas.titleFont.charWidth(text.charAt(i));
            }
        }
        return width;
    }

    /**
     * Draws one wrapped line. colour is a mark colour (0 is the Graphics' current colour, the
     * base); mark colours are dimmed with the base, so a fading base fades the marks too. The
     * Graphics is left in its base colour, and the colour in force at the line's end is returned.
     */
    public static int drawEncodedText(Graphics graphics, int colour, byte[] line, int x, int y, int anchor)
    {
        int base = graphics.getColor();
        String text = new String(line);
        // The centre and right offsets use the width without marks, so a marked line lines up with
        // plain text.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= textWidth(text) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= textWidth(text);
        }
        // Parts are drawn one after another from the left edge, so only the vertical part of the
        // anchor is kept.
        anchor = (anchor & ~(Graphics.HCENTER | Graphics.RIGHT)) | Graphics.LEFT;
        int start = 0;
        for (int i = 0; i <= text.length(); i++)
        {
            // The end of the text counts as a mark, so the last part is drawn; it does not change
            // the colour that is returned.
            int mark = i < text.length() ? marks.indexOf(text.charAt(i)) : 0;
            if (mark < 0)
            {
                continue;
            }
            if (i > start)
            {
                // A part takes the colour set by the mark before it, or the passed colour for the
                // first part. colour must be 0, 1 or 2 to index markColors.
                graphics.setColor(colour == 0 ? base : dim(markColors[colour], base));
                String part = text.substring(start, i);
                graphics.drawString(part, x, y, anchor);
                // x moves by the part's width in titleFont, so the next part starts where this one
                // ends.
                x += HanDynastyCanvas.titleFont.stringWidth(part);
            }
            if (i < text.length())
            {
                colour = mark;
            }
            // The mark character itself is never drawn.
            start = i + 1;
        }
        graphics.setColor(base);
        // Passing this to the next wrapped line keeps a heading or label colour going across the
        // break.
        return colour;
    }

    /** Scales each channel of colour by the brightest channel of base. */
    private static int dim(int colour, int base)
    {
        // Example: base 0x808080 gives level 128, and 0xFFCC33 becomes 0x806619. A white base
        // leaves the colour as it is; a black base makes it black.
        int level = Math.max(base >> 16 & 0xFF, Math.max(base >> 8 & 0xFF, base & 0xFF));
        return ((colour >> 16 & 0xFF) * level / 255) << 16 | ((colour >> 8 & 0xFF) * level / 255) << 8 | (colour & 0xFF) * level / 255;
    }

    /** Style 0 is plain white; 1 titles and unselected items; 2 the selected item. */
    public static void drawText(Graphics graphics, int style, String text, int x, int y, int anchor)
    {
        if (style == 0)
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(text, x, y, anchor);
            return;
        }
        // Any style other than 0 or 1 draws in the selected item's colours.
        HanDynastyCanvas.drawOutlinedText(graphics, text, x, y, style == 1 ? 0xFFFFFF : 0xFFCC33, style == 1 ? 0x6F0000 : 0x9A0000, anchor);
    }

    /** As drawText, with '$' breaking the text into lines; a bottom anchor stacks them upward. */
    public static void drawMarkupText(Graphics graphics, int style, String text, int x, int y, int anchor)
    {
        Vector lines = new Vector();
        // text must not be empty: charAt(0) throws on it. A leading '$' is skipped so that no
        // empty first line is drawn.
        int start = text.charAt(0) == '$' ? 1 : 0;
        for (int end; (end = text.indexOf('$', start)) >= 0; start = end + 1)
        {
            lines.addElement(text.substring(start, end).trim());
        }
        lines.addElement(text.substring(start).trim());
        int height = HanDynastyCanvas.titleFont.getHeight();
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            // With 3 lines of height 12, the first line starts 24 above y, so the last line sits
            // on the anchor.
            y -= (lines.size() - 1) * height;
        }
        for (int i = 0; i < lines.size(); i++)
        {
            drawText(graphics, style, (String) lines.elementAt(i), x, y + i * height, anchor);
        }
    }
}
