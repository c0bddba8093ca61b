/*
 * A small Swing window with two buttons for moving LDP project archives through SendDialog. Send
 * picks a .ldp file, unpacks it with LDPUtils.extractLDP into a per-project folder under workDir,
 * reads MasterList.xml to choose a project type, hands the files to a SendDialog, and then deletes
 * the unpacked folder. Receive rebuilds an empty __tmp__ folder, opens a SendDialog in receive
 * mode, and if it reports something received, asks where to save and packs the folder with
 * LDPUtils.createLDP. Both actions share one file chooser, one CommParams and one Preferences node
 * that remembers the last folder used for each direction.
 */
package com.melvizo.simplesender;

import com.melvizo.comm.CommParams;
import com.melvizo.util.CustomFileFilter;
import com.melvizo.util.FileUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LDPSendReceive {

	/**
	 * Shared by both actions, so the LDP-only filter set in init applies to the open and the save
	 * dialog alike.
	 */
	private JFileChooser jfcSelector = new JFileChooser();
	private JFrame frame;
	/**
	 * Sent archives unpack to <home>/Melvizo/LDPSendReceive/<project name> and received files go
	 * to its __tmp__ subfolder; each action deletes its folder when it ends.
	 */
	private File workDir = new File(System.getProperty("user.home"), "Melvizo"+File.separator+"LDPSendReceive");
	/**
	 * The same instance is handed to every SendDialog opened here, so whatever state it holds is
	 * shared across sends and receives.
	 */
	private CommParams commParams = new CommParams();
	/**
	 * Preferences node keyed by this class's package; it holds only the two last-folder entries
	 * named below.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(getClass());
	private static final String LAST_SEND_PATH = "LAST_LDP_SEND_PATH";
	private static final String LAST_RECEIVE_PATH = "LAST_LDP_RECEIVE_PATH";
	public LDPSendReceive(){
		init();
	}
	
	private void init(){
		frame = new JFrame("Melvizo LDP Send/Receive");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(280,160));
		frame.setResizable(false);
		
		JButton jbtnSend = new JButton(new SendAction());
		jbtnSend.setBounds(50, 20, 180, 40);
		JButton jbtnReceive = new JButton(new ReceiveAction());
		jbtnReceive.setBounds(50, 80, 180, 40);
		
		// With a null layout the setBounds values above place the buttons directly in the
		// fixed-size, non-resizable frame.
		frame.getContentPane().setLayout(null);
		frame.getContentPane().add(jbtnSend);
		frame.getContentPane().add(jbtnReceive);
		
		jfcSelector.setFileFilter(new CustomFileFilter("ldp", "LDP Files"));
		// Removes the all-files choice, so only files the LDP filter accepts can be picked.
		jfcSelector.setAcceptAllFileFilterUsed(false);
		
		frame.setLocationRelativeTo(null);
		
		// The frame is shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				frame.setVisible(true);
			}
		});
	}
	
	private class SendAction extends AbstractAction {

		public SendAction() {
			super("Send LDP");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens in the last folder used for sending, or the user's home folder on first use.
			jfcSelector.setCurrentDirectory(new File(prefs.get(LAST_SEND_PATH, System.getProperty("user.home"))));
			int res = jfcSelector.showOpenDialog(frame);
			//Cancel
			if(res != JFileChooser.APPROVE_OPTION){
				return;
			}
			File ldpFile = jfcSelector.getSelectedFile();
			//Remember send path
			prefs.put(LAST_SEND_PATH, ldpFile.getParent());
			// Passing false skips the project.xml entry; a null or empty result is treated below
			// as an invalid archive.
			List<File> files = LDPUtils.extractLDP(ldpFile, workDir, false);
			if(files!=null && files.size()!=0){
				String prjName = ldpFile.getName();
				// Strips the extension, e.g. "Demo.ldp" becomes "Demo", the same folder name
				// extractLDP unpacked into.
				prjName = prjName.substring(0, prjName.lastIndexOf('.'));
				// Stays 0 unless the first Type element has Value "SPC", which gives 1; parse
				// errors only print a trace and leave 0.
				int projectType = 0;
				File masterFile = new File(workDir, prjName+File.separator+"MasterList.xml");
				if(masterFile.exists()){
					try {
						InputSource is = new InputSource(masterFile.getAbsolutePath());
						// The master list is decoded as ISO-8859-1.
						is.setEncoding("iso-8859-1");
						
						//Do not resolve external entities from the archive
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						dbf.setExpandEntityReferences(false);
						Document doc = dbf.newDocumentBuilder().parse(is);
						// getElementsByTagName searches all descendants in document order, so the
						// first Type anywhere under the root decides the type.
						NodeList nl = doc.getDocumentElement().getElementsByTagName("Type");
						if(nl.getLength()>0 && ((Element)nl.item(0)).getAttribute("Value").equals("SPC")){
							projectType = 1;
						}
					} catch (ParserConfigurationException e1) {
						e1.printStackTrace();
					} catch (SAXException e2) {
						e2.printStackTrace();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
				SendDialog sd = new SendDialog(frame, "Send "+ldpFile.getName(), true, true);
				sd.setCommParams(commParams);
				sd.setProjectType(projectType);
				sd.setFileList(files, null);
				sd.setWorkDir(new File(workDir, prjName).getAbsolutePath());
				sd.setLocationRelativeTo(frame);
				sd.setVisible(true);
				// The unpacked copy is removed as soon as setVisible returns.
				FileUtils.deleteRecursive(new File(workDir, prjName));
			}else{
				JOptionPane.showMessageDialog(frame, "File "+ldpFile.getName()+" is not a valid project archive.",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private class ReceiveAction extends AbstractAction {

		public ReceiveAction() {
			super("Receive LDP");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SendDialog sd = new SendDialog(frame, "Receive", true, true);
			sd.setCommParams(commParams);
			// The folder name is fixed, so a leftover from an earlier receive is wiped first and
			// only the top-level subfolders are recreated; createLDP tolerates the missing SYS
			// ones.
			File recvDir = new File(workDir, "__tmp__");
			if(recvDir.exists()){
				FileUtils.deleteRecursive(recvDir);
			}
			recvDir.mkdirs();
			for(int i=0;i<LDPUtils.subdirs.length;i++){
				new File(recvDir, LDPUtils.subdirs[i]).mkdir();
			}
			sd.setWorkDir(recvDir.getAbsolutePath());
			sd.setReceive(true, recvDir.getAbsolutePath(), null);
			sd.setLocationRelativeTo(frame);
			sd.setVisible(true);
			// Nothing is saved and no prompt appears unless the dialog reports data received.
			if(sd.isReceived()){
				boolean ok = false;
				File prjFile = null;
				String defaultName = sd.getRemoteProjectName(); 
				// With no remote name, the chooser keeps whatever folder and file it last showed.
				if(defaultName!=null && defaultName.length()>0){
					jfcSelector.setCurrentDirectory(new File(prefs.get(LAST_RECEIVE_PATH, System.getProperty("user.home"))));
					jfcSelector.setSelectedFile(new File(defaultName+".ldp"));
				}
				// The loop ends after picking a new file, answering Yes or Cancel to the overwrite
				// prompt, or cancelling the save dialog. No shows the save dialog again.
				while(!ok){
					int res = jfcSelector.showSaveDialog(frame);
					if(res==JFileChooser.APPROVE_OPTION){
						prjFile = jfcSelector.getSelectedFile();
						if(prjFile.exists()){
							res = JOptionPane.showOptionDialog(frame, "File "+prjFile.getName()+" exists. Overwrite?", "File exists", 
									JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
									null, null, null);
							if(res==JOptionPane.YES_OPTION){
								//Overwrite existent file
								ok = true;
								continue;
							}else if(res==JOptionPane.CANCEL_OPTION){
								prjFile = null;
								ok = true;
								continue;
							}
						}else{
							ok = true;
						}
					}else{
						// Cancel in the save dialog ends without saving.
						prjFile = null;
						ok = true;
					}
				}
				// A null here means the user cancelled in the save dialog or the overwrite prompt.
				if(prjFile!=null){
					//Remember receive path
					prefs.put(LAST_RECEIVE_PATH, prjFile.getParent());
					if(LDPUtils.createLDP(prjFile, recvDir)){
						JOptionPane.showMessageDialog(frame, "Project exported to "+prjFile.getName(), "Receive LDP", JOptionPane.INFORMATION_MESSAGE);
					}else{
						JOptionPane.showMessageDialog(frame, "Export to "+prjFile.getName()+" failed.", "Receive LDP", JOptionPane.INFORMATION_MESSAGE);
					}
				}
				
			}
			// Runs whether or not anything was received or saved.
			FileUtils.deleteRecursive(recvDir);
		}
	}
	
	public static void main(String[] args) {
		try{
			// A failure only prints a trace and leaves the default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}catch(InstantiationException e){
			e.printStackTrace();
		}catch(IllegalAccessException e){
			e.printStackTrace();
		}catch(UnsupportedLookAndFeelException e){
			e.printStackTrace();
		}
		new LDPSendReceive();
	}

}
