/*
 * Stand-in for the PDF viewer SDK, which can't be had here: annotations exchanged as XFDF, an XML
 * document read and written with the JDK's XML parser and transformer:
 * <xfdf><f href="file"/><annots><square page="0" rect="x1,y1,x2,y2" .../>...</annots></xfdf>.
 * PDFDoc.fdfExtract fills one and PDFDoc.fdfMerge reads one.
 */
package soldebex.FDF;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import soldebex.Common.PDFNetException;

public class FDFDoc
{
	private final Document mXfdf;

	/** Wraps an XFDF document (PDFDoc.fdfExtract makes them). */
	public FDFDoc(Document xfdf)
	{
		mXfdf = xfdf;
	}

	public static FDFDoc createFromXFDF(String path) throws PDFNetException
	{
		try
		{
			return new FDFDoc(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)));
		} catch (Exception e)
		{
			throw new PDFNetException("Cannot read " + path + ": " + e);
		}
	}

	/** The annots element, whose children are the annotations. */
	public Element getAnnots() throws PDFNetException
	{
		NodeList annots = mXfdf.getElementsByTagName("annots");
		if (annots.getLength() == 0)
			throw new PDFNetException("No annots in XFDF");
		return (Element) annots.item(0);
	}

	public void setPDFFileName(String name)
	{
		Element root = mXfdf.getDocumentElement();
		NodeList f = root.getElementsByTagName("f");
		Element file = f.getLength() > 0 ? (Element) f.item(0) : (Element) root.insertBefore(mXfdf.createElement("f"), root.getFirstChild());
		file.setAttribute("href", name);
	}

	public void saveAsXFDF(String path) throws PDFNetException
	{
		try
		{
			Transformer out = TransformerFactory.newInstance().newTransformer();
			out.setOutputProperty(OutputKeys.INDENT, "yes");
			out.transform(new DOMSource(mXfdf), new StreamResult(new File(path)));
		} catch (Exception e)
		{
			throw new PDFNetException("Cannot write " + path + ": " + e);
		}
	}
}
