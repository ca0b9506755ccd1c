/*
 * Part of a stand-in for the APe server, for runs and tests on this machine: a plain A4 document
 * written line by line with PDFBox, used for the printed documents of the interventi.
 */
package stubs;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class PdfDoc {
    private static final float MARGIN = 50;
    private static final float WIDTH = PDRectangle.A4.getWidth() - 2 * MARGIN;
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private final PDDocument doc = new PDDocument();
    private PDPageContentStream cs;
    private float y;

    PdfDoc(String titolo) throws IOException {
        newPage();
        text(titolo, 16, true);
        y -= 8;
    }

    private void newPage() throws IOException {
        if (cs != null) cs.close();
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        cs = new PDPageContentStream(doc, page);
        y = PDRectangle.A4.getHeight() - MARGIN;
    }

    /** One paragraph, wrapped on the page width; a new page starts when this one is full. */
    void text(String s, float size, boolean isBold) throws IOException {
        PDType1Font f = isBold ? bold : font;
        for (String par : clean(f, s).split("\n")) {
            String line = "";
            for (String word : par.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && f.getStringWidth(next) / 1000 * size > WIDTH) {
                    write(f, size, line);
                    line = word;
                } else line = next;
            }
            write(f, size, line);
        }
    }

    void line(String s) throws IOException { text(s, 10, false); }

    void title(String s) throws IOException {
        y -= 6;
        text(s, 11, true);
    }

    private void write(PDType1Font f, float size, String s) throws IOException {
        if (y < MARGIN + size) newPage();
        cs.beginText();
        cs.setFont(f, size);
        cs.newLineAtOffset(MARGIN, y);
        cs.showText(s);
        cs.endText();
        y -= size * 1.4f;
    }

    /** The signature image, scaled to fit 220x90 points. */
    void image(byte[] png) throws IOException {
        PDImageXObject img = PDImageXObject.createFromByteArray(doc, png, "firma");
        float scale = Math.min(220f / img.getWidth(), 90f / img.getHeight());
        float w = img.getWidth() * scale, h = img.getHeight() * scale;
        if (y - h < MARGIN) newPage();
        cs.drawImage(img, MARGIN, y - h, w, h);
        y -= h + 10;
    }

    byte[] bytes() throws IOException {
        cs.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    /** Characters the standard font cannot show become '?'. */
    private static String clean(PDType1Font f, String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.replace("\r", "").replace("\t", " ").toCharArray()) {
            if (c == '\n') { sb.append(c); continue; }
            try {
                f.encode(String.valueOf(c));
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
