/*
 * Packs and unpacks LDP archives, zip files laid out as a fixed set of subfolders, each repeated
 * under SYS, plus a root project.xml and an optional MasterList.xml. extractLDP rebuilds that
 * folder tree under extractPath/<archive name without extension> and writes each entry into it,
 * while createLDP walks the same subdirs table and adds one level of files from each folder. The
 * subdirs table is therefore the layout both directions rely on. Both methods print the stack
 * trace and report failure through their return value (null or false) instead of throwing.
 */
package com.melvizo.simplesender;

import com.melvizo.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class LDPUtils {
	/**
	 * Drives the folders extractLDP creates and the folders createLDP reads, in this order.
	 */
	public static final String[] subdirs = new String[]{
		"APL","BCD","CAG","CAS","CAT","CLA","CLM",
		"CNS","CST","DBG","DEV","DLG","DSP","EVN","EVG",
		"ICN","LIB",
		"MES","MHW","PRG","TSK","LYT","USR",
		"MPL","SYS"
	};
	
	/**
	 * Returns the files written, or null if the archive is missing or any step throws; files
	 * already written by then stay on disk.
	 */
	public static List<File> extractLDP(File file, File extractPath, boolean extractProjectFile){
		if(file==null || !file.exists()){
			return null;
		}
		List<File> fileList = new ArrayList<File>();
		ZipFile zipFile = null;
		try{
			// "Demo.ldp" gives "Demo", the name of the project folder and of the renamed project
			// file.
			String prjName = file.getName().substring(0, file.getName().lastIndexOf('.'));
			zipFile = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			//first create dir structure
			File prjdirFile = new File(extractPath, prjName);
			// An existing project folder is cleared so that files from an earlier extraction do
			// not survive.
			if(prjdirFile.exists()){
				FileUtils.deleteRecursive(prjdirFile);
			}
			//create subdirs
			for(int i=0;i<subdirs.length;i++){
				// Reuses the parameter variable; the archive is already open in zipFile and is not
				// needed by name after this.
				file = new File(prjdirFile, subdirs[i]);
				if(!file.exists()){
					file.mkdirs();
				}
			}
			//create subdirs SYS
			for(int i=0;i<subdirs.length;i++){
				file = new File(prjdirFile, "SYS"+File.separator+subdirs[i]);
				if(!file.exists()){
					file.mkdirs();
				}
			}
			ZipEntry entry;
			while(entries.hasMoreElements()){
				entry = entries.nextElement();
				//Change project.xml to prjname.xml
				String entryName = entry.getName();
				File destFile = null;
				// Both separators are checked because createLDP builds names with File.separator,
				// giving "\project.xml" on Windows.
				if(entryName.equals("/project.xml") || entryName.equals("\\project.xml")){
					// The project file is written beside the project folder as <prjName>.xml, not
					// inside it.
					destFile = new File(extractPath, prjName+".xml");
					if(!extractProjectFile){
						continue;
					}
				}else{
					// Backslashes become the local separator, so "\PRG\a.prg" lands in
					// <prjName>/PRG/a.prg.
					destFile = new File(prjdirFile, entryName.replace('\\', File.separatorChar));
					//Skip entries that point outside the project directory
					if(!destFile.getCanonicalPath().startsWith(prjdirFile.getCanonicalPath()+File.separator)){
						continue;
					}
				}
				// Entries that resolve to an existing folder are skipped; a file whose parent
				// folder was not created above makes FileOutputStream throw and the whole call
				// returns null.
				if(!destFile.isDirectory()){
					FileOutputStream outp = new FileOutputStream(destFile);
					BufferedInputStream instr = new BufferedInputStream(zipFile.getInputStream(entry));
					try{
						int read = -1;
						byte[] buffer = new byte[2048];
						while((read = instr.read(buffer))>-1){
							outp.write(buffer, 0, read);
						}
					}finally{
						try{outp.close();}catch(Exception e){}
						try{instr.close();}catch(Exception e){}
					}
					fileList.add(destFile);
				}
			}
			zipFile.close();
			return fileList;
		}catch(Exception e){
			e.printStackTrace();
			try{if(zipFile!=null) zipFile.close();}catch(IOException e2){}
			return null;
		}
	}
	
	/**
	 * Overwrites file; rootf/PRG/a.prg becomes entry "/PRG/a.prg" on Unix or "\PRG\a.prg" on
	 * Windows; returns false on any exception.
	 */
	public static boolean createLDP(File file, File rootf){
		if(file==null){
			return false;
		}
		try{
			if(!file.exists()){
				file.createNewFile();
			}
			FileOutputStream fileout = new FileOutputStream(file);
			ZipOutputStream zout = new ZipOutputStream(fileout);
			zout.setMethod(ZipOutputStream.DEFLATED);
			// Level 9 is the highest deflate compression.
			zout.setLevel(9);
			zout.setComment("Lmsg Program Designer project file");
			String pathSeparator = File.separator;
			for(int i=0;i<subdirs.length;i++){
				String root = pathSeparator+subdirs[i]+pathSeparator;
				File directory = new File(rootf, subdirs[i]);
				File[] files = directory.listFiles();
				addEntries(files, zout, root);
			}
			for(int i=0;i<subdirs.length;i++){
				String root = pathSeparator+"SYS"+pathSeparator+subdirs[i]+pathSeparator;
				File directory = new File(rootf, "SYS"+pathSeparator+subdirs[i]);
				File[] files = directory.listFiles();
				addEntries(files, zout, root);
			}
			
			File masterList = new File(rootf, "MasterList.xml");
			// One or two slots: ProgramList.xml is always listed, and addEntries skips it if
			// absent.
			File[] files = new File[1+(masterList.exists()?1:0)];
			files[0] = new File(rootf, "MPL"+pathSeparator+"ProgramList.xml");
			if(masterList.exists()){
				files[1] = masterList;
			}
			// The root separator makes addEntries rename ProgramList.xml to project.xml, so it is
			// stored both as /MPL/ProgramList.xml and as /project.xml.
			addEntries(files, zout, pathSeparator);
				
			// Closing the zip stream writes the archive's central directory.
			zout.close();
			fileout.close();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Adds only regular files directly under the given folder and does not descend into
	 * subfolders. A null array, such as from listFiles on a missing folder, is ignored. A file that
	 * cannot be read or added fails the whole archive.
	 */
	private static void addEntries(File[] files, ZipOutputStream zout, String root) throws IOException{
		if(files==null || zout==null){
			return;
		}
		try{
			for(int i=0;i<files.length;i++){
				if(files[i].isDirectory() || !files[i].exists()){
					continue;
				}
				String fileName = files[i].getName();
				// Only at the root level does ProgramList.xml get renamed, so the copy inside the
				// MPL folder keeps its own name.
				if(root.equals(File.separator) && fileName.equals("ProgramList.xml")){
					fileName = "project.xml";
				}
				ZipEntry entry = new ZipEntry(root+fileName);
				zout.putNextEntry(entry);
				BufferedInputStream buff = null;
				try{
					buff = new BufferedInputStream(new FileInputStream(files[i]));
					byte[] buffer = new byte[2048];
					int read = -1;
					while((read = buff.read(buffer))>-1){
						zout.write(buffer, 0, read);
					}
				}finally{
					try{
						buff.close();
					}catch(IOException e2){}
				}
				zout.flush();
				zout.closeEntry();
			}
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}
	}
}
