/*
 * Exercises PdfDocument on files in the Robolectric app cache and reads every result back with
 * PdfBox. One test fills a single slip's form and checks the file written on close. The other
 * opens two sessions, writes names into numbered fields and merges both into one file whose form
 * is gone. Calls run in the order open, write, then close or merge, and files are read only after
 * that.
 */
package com.service.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import export.ExportFileHelper.ExportSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfDocumentTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** One slip without a template file: the plain form is filled and close() writes the bound output. */
	@Test
	public void singleSlipIsWrittenWithItsFieldsOnClose() throws Exception {
		File folder = new File(context.getCacheDir(), "single");
		ExportSession output = new ExportSession(folder);
		PdfDocument doc = new PdfDocument(context);
		// canOpen accepts a session whose file does not exist yet (none.pdf is never created),
		// unlike the non-PDF file refused in the other test.
		assertTrue(PdfDocument.canOpen(context, new ExportSession(new File(folder, "none.pdf"))));
		// The last argument becomes the output file name: its slashes turn into underscores and
		// ".pdf" is added, giving the file checked after close.
		assertTrue(doc.openSingle(null, false, output, "S89_2024/01/08_Ana"));
		assertTrue(doc.getFieldNames().containsAll(Arrays.asList("Name", "Assistant", "Date", "StudyPoint", "Hall0", "Hall1", "Hall2")));
		doc.writeText("Name", "Ana Pérez", 11);
		// A null text is stored as an empty value, as the reloaded form shows.
		doc.writeText("Assistant", null, 11);
		doc.markCheck("Hall1", true);
		doc.close();
		// A second close must not throw or rewrite anything that breaks the file read below.
		doc.close();

		File file = new File(folder, "S89_2024_01_08_Ana.pdf");
		// After close the session holds the URI of the file actually written.
		assertEquals(Uri.fromFile(file), output.getUri());
		try (PDDocument written = PDDocument.load(file)) {
			PDAcroForm form = written.getDocumentCatalog().getAcroForm();
			assertEquals("Ana Pérez", form.getField("Name").getValueAsString());
			// The size passed to writeText ends up in the field's default appearance string as "11
			// Tf".
			assertTrue(form.getField("Name").getCOSObject().getString(com.tom_roush.pdfbox.cos.COSName.DA).contains(" 11 Tf"));
			assertEquals("", form.getField("Assistant").getValueAsString());
			assertTrue(((PDCheckBox) form.getField("Hall1")).isChecked());
			assertFalse(((PDCheckBox) form.getField("Hall0")).isChecked());
		}
	}

	/** Four slips to a page, flattened, merged into one file of two pages; a file that is no PDF can't be a template. */
	@Test
	public void slipPagesAreMergedAndBadTemplatesRefused() throws Exception {
		File bad = new File(context.getCacheDir(), "bad.pdf");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a pdf".getBytes());
		}
		assertFalse(PdfDocument.canOpen(context, new ExportSession(bad)));

		// Each document is its own session, and its fields are written independently of the
		// other's.
		PdfDocument first = new PdfDocument(context), second = new PdfDocument(context);
		assertTrue(first.openSession(null, true));
		assertTrue(second.openSession(null, true));
		// fieldName builds the name of a field on a numbered slip of the page, here slip 4 on the
		// first page and slip 1 on the second.
		first.writeText(PdfDocument.fieldName("Name", 4), "Bruno", 10);
		second.writeText(PdfDocument.fieldName("Name", 1), "Carla", 10);
		ExportSession output = new ExportSession(new File(context.getCacheDir(), "merged"));
		assertTrue(PdfDocument.mergeFiles(context, output, "S89_all", Arrays.asList(first, second)));

		try (PDDocument merged = PDDocument.load(new File(output.getUri().getPath()))) {
			// One page for each merged document.
			assertEquals(2, merged.getNumberOfPages());
			String text = new PDFTextStripper().getText(merged);
			assertTrue(text, text.contains("Bruno") && text.contains("Carla"));
			PDAcroForm form = merged.getDocumentCatalog().getAcroForm();
			// The merged file keeps no usable form, so the names survive only as page text, which
			// PDFTextStripper finds.
			assertTrue(form == null || form.getFields().isEmpty());
		}
	}
}
