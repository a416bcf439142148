/*
 * Shows a list of file entries as rows of FileItem components inside a ScrollContainer and tracks
 * which rows are selected. Each entry is a string of name, size and date separated by '<'.
 * setEntries parses each one, picks an icon or thumbnail from prefix markers and name suffixes,
 * and builds a name column, plus size and date columns in detailed mode. Mouse, key and item
 * events from the rows come back to this panel, which updates the SelectionList and re-fires them
 * to one listener per kind, with the panel itself as source. Popup items, header clicks, delete
 * keys and drops become ActionEvents with command strings; messages, the scroll pane, flags and
 * icons must be set before setEntries reads them.
 */
package unlimited.filelist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import unlimited.jpeg.dmg.ImageLoader;

/**
 * The panel registers itself for every listener interface it implements on its own rows, so row
 * events reach the handlers below. The matching add methods are overridden to hold a single
 * listener each, and a new call replaces the previous one.
 */
public class FileListPanel extends Panel  implements ItemListener,KeyListener,ActionListener,MouseListener,MouseMotionListener,ItemSelectable,FileListHost{
	
	/**
	 * Most visible rows placed in one column group before setEntries starts another; hidden
	 * entries do not count toward it.
	 */
	int columnSize=512;
	/**
	 * Raw entry strings in "name<size<date" form, as given to setEntries; an index into this
	 * vector is the row index everywhere in this class.
	 */
	Vector entries=null;
	/**
	 * One FileItem per entry, in entry order, including entries whose row was not added to the
	 * panel, so after setEntries items.size() equals entries.size().
	 */
	Vector items=null;
	/**
	 * Size and date cells parallel to items, filled only in detailed mode; selection changes mark
	 * the same index in all three vectors.
	 */
	Vector sizeItems=null;
	Vector dateItems=null;
	Image iconRoot;
	Image iconFolder=null;
	Image iconFloppy=null;
	Image iconSpecial=null;
	Image iconDirectory=null;
	Image iconShare=null;
	Image iconLink=null;
	Image iconFile=null;
	Image iconExecutable=null;
	Image iconJpeg=null;
	Image iconGif=null;
	Image iconBmp=null;	
	Image iconAudio=null;
 	Image iconTooBig=null;
 	Image iconDesktop=null;
 	Image iconMyDocs=null;	
 	Image iconHome=null;	
 	Image iconNetHood=null;	
	/**
	 * Modifier state set by key and mouse presses and read by itemStateChanged to choose between
	 * range, toggle and single selection.
	 */
	boolean shiftDown;
	boolean ctrlDown;
	/**
	 * Index of the current row, or -1 when there is none; a shift selection extends from it.
	 */
	int selectedIndex=-1;
    /**
     * Path separator of the listed host; share detection checks for it, thumbnail paths are joined
     * with it and drive entries are split on it.
     */
    String separator="\\";
  
    /**
     * Single listener slots filled by the overridden add methods; each fire method checks for
     * null, so events with no listener are dropped.
     */
    transient ItemListener itemListener;
    transient KeyListener keyListener=null;
    transient ActionListener actionListener=null;
    transient MouseListener mouseListener=null;
    transient MouseMotionListener mouseMotionListener=null;
	boolean newEventsOnly=false;
	boolean selectionEnabled=true;
	/**
	 * Must be set before setEntries, which scrolls it without a null check.
	 */
	ScrollContainer scrollPane=null;
	boolean popupEnabled=false;
	boolean deleteEnabled=false;
	boolean windowsHost=false;
	boolean chmodEnabled=false;
	boolean uploadable=false;


	boolean detailed=false;
	boolean deleteAllowed=true;
	boolean renameAllowed=true;
	boolean siteAllowed=true;	
	boolean transferAllowed=true;
	boolean makeDirAllowed=true;
	boolean changeDirAllowed=true;
	boolean refreshAllowed=true;	
	boolean sortable=true;
	boolean dirInfoAllowed=true;
	boolean favoritesAllowed=false;
	boolean saveAsAllowed=true;
	boolean showHidden=true;
	
	Label nameHeader=null;
	Label sizeHeader=null;
	Label dateHeader=null;
	private boolean openAllowed;
	private boolean dragging;
	private long lastDragTime=0;
	private Point dropPoint;
	private boolean dropEnabled=true;
	/**
	 * Indices of the selected rows in the order they were selected.
	 */
	SelectionList selection=new SelectionList();
	/**
	 * Option names offered in the popup's custom submenu, for files here and for directories in
	 * customDirOptions.
	 */
	Vector customFileOptions=new Vector();
	Vector customDirOptions=new Vector();
	/**
	 * Text shown for entries marked with one leading '?' and no known keyword.
	 */
	String rootLabel="";
	Properties messages;
	/**
	 * When false, plain file entries get no visible row; directories and all special entries still
	 * do.
	 */
	private boolean allItemsSelectable=true;
	/**
	 * Created once and reused to build every thumbnail shown for image files.
	 */
	ImageLoader imageLoader=null;


	
	/* thumbnails */
	 String localDirectory="";
	 /**
	  * Thumbnails are built only while this is true; the image file read is localDirectory, the
	  * field above, joined by separator to the row name.
	  */
	 boolean thumbnailsEnabled=true;
	 /**
	  * Width and height in pixels used for every thumbnail row.
	  */
	 int thumbnailSize=80;
	 /**
	  * Largest JPEG, in bytes, that gets a thumbnail: 5*1024*1024 = 5,242,880; larger files show
	  * iconTooBig.
	  */
	 int maxPreviewSize=5*1024*1024;


	/**
	 * The addKeyListener call goes through the override below, so this panel becomes its own
	 * keyListener until another listener replaces it.
	 */
	public FileListPanel(){
		this.setBackground(Color.white);
		addKeyListener(this);	
		this.setLayout(new ColumnLayout(1));
		imageLoader = new ImageLoader();
		
	}
	/**
	 * Only stores the entries; no rows exist until setEntries runs, so getItem and the selection
	 * methods fail before then.
	 */
	public FileListPanel(Vector entries)   {
		this();
		this.entries=entries;
	}
	
	/**
	 * Options appear in the order added, with action command CUSTOMRF|name, or CUSTOMLF|name when
	 * uploadable.
	 */
	public void addCustomFileOption(String option) {
		customFileOptions.addElement(option);
	}
	
	/**
	 * Options appear in the order added, with action command CUSTOMRD|name, or CUSTOMLD|name when
	 * uploadable.
	 */
	public void addCustomDirOption(String option) {
		customDirOptions.addElement(option);
	}
			
