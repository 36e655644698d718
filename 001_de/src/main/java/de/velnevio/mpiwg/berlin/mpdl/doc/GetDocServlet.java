/*
 * Serves a stored document file over HTTP. doGet appends the "doc" parameter directly to
 * MPDL_EXIST_DATA_DIR + "/documents", so an identifier such as "/a/b.xml" maps to
 * .../documents/a/b.xml. If that file exists and lies inside the documents directory, its bytes
 * are streamed with a content type guessed from the file name. Otherwise a plain-text message
 * naming the identifier is written.
 */
package de.velnevio.mpiwg.berlin.mpdl.doc;

import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDocServlet extends HttpServlet {
	
	private static final long serialVersionUID = -4889427839010526185L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String docEXistIdentifier = request.getParameter("doc");
		// A missing parameter is concatenated as the text "null", so the path ends in
		// "documentsnull".
		String docFileName = MpdlConstants.MPDL_EXIST_DATA_DIR + "/documents" + docEXistIdentifier;
		File docFile = new File(docFileName);
		// only serve files that lie inside the documents directory
		String docsDirPath = new File(MpdlConstants.MPDL_EXIST_DATA_DIR + "/documents").getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links, so "/../x" becomes .../x and is
		// refused. The appended separator also rejects the documents directory itself and siblings
		// such as "documents2".
		if (docFile.exists() && docFile.getCanonicalPath().startsWith(docsDirPath + File.separator))
			write(response, docFile);
		else
			write(response, "Document: " + docEXistIdentifier + " does not exist");
	}

	/**
	 * 
	 * @param response
	 * @param file
	 * @throws IOException
	 */
	private void write(HttpServletResponse response, File file) throws IOException {
		String fileName = file.getName();
		OutputStream os = response.getOutputStream();
		BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file));
		
		// set mime-type
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType != null)
			response.setContentType(contentType);
		
		response.setHeader("Content-Disposition", "filename=" + fileName);

		// Each read returns at most this many bytes, and the loop writes exactly the count read.
		byte[] buf = new byte[20480000];
		int bytesRead;
		try {
			while ((bytesRead = bs.read(buf)) != -1){
				os.write(buf, 0, bytesRead);
			}
		} finally {
			// The file stream is closed even when writing fails; the response stream is flushed
			// and closed only after a complete copy.
			bs.close();
		}
		
		os.flush();		
		os.close();
	}

	/**
	 * 
	 * @param response
	 * @param text
	 * @throws IOException
	 */
	private void write(HttpServletResponse response, String text) throws IOException {
		// The content type must be set before getWriter for it to take effect.
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.write(text);
	}

	
}
