package com.service.pdf;

import android.content.Context;
import android.net.Uri;

import com.service.meetingschedule.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDVariableText;

import export.ExportFileHelper.ExportSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fills the form fields of an S-89 assignment slip PDF (PdfBox-Android): the template the user
 * chose, with one slip (openSingle) or four slips to a page (openSession), and saves the filled
 * copy into an export session, alone (saveAs, or close() for openSingle) or merged with others
 * (mergeFiles). With the flatten flag the fields are turned into plain page content on saving, so
 * the slips print and merge the same in any viewer.
 * <p>
 * When no template file exists, a plain form is made here: one slip per page, or four to an A4
 * page, each with the text fields Name, Assistant, Date and StudyPoint (the assignment) and the
 * check boxes Hall0, Hall1 and Hall2 (main hall, auxiliary classrooms 1 and 2). On the four-slip
 * page each name ends in "_" and the slip's number 1 to 4, as fieldName gives: Name_1 ... Hall2_4.
 */
public class PdfDocument {

	/** Field names of the plain form. */
	public static final String NAME = "Name", ASSISTANT = "Assistant", DATE = "Date", STUDY_POINT = "StudyPoint",
		HALL0 = "Hall0", HALL1 = "Hall1", HALL2 = "Hall2";

	private static final String[] DEVICE_FONTS = {"/system/fonts/Roboto-Regular.ttf",
		"/system/fonts/NotoSans-Regular.ttf", "/system/fonts/DroidSans.ttf"};
	private static final COSName UNICODE_FONT = COSName.getPDFName("Uni");

	private final Context context;
	private PDDocument document;
	private PDAcroForm form;
	private boolean flatten;
	private boolean modified;
	private File boundFile;
	private PDFont deviceFont;

	public PdfDocument(Context context) {
		this.context = context;
		PDFBoxResourceLoader.init(context);
	}

	/** Name of a field of the plain form: on the four-slip page, slip 1 to 4 adds "_" + slip to the name. */
	public static String fieldName(String name, int slip) {
		return slip <= 0 ? name : name + "_" + slip;
	}

	/** The template is a readable PDF with a form, or there is no template file (the plain form is used). */
	public static boolean canOpen(Context context, ExportSession template) {
		File file = templateFile(template);
		if (file == null) {
			return true;
		}
		PDFBoxResourceLoader.init(context);
		try (PDDocument document = PDDocument.load(file)) {
			return document.getDocumentCatalog().getAcroForm() != null;
		} catch (IOException e) {
			return false;
		}
	}

	/** Opens the four-slip template (or the plain four-slip form) for filling; false on error. */
	public boolean openSession(ExportSession template, boolean flatten) {
		return open(template, flatten, 4);
	}

	/**
	 * Opens the one-slip template (or the plain one-slip form) and binds the output: the file
	 * "title.pdf" of the output session, whose Uri is set now and which close() writes.
	 */
	public boolean openSingle(ExportSession template, boolean flatten, ExportSession output, String title) {
		if (!open(template, flatten, 1)) {
			return false;
		}
		boundFile = outputFile(output, title);
		output.setUri(Uri.fromFile(boundFile));
		return true;
	}

	private boolean open(ExportSession template, boolean flatten, int slips) {
		close();
		this.flatten = flatten;
		modified = false;
		try {
			File file = templateFile(template);
			document = file != null ? PDDocument.load(file) : createForm(slips);
			form = document.getDocumentCatalog().getAcroForm();
			if (form == null) {
				close();
				return false;
			}
			return true;
		} catch (IOException | IllegalArgumentException e) {
			close();
			return false;
		}
	}

	/** Names of all the fields of the form, as S89Layout looks for them. */
	public List<String> getFieldNames() {
		List<String> names = new ArrayList<>();
		if (form != null) {
			for (PDField field : form.getFieldTree()) {
				names.add(field.getFullyQualifiedName());
			}
		}
		return names;
	}

	/** Writes the text into the text field with this font size (0 = fit the field). No field or no text: nothing. */
	public void writeText(String field, String value, float fontSize) {
		PDField target = findField(field);
		if (value == null || !(target instanceof PDTextField)) {
			return;
		}
		PDTextField text = (PDTextField) target;
		String appearance = text.getDefaultAppearance();
		text.setDefaultAppearance(withFontSize(appearance, fontSize));
		try {
			setValue(text, value);
		} catch (IllegalArgumentException e) {
			// The form's font can't show some character of the text: a font of the device that can.
			setUnicodeFont(text, fontSize, e);
			setValue(text, value);
		}
		modified = true;
	}

	/** Writes the text with the field's own font size. */
	public void writeTextPlain(String field, String value) {
		PDField target = findField(field);
		if (value == null || !(target instanceof PDTextField)) {
			return;
		}
		setValue((PDTextField) target, value);
		modified = true;
	}

	/** Writes the study point number. */
	public void writeStudyPoint(String field, int studyPoint, float fontSize) {
		writeText(field, String.format(Locale.getDefault(), "%d", studyPoint), fontSize);
	}