	/**
	 * Key events of the scroll pane are also routed to keyPressed and keyReleased here, so arrow
	 * and letter keys work while the pane has focus.
	 */
	public void setScrollPane(ScrollContainer scrollPane){
		this.scrollPane=scrollPane;
		scrollPane.addKeyListener(this);
	}
	public void setPopupEnabled(boolean enabled){
		this.popupEnabled=enabled;	
	}
	public void setDeleteEnabled(boolean enabled){
		this.deleteEnabled=enabled;
	}
	/**
	 * Together with uploadable, rows 0 to 2 get no popup menu and the initial selection may fall
	 * back to row 0.
	 */
	public void setWindowsHost(boolean windowsHost){
		this.windowsHost=windowsHost;
	}
	public void setUploadable(boolean uploadable) {
		this.uploadable=uploadable;
	}
	public void setChmodEnabled(boolean enabled){
		this.chmodEnabled=enabled;
	}
	public void setSeparator(String separator){
		this.separator=separator;
	}			
    public void setSelectionEnabled(boolean enabled){
		this.selectionEnabled=enabled;
	}	
    public void setDirectoryIcon(Image icon){
		this.iconDirectory=icon;
	}	
	public void setShareIcon(Image icon){
		this.iconShare=icon;
	}			
	public void setLinkIcon(Image icon){
		this.iconLink=icon;
	}	
	public void setFileIcon(Image icon){
		this.iconFile=icon;
	}		
	public void setExecutableIcon(Image icon){
		this.iconExecutable=icon;
	}	
	public void setJpegIcon(Image icon){
		this.iconJpeg=icon;
	}	
	public void setGifIcon(Image icon){
		this.iconGif=icon;
	}	
	public void setBmpIcon(Image icon){
		this.iconBmp=icon;
	}		
	public void setDesktopIcon(Image icon){
		this.iconDesktop=icon;
	}			
	public void setMyDocsIcon(Image icon){
		this.iconMyDocs=icon;
	}	
	public void setNetHoodIcon(Image icon){
		this.iconNetHood=icon;
	}					
	public void setFloppyIcon(Image icon){
		this.iconFloppy=icon;
	}
	public void setHomeIcon(Image icon){
		this.iconHome=icon;
	}	
	
	public void setTooBigIcon(Image icon){
		this.iconTooBig=icon;
	}	
 	
	
	    
  
   	public int getSelectionCount() {
   		return 	selection.getCount();
   	}
  
