package ch.solvitra.android.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtil {

	/**
	 * Extract a zip file that's coming from an InputStream.
	 * 
	 * @param 	is			InputStream with the zipped file
	 * @param 	targetDir	Directory into which the contents should be extracted
	 * @throws 	IOException	on IO error or if an entry would be extracted outside of the target directory
	 */
	public static void extractZipFileToDirectory(InputStream is, File targetDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		try {
			for(ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				// Entry names may contain "..", so the path is resolved canonically before the
				// check below; the trailing separator keeps a sibling like "target2" from matching
				// "target".
				File targetFile = new File(targetDir, ze.getName());
				// reject entries whose names point outside of the target directory
				if(!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry outside of target directory: " + ze.getName());
				}
				if(ze.isDirectory()) {
					targetFile.mkdirs();
					continue;
				}
				targetFile.getParentFile().mkdirs();
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));
				try {
					IOUtils.copyLarge(zis, os);
					// closeEntry advances to the next entry; closing the streams quietly swallows
					// any close errors.
					zis.closeEntry();
				} finally {
					IOUtils.closeQuietly(os);
				}
			}
		} finally {
			IOUtils.closeQuietly(zis);
		}
	}	
	
}
