/*
 * Browses the file system one folder at a time in an AlertDialog list and reports the chosen file.
 * currentPath is the shared state: loadFileList reads it to build the names, and a click on a
 * folder or on the parent entry moves it and calls showDialog again. A later showDialog therefore
 * opens where browsing stopped. Listeners must be added before a file is picked, since a click
 * notifies only those present.
 */
package myvoice.message.foru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder's parent, its sub-folders and the files with the chosen ending. A folder opens in
 * its place; a file goes to the listeners and closes the dialog.
 */
public class FileDialog {

	private static final String PARENT_DIR = "..";

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity activity;
	private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
	private File currentPath;
	private String fileEndsWith;

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		this.currentPath = path;
	}

	public void setFileEndsWith(String fileEndsWith) {
		// Stored in lower case and compared against lower-cased names, so the match ignores case;
		// while it stays null every file is listed.
		this.fileEndsWith = fileEndsWith.toLowerCase();
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListeners.add(listener);
	}

	public void showDialog() {
		final String[] fileList = loadFileList();
		new AlertDialog.Builder(activity).setTitle(currentPath.getPath())
				.setItems(fileList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File chosen = fileList[which].equals(PARENT_DIR) ? currentPath.getParentFile()
								: new File(currentPath, fileList[which]);
						if (chosen.isDirectory()) {
							currentPath = chosen;
							showDialog();
						} else {
							for (FileSelectedListener listener : fileListeners)
								listener.fileSelected(chosen);
						}
					}
				}).show();
	}

	private String[] loadFileList() {
		List<String> names = new ArrayList<String>();
		// A root folder has no parent, so its list starts without the parent entry.
		if (currentPath.getParentFile() != null)
			names.add(PARENT_DIR);
		// listFiles gives null for a folder that cannot be read, which leaves only the parent
		// entry in the list.
		File[] files = currentPath.listFiles();
		if (files != null) {
			// File order is by path name, so folders and files are mixed in one alphabetical run.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || fileEndsWith == null
						|| file.getName().toLowerCase().endsWith(fileEndsWith))
					names.add(file.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
