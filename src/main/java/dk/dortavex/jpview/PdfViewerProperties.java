/*
 * Reads and writes viewer settings in a properties file named .jpview in the user's home
 * directory. The store is static and shared by every instance; each constructor call merges the
 * file into it, and saveParams writes the whole store back. Getters return raw strings, or null
 * when unset, and setters encode points, flags and ints as text. Load and save failures are
 * ignored silently.
 */
package dk.dortavex.jpview;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.swt.graphics.Point;

public final class PdfViewerProperties {

	private final static Properties PROPERTIES = new Properties();	
	private final static String PATH =  System.getProperties().getProperty("user.home")+java.io.File.separator+".jpview";

	public  PdfViewerProperties() {
		try (FileInputStream fis = new FileInputStream(PATH)) {
			PROPERTIES.load(fis);		
		}  catch (Exception ex) {}		
	}

	void saveParams() {
		try {
			FileOutputStream fos = new FileOutputStream(PATH);
			PROPERTIES.store(fos, null);
			fos.close();
		} catch (Exception ex) { }			
	}

	public String getShellSize() {
		return PROPERTIES.getProperty("shellsize");
	}
	
	public void setShellSize(Point size) {
		 // A size of (800,600) is stored as 800x600; locations use a comma instead.
		 String val = Integer.toString(size.x) + "x" + Integer.toString(size.y);
		 PROPERTIES.put("shellsize", val);
	}

	public String getShellLocation() {
		return PROPERTIES.getProperty("shellloc");
	}
	
	public void setShellLocation(Point loc) {
		 String val = Integer.toString(loc.x) + "," + Integer.toString(loc.y);
		 PROPERTIES.put("shellloc", val);
	}

	public String getFindLocation() {
		return PROPERTIES.getProperty("findloc");
	}
	
	public void setFindLocation(Point loc) {
		 String val = Integer.toString(loc.x) + "," + Integer.toString(loc.y);
		 PROPERTIES.put("findloc", val);
	}

	public String getSinglePageMode() {
		return PROPERTIES.getProperty("singlepagemode");
	}
	
	public void setSinglePageMode(boolean val) {
		 PROPERTIES.put("singlepagemode", Boolean.toString(val));
	}
	
	public String getDirectory() {
		return PROPERTIES.getProperty("directory");
	}
	
	public void setDirectory(String val) {
		 PROPERTIES.put("directory", val);
	}

	public String[] getMRUFiles() {
		String files = PROPERTIES.getProperty("mrufiles");
		List<String> mru = new ArrayList<String>();
		if (files!=null) {
			// Splits on '|' and keeps the first occurrence of each name in order; StringTokenizer
			// skips empty tokens between adjacent separators.
			StringTokenizer st = new StringTokenizer(files,"|");
			while(st.hasMoreTokens()) {
				String val = st.nextToken();
				if (!mru.contains(val)) mru.add(val);
			}
		}
		return mru.toArray(new String[]{});
	}

	public void setMRUFiles(String[] files) {
		StringBuffer mru = new StringBuffer();
		// Keeps at most the first five names, trimmed; seven names store only files[0] to
		// files[4].
		int maxFiles = files.length>5?5:files.length;
		for (int i=0;i<maxFiles;++i) {
			if (i>0) mru.append('|');
			mru.append(files[i].trim());
		}
		PROPERTIES.put("mrufiles", mru.toString());
		
	}
	
	/**
	 * Removes the first entry equal to fileName and stores the rest in order; an absent name
	 * leaves the list unchanged, and nothing is ever added here.
	 */
	void updateMRUfiles(String fileName) {
		String[] files = getMRUFiles();
		int numFiles = files.length;
		for (int i=0;i<numFiles;++i) {
			if (files[i].equals(fileName)) {
				String newFiles[] = new String[numFiles-1];
				int n=0;
				for (int j=0;j<numFiles;++j) {
					if (j!=i) {
						newFiles[n] = files[j]; n++;
					}
				}
				setMRUFiles(newFiles);
				return;
			}
		}
	}

	
	public String getOrientation() {
		return PROPERTIES.getProperty("orientation");
	}
	
	public void setOrientation(int val) {
		PROPERTIES.put("orientation", Integer.toString(val));
	}
	
	public String getPageSizing() {
		return PROPERTIES.getProperty("pagesizing");
	}
	
	public void setPageSizing(int val) {
		PROPERTIES.put("pagesizing", Integer.toString(val));
	}
}
