/*
 * Sends one file's bytes to a server as a single multipart/form-data part named uploaded_file and
 * returns the trimmed response text. fileName supplies only the name in the part header. The bytes
 * come from the stream the caller passes to doStart, which closes it after writing.
 */
package myvoice.message.foru;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file as multipart/form-data to the upload address. The server answers with the new
 * message id, which starts with "and".
 */
public class uploadToServer {

	private static final String LINE_END = "\r\n";
	private static final String BOUNDARY = "*****voicefile*****";

	String upLoadServerUri;
	String fileName;

	// The caller passes a placeholder for params ("noparamshere"), so nothing else is sent.
	public uploadToServer(String upLoadServerUri, String params, String fileName) {
		this.upLoadServerUri = upLoadServerUri;
		this.fileName = fileName;
	}

	/** Returns the server's answer, or null when the upload fails or is not answered with 200. */
	public String doStart(FileInputStream fileInputStream) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(upLoadServerUri).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Part header: opening boundary, field name and the file's base name, then a blank
			// line before the raw bytes.
			dos.write(("--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""
					+ new File(fileName).getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = fileInputStream.read(buffer)) > 0)
				dos.write(buffer, 0, bytesRead);
			// The closing boundary ends with two dashes, telling the server no more parts follow.
			dos.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
			dos.close();
			fileInputStream.close();

			// getResponseCode completes the request and reads the status; any status other than
			// 200 returns null without reading the body.
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			while ((bytesRead = in.read(buffer)) > 0)
				answer.write(buffer, 0, bytesRead);
			in.close();
			return answer.toString("UTF-8").trim();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