	/** Checks (or clears) a check box; a radio button is set to its value, a text field gets an X. */
	public void markCheck(String field, boolean checked) {
		PDField target = findField(field);
		try {
			if (target instanceof PDCheckBox) {
				if (checked) {
					((PDCheckBox) target).check();
				} else {
					((PDCheckBox) target).unCheck();
				}
			} else if (target instanceof PDRadioButton && checked && !((PDRadioButton) target).getOnValues().isEmpty()) {
				((PDRadioButton) target).setValue(((PDRadioButton) target).getOnValues().iterator().next());
			} else if (target instanceof PDTextField) {
				((PDTextField) target).setValue(checked ? "X" : "");
			} else {
				return;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		modified = true;
	}

	/** Saves the filled document as "title.pdf" into the output session and sets the session's Uri. */
	public void saveAs(ExportSession output, String title) {
		File file = outputFile(output, title);
		save(file);
		output.setUri(Uri.fromFile(file));
	}

	private void save(File file) {
		try {
			if (flatten) {
				form.flatten();
			}
			File folder = file.getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Can't create " + folder);
			}
			document.save(file);
			modified = false;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts the pages of the documents, in order, into "title.pdf" of the output session, and closes them. */
	public static boolean mergeFiles(Context context, ExportSession output, String title, List<PdfDocument> documents) {
		PDFBoxResourceLoader.init(context);
		try (PDDocument merged = new PDDocument()) {
			PDFMergerUtility merger = new PDFMergerUtility();
			for (PdfDocument part : documents) {
				if (part.document == null) {
					continue;
				}
				if (part.flatten) {
					part.form.flatten();
				}
				merger.appendDocument(merged, part.document);
			}
			File file = outputFile(output, title);
			File folder = file.getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				return false;
			}
			merged.save(file);
			output.setUri(Uri.fromFile(file));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			for (PdfDocument part : documents) {
				part.close();
			}
		}
	}

	/** Writes the bound output of openSingle when something was filled, then releases the document. Safe to repeat. */
	public void close() {
		if (document == null) {
			return;
		}
		try {
			if (boundFile != null && modified) {
				save(boundFile);
			}
		} finally {
			boundFile = null;
			try {
				document.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
			document = null;
			form = null;
		}
	}

	// ----- helpers -----

	private PDField findField(String name) {
		return form == null || name == null || name.isEmpty() ? null : form.getField(name);
	}

	private static void setValue(PDTextField field, String value) {
		try {
			field.setValue(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The default appearance ("/Font size Tf colour") with another font size; 0 keeps the field's. */
	static String withFontSize(String appearance, float size) {
		if (size <= 0 || appearance == null) {
			return appearance;
		}
		String value = size == (int) size ? String.valueOf((int) size) : String.valueOf(size);
		return appearance.replaceFirst("(/\\S+)\\s+[\\d.]+\\s+Tf", "$1 " + value + " Tf");
	}

	private void setUnicodeFont(PDVariableText field, float size, IllegalArgumentException cause) {
		PDResources resources = form.getDefaultResources();
		try {
			PDFont font = resources == null ? null : resources.getFont(UNICODE_FONT);
			if (font == null) {
				font = loadDeviceFont(document);
				if (font == null) {
					throw cause;
				}
				if (resources == null) {
					resources = new PDResources();
					form.setDefaultResources(resources);
				}
				resources.put(UNICODE_FONT, font);
			}
		} catch (IOException e) {
			throw cause;
		}
		field.setDefaultAppearance("/Uni " + (size > 0 ? size : 0) + " Tf 0 g");
	}

	private static File templateFile(ExportSession template) {
		File file = template == null ? null : template.getLocation();
		return file != null && file.isFile() ? file : null;
	}

	/** "title.pdf" in the session's folder; the session's own file when it names a .pdf file. */
	private static File outputFile(ExportSession output, String title) {
		File location = output.getLocation();
		if (location != null && !location.isDirectory() && location.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
			return location;
		}
		String name = (title == null || title.isEmpty() ? "S89" : title).replaceAll("[\\\\/:*?\"<>|]", "_");
		return new File(location, name + ".pdf");
	}

	// ----- the plain form -----

	/** One slip on an A6 page, or four on an A4 page (two by two), each with its fields. */
	private PDDocument createForm(int slips) throws IOException {
		PDDocument created = new PDDocument();
		deviceFont = null;
		PDAcroForm acroForm = new PDAcroForm(created);
		created.getDocumentCatalog().setAcroForm(acroForm);
		PDResources resources = new PDResources();
		resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
		acroForm.setDefaultResources(resources);
		acroForm.setDefaultAppearance("/Helv 0 Tf 0 g");
		PDRectangle slip = PDRectangle.A6;
		PDPage page = new PDPage(slips == 1 ? slip : PDRectangle.A4);
		created.addPage(page);
		try (PDPageContentStream content = new PDPageContentStream(created, page)) {
			for (int i = 0; i < slips; i++) {
				float left = slips == 1 ? 0 : (i % 2) * slip.getWidth();
				float bottom = slips == 1 ? 0 : (1 - i / 2) * slip.getHeight();
				addSlip(created, acroForm, page, content, left, bottom, slip, slips == 1 ? 0 : i + 1);
			}
		}
		return created;
	}

	private void addSlip(PDDocument created, PDAcroForm acroForm, PDPage page, PDPageContentStream content,
			float left, float bottom, PDRectangle slip, int number) throws IOException {
		float margin = 20, top = bottom + slip.getHeight() - margin, width = slip.getWidth() - 2 * margin;
		content.addRect(left + 6, bottom + 6, slip.getWidth() - 12, slip.getHeight() - 12);
		content.stroke();
		String title = context.getString(R.string.common_pdf_slip_title);
		label(content, labelFont(created, PDType1Font.HELVETICA_BOLD, title), 12, left + margin, top - 14, title);
		String[] labels = {context.getString(R.string.common_pdf_name), context.getString(R.string.common_pdf_assistant),
			context.getString(R.string.common_pdf_date), context.getString(R.string.common_pdf_assignment)};
		String[] names = {NAME, ASSISTANT, DATE, STUDY_POINT};
		float y = top - 50;
		for (int i = 0; i < names.length; i++, y -= 40) {
			label(content, labelFont(created, PDType1Font.HELVETICA, labels[i]), 9, left + margin, y + 20, labels[i]);
			addTextField(acroForm, page, fieldName(names[i], number), new PDRectangle(left + margin, y, width, 16));
			content.moveTo(left + margin, y);
			content.lineTo(left + margin + width, y);
			content.stroke();
		}
		String[] halls = {context.getString(R.string.common_pdf_hall0), context.getString(R.string.common_pdf_hall1),
			context.getString(R.string.common_pdf_hall2)};
		String[] hallNames = {HALL0, HALL1, HALL2};
		for (int i = 0; i < hallNames.length; i++, y -= 20) {
			addCheckBox(created, acroForm, page, fieldName(hallNames[i], number), new PDRectangle(left + margin, y, 11, 11));
			label(content, labelFont(created, PDType1Font.HELVETICA, halls[i]), 9, left + margin + 18, y + 2, halls[i]);
		}
	}

	private static void label(PDPageContentStream content, PDFont font, float size, float x, float y, String text) throws IOException {
		content.beginText();
		content.setFont(font, size);
		content.newLineAtOffset(x, y);
		content.showText(text);
		content.endText();
	}

	/** The font when it can show the text, else a font of the device (loaded once per plain form). */
	private PDFont labelFont(PDDocument created, PDFont font, String text) throws IOException {
		try {
			font.encode(text);
			return font;
		} catch (IllegalArgumentException e) {
			if (deviceFont == null) {
				deviceFont = loadDeviceFont(created);
			}
			return deviceFont != null ? deviceFont : font;
		}
	}

	/** The first font of the device that can be read, loaded into the document; null when none can. */
	private static PDFont loadDeviceFont(PDDocument target) throws IOException {
		for (String path : DEVICE_FONTS) {
			File file = new File(path);
			if (file.canRead()) {
				try (InputStream input = new FileInputStream(file)) {
					return PDType0Font.load(target, input, false);
				}
			}
		}
		return null;
	}

	private static void addTextField(PDAcroForm acroForm, PDPage page, String name, PDRectangle rectangle) throws IOException {
		PDTextField field = new PDTextField(acroForm);
		field.setPartialName(name);
		field.setDefaultAppearance("/Helv 10 Tf 0 g");
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(rectangle);
		widget.setPage(page);
		widget.setPrinted(true);
		page.getAnnotations().add(widget);
		acroForm.getFields().add(field);
	}

	private static void addCheckBox(PDDocument created, PDAcroForm acroForm, PDPage page, String name, PDRectangle rectangle) throws IOException {
		PDCheckBox field = new PDCheckBox(acroForm);
		field.setPartialName(name);
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(rectangle);
		widget.setPage(page);
		widget.setPrinted(true);
		COSDictionary normal = new COSDictionary();
		normal.setItem(COSName.getPDFName("Yes"), box(created, rectangle, true));
		normal.setItem(COSName.Off, box(created, rectangle, false));
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(new PDAppearanceEntry(normal));
		widget.setAppearance(appearance);
		widget.setAppearanceState("Off");
		field.getCOSObject().setItem(COSName.V, COSName.Off);
		page.getAnnotations().add(widget);
		acroForm.getFields().add(field);
	}

	/** Appearance of a check box: a square, crossed when on. */
	private static PDAppearanceStream box(PDDocument created, PDRectangle rectangle, boolean on) throws IOException {
		PDAppearanceStream stream = new PDAppearanceStream(created);
		float w = rectangle.getWidth(), h = rectangle.getHeight();
		stream.setBBox(new PDRectangle(w, h));
		stream.setResources(new PDResources());
		try (PDPageContentStream content = new PDPageContentStream(created, stream)) {
			content.addRect(0.5f, 0.5f, w - 1, h - 1);
			content.stroke();
			if (on) {
				content.moveTo(2, 2);
				content.lineTo(w - 2, h - 2);
				content.moveTo(2, h - 2);
				content.lineTo(w - 2, 2);
				content.stroke();
			}
		}
		return stream;
	}
}