	/**
	 * Rebuilds every row from the given entries, replacing the old components and clearing the
	 * selection. The panel is hidden while rows are rebuilt and shown again at the end. In
	 * detailed mode messages must already be set for the header labels, and special entries read
	 * their labels from it too.
	 */
	public void setEntries(Vector entries) {
		
		this.entries=entries;
		this.items=new Vector();	
		this.sizeItems=new Vector();
		this.dateItems=new Vector();			
		this.setVisible(false);		
		this.removeAll();
		// The old rows were just removed, so the indices are dropped without unmarking each row as
		// clearSelection would.
		this.selection.clear();
		selectedIndex=-1;
		int count=0;
		
		// Header labels are made once per call and placed only at the top of the first column
		// group; when sortable, pressing them sends a sort command from mousePressed.
		if (detailed) {
			
			nameHeader=new Label(messages.getProperty("HEADER.FILENAME"), java.awt.Label.CENTER);
			nameHeader.setBackground(new Color(230,230,230));
			if (sortable) nameHeader.addMouseListener(this);
			sizeHeader=new Label(messages.getProperty("HEADER.SIZE"), java.awt.Label.CENTER);
			sizeHeader.setBackground(new Color(230,230,230));
			if (sortable) sizeHeader.addMouseListener(this);		
			dateHeader=new Label(messages.getProperty("HEADER.DATE"), java.awt.Label.CENTER);
			dateHeader.setBackground(new Color(230,230,230));		
			if (sortable) dateHeader.addMouseListener(this);		
		}
		
		// Each pass builds one column group and fills it with up to columnSize visible rows; the
		// inner loop advances the same count, so each group continues where the previous one
		// stopped.
		while(count < entries.size()) {						
			Panel namePanel=new Panel(new ColumnLayout(1));
			Panel sizePanel=new Panel(new ColumnLayout(1));
			Panel datePanel=new Panel(new ColumnLayout(1));
			Panel superPanel=null;
			// In detailed mode the name, size and date panels sit side by side in a left-aligned
			// row with no gaps; otherwise only the name panel is used.
			if (detailed) {
				superPanel=new Panel(new FlowLayout(FlowLayout.LEFT,0,0));
				superPanel.add(namePanel);
				superPanel.add(sizePanel);
				superPanel.add(datePanel);
				if (count==0) {	
					namePanel.add(nameHeader);
					sizePanel.add(sizeHeader);
					datePanel.add(dateHeader);
				}
				
			} else {
				superPanel=new Panel(new ColumnLayout(1));
				superPanel.add(namePanel);
			}
			
			add(superPanel);
			int y=0;			
			while(y<columnSize&&count<entries.size()) {
				// An entry must hold at least three '<' separated tokens, or nextToken throws
				// NoSuchElementException. Example: "||notes.txt<1200<date" gives name ||notes.txt
				// and size 1200.
				String value=(String)entries.elementAt(count);
				StringTokenizer tokens=new StringTokenizer(value,"<");
				String filename=tokens.nextToken();
				String size=tokens.nextToken();
				String date=tokens.nextToken();
						
				FileItem item=null;
				// Decided from the raw name, before prefix markers and indent bars are removed.
				boolean directory=(filename.endsWith("/"))||(filename.endsWith("\\"));
				boolean root=false;
				boolean floppy=false;
				boolean home=false;
				boolean share=false;
				boolean myDocs=false;				
				boolean desktop=false;
				boolean netHood=false;
				
				
				// Prefix markers are tested longest first: three '?' with a trailing separator
				// mark a share, two mark a drive, and '?' plus a keyword marks that place,
				// dropping only the first '?'. A name with three '?' but no trailing separator
				// falls to the two-'?' branch and keeps one '?'.
				if (filename.startsWith("???")&&filename.endsWith(separator)) {
					filename=filename.substring(3,filename.length());
					share=true; 
				} else if (filename.startsWith("??")) {
					filename=filename.substring(2,filename.length());
					floppy=true;
				} else if (filename.startsWith("?DESKTOP")) {
					filename=filename.substring(1,filename.length());
					desktop=true;
				} else if (filename.startsWith("?HOME")) {
					filename=filename.substring(1,filename.length());
					home=true;
				} else if (filename.startsWith("?MYDOCS")) {
					filename=filename.substring(1,filename.length());
					myDocs=true;	
				} else if (filename.startsWith("?NETHOOD")) {
					filename=filename.substring(1,filename.length());
					netHood=true;					
				} else if (filename.startsWith("?")) {
					filename=filename.substring(1,filename.length());
					root=true;
				}

				// Special places show a label from messages instead of their name, keeping only
				// the indent width of the marked name.
				if (desktop) {
					item=new FileItem(messages.getProperty("LABEL.DESKTOP"),iconDesktop);
					item.setIndent(getIndentWidth(filename));
				} else if (myDocs) {
					item=new FileItem(messages.getProperty("LABEL.MYDOCS"),iconMyDocs);
					item.setIndent(getIndentWidth(filename));					
				}  else if (home) {
					item=new FileItem(messages.getProperty("LABEL.HOME"),iconHome);
					item.setIndent(getIndentWidth(filename));										
				}  else if (netHood) {
						item=new FileItem(messages.getProperty("LABEL.NETHOOD"),iconNetHood);
						item.setIndent(getIndentWidth(filename));					
				} else if (root){

					item=new FileItem(rootLabel,iconSpecial);
					item.setIndent(getIndentWidth(filename));
				} else if (floppy) {
					// Keeps the last separator-delimited part and cuts it after the last '|'.
					// Example with separator "\\": "|C:\\" gives indent 1, last part "|C:", label
					// "C:" with iconFolder; only "a:", in any case, gets iconFloppy.
					int indent=getIndentWidth(filename);					
					StringTokenizer tok=new StringTokenizer(filename,separator);
					while (tok.hasMoreTokens()) {
						filename=tok.nextToken();
					}	
					String name=filename.substring(filename.lastIndexOf("|")+1,filename.length());// drop the indent markers
					if (name.toLowerCase().equals("a:")) {
						item=new FileItem(name,iconFloppy);
					} else {
						item=new FileItem(name,iconFolder);
					}		
					item.setIndent(indent);
				} else if (share) {
					// As for drives, only the last separator-delimited part of the name is shown,
					// here with the share icon.
					int indent=getIndentWidth(filename);					
					StringTokenizer tok=new StringTokenizer(filename,separator);
					while (tok.hasMoreTokens()) {
						filename=tok.nextToken();
					}		
					item=new FileItem(filename,iconShare);
					item.setIndent(indent);
				} else {
					// The label is the text after the last '|' with a trailing '/', '\\', '*' or
					// '%' cut off; '*' and '%' names get iconExecutable. Example: "||docs/" shows
					// "docs" with indent 2.
					if (directory) {
	           // drop the indent markers and the trailing separator
						item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()-1),iconDirectory);
					} else if (filename.endsWith("*")) {
	           // drop the trailing executable marker
						item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()-1),iconExecutable);
					} else if (filename.endsWith("%")) {
           // drop the trailing '%' marker
						item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()-1),iconExecutable);
					} else if (iconJpeg != null && (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"))) {
						// The JPEG, GIF and BMP branches are taken only when their icon is set,
						// otherwise the file falls to iconFile. With thumbnails on, the row uses
						// the image at localDirectory+separator+name, sized thumbnailSize on both
						// sides.
						if (thumbnailsEnabled) {
							String thumbnailPath=localDirectory+separator+filename.substring(filename.lastIndexOf("|")+1);
							
							File thumbnailFile=new File(thumbnailPath);
							
							// File.length() is 0 for a missing file, so a missing JPEG still goes
							// to the thumbnail branch. Example with the default limit: a
							// 6,000,000-byte file gets iconTooBig and the tooltip.
							if (thumbnailFile.length()<maxPreviewSize) {						
								item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),imageLoader.loadThumbnail(thumbnailPath,thumbnailSize,thumbnailSize),thumbnailSize,thumbnailSize);	
							} else {
								item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),iconTooBig,thumbnailSize,thumbnailSize);
								item.setToolTip(messages.getProperty("LABEL.TOOBIGFORPREVIEW"));
							}					
						
						} else {
							item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),iconJpeg);
						}
					} else if (iconGif != null && (filename.toLowerCase().endsWith(".gif"))) {
						// GIF and BMP thumbnails are built without the size check JPEGs get.
						if (thumbnailsEnabled) {
							String thumbnailPath=localDirectory+separator+filename.substring(filename.lastIndexOf("|")+1);
							item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),imageLoader.loadThumbnail(thumbnailPath,thumbnailSize,thumbnailSize),thumbnailSize,thumbnailSize);	
						} else {
							item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),iconGif);
						}
					} else if (iconBmp != null && (filename.toLowerCase().endsWith(".bmp"))) {
						if (thumbnailsEnabled) {
							String thumbnailPath=localDirectory+separator+filename.substring(filename.lastIndexOf("|")+1);
							item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),imageLoader.loadThumbnail(thumbnailPath,thumbnailSize,thumbnailSize),thumbnailSize,thumbnailSize);	
						} else {
							item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),iconBmp);
						}
					} else if (iconAudio != null && (filename.toLowerCase().endsWith(".mp3") || filename.toLowerCase().endsWith(".wav"))) {
						// Audio files only get their own icon; no thumbnail is built.
						item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),iconAudio);	
					} else {
						item = new FileItem(filename.substring(filename.lastIndexOf("|")+1,filename.length()),iconFile);
					}	
					// The indent is the count of characters up to and including the last '|' of
					// the raw name.
					item.setIndent(getIndentWidth(filename));
				}
					
				// Rows failing this test, which are plain files when allItemsSelectable is false,
				// are not shown, but items keeps them, so an entry's position is its row's index
				// there. Count advances for every entry, but y advances only for entries that get
				// a row.
				if (directory||share||floppy||home||root||myDocs||desktop||netHood||allItemsSelectable){
				
				// The row index is the entry index, not y, so lookups in entries, items and the
				// detail vectors stay aligned across column groups and hidden entries.
				int index = count;				
				item.setIndex(index);
				// Each cell reports clicks, keys and drags back to this panel, which turns them
				// into selection changes and re-fired events.
				item.addItemListener(this);
				item.setHost(this);	
				item.addKeyListener(this);
				item.addMouseListener(this);			
				item.addMouseMotionListener(this);
				
					// If adding the row fails, the entry and row counters are printed and the row
					// is still kept in items.
					try {
						namePanel.add(item);
					} catch (Exception e) {
						System.out.println(count+" "+y);
					}	
				items.addElement(item);
				
				if (detailed) {
					FileItem sizeItem=null;
					// Directories get a blank size cell; a file's size is padded with three spaces
					// on each side.
					if (directory) {
						sizeItem=new FileItem("   ");			
					} else {
					 	sizeItem=new FileItem("   "+size+"   ");
					}
					sizeItem.setIndex(index);
					sizeItem.addItemListener(this);
					sizeItem.setHost(this);	
					sizeItem.addKeyListener(this);
					sizeItem.addMouseListener(this);
					sizeItem.setColumn(1);
					sizePanel.add(sizeItem);
					sizeItems.addElement(sizeItem);
					FileItem dateItem = new FileItem(date);
					dateItem.setIndex(index);
					dateItem.addItemListener(this);
					dateItem.setHost(this);	
					dateItem.addKeyListener(this);
					dateItem.addMouseListener(this);	
					dateItem.setColumn(1);		
					datePanel.add(dateItem);
					dateItems.addElement(dateItem);
				}				
				// Only visible rows fill the column group; hidden entries do not advance y.
				y=y+1;
			} else {
				// Hidden entries still get placeholders in items, sizeItems and dateItems, so each
				// vector keeps one element per entry.
				items.addElement(item);
				if (detailed) {
					sizeItems.addElement(new FileItem(""));
					dateItems.addElement(new FileItem(""));
				}
			}
			count=count+1;
			}
		}
		// The scroll step is one row height plus one pixel, the same step keyPressed scrolls by
		// for the arrow keys.
		if (entries.size()>0) scrollPane.getVAdjustable().setUnitIncrement(getItem(0).getPreferredSize().height+1);
		scrollPane.setScrollPosition(0,0);
		// Selects the first entry without a leading '?', or the fallback chosen there, and fires
		// an ItemEvent for it.
		selectInitialItem();
		scrollPane.validate();
		repaint();
		setVisible(true);
		setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));	
	}
	
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside items, including -1.
	 */
	public FileItem getItem(int index){
		return (FileItem)items.elementAt(index);
	}
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	/**
	 * p is in screen coordinates. Any failure, such as no row under the point or the panel not
	 * showing, clears the selection. Non-directory names and ".." entries only scroll. A directory
	 * row is selected only when it is not selected already.
	 */
	public void selectAtPoint(Point p) {
		try {
			Point loc=getLocationOnScreen();
		
			int x = p.x-loc.x;
			int y = p.y-loc.y;
			// Walks three levels: column group, then name, size or date panel, then the row; a
			// header Label or an empty spot gives a non-FileItem or null and ends in the catch.
			Component superPanel=getComponentAt(x,y);
			Component namePanel=superPanel.getComponentAt(x,y);
			FileItem item=(FileItem)namePanel.getComponentAt(x,y);		
			int index=item.getIndex();
			String fileName=getFileName(index);
			// '&&' binds tighter than '||', so the test reads: not a directory name, or a name
			// starting with "..".
			if (!fileName.endsWith("/")&&!fileName.endsWith("\\")||fileName.startsWith("..")){// we can't climb up ..
				scrollToIndex(index);
				clearSelection();
				selectedIndex=-1;
			} else if (!item.isSelected()) {		
				clearSelection();
				selectedIndex=index;			
				scrollToIndex(index);
				selectIndex(selectedIndex);	
			}
		} catch (Exception e) {
			clearSelection();
			this.selectedIndex=-1;
		}
  	}  
  	/**
  	 * Compares against getFileName, so a directory name must include its trailing separator; only
  	 * the first match is selected, no match leaves the selection empty, and no ItemEvent is fired.
  	 */
  	public void selectByName(String name) {
  		clearSelection();
		for (int i=0;i<entries.size();i++) {
			String currentName=getFileName(i);
			if (currentName.equals(name)) {
				selectIndex(i);
				scrollToIndex(i);
				break;
			}
		}
  	}  

	/**
	 * Adds to the selection without clearing it or checking for repeats; selecting an index
	 * already selected appends it a second time.
	 */
	public void selectIndex(int index) {
		selectedIndex=index;
		getItem(index).setSelected(true);
		if (detailed){
			((FileItem)sizeItems.elementAt(index)).setSelected(true);
			((FileItem)dateItems.elementAt(index)).setSelected(true);
		}
		selection.addIndex(index);			
	}
	
	/**
	 * Scrolls only when the row sticks out below or lies above the view. Example: rows 20 high,
	 * view 200 high at scroll 0, row at y=420 ends at 440 > 200, so the view top moves to
	 * 420-20+1=401, or 400 for the last row.
	 */
	public void scrollToIndex(int index) {
		FileItem item=getItem(index);		
		int scrollX=scrollPane.getScrollPosition().x;
		int scrollY=scrollPane.getScrollPosition().y;
		int itemY=item.getLocation().y;
		if (itemY+item.height>scrollY+scrollPane.getSize().height) {// item goes out-of-view
			if (index==entries.size()-1) {// item is last
				scrollPane.setScrollPosition(scrollX,itemY-item.getSize().height);
			} else {
				scrollPane.setScrollPosition(scrollX,itemY-item.getSize().height+1);
			}
		} else if (itemY<scrollY) {// item is above view
				scrollPane.setScrollPosition(scrollX,itemY);
		}
	}

	/**
	 * Picks the first entry whose whole raw string, size and date included, has no leading '?' and
	 * no '/' or '\\'. Example: "?HOME<..", "docs/<..", "a.txt<.." gives index 2. Lists of zero or
	 * one entry are left alone.
	 */
	public void selectFirstFile() {
		if (entries.size()==0) {
			return;
		}
		if (entries.size()==1) {
			return;
		}						
		int index=0;
		
		while (index<entries.size()&&(entries.elementAt(index).toString().startsWith("?")||entries.elementAt(index).toString().indexOf("/")!=-1||entries.elementAt(index).toString().indexOf("\\")!=-1)) {
			index=index+1;
		}
		// When no entry qualifies, a Windows-host uploadable list whose last entry is a drive
		// selects row 0; anything else selects the last row.
		if (index==entries.size()) {
			if (uploadable&&windowsHost&&((entries.elementAt(entries.size()-1).toString()).startsWith("??"))) {
				index=0; // for windows host						
			} else {
				index=index-1;
			}
		}
		selectIndex(index);
		scrollToIndex(index);
		fireItemStateChanged(new ItemEvent(this,index,this,ItemEvent.SELECTED));		
	}		
	/**
	 * Unmarks the row and its detail cells and removes the first copy of the index from the
	 * selection; selectedIndex is left unchanged.
	 */
	public   void  deselectIndex(int index) {
		getItem(index).setSelected(false);
		if (detailed){
			((FileItem)sizeItems.elementAt(index)).setSelected(false);
			((FileItem)dateItems.elementAt(index)).setSelected(false);
		}
		selection.removeIndex(index);	
	}
		/**
		 * Skips only entries with a leading '?', so a directory can be chosen; it fires an
		 * ItemEvent but does not scroll, and lists of zero or one entry are left alone.
		 */
		public void selectInitialItem(){
		if (entries.size()==0) {
			return;
		}
		if (entries.size()==1) {
			return;
		}		
		int index=0;
		
		while (index<entries.size()&&entries.elementAt(index).toString().startsWith("?")) {
			index=index+1;
		}
		if (index==entries.size()) {
			if (uploadable&&windowsHost&&((entries.elementAt(entries.size()-1).toString()).startsWith("??"))) {
				index=0; // for windows host						
			} else {
				index=index-1;
			}
		}
		// items holds a row for each entry, so this clamp leaves the index as it is.
		if (index>= items.size()) index=items.size()-1;
		selectIndex(index);
				fireItemStateChanged(new ItemEvent(this,index,this,ItemEvent.SELECTED));		
	}		
	/**
	 * Selects from the first entry without a leading '?' to the last row. If every entry starts
	 * with '?', low equals the size, selectRange gets an empty span and only selectedIndex moves
	 * to the last row.
	 */
	public void selectAll(){
		clearSelection();
		if (entries.size()==0) {
			return;
		}
		if (entries.size()==1) {
			return;
		}		
		int low=0;
		while (low<entries.size()&&entries.elementAt(low).toString().startsWith("?")) {
			low=low+1;
		}
		selectRange(low,items.size()-1);
	}

	/**
	 * Appends low..high inclusive to the selection and makes high current whichever end was the
	 * anchor. Example: selectRange(2,5) adds 2,3,4,5 and sets selectedIndex to 5. high must be at
	 * least low-1; low-1 adds nothing.
	 */
	public void  selectRange(int low,int high) {
		int[] indices=new int[high-low+1];
		selectedIndex=high;
		for (int i=low;i<=high;i++) {
			getItem(i).setSelected(true);
			if (detailed){
				((FileItem)sizeItems.elementAt(i)).setSelected(true);
				((FileItem)dateItems.elementAt(i)).setSelected(true);
			}
			indices[i-low]=i;
		}
		selection.addIndices(indices);	  	
	}

	/**
	 * Returns the name part with indent bars and all leading '?' removed, keeping any trailing
	 * separator, '*' or '%'. Example: "||docs/<0<date" gives "docs/", and "?HOME<0<date" gives
	 * "HOME".
	 */
	public String  getFileName(int index) {
		String filename=(String)entries.elementAt(index);
		StringTokenizer tokens=new StringTokenizer(filename,"<");
		filename=tokens.nextToken();
		if (filename.indexOf("|")!=-1)		//contains an indent marker;
			filename=filename.substring(filename.lastIndexOf("|")+1,filename.length());	 
		while(filename.startsWith("?")) {
			filename=filename.substring(1);
		}
		return filename;
	}
	/**
	 * Row 0 and the names DESKTOP, MYDOCS, HOME, NETHOOD and a lone backslash are never returned;
	 * names come in selection order.
	 */
	public Vector getSelectedNames() {
		Vector toReturn=new Vector();
		int[] indices=selection.getIndices();
		for (int i=0;i<indices.length;i++) {
		
			if (indices[i]!=0){
				String entry=getFileName(indices[i]);
				if (!entry.equals("DESKTOP")&&!entry.equals("\\")&&!entry.equals("MYDOCS")&&!entry.equals("HOME")&&!entry.equals("NETHOOD")) 				toReturn.addElement(getFileName(indices[i]));
			}
		}
		return toReturn;
	}
	/**
	 * Lists the names of all entries without a leading '?', selected or not, in entry order.
	 */
	public Vector getFileNames() {
		Vector toReturn=new Vector();
		for (int i=0;i<entries.size();i++) {
			if (!entries.elementAt(i).toString().startsWith("?")) toReturn.addElement(getFileName(i));
		}
		return toReturn;
	}
	
	/**
	 * Unmarks each selected row and its detail cells before emptying the list; the array from
	 * getIndices is read fully before clear replaces it.
	 */
	public void clearSelection() {
		int[] indices=selection.getIndices();
		for (int i=0;i<indices.length;i++) {
			getItem(indices[i]).setSelected(false);
			if (detailed){
				((FileItem)sizeItems.elementAt(indices[i])).setSelected(false);
				((FileItem)dateItems.elementAt(indices[i])).setSelected(false);
			}

		}
		selection.clear();
	}
			
	/**
	 * Menu item commands are re-sent with this panel as source and id 0, so the action listener
	 * never sees the MenuItem.
	 */
	public void actionPerformed(ActionEvent e){
		fireAction(new ActionEvent(this,0,e.getActionCommand()));
	}
	/**
	 * Receives every action the panel emits: popup commands, header sorts, ENTER as an empty
	 * command, DELETE and DROP.
	 */
	public synchronized void setActionListener(ActionListener l) {
        actionListener=l;
        newEventsOnly=true;
	}
	/**
	 * Also attaches l to each row already built, so row mouse events reach it; rows must exist,
	 * and rows built by a later setEntries get only this panel as mouse listener.
	 */
	public synchronized void addMouseListener(MouseListener l) {
        mouseListener=l;
        for (int i=0;i<entries.size();i++) {
			getItem(i).addMouseListener(l);//propagate to item level so panel doesn't consume mouseEvent;
		}
		
	}	
	public synchronized void addMouseMotionListener(MouseMotionListener l) {
        mouseMotionListener=l;
        newEventsOnly=true;
	}
	public synchronized void addItemListener(ItemListener l) {
        itemListener=l;
        newEventsOnly=true;
	}	
	public synchronized void addKeyListener(KeyListener l) {
        keyListener=l;
        newEventsOnly=true;
	}
	public synchronized void removeItemListener(ItemListener l) {
		itemListener=null;
	}
	
	public Object[] getSelectedObjects() {
			return new Object[0];
	}

	protected void fireAction(ActionEvent e) {
		if (actionListener!=null) {
			actionListener.actionPerformed(e);
		}
	}
	protected void fireMouseDragged(MouseEvent e) {
		if (mouseMotionListener!=null) {
			mouseMotionListener.mouseDragged(e);
		}
	}
	protected void fireMouseMoved(MouseEvent e) {
		if (mouseMotionListener!=null) {
			mouseMotionListener.mouseMoved(e);
		}
	}
	/**
	 * Every key event processed by the panel, whatever its id, is passed to
	 * keyListener.keyPressed.
	 */
	protected void processKeyEvent(KeyEvent e) {
		if (keyListener!=null) {
			keyListener.keyPressed(e);
		}
	}

	protected void fireItemStateChanged(ItemEvent e) {
		if (itemListener!=null) {
			itemListener.itemStateChanged(e);
		}
	}
	/**
	 * Called by a row when it is clicked, with the row index as event id. Example with shift held:
	 * current row 3, clicking 7 selects rows 3..7 with current row 7; clicking 1 instead selects
	 * 1..3 with current row 3.
	 */
	public void itemStateChanged(ItemEvent e) {
		boolean refresh=false;
		FileItem source=(FileItem)e.getSource();

		if (!refresh) {
			if (shiftDown&& selectionEnabled) {
				int old=selectedIndex;
				int index=e.getID();
				clearSelection();
				if (index>=selectedIndex) {
					selectRange(old,index);
				} else {
					selectRange(index,old);
				}
			} else if (ctrlDown&& selectionEnabled) {
			 	// Ctrl toggles the clicked row and makes it current, leaving other selected rows
			 	// as they are.
			 	selectedIndex= e.getID();
				if (!source.isSelected()) {
					selectIndex(selectedIndex);
				} else {
					deselectIndex(selectedIndex);
				}			
			} else {
				clearSelection();
				selectedIndex= e.getID();
				selectIndex(selectedIndex);
			}
		
		}
		// The re-fired event carries selectedIndex as id, so after a shift range the listener
		// receives the high end.
		fireItemStateChanged(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
	}
	
	public void keyPressed(KeyEvent e){
		// With no current row, the first row gives the row height the arrow keys scroll by.
		FileItem item=getItem(Math.max(selectedIndex,0));
		// Left arrow acts as shift, and Right arrow, Control or Alt as the toggle modifier, until
		// that key is released.
		if (e.getKeyCode()==KeyEvent.VK_SHIFT||e.getKeyCode()==KeyEvent.VK_LEFT) {
				shiftDown=true;
		} else if (e.getKeyCode()==KeyEvent.VK_CONTROL||e.getKeyCode()==KeyEvent.VK_ALT||e.getKeyCode()==KeyEvent.VK_RIGHT) {
				ctrlDown=true;	
		} else if (e.getKeyCode()==KeyEvent.VK_ENTER) {
			fireAction(new ActionEvent(this,0,""));	
		} else if (e.getKeyCode()==KeyEvent.VK_DOWN) {
			// Scrolls by row height plus one, or by row height alone on the last row; the
			// selection then moves down one row and stops at the last.
			if (scrollPane!=null){
				if (selectedIndex==entries.size()-1) {
					scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,scrollPane.getScrollPosition().y+item.getSize().height);
				} else {
					scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,scrollPane.getScrollPosition().y+item.getSize().height+1);
				}
			}
			// The selection change sits inside the try, so an index with no row is ignored and the
			// ItemEvent is still fired.
			try {
				clearSelection();
				if (selectedIndex<entries.size()-1) selectedIndex+=1;
				selectIndex(selectedIndex);
				}
			catch(Exception ex){}// no item at this index
			fireItemStateChanged(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
		} else if (e.getKeyCode()==KeyEvent.VK_UP) {
			// Scrolls up by row height plus one, with no null check on scrollPane, and moves the
			// selection up one row, stopping at row 0.
			scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,scrollPane.getScrollPosition().y-item.getSize().height-1);
			try {
				clearSelection();
				if (selectedIndex>0) selectedIndex-=1;
				selectIndex(selectedIndex);
			} catch (Exception ex) {}
			fireItemStateChanged(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));
		} else if (e.getKeyCode()>=KeyEvent.VK_A && e.getKeyCode()<=122) {
			String typed=String.valueOf(e.getKeyChar());
			int start=selectedIndex+1;
			boolean jumped=false;
			for (int i=start;i<entries.size();i++) {
				String name=getFileName(i);
				if (!name.toLowerCase().startsWith(typed)) continue;
    			clearSelection();
    			scrollToIndex(i);
				selectIndex(i);
				jumped=true;
    			break;
			}
   			if (!jumped) {
    			for (int i=0;i<=start&&i<entries.size();i++) {
					String name=getFileName(i);
					if (!name.toLowerCase().startsWith(typed)) continue;
    				clearSelection();
    				scrollToIndex(i);
					selectIndex(i);
    				jumped=true;
    				break;	
    			}
			}
		}
	}
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode()==KeyEvent.VK_SHIFT||e.getKeyCode()==KeyEvent.VK_LEFT) {
			shiftDown=false;
		} 
		if (e.getKeyCode()==KeyEvent.VK_CONTROL||e.getKeyCode()==KeyEvent.VK_ALT||e.getKeyCode()==KeyEvent.VK_RIGHT) {
			ctrlDown=false;
		}
		// Delete and Backspace act on release, only when both deleteEnabled and deleteAllowed are
		// true, and send DELETE to the action listener.
		if ((e.getKeyCode()==KeyEvent.VK_DELETE||e.getKeyCode()==KeyEvent.VK_BACK_SPACE)&&deleteEnabled&&deleteAllowed) {	
			fireAction(new ActionEvent(this,0,"DELETE"));
		}
	}

	public void keyTyped(KeyEvent e){}	

	
	/**
	 * Runs on its own thread started by mousePressed. The menu depends on the current row and on
	 * whether getSelectedNames holds more than one name, so row 0 and the special names do not
	 * count toward multiple.
	 */
	public void showPopupMenu(MouseEvent e){
		FileItem item=(FileItem)e.getSource(); 
		int x=e.getX();
		int y=e.getY();		
		
		boolean directory=false;
		boolean multiple=getSelectedNames().size()>1;

		if (!multiple&&selectedIndex!=-1) {
			String filename=getFileName(selectedIndex);
			// Only '/' marks a directory here; the result gates the favorites item.
			directory=filename.endsWith("/");
		}			
			// No menu when no row is current, or for rows 0 to 2 when windowsHost and uploadable
			// are both set.
			if (selectedIndex!=-1&&!(windowsHost&&uploadable&&(selectedIndex==0||selectedIndex==1||selectedIndex==2))){ // exclude the special windows entries 
				PopupMenu popup = new PopupMenu(messages.getProperty("POPUP.OPTIONS"));
				item.add(popup);	
				String value=entries.elementAt(selectedIndex).toString();
				StringTokenizer tokens=new StringTokenizer(value,"<");
				String filename=tokens.nextToken();	
				// The parent entry ".." gets no transfer, chmod, delete, favorites, rename or
				// properties items.
				if (!filename.endsWith(".."+separator)) {
					// Uploadable lists offer PUT and PUTAS, others GET and GETAS; the save-as item
					// needs a single entry that is not a directory.
					if (uploadable&&transferAllowed) {
						MenuItem send=new MenuItem(messages.getProperty("POPUP.UPLOAD"));
						send.setActionCommand("PUT");
						send.addActionListener(this);
						popup.add(send);

						if (!filename.endsWith(separator)&&!multiple&&saveAsAllowed) {						
							MenuItem saveAs=new MenuItem(messages.getProperty("POPUP.UPLOADAS"));
							saveAs.setActionCommand("PUTAS");						
							saveAs.addActionListener(this);
							popup.add(saveAs);
						}						
					} else if (transferAllowed) {
						MenuItem send=new MenuItem(messages.getProperty("POPUP.DOWNLOAD"));
						send.setActionCommand("GET");
						send.addActionListener(this);
						popup.add(send);

						if (!filename.endsWith(separator)&&!multiple&&saveAsAllowed) {						
							MenuItem saveAs=new MenuItem(messages.getProperty("POPUP.DOWNLOADAS"));
							saveAs.setActionCommand("GETAS");						
							saveAs.addActionListener(this);
							popup.add(saveAs);						
						}
					}
				}
				// For a single entry, files get OPEN, plus OPENWITH on a Windows host, when
				// openAllowed; directories get EXPLORE, plus Explorer and command prompt items on
				// an uploadable Windows-host list.
				if (!multiple) {
					if (!filename.endsWith(separator)) {
						if (openAllowed) {
							MenuItem open=new MenuItem(messages.getProperty("POPUP.OPEN"));
							open.setActionCommand("OPEN");						
							open.addActionListener(this);
							popup.add(open);
							
							if (windowsHost) {
								MenuItem open2=new MenuItem(messages.getProperty("POPUP.OPENWITH"));
								open2.setActionCommand("OPENWITH");						
								open2.addActionListener(this);
								popup.add(open2);								
								
							}
						}						
					} else {
						MenuItem open=new MenuItem(messages.getProperty("POPUP.EXPLORE"));
						open.setActionCommand("EXPLORE");						
						open.addActionListener(this);
						popup.add(open);								

						if (uploadable&&windowsHost) {
							MenuItem open2=new MenuItem(messages.getProperty("POPUP.WINDOWSEXPLORER"));
							open2.setActionCommand("WINDOWSEXPLORE");						
							open2.addActionListener(this);
							popup.add(open2);	
							
							MenuItem open3=new MenuItem(messages.getProperty("POPUP.COMMANDPROMPT"));
							open3.setActionCommand("COMMANDPROMPT");						
							open3.addActionListener(this);
							popup.add(open3);									
					
						}
					}	
				}				

				if (!filename.endsWith(".."+separator)) {
					if (chmodEnabled&&siteAllowed) {					
						MenuItem rights=new MenuItem(messages.getProperty("POPUP.CHMOD"));
						rights.setActionCommand("CHMOD");
						rights.addActionListener(this);
						popup.add(rights);
					}				
					if (deleteAllowed) {
						MenuItem delete=new MenuItem(messages.getProperty("POPUP.DELETE"));
						delete.setActionCommand("DELETE");
						delete.addActionListener(this);
						popup.add(delete);
					}
					if (!multiple&&directory&&favoritesAllowed) {
							MenuItem addToFav=new MenuItem(messages.getProperty("POPUP.ADDTOFAVORITES"));
							addToFav.setActionCommand("ADDTOFAV");
							addToFav.addActionListener(this);
							popup.add(addToFav);						
					}
					if (!multiple&&renameAllowed) {
						MenuItem rename=new MenuItem(messages.getProperty("POPUP.RENAME"));
						rename.setActionCommand("RENAME");
						rename.addActionListener(this);
						popup.add(rename);
					}
					if (!multiple) {
						MenuItem properties=new MenuItem(messages.getProperty("POPUP.PROPERTIES"));
						properties.setActionCommand("PROPERTIES");
						properties.addActionListener(this);
						popup.add(properties);
					}
				}
				
				// Each custom command is the prefix, '|', and the option name, for example
				// CUSTOMLF|name for a file in an uploadable list; the submenu is added only if it
				// holds items.
				if (customFileOptions.size()!=0||customDirOptions.size()!=0) {
						Menu customs=new Menu("Custom Options");	
						String dirCustomCommand="CUSTOMRD";
						String fileCustomCommand="CUSTOMRF";
						if (uploadable) {
							fileCustomCommand="CUSTOMLF";
							dirCustomCommand="CUSTOMLD";
						}
						if (!filename.endsWith(separator)) {
						
							for (int i=0;i<customFileOptions.size();i++) {
								String name=customFileOptions.elementAt(i).toString();
								MenuItem item2=new MenuItem(name);
								item2.setActionCommand(fileCustomCommand+"|"+name);
								item2.addActionListener(this);
								customs.add(item2);
							}						
						
						} else {
							for (int i=0;i<customDirOptions.size();i++) {
								String name=customDirOptions.elementAt(i).toString();
								MenuItem item2=new MenuItem(name);
								item2.setActionCommand(dirCustomCommand+"|"+name);
								item2.addActionListener(this);
								customs.add(item2);
							}															
						}
						if (customs.getItemCount()!=0) popup.add(customs);				
				}
				
				// AWT menus treat a MenuItem labelled "-" as a separator.
				popup.add(new MenuItem("-"));
				MenuItem selectAll=new MenuItem(messages.getProperty("POPUP.SELECTALL"));
				selectAll.setActionCommand("SELECTALL");
				selectAll.addActionListener(this);
				popup.add(selectAll);			
				
				if (refreshAllowed) {
					MenuItem refresh=new MenuItem(messages.getProperty("POPUP.REFRESH"));
					refresh.setActionCommand("REFRESH");
					refresh.addActionListener(this);
					popup.add(refresh);	
				}				

				if (dirInfoAllowed) {
					MenuItem dirInfo=new MenuItem(messages.getProperty("POPUP.DIRINFO"));
					dirInfo.setActionCommand("DIRINFO");
					dirInfo.addActionListener(this);
					popup.add(dirInfo);	
				}

				if (makeDirAllowed) {
					MenuItem makeDir=new MenuItem(messages.getProperty("POPUP.MAKEDIR"));
					makeDir.setActionCommand("MAKEDIR");
					makeDir.addActionListener(this);
					popup.add(makeDir);	
				}		
				if (changeDirAllowed) {
					MenuItem changeDir=new MenuItem(messages.getProperty("POPUP.CHANGEDIR"));
					changeDir.setActionCommand("CHANGEDIR");
					changeDir.addActionListener(this);
					popup.add(changeDir);	
				}				

				
				// The NAME, SIZE and DATE commands match those sent by header presses;
				// SORTEXTENSION has no header.
				if (sortable) {
					Menu sort=new Menu(messages.getProperty("POPUP.SORTBY"));
					
					MenuItem name=new MenuItem(messages.getProperty("POPUP.SORTNAME"));
					name.setActionCommand("NAME");
					name.addActionListener(this);
					sort.add(name);	

					MenuItem size=new MenuItem(messages.getProperty("POPUP.SORTSIZE"));
					size.setActionCommand("SIZE");
					size.addActionListener(this);
					sort.add(size);	

					MenuItem date=new MenuItem(messages.getProperty("POPUP.SORTDATE"));
					date.setActionCommand("DATE");
					date.addActionListener(this);
					sort.add(date);	

					MenuItem ext=new MenuItem(messages.getProperty("POPUP.SORTEXTENSION"));
					ext.setActionCommand("SORTEXTENSION");
					ext.addActionListener(this);
					sort.add(ext);
					
					popup.add(sort);
				}
				
				// Show-hidden and site items are offered only when uploadable is false.
				if (!uploadable) {
					if (showHidden) {
						MenuItem hid=new MenuItem(messages.getProperty("POPUP.SHOWHIDDEN"));
						hid.setActionCommand("SHOWHIDDEN");
						hid.addActionListener(this);
						popup.add(hid);
					}	
				
					if (siteAllowed) {
						MenuItem site=new MenuItem(messages.getProperty("POPUP.SITE"));
						site.setActionCommand("SITE");
						site.addActionListener(this);
						popup.add(site);	
					}
				}		
				// The popup is attached to the clicked row and shown at the click position within
				// it.
				popup.show(item,x,y);
			}
	}
	/**
	 * Hovering a header shows the hand cursor and blue text; mouseExited restores the default
	 * cursor and black text.
	 */
	public void mouseEntered(MouseEvent e) {
		if (e.getSource()==nameHeader) {
			setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));	
			nameHeader.setForeground(Color.blue);
		}
		if (e.getSource()==sizeHeader) {
			setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));	
			sizeHeader.setForeground(Color.blue);
		}
		if (e.getSource()==dateHeader) {
			setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));	
			dateHeader.setForeground(Color.blue);
		}		
 	}
	public void mouseExited(MouseEvent e) {
 		if (e.getSource()==nameHeader) {
			setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));	
			nameHeader.setForeground(Color.black);
		}
		if (e.getSource()==sizeHeader) {
			setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));	
			sizeHeader.setForeground(Color.black);
		}
		if (e.getSource()==dateHeader) {
			setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));	
			dateHeader.setForeground(Color.black);
		}		
 	}    
	/**
	 * Header presses send sort commands carrying the mouse event id. A press whose modifiers are
	 * exactly BUTTON3_MASK first selects an unselected row through itemStateChanged, so held shift
	 * or ctrl still apply, then builds the popup on a new thread.
	 */
	public void mousePressed(MouseEvent e) {	
		if (e.getSource()==nameHeader){
			fireAction(new ActionEvent(this,e.getID(),"NAME"));
		} else if (e.getSource()==sizeHeader) {
			fireAction(new ActionEvent(this,e.getID(),"SIZE"));			
		} else if (e.getSource()==dateHeader) {
			fireAction(new ActionEvent(this,e.getID(),"DATE"));	
		} else  if (popupEnabled&&e.getModifiers()==InputEvent.BUTTON3_MASK) { //right-click with right button
			final FileItem item=(FileItem)e.getSource();
			if (!item.isSelected()) {				
				itemStateChanged(new ItemEvent(item,item.getIndex(),item,ItemEvent.SELECTED));
			}			
			Thread popupThread=new Thread(){
				public void run(){
					showPopupMenu(e);
				}
			};
			popupThread.start();	
		}	
		// Flags set here are cleared by keyReleased or by a drop in mouseReleased.
		if ((e.getModifiers()&InputEvent.CTRL_MASK)!=0) {
			ctrlDown=true;
		}
		if ((e.getModifiers()&InputEvent.SHIFT_MASK)!=0) {
			shiftDown=true;
		}	
 	}	
	/**
	 * A drop happens only when a drag was started, drops are enabled and the release is not a
	 * plain right button; the screen point is stored for getDropPoint before DROP is fired.
	 */
	public void mouseReleased(MouseEvent e) {
		if (dragging&&dropEnabled&& e.getModifiers()!=InputEvent.BUTTON3_MASK) {
			setDropPoint(getScreenPoint(e));
			dragging=false;
			shiftDown=false;
			ctrlDown=false;
			fireAction(new ActionEvent(this,e.getID(),"DROP"));
		}
 	}
	/**
	 * Adds the event point to the source's screen position; if the source is not showing, the
	 * origin is used and the result equals the event point.
	 */
	Point getScreenPoint(MouseEvent e){
 		Point pointInItem= e.getPoint();
 		Point itemOnScreen=new Point(0,0);
 		try{
		 	itemOnScreen=((Component)e.getSource()).getLocationOnScreen();
 		} catch(Exception ex){}
		 	
 		return new Point(pointInItem.x+itemOnScreen.x,pointInItem.y+itemOnScreen.y);
	}
	
	/**
	 * Re-emitted with this panel as source and screen coordinates, so points from different rows
	 * can be compared.
	 */
	public void mouseMoved(MouseEvent e) {
		fireMouseMoved(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),
																	getScreenPoint(e).x,getScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
	}	
	/**
	 * The first drag event only records the time and sets dragging. Later ones are passed on once
	 * more than 50 ms have passed since it; lastDragTime is not reset, so after that every event
	 * goes through. Example: start at 0 ms, events at 30 and 60 ms, only the 60 ms one is sent.
	 */
	public void mouseDragged(MouseEvent e) {
		if (e.getModifiers()!=InputEvent.BUTTON3_MASK) {			
			if (!dragging) {
				lastDragTime=System.currentTimeMillis();
				dragging=true;
			} else if (System.currentTimeMillis()-lastDragTime>50) {
				fireMouseDragged(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),
																	getScreenPoint(e).x,getScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
			}			    
		}
    }
	public void mouseClicked(MouseEvent e) {
    }

	/**
	 * Takes effect at the next setEntries, which builds headers and size and date columns only in
	 * detailed mode.
	 */
	public void setDetailed(boolean detailed) {
		this.detailed=detailed;
	}
	public boolean isDetailed(){
		return detailed;
	}
	public boolean isSiteAllowed() {
		return (siteAllowed);
	}
	public void setSiteAllowed(boolean siteAllowed){
		this.siteAllowed=siteAllowed;
	}
	public boolean isDeleteAllowed() {
		return (deleteAllowed);
	}
	public void setDeleteAllowed(boolean deleteAllowed) {
		this.deleteAllowed=deleteAllowed;
	}
	public boolean isRenameAllowed() {
		return (renameAllowed);
	}		
	public void setRenameAllowed(boolean renameAllowed) {
		this.renameAllowed=renameAllowed;
	}
	public boolean isTransferAllowed() {
		return (transferAllowed);
	}		
	public void setTransferAllowed(boolean transferAllowed) {
		this.transferAllowed=transferAllowed;
	}
	public void setOpenAllowed(boolean openAllowed) {
		this.openAllowed=openAllowed;
	}
	public boolean isOpenAllowed() {
		return(openAllowed);
	}
	public void setDropPoint(Point dropPoint){
		this.dropPoint=dropPoint;
	}
	public Point getDropPoint(){
		return dropPoint;
	}
	public void setFolderIcon(Image icon){
		this.iconFolder=icon;
	}	
	public void setSpecialIcon(Image icon){
		this.iconSpecial=icon;
	}	
	/**
	 * Example: "||docs/" gives 2, and "docs/" gives 0.
	 */
	int getIndentWidth(String filename){
		if (filename.indexOf("|")==-1) return 0;
		return filename.substring(0,filename.lastIndexOf("|")+1).length();
	}
	
	public boolean isChmodEnabled() {
		return chmodEnabled;
	}

	public void setDropEnabled(boolean dropEnabled) {
		this.dropEnabled=dropEnabled;
	}
	
	public boolean isDropEnabled() {
		return (this.dropEnabled);
	}
	
	public void setAudioIcon(Image icon){
		this.iconAudio =icon;
	}	
	
	public void setSortable(boolean pSortable) {
		sortable=pSortable;
	}
	public boolean isSortable(){
		return sortable;
	}
	
	public void setRootLabel(String rootLabel) {
		this.rootLabel=rootLabel;
	}
	
	public String getRootLabel() {
		return (this.rootLabel);
	}


	/**
	 * Every label and menu text is looked up here, so it must be set before setEntries with
	 * headers or special entries, and before any popup is shown.
	 */
	public void setMessages(Properties messages){
		this.messages=messages;
	}
	public Properties getMessages(){
		return messages;
	}
	
	/**
	 * Takes effect at the next setEntries.
	 */
	public void setAllItemsSelectable(boolean selectable){
		this.allItemsSelectable=selectable;
	}
	public boolean isRefreshAllowed() {
		return refreshAllowed;
	}
	public void setRefreshAllowed(boolean refreshAllowed){
		this.refreshAllowed=refreshAllowed;
	}
	public boolean isMakeDirAllowed() {
		return makeDirAllowed;
	}
	public void setMakeDirAllowed(boolean makeDirAllowed){
		this.makeDirAllowed=makeDirAllowed;
	}
	public boolean isDirInfoAllowed() {
		return dirInfoAllowed;
	}
	public void setDirInfoAllowed(boolean dirInfoAllowed){
		this.dirInfoAllowed=dirInfoAllowed;
	}	
	public boolean isChangeDirAllowed() {
		return changeDirAllowed;
	}
	public void setChangeDirAllowed(boolean changeDirAllowed){
		this.changeDirAllowed=changeDirAllowed;
	}

	public boolean isDeleteEnabled(){
		return this.deleteEnabled;
	}
	public boolean isPopupEnabled(){
		return this.popupEnabled;
	}
    public boolean isThumbnailsEnabled() {
        return(this.thumbnailsEnabled);
    }

    public void setThumbnailsEnabled(boolean enabled){
		thumbnailsEnabled=enabled;
	}
    public String getLocalDirectory(){
    	return localDirectory;
		}		

		public void setLocalDirectory(String localDir) {
			this.localDirectory=localDir;
		} 
		public int getThumbnailSize() {
				return this.thumbnailSize;
		}
			
		public void setThumbnailSize( int size ) {
				this.thumbnailSize=size;
		}
		/**
		 * Byte limit for JPEG thumbnails, read by setEntries.
		 */
		public void setMaxPreviewSize(int size){
			this.maxPreviewSize=size;
		}
		public void setFavoritesAllowed(boolean favoritesAllowed){
			this.favoritesAllowed=favoritesAllowed;
		}
		public void setSaveAsAllowed(boolean saveAsAllowed){
			this.saveAsAllowed=saveAsAllowed;
		}
		public void setShowHidden(boolean showHidden){
			this.showHidden=showHidden;
		}
		
	/**
	 * Keeps selected row indices in an int array reallocated on every change; order is insertion
	 * order and repeats are allowed.
	 */
	class SelectionList {
		int[] indices=new int[0];
		/**
		 * Copies into an array one element longer and puts the new index last.
		 */
		public void addIndex(int index){
			int[]newIndices=new int[indices.length+1];
			System.arraycopy(indices,0,newIndices,0,indices.length);
			indices=newIndices;
			newIndices=null;
			indices[indices.length-1]=index;
		}
		/**
		 * Removes only the first occurrence; an absent index leaves the array unchanged. Example:
		 * 3,5,7 without 5 finds position 1, copies the 1 element before and the 1 after it, giving
		 * 3,7.
		 */
		public void removeIndex(int index) {
			int indexFound=-1;
			for (int i=0;i<indices.length;i++) {
				if (indices[i]==index) {
					indexFound=i;
					break;
				}
			}
			if (indexFound!=-1) {
				int[]newIndices=new int[indices.length-1];				
				int after=indices.length-indexFound-1;
				System.arraycopy(indices,0,newIndices,0,indexFound);
				System.arraycopy(indices,indexFound+1,newIndices,indexFound,after);
				indices=newIndices;
			}
		}
		public int getCount(){
			return indices.length;
		}
		/**
		 * Appends all given indices after the current ones without checking for repeats.
		 */
		public void addIndices(int[]newIndices){
			int currentLength=indices.length;
			int[]updatedIndices=new int[indices.length+newIndices.length];
			System.arraycopy(indices,0,updatedIndices,0,indices.length);
			indices=updatedIndices;
			updatedIndices=null;
			System.arraycopy(newIndices,0,indices,currentLength,newIndices.length);
		}
		public void clear(){
			indices=new int[0];
		}	
		/**
		 * Returns the live array; later changes replace it rather than edit it, so an array
		 * already obtained keeps its contents.
		 */
		public int[] getIndices() {
			return indices;
		}	
	}
	}
