/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a PDF document, opened and decrypted
 * by Apache PDFBox. Its pages keep the annotations added to them in memory; fdfExtract writes
 * them to an XFDF document and fdfMerge puts those of one on their pages.
 */
package soldebex.PDF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import soldebex.Common.PDFNetException;
import soldebex.FDF.FDFDoc;

public class PDFDoc
{
	private final File mFile;
	/** null while the file waits for its password */
	private PDDocument mPdf;
	private Page[] mPages;
	private PageText[] mText;
	/** annotations merged before the password opened the file */
	private final ArrayList<FDFDoc> mPendingMerges = new ArrayList<FDFDoc>();

	public PDFDoc(String path) throws PDFNetException
	{
		mFile = new File(path);
		try
		{
			open(PDDocument.load(mFile));
		} catch (InvalidPasswordException e)
		{
			// encrypted with a user password: initStdSecurityHandler opens it
		} catch (IOException e)
		{
			throw new PDFNetException("Cannot open " + path + ": " + e.getMessage());
		}
	}

	private void open(PDDocument pdf) throws PDFNetException
	{
		mPdf = pdf;
		mPages = new Page[pdf.getNumberOfPages()];
		mText = new PageText[mPages.length];
		for (FDFDoc fdf : mPendingMerges)
			fdfMerge(fdf);
		mPendingMerges.clear();
	}

	/** True when the password opens the file, and always for a file that needs none. */
	public boolean initStdSecurityHandler(String password) throws PDFNetException
	{
		if (mPdf != null)
			return true;
		try
		{
			open(PDDocument.load(mFile, password));
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	public int getPageCount()
	{
		return mPdf == null ? 0 : mPages.length;
	}

	public Page getPage(int number) throws PDFNetException
	{
		if (number < 1 || number > getPageCount())
			throw new PDFNetException("No page " + number);
		return page(number);
	}

	Page page(int number)
	{
		if (mPages[number - 1] == null)
			mPages[number - 1] = new Page(this, number, mPdf.getPage(number - 1));
		return mPages[number - 1];
	}

	PageText text(int number)
	{
		if (mText[number - 1] == null)
		{
			Page p = page(number);
			try
			{
				mText[number - 1] = new PageText(mPdf, number, (float) p.left, (float) p.bottom);
			} catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return mText[number - 1];
	}

	/** An XFDF document of the annotations on all pages (flag 1: annotations, all there are). */
	public FDFDoc fdfExtract(int flag) throws PDFNetException
	{
		try
		{
			Document xfdf = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Node annots = xfdf.appendChild(xfdf.createElement("xfdf")).appendChild(xfdf.createElement("annots"));
			for (int n = 1; n <= getPageCount(); n++)
				for (Annot a : page(n).annots)
					annots.appendChild(a.toXfdf(xfdf, n - 1));
			return new FDFDoc(xfdf);
		} catch (ParserConfigurationException e)
		{
			throw new PDFNetException(e.getMessage());
		}
	}

	/** Adds the XFDF document's annotations to their pages; those for pages the file lacks are dropped. */
	public void fdfMerge(FDFDoc fdf) throws PDFNetException
	{
		if (mPdf == null)
		{
			mPendingMerges.add(fdf);
			return;
		}
		for (Node n = fdf.getAnnots().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof org.w3c.dom.Element))
				continue;
			org.w3c.dom.Element e = (org.w3c.dom.Element) n;
			Annot annot;
			try
			{
				annot = Annot.fromXfdf(e);
			} catch (RuntimeException ex)
			{
				throw new PDFNetException("Bad annotation " + e.getTagName() + ": " + ex);
			}
			int page = Integer.parseInt(e.getAttribute("page")) + 1;
			if (annot != null && page >= 1 && page <= getPageCount())
				page(page).annotPushBack(annot);
		}
	}

	void close()
	{
		try
		{
			if (mPdf != null)
				mPdf.close();
		} catch (IOException e)
		{
		}
		mPdf = null;
	}
}
