// Stand-in for the outside library de.obvara.pdf: only the members this project calls.
package de.obvara.pdf.pd;

import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import de.obvara.pdf.cos.COSDocument;
import de.obvara.pdf.cos.COSInfoDict;
import de.obvara.pdf.crypt.COSSecurityException;
import de.obvara.pdf.crypt.IAccessPermissions;
import de.obvara.pdf.crypt.PasswordProvider;
import de.obvara.tools.authenticate.IPasswordProvider;
import de.obvara.tools.locator.ILocator;

/**
 * A PDF document, loaded into memory by PDFBox. PDFBox is not thread-safe: every access to the
 * PDFBox document holds {@link #getLock()}.
 */
public class PDDocument {
	private final org.apache.pdfbox.pdmodel.PDDocument doc;
	private final ILocator locator;
	private final Object lock = new Object();
	private final PDPageTree pageTree;

	private PDDocument(org.apache.pdfbox.pdmodel.PDDocument doc, ILocator locator) {
		this.doc = doc;
		this.locator = locator;
		pageTree = new PDPageTree(this);
	}

	public static PDDocument createFromLocator(ILocator locator) throws IOException {
		return createFromLocator(locator, null);
	}

	/**
	 * Loads the document with the password of the provider in options, if any. A missing or
	 * wrong password throws an IOException whose cause is a COSSecurityException.
	 */
	public static PDDocument createFromLocator(ILocator locator, Map<?, ?> options) throws IOException {
		IPasswordProvider provider = options == null ? null
				: (IPasswordProvider) options.get(PasswordProvider.KEY);
		char[] password = provider == null ? null : provider.getPassword();
		try {
			return new PDDocument(Loader.loadPDF(locator.getRandomAccess().getBytes(),
					password == null ? "" : new String(password)), locator);
		} catch (InvalidPasswordException e) {
			throw new IOException(e.getMessage(), new COSSecurityException(e.getMessage()));
		}
	}

	public org.apache.pdfbox.pdmodel.PDDocument getPDFBoxDocument() {
		return doc;
	}

	public Object getLock() {
		return lock;
	}

	public PDPageTree getPageTree() {
		return pageTree;
	}

	public ILocator getLocator() {
		return locator;
	}

	/** The base name of the locator, without extension. */
	public String getName() {
		String name = locator.getFullName();
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The trailer's information dictionary, or null when there is none. */
	public COSInfoDict getInfoDict() {
		synchronized (lock) {
			COSDictionary info = doc.getDocument().getTrailer().getCOSDictionary(COSName.INFO);
			return info == null ? null : new COSInfoDict(info, lock);
		}
	}

	public COSDocument cosGetDoc() {
		synchronized (lock) {
			return new COSDocument(String.valueOf(doc.getVersion()));
		}
	}

	/** All true when the document is not encrypted. */
	public IAccessPermissions getAccessPermissions() {
		final AccessPermission p;
		synchronized (lock) {
			p = doc.getCurrentAccessPermission();
		}
		return new IAccessPermissions() {
			public boolean mayPrint() { return p.canPrint(); }
			public boolean mayAssemble() { return p.canAssembleDocument(); }
			public boolean mayCopy() { return p.canExtractContent(); }
			public boolean mayExtract() { return p.canExtractForAccessibility(); }
			public boolean mayModify() { return p.canModify(); }
			public boolean mayModifyAnnotation() { return p.canModifyAnnotations(); }
			public boolean mayFillForm() { return p.canFillInForm(); }
		};
	}

	public void close() throws IOException {
		synchronized (lock) {
			doc.close();
		}
	}
}
